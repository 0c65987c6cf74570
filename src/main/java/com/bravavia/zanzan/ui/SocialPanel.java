/*
 * Runs a hand-laid-out matching board: a listen button, an instruction line, person cards with
 * optional agree buttons, a grid of item cards and a clear button, all driven by a PanelHost that
 * owns the game state. Taps and drags on item cards feed selectedItem and trySubmit, which call
 * host.pick. Each state change ends in refresh, which re-reads the host to set every child's
 * enabled, selected and alpha state. onMeasure must run before onLayout, because it sets compact
 * and the child sizes that layout reads. During playback dispatchDraw uses host.getProgress to
 * outline the current person and fly the matching item toward it, and getView picks the next view
 * a coach hint should point at.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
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

public final class SocialPanel extends ViewGroup implements IndexCheck, ViewCoachHint.HintTarget {
    /**
     * Game state lives behind this interface; the panel keeps only selection and touch state. In
     * perspective mode values() is indexed by person and holds an item index; otherwise it is
     * indexed by item and holds a person index, and a negative entry counts as unplaced in
     * getView.
     */
    public interface PanelHost {
        boolean isActive();
        boolean isPlaying();
        boolean isDone();
        JSONArray values();
        float getProgress();
        void stop();
        boolean listen();
        boolean read();
        boolean isSelected(int index);
        boolean select(int index);
        boolean agree(int index);
        boolean hasAgreed(int index);
        boolean canSubmit();
        /**
         * trySubmit passes the stored value first and the values slot second, and clearSelection
         * passes -1 first with the slot second.
         */
        boolean pick(int person, int item);
        void showHint(String message);
    }

    public final JSONObject config;
    public final PanelHost host;
    public final TextView listenButton;
    public final TextView readView;
    public final LinearLayout[] personViews;
    public final LinearLayout[] itemViews;
    public final TextView[] agreeViews;
    public final TextView clearButton;
    public final JSONObject strings;
    public final float density;
    /**
     * Swaps the roles of values(), the pick arguments and the item source ("facts" instead of
     * "initial").
     */
    public final boolean perspective;
    public final boolean showAgree;
    public final ResourceDrawable background;
    public final int touchSlop;
    /**
     * Set only through accepts; MAX_VALUE means unbounded, and anything under 450dp makes
     * onMeasure switch to compact mode.
     */
    public int widthLimit = Integer.MAX_VALUE;
    /**
     * Recomputed on every onMeasure and read by onLayout, so layout always follows the latest
     * measure pass.
     */
    public boolean compact;
    /**
     * Index of the highlighted item card, or -1 for none.
     */
    public int selectedItem = -1;
    /**
     * Item card under the finger at ACTION_DOWN, or -1 when no card was hit or the host was
     * inactive; dispatchDraw paints this item while dragging.
     */
    public int pressedIndex = -1;
    public float downX;
    public float downY;
    public float dragX;
    public float dragY;
    public boolean dragging;
    /**
     * Set by cancelTouch so the rest of the gesture is consumed without reaching children; only
     * the next ACTION_DOWN clears it.
     */
    public boolean swallowTouches;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public SocialPanel(Context context, JSONObject config, PanelHost host) {
        super(context);
        this.config = config;
        this.host = host;
        strings = config.optJSONObject("ui194");
        density = getResources().getDisplayMetrics().density;
        perspective = config.optString("kind").equals("perspective");
        showAgree = TranslationValidator.needsAgreement(config);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        background = new ResourceDrawable(context, "v194:clubhouse");
        // A ViewGroup skips onDraw unless this flag is cleared, and onDraw paints the background.
        setWillNotDraw(false);
        setTag("social194-panel");

        // One button both stops playback and starts listening, so refresh keeps it enabled while
        // playing even when the host is inactive.
        listenButton = createButton(strings.optString("listen"), "social194-listen", () -> {
            if (host.isPlaying()) host.stop();
            else if (host.isActive()) host.listen();
        });

        readView = createText(strings.optString("drag"));
        readView.setFocusable(true);
        readView.setTag("social194-read");
        readView.setOnClickListener(view -> {
            if (host.isActive() && !host.isDone()) {
                host.read();
                refresh();
            }
        });
        addView(readView);

        // Each person index gets a card and an agree button at the same array position, and
        // refresh and onLayout pair them by that index.
        int personCount = config.optJSONArray("people").length();
        personViews = new LinearLayout[personCount];
        agreeViews = new TextView[personCount];
        for (int i = 0; i < personCount; i++) {
            int index = i;
            JSONObject person = config.optJSONArray("people").optJSONObject(i);
            String tag = perspective ? strings.optString("known")
                    : config.optString("kind").equals("cooperate") ? strings.optString("can")
                    : strings.optString("range");
            personViews[i] = createItem(person.optString("name"), "social194-person:" + i,
                    new GuidedCardDrawable(context, config, i, true, host), () -> onPersonClick(index));
            // The card's own background is dropped and a button background goes on the label child
            // at index 1 instead.
            personViews[i].setBackground(null);
            ((TextView) personViews[i].getChildAt(1)).setBackground(new ButtonBackground(personViews[i], false, false));
            personViews[i].setContentDescription(person.optString("speech"));

            agreeViews[i] = createButton(strings.optString("agree"), "social194-agree:" + i, () -> {
                if (host.isActive() && host.agree(index)) refresh();
            });
        }

        // Perspective boards take one item per fact; other boards take one per "initial" entry.
        int itemCount = (perspective ? config.optJSONArray("facts") : config.optJSONArray("initial")).length();
        itemViews = new LinearLayout[itemCount];
        for (int i = 0; i < itemCount; i++) {
            int index = i;
            String text = config.optString("kind").equals("cooperate")
                    ? config.optJSONArray("tasks").optJSONObject(i).optString("text")
                    : perspective ? config.optJSONArray("facts").optJSONObject(i).optString("text") : "";
            itemViews[i] = createItem(text, "social194-item:" + i,
                    new GuidedCardDrawable(context, config, i, false, host), () -> toggleItem(index));
            // Items without text get an ordinal description built from the 1-based position and
            // the config "unit", so the third card uses 3.
            if (text.isEmpty()) {
                itemViews[i].setContentDescription("第" + (i + 1) + "个" + config.optString("unit"));
            }
        }

        clearButton = createButton(strings.optString("clear"), "social194-clear", this::clearSelection);
        // Runs once at the end so the first frame already matches the host state.
        refresh();
    }

    private TextView createText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        view.setTextSize(15);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(2);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Adds the button as a child at once, so construction order fixes the child order.
     */
    private TextView createButton(String text, String tag, Runnable action) {
        TextView button = createText(text);
        button.setTag(tag);
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackground(new ButtonBackground(button, false, false));
        button.setOnClickListener(view -> {
            // The action runs only while the view is enabled, so refresh's setEnabled calls also
            // gate the actions.
            if (view.isEnabled()) action.run();
        });
        addView(button);
        return button;
    }

    /**
     * Builds a vertical card whose icon (child 0) takes the leftover height by weight 1 and whose
     * label is child 1; refresh and measureLabel read the children by these indexes.
     */
    public final LinearLayout createItem(String text, String tag, GuidedCardDrawable art, Runnable action) {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(5), dp(5), dp(5), dp(5));
        item.setTag(tag);
        item.setFocusable(true);
        item.setClickable(true);
        item.setContentDescription(text);
        item.setBackground(new ButtonBackground(item, false, false));

        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(art);
        // Both children are hidden from accessibility, so the card's content description is what
        // gets announced.
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(icon, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        TextView label = createText(text);
        label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // An empty label gets zero height, leaving the whole card to the icon.
        item.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, text.isEmpty() ? 0 : rowHeight()));
        item.setOnClickListener(view -> {
            if (view.isEnabled()) action.run();
        });
        addView(item);
        return item;
    }

    /**
     * 40dp scaled up by the system font scale but never below 40dp; at fontScale 1.3 this gives
     * dp(52).
     */
    public final int rowHeight() {
        return dp(40 * Math.max(1f, getResources().getConfiguration().fontScale));
    }

    public final void onPersonClick(int person) {
        if (!host.isActive()) return;
        // With an item already chosen and submission allowed, a person tap assigns it; otherwise
        // it only changes the host's person selection.
        if (selectedItem >= 0 && host.canSubmit()) {
            trySubmit(selectedItem, person);
        } else {
            host.select(person);
            refresh();
        }
    }

    public final void toggleItem(int item) {
        if (!host.isActive()) return;
        // Tapping the selected card again deselects it.
        selectedItem = selectedItem == item ? -1 : item;
        refresh();
    }

    /**
     * Shared by person taps and drag drops. It shows the "need" hint when submission is not
     * allowed yet, and clears the selection only when the host accepts the pick.
     */
    private boolean trySubmit(int item, int person) {
        if (!host.isActive()) return false;
        if (!host.canSubmit()) {
            host.showHint(strings.optString("need"));
            return false;
        }
        // The arguments swap in perspective mode so the second one is always the values() index:
        // person there, item otherwise.
        boolean submitted = host.pick(perspective ? item : person,
                perspective ? person : item);
        if (submitted) selectedItem = -1;
        refresh();
        return submitted;
    }

    /**
     * Pushes host state into every child. Call it after any host or selection change, because
     * children hold no state of their own.
     */
    public void refresh() {
        boolean active = host.isActive();
        listenButton.setEnabled(active || host.isPlaying());
        listenButton.setText(host.isPlaying() ? strings.optString("rest") : strings.optString("listen"));
        listenButton.setAlpha(listenButton.isEnabled() ? 1f : 0.48f);
        // Before the host is done it shows "read"; afterwards "drag" if submission is possible,
        // else "inspect".
        readView.setText(!host.isDone() ? strings.optString("read")
                : host.canSubmit() ? strings.optString("drag") : strings.optString("inspect"));
        readView.setClickable(active && !host.isDone());
        readView.setEnabled(active);
        for (int i = 0; i < personViews.length; i++) {
            personViews[i].setEnabled(active);
            personViews[i].setSelected(host.isSelected(i));
            personViews[i].setAlpha(active ? 1f : 0.72f);
            personViews[i].invalidate();
            ((ImageView) personViews[i].getChildAt(0)).invalidate();
            // INVISIBLE rather than GONE; onMeasure then gives agree buttons zero height when
            // showAgree is false.
            agreeViews[i].setVisibility(showAgree ? VISIBLE : INVISIBLE);
            agreeViews[i].setText(host.hasAgreed(i) ? strings.optString("agreed") : strings.optString("agree"));
            // Agreeing needs an active host, submission allowed, a valid whole assignment, and no
            // earlier agreement from this person.
            agreeViews[i].setEnabled(active && host.canSubmit()
                    && TranslationValidator.isValidAssignment(config, host.values()) && !host.hasAgreed(i));
            agreeViews[i].setAlpha(agreeViews[i].isEnabled() ? 1f : 0.48f);
        }
        for (int i = 0; i < itemViews.length; i++) {
            itemViews[i].setEnabled(active);
            itemViews[i].setSelected(selectedItem == i);
            itemViews[i].setAlpha(active ? 1f : 0.72f);
            ((ImageView) itemViews[i].getChildAt(0)).invalidate();
        }
        clearButton.setEnabled(active && selectedItem >= 0);
        clearButton.setAlpha(clearButton.isEnabled() ? 1f : 0.48f);
        invalidate();
    }

    /**
     * Undoes the assignment of the selected item rather than the selection alone.
     */
    public final void clearSelection() {
        if (!host.isActive()) return;
        if (perspective) {
            if (selectedItem >= 0) {
                // In perspective mode the item is found by scanning persons for the one holding
                // it; the first successful clear ends the search and drops the selection.
                for (int person = 0; person < host.values().length(); person++) {
                    if (host.values().optInt(person) == selectedItem && host.pick(-1, person)) {
                        selectedItem = -1;
                        refresh();
                        return;
                    }
                }
            }
            refresh();
            return;
        }
        // In other modes the item's own slot is cleared, but only if it holds a person.
        if (selectedItem >= 0 && host.values().optInt(selectedItem) >= 0
                && host.pick(-1, selectedItem)) {
            selectedItem = -1;
        }
        refresh();
    }

    @Override
    public boolean isActive() { return true; }

    @Override
    public PointF getOffset() { return TouchUtils.getStartPoint(this); }

    @Override
    public PointF getLeadPoint() { return null; }

    @Override
    public PointF getTrailPoint(float ratio) { return TouchUtils.getOffset(this, ratio); }

    /**
     * An arc point exists only while the hint points at an item card.
     */
    @Override
    public PointF getPointAt(float ratio) { return isAnimated() ? PointHelper.arcPoint(getView(), ratio) : null; }

    @Override
    public View getView() {
        if (!host.isActive() || host.isPlaying()) {
            return null;
        }
        if (!host.isDone()) {
            return listenButton;
        }
        for (int i = 0; i < personViews.length; i++) {
            if (!host.isSelected(i)) {
                return personViews[i];
            }
        }
        if (showAgree && host.canSubmit() && TranslationValidator.isValidAssignment(config, host.values())) {
            for (int i = 0; i < agreeViews.length; i++) {
                if (!host.hasAgreed(i)) {
                    return agreeViews[i];
                }
            }
        }
        if (selectedItem >= 0 && selectedItem < itemViews.length) {
            return itemViews[selectedItem];
        }
        // First item not yet assigned to anyone
        for (int i = 0; i < itemViews.length; i++) {
            boolean placed = perspective;
            if (perspective) {
                placed = false;
                for (int person = 0; person < host.values().length(); person++) {
                    placed |= host.values().optInt(person) == i;
                }
            } else {
                placed = host.values().optInt(i) >= 0;
            }
            if (!placed) {
                return itemViews[i];
            }
        }
        // Reached when every item is placed; null only on a board with no items.
        return itemViews.length == 0 ? null : itemViews[0];
    }

    @Override
    public boolean isAnimated() {
        View view = getView();
        for (LinearLayout item : itemViews) {
            if (view == item) return true;
        }
        return false;
    }

    @Override
    public boolean accepts(int width) {
        // A zero or negative width means unbounded. Repeating the current limit returns false and
        // skips the relayout.
        int limit = width <= 0 ? Integer.MAX_VALUE : width;
        if (limit == widthLimit) return false;
        widthLimit = limit;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public void perform() {
        TouchUtils.clearGesture(this);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int gap = dp(compact ? 4 : 8);
        int y = gap;
        layoutView(listenButton, gap, y);
        layoutView(readView, gap * 2 + listenButton.getMeasuredWidth(), y);
        y += listenButton.getMeasuredHeight() + gap;
        for (int i = 0; i < personViews.length; i++) {
            // Cards measure (width - 3·gap)/2, so two of them plus three gaps fill the width
            // exactly; at 800px with a 16px gap each card is 376px.
            layoutView(personViews[i], gap + i * (personViews[i].getMeasuredWidth() + gap), y);
        }
        y += personViews[0].getMeasuredHeight() + gap;
        for (int i = 0; i < personViews.length; i++) {
            // Each agree button sits directly under its person card's left edge.
            layoutView(agreeViews[i], personViews[i].getLeft(), y);
        }
        if (showAgree) {
            y += agreeViews[0].getMeasuredHeight() + gap;
        }
        // Items fill rows of up to three; with 5 items, index 4 lands at column 1 of row 1.
        int perRow = Math.min(3, itemViews.length);
        for (int i = 0; i < itemViews.length; i++) {
            layoutView(itemViews[i], gap + (i % perRow) * (itemViews[i].getMeasuredWidth() + gap),
                    y + (i / perRow) * (itemViews[i].getMeasuredHeight() + gap));
        }
        // Rounds the row count up: 5 items over 3 per row give 2 rows.
        y += ((itemViews.length + perRow - 1) / perRow) * (itemViews[0].getMeasuredHeight() + gap);
        // In compact mode the clear button shares the top row at the right edge; otherwise it is
        // centred below the grid.
        layoutView(clearButton, compact ? getWidth() - gap - clearButton.getMeasuredWidth()
                : (getWidth() - clearButton.getMeasuredWidth()) / 2, compact ? gap : y);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int gap = dp(widthLimit < dp(450) ? 4 : 8);
        int minEdge = dp(48);
        // With density 2 and width 800, gap is 16 and cardSize is (800-48)/2 = 376.
        int cardSize = (width - gap * 3) / 2;
        compact = widthLimit < dp(450);
        int personHeight = compact ? dp(72)
                : Math.max(dp(110), Math.min(dp(190), cardSize)) + rowHeight();
        for (LinearLayout person : personViews) {
            // Grows the height to fit the tallest label plus the space around it.
            personHeight = Math.max(personHeight, measureLabel(person, cardSize) + dp(compact ? 42 : 50));
        }
        int agreeHeight = showAgree ? dp(48) : 0;
        int perRow = Math.min(3, itemViews.length);
        // With 3 per row and the numbers above: (800 - 64)/3 = 245.
        int itemWidth = (width - gap * (perRow + 1)) / perRow;
        int itemHeight = compact ? dp(48) : dp(108);
        for (LinearLayout item : itemViews) {
            itemHeight = Math.max(itemHeight, measureLabel(item, itemWidth) + dp(compact ? 40 : 108));
        }
        int playWidth = dp(compact ? 48 : 88);
        int clearWidth = dp(compact ? 48 : 90);
        if (compact) {
            ActionButtonStyler.applyLettered(listenButton, host.isPlaying() ? ForestActionIcon.ForestAction.STOP : ForestActionIcon.ForestAction.HEAR,
                    host.isPlaying() ? strings.optString("rest") : strings.optString("listen"));
            ActionButtonStyler.applyLettered(clearButton, ForestActionIcon.ForestAction.REMOVE, strings.optString("clear"));
        } else {
            listenButton.setBackground(new ButtonBackground(listenButton, false, false));
            listenButton.setText(host.isPlaying() ? strings.optString("rest") : strings.optString("listen"));
            clearButton.setBackground(new ButtonBackground(clearButton, false, false));
            clearButton.setText(strings.optString("clear"));
        }
        // Leaves room for the listen button and the gaps; in compact mode also for the clear
        // button on the same row, which is why the gap count rises to 4.
        int middleWidth = width - playWidth - (compact ? clearWidth : 0) - gap * (compact ? 4 : 3);
        readView.measure(MeasureSpec.makeMeasureSpec(middleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int viewHeight = Math.max(minEdge, readView.getMeasuredHeight());
        measureView(listenButton, playWidth, viewHeight);
        measureView(readView, middleWidth, viewHeight);
        int itemRows = (itemViews.length + perRow - 1) / perRow;
        // First estimate, used only to find the spare space for the compact card growth below.
        int height = viewHeight + personHeight + agreeHeight + itemRows * (itemHeight + gap)
                + (compact ? 0 : dp(48)) + gap * (compact ? (showAgree ? 4 : 3) : (showAgree ? 6 : 5));
        if (compact) {
            // Grow the person cards into the spare space, up to 150dp
            int extra = Math.min(Math.max(0, widthLimit - height), Math.max(0, dp(150) - personHeight));
            personHeight += extra;
        }
        for (int i = 0; i < personViews.length; i++) {
            measureView(personViews[i], cardSize, personHeight);
            measureView(agreeViews[i], cardSize, agreeHeight);
        }
        for (LinearLayout item : itemViews) {
            measureView(item, itemWidth, itemHeight);
        }
        measureView(clearButton, clearWidth, dp(48));
        // Recomputed because personHeight may have grown above.
        height = viewHeight + personHeight + agreeHeight + itemRows * (itemHeight + gap)
                + (compact ? 0 : dp(48)) + gap * (compact ? (showAgree ? 4 : 3) : (showAgree ? 6 : 5));
        setMeasuredDimension(width, height);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Picture of the item being dragged, centred under the finger
        if (dragging && pressedIndex >= 0) {
            float size = dp(82);
            GuidedCardDrawable.drawNamedPicture(getContext(), canvas,
                    GuidedCardDrawable.pictureNameFor(config, pressedIndex),
                    new RectF(dragX - size / 2, dragY - size / 2, dragX + size / 2, dragY + size / 2));
        }
        float progress = host.getProgress();
        // Also rejects NaN, so the overlay shows only while progress is in [0, 1).
        if (!(progress >= 0f && progress < 1f)) return;
        // Splits progress evenly across the values entries; with 4 entries and progress 0.6 the
        // segment is 2.
        int segment = Math.min(host.values().length() - 1,
                (int) (host.values().length() * progress));
        int person = perspective ? segment : host.values().optInt(segment);
        int item = perspective ? host.values().optInt(segment) : segment;
        // Skips the outline when the segment has no valid person, such as an empty slot in
        // non-perspective mode.
        if (person < 0 || person >= personViews.length) return;

        View marker = personViews[person];
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(3));
        paint.setColor(getContext().getColor(R.color.zz_guided_gold));
        canvas.drawRoundRect(marker.getLeft() + dp(2), marker.getTop() + dp(2),
                marker.getRight() - dp(2), marker.getBottom() - dp(2),
                dp(16), dp(16), paint);
        paint.setStyle(Paint.Style.FILL);

        if (item < 0 || item >= itemViews.length || !PanelHelper.areAnimationsEnabled()) return;
        // Item flies from its card to the marked person along an arc
        View source = itemViews[item];
        // Progress within the segment, smoothed with smoothstep. In the example local is 0.6·4-2 =
        // 0.4 and eased is 0.16·2.2 = 0.352.
        float local = Math.max(0f, Math.min(1f, progress * host.values().length() - segment));
        float eased = local * local * (3 - 2 * local);
        float sourceX = source.getLeft() + source.getWidth() / 2f;
        float sourceY = source.getTop() + source.getHeight() * 0.35f;
        float markerX = marker.getLeft() + marker.getWidth() / 2f;
        float markerY = marker.getTop() + marker.getHeight() * 0.64f;
        float left = sourceX + (markerX - sourceX) * eased;
        // Subtracting a sine of local lifts the path into an arc that peaks 40dp high mid-segment
        // and returns to zero at both ends.
        float top = sourceY + (markerY - sourceY) * eased
                - dp(40) * (float) Math.sin(local * Math.PI);
        float size = dp(62);
        GuidedCardDrawable.drawNamedPicture(getContext(), canvas,
                GuidedCardDrawable.pictureNameFor(config, item),
                new RectF(left - size / 2, top - size / 2, left + size / 2, top + size / 2));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        background.setBounds(0, 0, getWidth(), getHeight());
        int checkpoint = canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        background.draw(canvas);
        canvas.restoreToCount(checkpoint);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A new gesture clears any swallowing and records which item card, if any, was pressed.
        if (action == MotionEvent.ACTION_DOWN) {
            swallowTouches = false;
            pressedIndex = host.isActive() ? itemAt(event.getX(), event.getY()) : -1;
            downX = event.getX();
            downY = event.getY();
            dragging = false;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            boolean wasDragging = dragging;
            cancelTouch();
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return wasDragging;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            cancelTouch();
            return super.dispatchTouchEvent(event);
        }
        // Once cancelled, every event up to the next ACTION_DOWN is consumed here.
        if (swallowTouches) {
            return true;
        }
        if (pressedIndex >= 0 && action == MotionEvent.ACTION_MOVE) {
            if (!host.isActive()) {
                cancelTouch();
                return true;
            }
            // A move counts as a drag only past the scaled touch slop measured from the down
            // point.
            if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                dragging = true;
                requestNoIntercept(true);
                // Children get a cancel so the pressed card does not also fire its click when the
                // finger lifts.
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
        // Dropping on a person submits the dragged item; dropping elsewhere just ends the drag.
        if (action == MotionEvent.ACTION_UP && dragging) {
            int dragged = pressedIndex;
            int target = personAt(event.getX(), event.getY());
            cancelTouch();
            if (target >= 0) {
                trySubmit(dragged, target);
            }
            return true;
        }
        boolean handled = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP) {
            pressedIndex = -1;
        }
        return handled;
    }

    /**
     * Ends any drag and hands scrolling back to the parent. Swallowing stays on until the next
     * ACTION_DOWN.
     */
    public void cancelTouch() {
        pressedIndex = -1;
        dragging = false;
        swallowTouches = true;
        requestNoIntercept(false);
        invalidate();
    }

    public final void requestNoIntercept(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Hit-tests in this panel's coordinates, which match the children's left/top bounds; the first
     * card containing the point wins.
     */
    public final int itemAt(float x, float y) {
        for (int i = 0; i < itemViews.length; i++) {
            if (contains(itemViews[i], x, y)) return i;
        }
        return -1;
    }

    public final int personAt(float x, float y) {
        for (int i = 0; i < personViews.length; i++) {
            if (contains(personViews[i], x, y)) return i;
        }
        return -1;
    }

    /**
     * Half-open bounds, so a point on a shared edge belongs to only one view.
     */
    private boolean contains(View view, float x, float y) {
        return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    private void layoutView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    private void measureView(View view, int width, int height) {
        // Forces exact sizes, raising width to at least 1 and height to at least 0 so bad inputs
        // never make an invalid spec.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
    }

    /**
     * Returns 0 for an empty label without measuring. Otherwise it measures the label at the
     * card's inner width and pins its layout height, so the card later gives the label exactly
     * that height.
     */
    public final int measureLabel(LinearLayout item, int width) {
        TextView label = (TextView) item.getChildAt(1);
        if (label.length() == 0) return 0;
        label.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width - item.getPaddingLeft() - item.getPaddingRight()),
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        label.getLayoutParams().height = label.getMeasuredHeight();
        return label.getMeasuredHeight();
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, dp(5) is round(13.75) = 14.
     */
    private int dp(float value) {
        return Math.round(value * density);
    }
}
