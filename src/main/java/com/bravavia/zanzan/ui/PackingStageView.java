/*
 * Builds the three-stage packing task screen (prepare, check, review) on top of a SchedulePlan
 * controller, which holds the task config and a JSON state array. The view itself keeps only the
 * stage, the full-text toggle and a width limit. Taps on items, reasons and the next button act
 * through the controller, and then refresh redraws tabs, plan icons, item cards, hint and next
 * button from the current state. dispatchTouchEvent picks the clickable child under the finger and
 * clicks it on release only if nothing changed in between. The width given to accepts switches
 * onMeasure between a wide and a compact layout.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

public final class PackingStageView extends LinearLayout implements IndexCheck {
    /**
     * Width limit set by accepts; MAX_VALUE means no limit, so the wide layout is used until a
     * smaller width arrives.
     */
    public int maxWidth = Integer.MAX_VALUE;
    public final TextView[] tabs = new TextView[3];
    /**
     * Four item cards whose indices match the config items, the icons and the state bits.
     */
    public final ItemView[] items = new ItemView[4];
    public final ImageView[] itemIcons = new ImageView[2];
    public final LinearLayout[] itemRows = new LinearLayout[2];
    public final LinearLayout tabRow;
    public final TextView fullText;
    public final LinearLayout stepPanel;
    public final LinearLayout reasonPanel;
    public final TextView hintView;
    public final TextView nextButton;
    public final SchedulePlan controller;
    /**
     * Current tab: 0 prepare, 1 check, 2 review; refresh drops 2 back to 0 while the task is not
     * complete.
     */
    public int stage;
    /**
     * When true, the full task text replaces the step and reason panels.
     */
    public boolean showFull;
    public boolean detached;
    public boolean windowFocused = true;
    /**
     * Child chosen on ACTION_DOWN; null means no press is tracked, and later events of the gesture
     * are refused.
     */
    public View pressedView;
    /**
     * State contents plus stage and showFull at touch down, compared on each later event to cancel
     * the click if anything changed.
     */
    public String touchSnapshot = "";
    /**
     * Stays -1 while no press is tracked.
     */
    public int pointerId = -1;
    public float touchDownX;
    public float touchDownY;
    public boolean touchCancelled;
    /**
     * State array object at touch down; if currentState later returns a different object, the
     * press is cancelled.
     */
    public JSONArray touchStartState;
    public float touchStartRawX;
    public float touchStartRawY;

    public PackingStageView(Context context, SchedulePlan controller) {
        super(context);
        this.controller = controller;
        setTag("packing371-stage");
        setOrientation(VERTICAL);
        setPadding(dp(8), dp(6), dp(8), dp(6));
        setBackgroundColor(0xFFFFFAED);
        tabRow = new LinearLayout(context);
        addView(tabRow, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        String[] names = {"准备", "检查", "回顾"};
        for (int i = 0; i < 3; i++) {
            // Per-iteration copy so each tab lambda captures its own stage number.
            int value = i;
            tabs[i] = createTabView(names[i], "p371-tab:" + i, () -> {
                stage = value;
                showFull = false;
                refresh();
            });
            tabRow.addView(tabs[i], new LayoutParams(0, dp(48), 1));
        }
        ImageButton book = new ImageButton(context);
        book.setImageDrawable(new ForestActionIcon(context, ForestActionIcon.ForestAction.READ));
        book.setBackgroundColor(0);
        book.setContentDescription("查看完整任务");
        book.setTag("p371-book");
        book.setOnClickListener(v -> {
            if (isInteractive()) {
                showFull = !showFull;
                refresh();
            }
        });
        tabRow.addView(book, new LayoutParams(dp(48), dp(48)));
        ImageButton hear = new ImageButton(context);
        hear.setImageDrawable(new ForestActionIcon(context, ForestActionIcon.ForestAction.HEAR));
        hear.setBackgroundColor(0);
        hear.setContentDescription("听任务要求");
        hear.setTag("p371-hear");
        hear.setOnClickListener(v -> {
            // Reads the changed-plan message aloud once the items were changed, otherwise the base
            // scenario.
            if (isInteractive()) controller.store.speak(controller.config.optString(hasChangedItems()
                    ? "changeMessage" : "scenario"));
        });
        tabRow.addView(hear, new LayoutParams(dp(48), dp(48)));

        LinearLayout cards = new LinearLayout(context);
        cards.setGravity(Gravity.CENTER);
        TextView planLabel = createLabel("清单", 15);
        planLabel.setIncludeFontPadding(false);
        planLabel.setPadding(dp(5), 0, dp(5), 0);
        cards.addView(planLabel, new LayoutParams(dp(76), dp(68)));
        // Two icon slots for the plan; refresh fills one per required-item bit, so a plan may need
        // at most two items.
        for (int i = 0; i < 2; i++) {
            itemIcons[i] = new ImageView(context);
            itemIcons[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            cards.addView(itemIcons[i], new LayoutParams(0, dp(68), 1));
        }
        cards.setTag("p371-list");
        addView(cards, new LayoutParams(MATCH_PARENT, dp(72)));
        fullText = createLabel("", 15);
        fullText.setGravity(Gravity.START);
        fullText.setTag("p371-full");
        addView(fullText, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        stepPanel = new LinearLayout(context);
        stepPanel.setOrientation(VERTICAL);
        addView(stepPanel, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        for (int row = 0; row < 2; row++) {
            itemRows[row] = new LinearLayout(context);
            stepPanel.addView(itemRows[row], new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // Row 0 holds items 0 and 1, row 1 holds items 2 and 3.
            for (int i = row * 2; i < row * 2 + 2; i++) {
                items[i] = new ItemView(context, i);
                LayoutParams params = new LayoutParams(0, WRAP_CONTENT, 1);
                params.setMargins(dp(3), dp(3), dp(3), dp(3));
                itemRows[row].addView(items[i], params);
                final int itemIndex = i;
                items[i].setOnClickListener(v -> {
                    if (!isInteractive()) return;
                    // In the check stage a tap marks the item checked; in other stages it toggles
                    // whether the item is placed.
                    if (stage == 1) controller.checkItem(itemIndex);
                    else controller.toggleItem(itemIndex);
                    refresh();
                });
            }
        }
        reasonPanel = new LinearLayout(context);
        reasonPanel.setOrientation(VERTICAL);
        addView(reasonPanel, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        for (int i = 0; i < 2; i++) {
            final int value = i;
            TextView reason = createTabView(i == 0 ? "清单和物品都检查了" : "按这次需要准备好了",
                    "p371-reason:" + i, () -> controller.chooseReason(value));
            // Spoken description comes from the config reasons array at the same index as the
            // button.
            reason.setContentDescription(controller.config.optJSONArray("reasons").optString(i));
            reasonPanel.addView(reason, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        hintView = createLabel("", 13);
        hintView.setTag("p371-hint");
        addView(hintView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        nextButton = createTabView("逐件检查", "p371-next", () -> {
            // Order: leave the full text first; prepare moves to check; check either submits the
            // pending change, returning to prepare if the controller accepts it, or moves to
            // review; review saves.
            if (showFull) {
                showFull = false;
            } else if (stage == 0) {
                stage = 1;
            } else if (stage == 1) {
                if (controller.config.optBoolean("change") && !hasChangedItems()) {
                    if (controller.submitChange()) stage = 0;
                } else stage = 2;
            } else controller.save();
            refresh();
        });
        addView(nextButton, new LayoutParams(MATCH_PARENT, dp(52)));
        refresh();
    }

    @Override public boolean accepts(int width) {
        // Zero or negative width means no limit. Returns true only when the limit changed, after
        // forcing a new layout; e.g. 400 then 400 again gives true then false.
        int value = width <= 0 ? Integer.MAX_VALUE : width;
        if (value == maxWidth) return false;
        maxWidth = value; forceLayout();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 多指、移动超出阈值或按下后状态改变时取消这次点击
        int action = event.getActionMasked();
        // A new down always drops any earlier press and records where and on which state it
        // started.
        if (action == MotionEvent.ACTION_DOWN) {
            cancelPress();
            touchCancelled = false;
            touchDownX = event.getX();
            touchDownY = event.getY();
            touchSnapshot = getState().toString() + stage + showFull;
            touchStartState = getState();
            // Returning false on the down leaves the gesture unhandled, so its later events do not
            // reach this view.
            if (!isInteractive()) return false;
            pressedView = findClickableAt(this, event.getX(), event.getY());
            if (pressedView == null) return false;
            pointerId = event.getPointerId(0);
            pressedView.setPressed(true);
            return true;
        }
        if (pressedView == null) return false;
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1 || event.getPointerId(0) != pointerId
                || !isInteractive() || touchStartState != getState()
                || !touchSnapshot.equals(getState().toString() + stage + showFull)
                || Math.hypot(event.getX() - touchDownX, event.getY() - touchDownY)
                > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            cancelPress();
            return true;
        }
        // Moves within the touch slop keep the press alive; only ACTION_UP can click.
        if (action != MotionEvent.ACTION_UP) {
            return true;
        }
        View target = pressedView;
        // The hit test maps the target's bounds into this view's coordinates, the same space as
        // the event.
        Rect bounds = new Rect(0, 0, target.getWidth(), target.getHeight());
        offsetDescendantRectToMyCoords(target, bounds);
        boolean inside = bounds.contains((int) event.getX(), (int) event.getY());
        // The press is cleared before the click, so the click handler runs with no pending press.
        cancelPress();
        // Clicks only when the release is inside a visible, enabled target.
        if (inside && target.isEnabled() && target.getVisibility() == VISIBLE) target.performClick();
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        // Marked detached first, so isInteractive is already false for anything run during
        // teardown.
        detached = true;
        cancelPress();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        windowFocused = hasWindowFocus;
        if (!hasWindowFocus) {
            // Losing focus drops the press and tells the controller to cancel its current run.
            cancelPress(); controller.cancelRun();
        }
        refresh();
    }

    /**
     * All three must hold: attached, window focused, and the controller allowing input.
     */
    public boolean isInteractive() {
        return !detached && windowFocused && controller.isInteractive();
    }

    public View findClickableAt(ViewGroup parent, float x, float y) {
        // Walks children from last to first, so the child drawn on top wins where bounds overlap.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() != VISIBLE) continue;
            Rect bounds = new Rect(0, 0, child.getWidth(), child.getHeight());
            // Bounds are mapped into this stage view's coordinates, which match x and y from the
            // event at any nesting depth.
            offsetDescendantRectToMyCoords(child, bounds);
            if (!bounds.contains((int) x, (int) y)) continue;
            // A clickable descendant is preferred; the group itself is returned only if no
            // descendant matches and the group is clickable and enabled.
            if (child instanceof ViewGroup) {
                View nested = findClickableAt((ViewGroup) child, x, y);
                if (nested != null) return nested;
            }
            if (child.isClickable() && child.isEnabled()) return child;
        }
        return null;
    }

    public void cancelPress() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null; pointerId = -1; touchCancelled = true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Compact when the limit is below 430dp, e.g. a 400dp width.
        boolean compact = maxWidth < dp(430);
        // 窄屏时清单和物品卡片改为横排紧凑布局
        View cards = findViewWithTag("p371-list");
        if (cards != null) {
            cards.getLayoutParams().height = dp(compact ? 40 : 72);
            if (cards instanceof LinearLayout) for (int i = 0; i < ((LinearLayout) cards).getChildCount(); i++)
                ((LinearLayout) cards).getChildAt(i).getLayoutParams().height = dp(compact ? 36 : 68);
        }
        for (int i = 0; i < items.length; i++) {
            ItemView item = items[i];
            item.setOrientation(compact ? HORIZONTAL : VERTICAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            LayoutParams icon = (LayoutParams) item.icon.getLayoutParams();
            icon.width = compact ? dp(48) : LayoutParams.MATCH_PARENT;
            icon.height = dp(compact ? 48 : 64);
            LayoutParams label = (LayoutParams) item.label.getLayoutParams();
            label.width = compact ? 0 : LayoutParams.MATCH_PARENT;
            label.weight = compact ? 1 : 0;
            label.height = LayoutParams.WRAP_CONTENT;
            item.label.setTextSize(13);
            // Bit i of slot 1 (checked) in the check stage, else of slot 0 (placed); e.g. placed
            // 0b0110 means items 1 and 2 are placed.
            boolean checked = stage == 1 ? (getState().optInt(1) >> i & 1) != 0
                    : (getState().optInt(0) >> i & 1) != 0;
            String name = controller.config.optJSONArray("items").optString(i);
            // Compact labels show only an optional check mark and the name; wide labels add a
            // status line.
            item.label.setText(compact ? (checked ? "✓ " : "") + name
                    : name + "\n" + (stage == 1 ? (checked ? "已检查" : "点图检查") : (checked ? "已放入" : "点图放入")));
            item.forceLayout();
        }
        // In the compact layout the hint stays hidden unless the full text is shown.
        hintView.setVisibility(showFull || (!compact && stage > 0) ? VISIBLE : GONE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public TextView createTabView(String name, String tag, Runnable action) {
        TextView view = createLabel(name, 14);
        view.setTag(tag);
        view.setMinHeight(dp(48));
        view.setBackground(new SelectionCardDrawable(view, false));
        view.setFocusable(true);
        view.setOnClickListener(v -> {
            // Taps on disabled tabs are ignored even if a click still arrives.
            if (!isInteractive() || !v.isEnabled()) return;
            action.run();
            refresh();
        });
        return view;
    }

    /**
     * Item card with an icon and a status label; both are hidden from accessibility, so the card's
     * own content description, set in refresh, is what is announced.
     */
    public final class ItemView extends LinearLayout {
        public final ImageView icon;
        public final TextView label;
        public ItemView(Context context, int index) {
            super(context);
            setTag("p371-item:" + index);
            setOrientation(VERTICAL);
            setBackground(new SelectionCardDrawable(this, false));
            setFocusable(true);
            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImageDrawable(new ResourceDrawable(context, getIconTag(index)));
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(icon, new LayoutParams(MATCH_PARENT, dp(64)));
            label = createLabel("", 13);
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(label, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
    }

    public String getIconTag(int item) {
        String code = controller.config.optJSONArray("icons").optString(item);
        String[] codes = {"cup", "book", "cushion", "paper", "pen", "ball"};
        // Maps the configured icon code to its position in this list, e.g. pen gives v371:p:4; an
        // unknown code throws IllegalArgumentException.
        for (int i = 0; i < codes.length; i++) if (code.equals(codes[i])) return "v371:p:" + i;
        throw new IllegalArgumentException(code);
    }

    public TextView createLabel(String text, int size) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(0xFF543D23);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(5), dp(5), dp(5), dp(5));
        view.setBackgroundColor(0);
        return view;
    }

    public boolean hasChangedItems() {
        // Slot 2 of the state equals 1 once the plan change is applied; it counts only when the
        // config enables a change.
        return controller.config.optBoolean("change") && getState().optInt(2) == 1;
    }

    public int dp(float value) {
        // Rounds density-scaled pixels, e.g. 48 at density 2.75 gives 132.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public boolean isComplete() {
        int required = SchedulePlan.requiredCount(controller.config, getState());
        // Complete when the placed bits equal the required bits exactly and each placed item is
        // also checked; one extra placed item fails the first test.
        return getState().optInt(0) == required && getState().optInt(1) == getState().optInt(0);
    }

    public void refresh() {
        // Review is reachable only with a complete task; otherwise the view falls back to prepare.
        if (stage == 2 && !isComplete()) stage = 0;
        boolean interactive = isInteractive();
        for (int i = 0; i < tabs.length; i++) {
            // The review tab also needs a complete task and, when the config has a change, the
            // change already applied.
            tabs[i].setEnabled(interactive && (i != 2 || (isComplete()
                    && (!controller.config.optBoolean("change") || hasChangedItems()))));
            tabs[i].setSelected(!showFull && stage == i);
        }
        int required = SchedulePlan.requiredCount(controller.config, getState());
        // Each set bit of required fills the next icon slot, e.g. required 0b0101 puts items 0 and
        // 2 into slots 0 and 1.
        for (int i = 0, shown = 0; i < 4; i++)
            if ((required >> i & 1) != 0) {
                itemIcons[shown].setImageDrawable(new ResourceDrawable(getContext(), getIconTag(i)));
                itemIcons[shown++].setContentDescription((hasChangedItems() ? "新清单：" : "清单：")
                        + controller.config.optJSONArray("items").optString(i));
            }
        fullText.setVisibility(showFull ? VISIBLE : GONE);
        // After a change, the full text adds the change message and the original list described
        // from state slot 3.
        fullText.setText(controller.config.optString("scenario") + (hasChangedItems()
                ? "\n\n" + controller.config.optString("changeMessage") + "\n原清单："
                + controller.describeItems(getState().optInt(3)) : ""));
        stepPanel.setVisibility(showFull || stage >= 2 ? GONE : VISIBLE);
        reasonPanel.setVisibility(!showFull && stage == 2 ? VISIBLE : GONE);
        for (int i = 0; i < items.length; i++) {
            boolean placed = (getState().optInt(0) >> i & 1) != 0;
            boolean checked = (getState().optInt(1) >> i & 1) != 0;
            // In the check stage only placed items can be tapped; disabled cards are dimmed to
            // 0.45 alpha.
            items[i].setEnabled(interactive && (stage != 1 || placed));
            items[i].setAlpha(items[i].isEnabled() ? 1 : 0.45f);
            items[i].setSelected(stage == 1 ? checked : placed);
            String name = controller.config.optJSONArray("items").optString(i);
            items[i].label.setText(name + "\n" + (stage == 1 ? (checked ? "已检查" : (placed ? "点图检查" : "未放入"))
                    : (placed ? "已放入" : "点图放入")));
            items[i].setContentDescription(name + (stage == 1 ? (checked ? "，已检查"
                    : (placed ? "，点图逐件检查" : "，未放入，先返回准备")) : (placed ? "，已放入，再点可取回" : "，点图放入准备区")));
        }
        for (int i = 0; i < 2; i++) {
            View reason = reasonPanel.getChildAt(i);
            // Slot 4 holds the chosen reason index; any other value selects neither button.
            reason.setSelected(getState().optInt(4) == i);
            reason.setEnabled(interactive);
        }
        hintView.setVisibility(showFull || stage > 0 ? VISIBLE : GONE);
        // Slot 5 equals 1 once the record is saved.
        hintView.setText(showFull ? "所有操作都在屏幕里完成"
                : stage == 0 ? (hasChangedItems() ? "活动变了，照新清单换物品" : "照着清单，点图放进准备区")
                : stage == 1 ? "每件都点一下，亲自核对" : (getState().optInt(5) == 1
                ? "准备记录保存好了" : "选个理由，再保存准备记录"));
        nextButton.setText(showFull ? "返回操作" : stage == 0 ? "逐件检查"
                : stage == 1 ? (controller.config.optBoolean("change") && !hasChangedItems()
                ? "看看新消息" : "检查好了")
                : (getState().optInt(5) == 1 ? "已保存" : "保存准备记录"));
        // Enabled while the full text is shown, in prepare with at least one item placed, in check
        // with a complete task, or in review once the controller reports the task solved and the
        // record is unsaved.
        nextButton.setEnabled(interactive && (showFull || (stage == 0 && getState().optInt(0) != 0) || (stage == 1 && isComplete())
                || (stage == 2 && SchedulePlan.isSolved(controller.config, getState()) && getState().optInt(5) != 1)));
    }

    /**
     * Every read goes through the controller, so a replaced array is seen at once.
     */
    public JSONArray getState() { return controller.currentState(); }
}
