/*
 * Shows a scene of people cards, each with an agreement button, above a grid of object cards, and
 * lets the player assign an object to a person by dragging it onto them or by tapping the object
 * and then the person. All scene content is read from the scene JSON, while progress, selection,
 * agreement and the current assignment live in the PanelHost; every user action goes through that
 * host and then calls refresh() to rewrite texts and enabled states from it. onMeasure sizes every
 * card to the tallest text any state could need, so refresh() can change texts without changing
 * the size. onLayout places the cards from those sizes, and dispatchTouchEvent runs the drag
 * gesture itself before passing the remaining touches on to the child cards.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Child order is fixed by the constructor: the guide first, then each person card followed by its
 * ask button, then the object cards. The index arrays below stay parallel to the scene's people
 * and object lists.
 */
public final class SocialSceneView extends ViewGroup implements IndexCheck {

    public final JSONObject scene;
    public final SocialPanel.PanelHost state;
    public final boolean perspective;
    public final boolean cooperate;
    public final boolean showChanges;
    public final TextView guideView;
    public final LinearLayout[] personViews;
    public final TextView[] personTexts;
    public final TextView[] askViews;
    public final LinearLayout[] objectViews;
    public final TextView[] objectTexts;
    /**
     * Reused by dispatchDraw for the progress outline; its style is set to STROKE for the outlines
     * and set back to FILL afterwards.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Integer.MAX_VALUE means no height limit; only accepts() changes it, and onMeasure compresses
     * cards only when it is set.
     */
    public int maxHeight = Integer.MAX_VALUE;
    public int columns;
    public int objectColumns;
    public int personCardHeight;
    public int objectCardHeight;
    /**
     * Index of the object chosen by tapping, or -1; giveToPerson uses it as the pending object for
     * the next person tap.
     */
    public int selectedObject = -1;
    /**
     * Object under the finger at ACTION_DOWN, or -1 when no drag can start; stays set during a
     * drag and is cleared by cancelDrag or ACTION_UP.
     */
    public int pressedObject = -1;
    public float downX;
    public float downY;
    public float dragX;
    public float dragY;
    public boolean dragging;
    /**
     * Set by cancelDrag so the rest of the current gesture is swallowed; only the next ACTION_DOWN
     * clears it.
     */
    public boolean ended;
    public int askRowHeight;

    /**
     * The scene must contain a "people" array, plus "facts" for perspective scenes or "initial"
     * otherwise, since their lengths are read without null checks. isSocialScene only checks for
     * "people".
     */
    public SocialSceneView(Context context, JSONObject scene, SocialPanel.PanelHost state) {
        super(context);
        this.scene = scene;
        this.state = state;
        perspective = scene.optString("kind").equals("perspective");
        cooperate = scene.optString("kind").equals("cooperate");
        showChanges = TranslationValidator.needsAgreement(scene);
        setWillNotDraw(false);
        setTag("social-scene");
        guideView = text("");
        guideView.setTag("social-scene-guide");
        guideView.setMaxLines(Integer.MAX_VALUE);
        guideView.setBackground(new SelectionCardDrawable(guideView, false, false));
        guideView.setPadding(dp(8), dp(5), dp(8), dp(5));
        addView(guideView);
        // One person card and one ask button are built per entry in "people"; both share index
        // with personTexts.
        int peopleCount = scene.optJSONArray("people").length();
        personViews = new LinearLayout[peopleCount];
        personTexts = new TextView[peopleCount];
        askViews = new TextView[peopleCount];
        // personIndex is a final copy of the loop index so the lambdas below capture that person's
        // own index.
        for (int index = 0; index < peopleCount; ++index) {
            JSONObject person = scene.optJSONArray("people").optJSONObject(index);
            final int personIndex = index;
            personViews[index] = objectCard(person.optString("name"),
                    new CastMemberDrawable(context, person.optString("name")), "social-person:" + index,
                    () -> giveToPerson(personIndex));
            personTexts[index] = text("");
            personTexts[index].setMaxLines(Integer.MAX_VALUE);
            personViews[index].addView(personTexts[index]);
            personViews[index].setContentDescription(person.optString("speech"));
            askViews[index] = text(context.getString(R.string.zz_social_scene_ask));
            askViews[index].setBackground(new SelectionCardDrawable(askViews[index], false, false));
            askViews[index].setTag("social-agree:" + index);
            // The ask button records agreement only while the host is active, then refresh()
            // relabels it and disables it once hasAgreed is true.
            askViews[index].setOnClickListener(view -> {
                if (state.isActive()) {
                    state.agree(personIndex);
                    refresh();
                }
            });
            addView(askViews[index]);
        }
        // The object count comes from "facts" in perspective scenes and from "initial" otherwise,
        // even though cooperate scenes read their art and text from "tasks".
        int objectCount = scene.optJSONArray(perspective ? "facts" : "initial").length();
        objectViews = new LinearLayout[objectCount];
        objectTexts = new TextView[objectCount];
        for (int index = 0; index < objectCount; ++index) {
            final int objectIndex = index;
            // A tap on an object toggles it as the selected one: tapping the selected object again
            // sets selectedObject back to -1. Before the host can take submissions, the tap only
            // shows the listen-first hint.
            objectViews[index] = objectCard(objectText(index), art(index), "social-object:" + index, () -> {
                if (!state.isActive() || !state.canSubmit()) {
                    state.showHint(context.getString(R.string.zz_social_scene_listen_first));
                    return;
                }
                selectedObject = selectedObject == objectIndex ? -1 : objectIndex;
                refresh();
            });
            // objectCard adds the image and label first, so this detail text becomes child 2;
            // onMeasure relies on the label being child 1.
            objectViews[index].setTag(R.id.zz_coach_gesture, "drag");
            objectTexts[index] = text("");
            objectTexts[index].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.zz_xp_caption));
            objectViews[index].addView(objectTexts[index]);
        }
        // Runs after every array is filled, because refresh() walks all the person and object
        // arrays to set the first texts and states.
        refresh();
    }

    /**
     * Same test the constructor uses to pick perspective, cooperate or agreement mode, plus a
     * required "people" array.
     */
    public static boolean isSocialScene(JSONObject scene) {
        String kind = scene.optString("kind");
        return scene.optJSONArray("people") != null
                && (kind.equals("perspective") || kind.equals("cooperate") || TranslationValidator.needsAgreement(scene));
    }

    /**
     * Measures in three passes. First it finds the tallest person summary and guide text at the
     * given width. Then it finds the tallest object label and the tallest possible detail line.
     * Last, if a height limit is set on a wide screen, it shrinks the cards. Texts are measured on
     * throwaway TextViews so that the current text of a real view does not decide the height.
     */
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int gap = dp(8);
        // Two person columns, or three from 600dp wide, but never more columns than people.
        // Example at density 2: width 1000px is under 1200px, so 2 columns and personWidth = (1000
        // - 16*3) / 2 = 476.
        columns = Math.min(personViews.length, width >= dp(600) ? 3 : 2);
        int personWidth = (width - gap * (columns + 1)) / columns;
        int personTextHeight = 0;
        for (int index = 0; index < personViews.length; ++index) {
            TextView textView = text(personSummary(index));
            textView.setMaxLines(Integer.MAX_VALUE);
            textView.measure(MeasureSpec.makeMeasureSpec(Math.max(1, personWidth - dp(12)), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            personTextHeight = Math.max(personTextHeight, textView.getMeasuredHeight());
        }
        // The art area is the card width held between 180dp and 250dp, and the tallest summary
        // text is added below it so every card has the same height.
        personCardHeight = Math.max(dp(180), Math.min(dp(250), personWidth)) + personTextHeight;
        // The button row fits whichever of the "ask" and "agreed" labels is taller, with at least
        // 48dp, and is zero when agreement is not shown.
        askRowHeight = showChanges ? Math.max(dp(48), Math.max(textHeight(getContext().getString(R.string.zz_social_scene_ask), personWidth),
                textHeight(getContext().getString(R.string.zz_social_scene_agreed), personWidth))) : 0;
        int guideHeight = dp(56);
        // The guide is sized for the tallest of the three texts refresh() can show, so changing
        // the guide text never changes the layout.
        for (int guideText : new int[] {R.string.zz_social_scene_listen_first, R.string.zz_social_scene_meet, R.string.zz_social_scene_drag}) {
            TextView textView = text(getContext().getString(guideText));
            textView.setMaxLines(Integer.MAX_VALUE);
            textView.setPadding(dp(8), dp(5), dp(8), dp(5));
            textView.measure(MeasureSpec.makeMeasureSpec(width - dp(16), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            guideHeight = Math.max(guideHeight, textView.getMeasuredHeight());
        }
        fixed(guideView, width - dp(16), guideHeight);
        for (int index = 0; index < personViews.length; ++index) {
            personTexts[index].setHeight(personTextHeight);
            fixed(personViews[index], personWidth, personCardHeight);
            fixed(askViews[index], personWidth, askRowHeight);
        }
        // The column cap is the width over 92dp scaled by the font scale, clamped to 1 to 1.6, and
        // it is at least 1.
        int maxColumns = Math.max(1, (int) (width / (dp(92) * Math.min(1.6f, Math.max(1f, getResources().getConfiguration().fontScale)))));
        objectColumns = Math.min(objectViews.length, maxColumns);
        objectColumns = Math.min(objectColumns, width >= dp(600) ? 4 : 3);
        // Rebalances the columns so the rows are as even as possible. Example at density 2, width
        // 1000, 4 objects: the cap is 1000/184 = 5, capped again to 3; that gives rows = 2, so
        // objectColumns = (4+1)/2 = 2, a 2x2 grid instead of 3 + 1.
        int rows = (objectViews.length + objectColumns - 1) / objectColumns;
        objectColumns = (objectViews.length + rows - 1) / rows;
        int objectWidth = (width - gap * (objectColumns + 1)) / objectColumns;
        objectCardHeight = dp(208);
        int nameHeight = 0;
        int detailHeight = 0;
        // For each object, the detail height covers every text refresh() might show: the drag
        // hint, each single owner's name and, in perspective scenes, all owners joined. The change
        // note is added to each of these when it applies.
        for (int index = 0; index < objectViews.length; ++index) {
            int actionHeight = textHeight(getContext().getString(R.string.zz_social_scene_drag_short) + transformationNote(index), objectWidth - dp(12));
            StringBuilder owners = new StringBuilder();
            for (int person = 0; person < personViews.length; ++person) {
                String name = scene.optJSONArray("people").optJSONObject(person).optString("name");
                owners.append(owners.length() > 0 ? "、" : "").append(name);
                actionHeight = Math.max(actionHeight, textHeight(getContext().getString(R.string.zz_social_scene_owner, name) + transformationNote(index), objectWidth - dp(12)));
            }
            if (perspective) {
                actionHeight = Math.max(actionHeight, textHeight(getContext().getString(R.string.zz_social_scene_owner, owners) + transformationNote(index), objectWidth - dp(12)));
            }
            nameHeight = Math.max(nameHeight, textHeight(objectText(index), objectWidth - dp(12)));
            detailHeight = Math.max(detailHeight, actionHeight);
        }
        // 120dp is kept for the art above the uniform label and detail heights, and 208dp is the
        // floor.
        objectCardHeight = Math.max(objectCardHeight, dp(120) + nameHeight + detailHeight);
        for (int index = 0; index < objectViews.length; ++index) {
            ((TextView) objectViews[index].getChildAt(1)).setHeight(nameHeight);
            objectTexts[index].setHeight(detailHeight);
        }
        int personRows = (personViews.length + columns - 1) / columns;
        int objectRows = (objectViews.length + objectColumns - 1) / objectColumns;
        // Everything except the card heights: top gap, guide, gap, one ask row plus two gaps per
        // person row, one gap per object row and a bottom gap. This matches the offsets onLayout
        // uses.
        int fixedHeight = guideView.getMeasuredHeight() + gap + (askRowHeight + gap * 2) * personRows + objectRows * gap + gap;
        // On wide screens with a height limit, shrink the cards proportionally towards their minimum heights.
        if (width >= dp(600) && maxHeight != Integer.MAX_VALUE) {
            int readableNameHeight = 0;
            for (int index = 0; index < personViews.length; ++index) {
                readableNameHeight = Math.max(readableNameHeight, textHeight(scene.optJSONArray("people").optJSONObject(index).optString("name"), personWidth - dp(12)));
            }
            int minimumPersonHeight = dp(108) + readableNameHeight + personTextHeight;
            int minimumObjectHeight = dp(96) + nameHeight + detailHeight;
            // overflow is how far the uncompressed content exceeds maxHeight.
            int overflow = fixedHeight + personCardHeight * personRows + objectCardHeight * objectRows - maxHeight;
            int personCompression = Math.max(0, overflow);
            int personSlack = Math.max(0, personCardHeight - minimumPersonHeight);
            int objectSlack = Math.max(0, objectCardHeight - minimumObjectHeight);
            // Each card can give up only its slack above its minimum. Every row shrinks by the
            // same fraction of its slack, so the total removed roughly equals the overflow.
            // Example: overflow 150, personSlack 100 and objectSlack 50 with 2 rows each gives
            // totalSlack 300 and ratio 0.5, so person cards lose 50 and object cards lose 25,
            // which is 150 in total.
            int totalSlack = personSlack * personRows + objectSlack * objectRows;
            if (personCompression > 0 && totalSlack > 0) {
                float ratio = Math.min(1f, personCompression / (float) totalSlack);
                personCardHeight -= Math.min(personSlack, (int) Math.ceil(personSlack * ratio));
                objectCardHeight -= Math.min(objectSlack, (int) Math.ceil(objectSlack * ratio));
            }
        }
        // Cards are measured again because the compression above may have changed their heights
        // after the first measure.
        for (int index = 0; index < personViews.length; ++index) {
            fixed(personViews[index], personWidth, personCardHeight);
        }
        for (LinearLayout view : objectViews) {
            fixed(view, objectWidth, objectCardHeight);
        }
        setMeasuredDimension(width, fixedHeight + personRows * personCardHeight
                + objectRows * objectCardHeight);
    }

    /**
     * Converts dp to pixels rounded to the nearest pixel; at density 2.625, dp(8) = 21.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Shared text style for every label, including the throwaway views used only for measuring.
     */
    private TextView text(String value) {
        TextView result = new TextView(getContext());
        result.setText(value);
        result.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        result.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_caption));
        result.setGravity(Gravity.CENTER);
        result.setMaxLines(Integer.MAX_VALUE);
        result.setIncludeFontPadding(false);
        result.setBackgroundColor(Color.TRANSPARENT);
        return result;
    }

    /**
     * Forces an exact size on a child, clamping the width to at least 1px and the height to at
     * least 0 so a negative result from the arithmetic cannot reach measure().
     */
    private void fixed(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
    }

    /**
     * Places children using only the sizes from onMeasure: the guide at the top, the people grid
     * with each ask button one gap below its card, then the object grid.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int gap = dp(8);
        int y = gap;
        layoutAt(guideView, gap, y);
        y += guideView.getMeasuredHeight() + gap;
        // Each person row takes the card, its ask row and two gaps, the same amount fixedHeight
        // counts per row.
        int rowHeight = personCardHeight + askRowHeight + gap * 2;
        for (int index = 0; index < personViews.length; ++index) {
            // Every person card has the same measured width, so the column offset can use the
            // current card's own width.
            int x = gap + (index % columns) * (personViews[index].getMeasuredWidth() + gap);
            int rowTop = y + (index / columns) * rowHeight;
            layoutAt(personViews[index], x, rowTop);
            layoutAt(askViews[index], x, rowTop + personCardHeight + gap);
        }
        y += ((personViews.length + columns - 1) / columns) * rowHeight;
        for (int index = 0; index < objectViews.length; ++index) {
            View card = objectViews[index];
            int x = gap + (index % objectColumns) * (card.getMeasuredWidth() + gap);
            int cardY = y + (index / objectColumns) * (objectCardHeight + gap);
            layoutAt(card, x, cardY);
        }
    }

    private void layoutAt(View view, int x, int y) {
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
    }

    /**
     * Builds a card holding the art image, which takes the leftover height through weight 1, and a
     * label below it. The card is added to this view and returned. Clicks run the action only
     * while the card is enabled, and refresh() enables cards only while the host is active.
     */
    public final LinearLayout objectCard(String label, Drawable art, String description, Runnable action) {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(6), dp(6), dp(6), dp(6));
        card.setTag(description);
        card.setBackground(new SelectionCardDrawable(card, false, false));
        card.setFocusable(true);
        card.setOnClickListener(view -> {
            if (view.isEnabled()) {
                action.run();
            }
        });
        ImageView image = new ImageView(getContext());
        image.setImageDrawable(art);
        // The label is repeated as the card's content description, so the image is hidden from
        // accessibility services to avoid reading it twice.
        image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));
        card.addView(text(label), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        card.setContentDescription(label);
        addView(card);
        return card;
    }

    /**
     * A new Drawable is created on every call, which dispatchDraw also does on each frame of a
     * drag. Supply scenes draw index + 1 units, so object 0 shows one unit.
     */
    public final Drawable art(int index) {
        if (perspective) {
            return new ItemIconDrawable(getContext(), scene.optJSONArray("facts").optJSONObject(index).optString("art"));
        }
        if (cooperate) {
            return new ItemIconDrawable(getContext(), scene.optJSONArray("tasks").optJSONObject(index).optString("art"));
        }
        return new SupplyCountDrawable(getContext(), scene.optString("unit"), index + 1);
    }

    public final String objectText(int index) {
        if (perspective) {
            return scene.optJSONArray("facts").optJSONObject(index).optString("text");
        }
        if (cooperate) {
            return scene.optJSONArray("tasks").optJSONObject(index).optString("text");
        }
        return getContext().getString(R.string.zz_social_scene_unit,
                index + 1, scene.optString("unit"));
    }

    /**
     * Text shown under a selected person: the texts of the facts they know in perspective scenes,
     * the tasks they can do plus their capacity in cooperate scenes, or otherwise their minimum,
     * maximum and current count of assigned objects.
     */
    public final String personSummary(int personIndex) {
        JSONObject person = scene.optJSONArray("people").optJSONObject(personIndex);
        StringBuilder summary = new StringBuilder();
        if (perspective) {
            JSONArray known = person.optJSONArray("known");
            for (int index = 0; index < known.length(); ++index) {
                if (index > 0) {
                    summary.append("\n");
                }
                summary.append(scene.optJSONArray("facts").optJSONObject(known.optInt(index)).optString("text"));
            }
            return getContext().getString(R.string.zz_social_scene_knows, summary);
        }
        if (cooperate) {
            JSONArray can = person.optJSONArray("can");
            for (int index = 0; index < can.length(); ++index) {
                if (index > 0) {
                    summary.append("、");
                }
                summary.append(scene.optJSONArray("tasks").optJSONObject(can.optInt(index)).optString("text"));
            }
            return getContext().getString(R.string.zz_social_scene_can, summary,
                    person.optInt("capacity"));
        }
        // Here values() holds one entry per object naming the person it went to, so the count is
        // how many entries equal this person. Example: values [0, 1, 0] gives person 0 a count of
        // 2.
        int count = 0;
        for (int index = 0; index < state.values().length(); ++index) {
            count += state.values().optInt(index) == personIndex ? 1 : 0;
        }
        return getContext().getString(R.string.zz_social_scene_quota,
                person.optInt("minimum"), person.optInt("maximum"), count);
    }

    /**
     * Gives the same change suffix that refresh() adds to the object detail text; onMeasure uses
     * it to size details for the longest text.
     */
    public final String transformationNote(int objectIndex) {
        return showChanges
                && TranslationValidator.containsInt(scene.optJSONArray("differentAfter"), objectIndex)
                ? "\n" + getContext().getString(R.string.zz_social_scene_change) : "";
    }

    /**
     * Draws the dragged object's art centred on the finger over the children, then outlines people
     * by progress.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && pressedObject >= 0) {
            Drawable art = art(pressedObject);
            int size = dp(72);
            art.setBounds((int) dragX - size / 2, (int) dragY - size / 2,
                    (int) dragX + size / 2, (int) dragY + size / 2);
            art.draw(canvas);
        }
        float progress = state.getProgress();
        // Written as a negation so that a NaN progress, as well as a negative one, skips the
        // outlines.
        if (!(progress >= 0f)) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(3));
        paint.setColor(getContext().getColor(R.color.zz_game_sun));
        for (int index = 0; index < personViews.length; ++index) {
            // At progress 1 or more, every card is outlined; below that, only the card at
            // floor(count * progress) is. Example: 3 people at progress 0.5 outlines person 1.
            if (progress >= 1f || index == (int) (personViews.length * progress)) {
                float left = personViews[index].getLeft() + dp(3);
                float top = personViews[index].getTop() + dp(3);
                float right = personViews[index].getRight() - dp(3);
                float bottom = personViews[index].getBottom() - dp(3);
                canvas.drawRoundRect(left, top, right, bottom, dp(20), dp(20), paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Runs the drag gesture before the children see the events. A drag can start only from an
     * object pressed while submissions are open. Once the finger moves past touch slop, the
     * children get a cancel so no click fires. Releasing over a person assigns the object. Taps
     * that never pass the slop go to super, so the card click listeners still handle them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            ended = false;
            // The ancestor is asked not to intercept as soon as an object is pressed, so a
            // scrolling parent does not take the gesture before the drag can start.
            pressedObject = state.isActive() && state.canSubmit() ? objectAt(objectViews, event.getX(), event.getY()) : -1;
            downX = event.getX();
            downY = event.getY();
            dragging = false;
            if (pressedObject >= 0) {
                requestDisallowAncestorTouch(true);
            }
        }
        // A second pointer or a system cancel ends the drag and forwards a cancel to the children,
        // and cancelDrag sets ended so the later events of this gesture are ignored.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            cancelDrag();
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        if (ended) {
            return true;
        }
        if (pressedObject >= 0 && action == MotionEvent.ACTION_MOVE) {
            // If the host stops being active during a move, the drag is dropped.
            if (!state.isActive()) {
                cancelDrag();
                return true;
            }
            if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                dragging = true;
                requestDisallowAncestorTouch(true);
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (dragging) {
                dragX = event.getX();
                dragY = event.getY();
                invalidate();
                return true;
            }
        }
        if (dragging && action == MotionEvent.ACTION_UP) {
            // The object index is saved before cancelDrag clears pressedObject. cancelDrag also
            // stops the floating art from being drawn before giveObject refreshes the view.
            int object = pressedObject;
            int target = objectAt(personViews, event.getX(), event.getY());
            cancelDrag();
            if (target >= 0) {
                giveObject(object, target);
            } else {
                state.showHint(getContext().getString(R.string.zz_social_scene_drop_retry));
            }
            return true;
        }
        boolean handled = super.dispatchTouchEvent(event);
        // A release that was not a drag still clears the press and lets ancestors intercept again.
        if (action == MotionEvent.ACTION_UP) {
            pressedObject = -1;
            requestDisallowAncestorTouch(false);
        }
        return handled;
    }

    /**
     * Hit test in this view's coordinates with half-open bounds; the lowest matching index wins,
     * and -1 means no view was hit.
     */
    public final int objectAt(View[] views, float x, float y) {
        for (int index = 0; index < views.length; ++index) {
            if (x >= views[index].getLeft() && x < views[index].getRight()
                    && y >= views[index].getTop() && y < views[index].getBottom()) {
                return index;
            }
        }
        return -1;
    }

    /**
     * A person tap either assigns the pending selected object or, when no object is pending or
     * submissions are closed, passes the person to state.select and refreshes.
     */
    private void giveToPerson(int personIndex) {
        if (!state.isActive()) {
            return;
        }
        if (selectedObject >= 0 && state.canSubmit()) {
            giveObject(selectedObject, personIndex);
            return;
        }
        state.select(personIndex);
        refresh();
    }

    /**
     * Resets the drag state and marks the gesture as ended; invalidate() removes the floating art.
     */
    public void cancelDrag() {
        pressedObject = -1;
        dragging = false;
        ended = true;
        requestDisallowAncestorTouch(false);
        invalidate();
    }

    private void requestDisallowAncestorTouch(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Range checks keep bad indexes from reaching the host, and false is returned for them. When
     * the host accepts the pick, the tap selection is cleared and a hint names the receiving
     * person. refresh() runs in either case.
     */
    public boolean giveObject(int objectIndex, int personIndex) {
        if (!state.isActive() || !state.canSubmit() || objectIndex < 0 || objectIndex >= objectViews.length
                || personIndex < 0 || personIndex >= personViews.length) {
            return false;
        }
        // Perspective scenes record the chosen person per fact; the others record the person per object.
        boolean selected = state.pick(perspective ? objectIndex : personIndex,
                perspective ? personIndex : objectIndex);
        if (selected) {
            selectedObject = -1;
            state.showHint(getContext().getString(R.string.zz_social_scene_given,
                    scene.optJSONArray("people").optJSONObject(personIndex).optString("name")));
        }
        refresh();
        return selected;
    }

    public void refresh() {
        boolean active = state.isActive();
        // The guide moves through three states: listen first until the host is done, then meet
        // until it can take submissions, then drag.
        guideView.setText(!state.isDone() ? R.string.zz_social_scene_listen_first
                : !state.canSubmit() ? R.string.zz_social_scene_meet : R.string.zz_social_scene_drag);
        for (int index = 0; index < personViews.length; ++index) {
            personViews[index].setEnabled(active);
            personViews[index].setSelected(state.isSelected(index));
            personTexts[index].setText(state.isSelected(index) ? personSummary(index)
                    : getContext().getString(R.string.zz_social_scene_tap_me));
            askViews[index].setVisibility(showChanges ? VISIBLE : GONE);
            askViews[index].setText(state.hasAgreed(index) ? R.string.zz_social_scene_agreed
                    : R.string.zz_social_scene_ask);
            // Asking is offered only once the whole current assignment passes validation and this
            // person has not yet agreed.
            askViews[index].setEnabled(active && state.canSubmit() && TranslationValidator.isValidAssignment(scene, state.values())
                        && !state.hasAgreed(index));
        }
        for (int objectIndex = 0; objectIndex < objectViews.length; ++objectIndex) {
            objectViews[objectIndex].setEnabled(active);
            objectViews[objectIndex].setSelected(selectedObject == objectIndex);
            String owner = "";
            // In perspective scenes values() is read as one entry per person holding a fact index,
            // so an object can list several owners joined by "、".
            if (perspective) {
                for (int person = 0; person < state.values().length(); ++person) {
                    if (state.values().optInt(person) == objectIndex) {
                        owner += (owner.isEmpty() ? "" : "、")
                                + scene.optJSONArray("people").optJSONObject(person).optString("name");
                    }
                }
            } else {
                // In the other scenes the entry per object holds a person index, and a negative
                // value means the object has not been given to anyone.
                int person = state.values().optInt(objectIndex);
                if (person >= 0) {
                    owner = scene.optJSONArray("people").optJSONObject(person).optString("name");
                }
            }
            String summary = owner.isEmpty()
                    ? getContext().getString(R.string.zz_social_scene_drag_short)
                    : getContext().getString(R.string.zz_social_scene_owner, owner);
            if (showChanges && TranslationValidator.containsInt(scene.optJSONArray("differentAfter"), objectIndex)) {
                summary += "\n" + getContext().getString(R.string.zz_social_scene_change);
            }
            objectTexts[objectIndex].setText(summary);
        }
        invalidate();
    }

    /**
     * Height of a single styled TextView at an exact width with unlimited height; widths below 1
     * are clamped to 1.
     */
    public final int textHeight(String value, int width) {
        TextView textView = text(value);
        textView.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return textView.getMeasuredHeight();
    }

    /**
     * A limit of zero or less means no limit. An unchanged value returns false without touching
     * the layout; a new value is stored, a layout is forced up the view tree so onMeasure can
     * compress to it, and true is returned.
     */
    @Override
    public boolean accepts(int maxHeight) {
        maxHeight = maxHeight > 0 ? maxHeight : Integer.MAX_VALUE;
        if (maxHeight == this.maxHeight) return false;
        this.maxHeight = maxHeight;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }
}
