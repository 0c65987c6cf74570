/*
 * Builds a tappable stage for the current node of a SceneLayout game: a picture drawn from the
 * node's visual336 pictures, a card or label for each visual336 target placed by fractional boxes,
 * and a replay button. rebuild reads game.session.values() and the current node, replaces the
 * target views, and binds clicks that call back into the game and then rebuild again. A revision
 * counter and the identity of the values array mark listeners from older builds as stale.
 * dispatchTouchEvent cancels multi-touch, drags and locked input before children see them. accepts
 * caps the picture height through maxWidth.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.core.widget.TextViewCompat;

public final class LanguageAudioStageView extends ViewGroup implements IndexCheck {
    public final SceneLayout game;
    public final BoardPictureView picture;
    public final TextView replayButton;
    public final ArrayList<View> targetViews = new ArrayList<>();
    public final ArrayList<JSONObject> targetData = new ArrayList<>();
    /**
     * Fingerprint of the last build; clearing it to "" forces the next rebuild to run even when
     * nothing changed.
     */
    public String stateKey = "";
    public boolean focused = true;
    /**
     * Bumped by each rebuild and by reset; click listeners compare it with the value they
     * captured.
     */
    public int revision;
    /**
     * Integer.MAX_VALUE means no width cap, and onMeasure then skips the picture-height limit.
     */
    public int maxWidth = Integer.MAX_VALUE;
    public int pictureHeight;
    public float downX, downY;
    /**
     * While true, every event of the current gesture is swallowed until the next ACTION_DOWN
     * clears it.
     */
    public boolean suppressTouch;
    /**
     * Compared by identity rather than content, so a new values array forces a rebuild even if it
     * prints the same.
     */
    public JSONArray lastValues;

    public LanguageAudioStageView(Context context, SceneLayout game) {
        super(context);
        this.game = game;
        setTag("language336-board");
        setBackgroundColor(0xfffffaed);
        picture = new BoardPictureView(context);
        picture.setTag("language336-picture");
        picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(picture);
        replayButton = createLabel("再听一遍", 15);
        replayButton.setTag("language336-replay");
        replayButton.setBackground(createCardBackground());
        addView(replayButton);
        rebuild();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // ACTION_DOWN clears suppression and records the origin used for the slop check below. A
        // DOWN while input is locked is still cancelled at once.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            suppressTouch = false;
            downX = event.getX(); downY = event.getY();
        }
        // Multi-touch, drags beyond the touch slop and locked input cancel the gesture for children.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
            || event.getPointerCount() > 1 || !canInteract()
            || ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)
                && Math.hypot(event.getX() - downX, event.getY() - downY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
            // The children get a synthetic ACTION_CANCEL so pressed states and pending clicks are
            // dropped. Returning true keeps the real event from reaching them. For example, with a
            // 24 px slop, a move of (15, 20) has length 25 and cancels.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            suppressTouch = true;
            return true;
        }
        if (suppressTouch) return true;
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean accepts(int w) {
        // Zero or a negative width means no cap. The method returns true only when the stored cap
        // changed, and then forces layout up the tree.
        if (w <= 0) w = Integer.MAX_VALUE;
        if (w == maxWidth) return false;
        maxWidth = w; LayoutRequester.forceLayoutUpTree(this); return true;
    }

    /**
     * All four conditions must hold: view focus, the game's window focus, an interactive session,
     * and no prompt audio playing.
     */
    public boolean canInteract() { return focused && game.windowFocused && game.session.isInteractive() && !game.isPlaying(); }

    @Override
    public void onDetachedFromWindow() {
        game.cancelAndRefresh(); super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus also cancels the game's current activity. stateKey is cleared so that
        // rebuild runs even though the values did not change.
        focused = hasFocus; game.windowFocused = hasFocus; if (!hasFocus) game.cancelAndRefresh();
        stateKey = "";
        rebuild(); super.onWindowFocusChanged(hasFocus);
    }

    public void rebuild() {
        String values = String.valueOf(game.session.values());
        // The key combines the values text, interactivity and focus, so locking or unlocking input
        // rebuilds the views with new enabled states.
        String key = values + ':' + canInteract() + ':' + focused;
        if (key.equals(stateKey) && lastValues == game.session.values()) return;
        stateKey = key; lastValues = game.session.values(); revision++;
        // Old target views are removed before new ones are made; the picture and the replay button
        // stay in place.
        for (View view : targetViews) removeView(view);
        targetViews.clear(); targetData.clear();
        JSONObject state = game.currentNode();
        JSONArray targets = state.optJSONObject("visual336").optJSONArray("targets");
        if (targets != null) for (int index = 0; index < targets.length(); index++) {
            JSONObject item = targets.optJSONObject(index);
            int action = item.optInt("action", -1);
            View view;
            if (item.has("asset")) {
                LinearLayout card = new LinearLayout(getContext());
                card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER);
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                image.setImageDrawable(new ResourceDrawable(getContext(), item.optString("asset")));
                // A zero height with weight 1 makes the image take whatever card height the
                // caption leaves free.
                card.addView(image, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                String label = item.optString("label");
                if (!label.isEmpty()) {
                    TextView caption = createLabel(label, 14);
                    caption.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    card.addView(caption, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(33f * fontScale())));
                }
                view = card;
            } else {
                TextView text = createLabel(item.optString("text"),
                    item.optBoolean("glyph") ? 32 : 17);
                view = text;
                // Glyph labels start at 32 sp and shrink uniformly down to 14 sp in 1 sp steps to
                // fit their box.
                if (item.optBoolean("glyph")) TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(text,
                    14, 32, 1, 2);
            }
            // Text targets get a card background by default and asset targets do not, unless the
            // item's card flag says otherwise.
            if (item.optBoolean("card", !item.has("asset")))
                view.setBackground(createCardBackground());
            // Targets with a non-negative action are tagged by action index, and the others by
            // their position in the targets array.
            view.setTag(action >= 0 ? "sc178-action:" + action
                : "language336-text:" + index);
            if (action >= 0) {
                JSONObject action336 = state.optJSONArray("actions").optJSONObject(action);
                String meaning = item.optString("meaning");
                // The spoken description is the item's meaning, if any, joined by a Chinese comma
                // to the action's label, with names filled in by the game.
                view.setContentDescription(game.fillNames((meaning.isEmpty() ? "" : meaning + "，")
                    + action336.optString("label")));
                bindClick(view, () -> game.performAction(action));
            } else {
                view.setContentDescription(game.fillNames(item.optString("text")));
                view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
            targetViews.add(view); targetData.add(item); addView(view);
        }
        replayButton.setText(game.isPlaying() ? "正在听…" : "再听一遍");
        // The replay button is rebound on each rebuild so that its listener holds the current
        // revision and values token.
        bindClick(replayButton, () -> game.speakPrompt());
        picture.invalidate(); requestLayout();
    }

    public void bindClick(View view, Runnable run) {
        // The revision and the values array are captured now, and any later rebuild or change of
        // session values makes this listener ignore clicks.
        int token = revision; JSONArray valueToken = game.session.values();
        view.setFocusable(true); view.setClickable(true);
        view.setEnabled(canInteract()); view.setAlpha(canInteract() ? 1f : .55f);
        // Clicks from views built for an earlier state are ignored.
        view.setOnClickListener(source -> {
            if (!canInteract() || token != revision || valueToken != game.session.values()) return;
            // A rebuild follows each action so the views reflect the game's new state at once.
            run.run(); rebuild();
        });
    }

    /**
     * Bumping the revision makes every existing listener stale. suppressTouch drops the rest of
     * the current gesture, and the cleared stateKey forces the next rebuild.
     */
    public void reset() { revision++; suppressTouch = true; stateKey = "";
        for (View view : targetViews) view.setPressed(false);
        replayButton.setPressed(false); }

    public TextView createLabel(String text, int sp) {
        TextView view = new AppCompatTextView(getContext());
        view.setText(game.fillNames(text)); view.setTextColor(0xff3f513a);
        view.setTextSize(sp); view.setGravity(Gravity.CENTER);
        // Labels are capped at two lines; onMeasure grows a target's height to fit them.
        view.setMaxLines(2);
        view.setPadding(dp(5f), dp(3f), dp(5f), dp(3f));
        return view;
    }

    public Drawable createCardBackground() {
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xfffffdf4); card.setCornerRadius(dp(14f));
        card.setStroke(dp(1f), 0xffb6c9a3);
        // The rounded card is the ripple's content layer, and no mask layer is given.
        return new RippleDrawable(
            ColorStateList.valueOf(0x44358266),
            card, null);
    }

    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Never below 1, so only enlarged font settings change the layout.
     */
    public float fontScale() { return Math.max(1f, getResources().getConfiguration().fontScale); }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // The picture is 310 dp tall, or 215 dp when the font scale is above 1.3. With a width cap
        // it is limited to the cap minus 58 dp, but not below 144 dp. At density 2 with a 500 px
        // cap: 310 dp gives 620 px, the cap gives 500 − 116 = 384 px, the floor is 288 px, so the
        // height becomes 384 px.
        pictureHeight = dp(fontScale() > 1.3f ? 215 : 310);
        if (maxWidth != Integer.MAX_VALUE)
            pictureHeight = Math.min(pictureHeight,
                    Math.max(dp(144), maxWidth - dp(58)));
        picture.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(pictureHeight, MeasureSpec.EXACTLY));
        for (int index = 0; index < targetViews.size(); index++) {
            JSONArray box = targetData.get(index).optJSONArray("box");
            // Box values are fractions: width is a share of the view width and height a share of
            // the picture height, each at least 48 dp.
            int cardW = Math.max(dp(48),
                    Math.round(width * (float) box.optDouble(2)));
            int cardH = Math.max(dp(48),
                    Math.round(pictureHeight * (float) box.optDouble(3)));
            View view = targetViews.get(index);
            if (view instanceof TextView) {
                view.measure(
                    MeasureSpec.makeMeasureSpec(cardW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // Text is first measured with free height, so a longer label makes its card taller
                // than its box.
                cardH = Math.max(cardH, view.getMeasuredHeight());
            } else if (view instanceof LinearLayout) {
                LinearLayout card = (LinearLayout) view; int captionHeight = 0;
                for (int child = 0; child < card.getChildCount(); child++) {
                    View item = card.getChildAt(child);
                    if (!(item instanceof TextView)) continue;
                    item.measure(
                        MeasureSpec.makeMeasureSpec(cardW, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    // The caption's height is pinned to its measured height so that the weighted
                    // image gets the rest of the card. The card is at least the captions plus 32
                    // dp tall.
                    item.getLayoutParams().height = item.getMeasuredHeight();
                    captionHeight += item.getMeasuredHeight();
                }
                cardH = Math.max(cardH, captionHeight + dp(32));
            }
            view.measure(MeasureSpec.makeMeasureSpec(cardW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cardH, MeasureSpec.EXACTLY));
        }
        replayButton.measure(
            MeasureSpec.makeMeasureSpec(width - dp(24), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY));
        // The total height is the picture, the 48 dp replay button and 10 dp of spacing: 4 dp
        // above the button and 6 dp below it.
        setMeasuredDimension(width,
            pictureHeight + replayButton.getMeasuredHeight() + dp(10f));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        picture.layout(0, 0, getWidth(), pictureHeight);
        for (int index = 0; index < targetViews.size(); index++) {
            View view = targetViews.get(index);
            JSONArray box = targetData.get(index).optJSONArray("box");
            int l = Math.round(getWidth() * (float) box.optDouble(0));
            // The top is clamped so the card's bottom never passes the picture's bottom. With a
            // 600 px picture, a 150 px card and a box top of 0.9, the card goes at min(450, 540) =
            // 450.
            int t = Math.min(pictureHeight - view.getMeasuredHeight(),
                    Math.round(pictureHeight * (float) box.optDouble(1)));
            view.layout(l, t, l + view.getMeasuredWidth(), t + view.getMeasuredHeight());
        }
        replayButton.layout(dp(12), pictureHeight + dp(4), getWidth() - dp(12),
            pictureHeight + dp(4) + replayButton.getMeasuredHeight());
    }

    /**
     * Draws the current node's visual336 pictures, dots and optional sound-slot row, all scaled to
     * this view's size.
     */
    public final class BoardPictureView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final HashMap<String, Drawable> drawables = new HashMap<>();

        public BoardPictureView(Context context) { super(context); }

        @Override
        public void onDraw(Canvas canvas) {
            JSONObject visual = game.currentNode().optJSONObject("visual336");
            JSONArray pictures = visual.optJSONArray("pictures");
            if (pictures != null) for (int index = 0; index < pictures.length(); index++) {
                JSONObject item = pictures.optJSONObject(index);
                String resource = item.optString("asset");
                // Drawables are cached by asset name, so each resource is created once per view
                // and reused on later draws.
                Drawable drawable = drawables.get(resource);
                if (drawable == null) {
                    drawable = new ResourceDrawable(getContext(), resource);
                    drawables.put(resource, drawable);
                }
                JSONArray box = item.optJSONArray("box");
                int left = Math.round(getWidth() * (float) box.optDouble(0));
                int top = Math.round(getHeight() * (float) box.optDouble(1));
                drawable.setBounds(left, top,
                    left + Math.round(getWidth() * (float) box.optDouble(2)),
                    top + Math.round(getHeight() * (float) box.optDouble(3)));
                drawable.draw(canvas);
            }
            int dots = visual.optInt("dots");
            paint.setColor(0xff44856b);
            // Dot n is centred at 20% + n × 20% of the width and 85% of the height, with a 7 dp
            // radius.
            for (int index = 0; index < dots; index++)
                canvas.drawCircle(getWidth() * (.2f + index * .2f), getHeight() * .85f, dp(7), paint);
            if (visual.optBoolean("soundslots")) {
                paint.setColor(0xffe4bd62); paint.setStrokeWidth(dp(3));
                float y = getHeight() * .28f;
                canvas.drawLine(getWidth() * .13f, y, getWidth() * .87f, y, paint);
                // Four slot circles sit on the line at 18%, 39%, 60% and 81% of the width.
                for (int index = 0; index < 4; index++)
                    canvas.drawCircle(getWidth() * (.18f + index * .21f), y, dp(6), paint);
            }
        }
    }
}
