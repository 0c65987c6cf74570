/*
 * Lays out and draws a hand-washing activity panel: a title, an illustration area, a status line,
 * four step buttons that share their slots with four scrub buttons, and one main button. All of it
 * is driven by the controller's wash-state JSON array, where element 0 being zero means not
 * started, currentStage picks the stage, and element 3 is a bitmask of scrubbed areas.
 * refreshState pushes that state into the children's text, visibility and enabled flags, then asks
 * for layout and redraw. onMeasure sizes every child with exact specs, onLayout stacks them top to
 * bottom, and onDraw paints button backgrounds beneath the children. Touches never reach the
 * children; dispatchTouchEvent tracks the press itself and fires performClick, and the panel and
 * WashView share one Paint.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;

public final class WashPanel extends ViewGroup implements IndexCheck {
    public final TableModule controller;
    public final TextView titleView;
    public final TextView statusView;
    public final WashView washView;
    public final TextView actionButton;
    /**
     * Hands 3 to 6 are the four scrub-area pictures; WashView also uses hands 0, 1, 2, 7 and 8 for
     * stages. Props 6, 7 and 8 are the step icons, and a prop picked by config is the pre-start
     * picture.
     */
    public final Drawable[] handDrawables = new Drawable[9];
    public final Drawable[] propDrawables = new Drawable[9];
    public final TextView[] actionViews = new TextView[4];
    public final TextView[] scrubViews = new TextView[4];
    /**
     * Shared by the panel's onDraw and WashView.onDraw, so each draw sets style and colour before
     * use.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Integer.MAX_VALUE means no limit; onMeasure turns compact on when this is below 570dp.
     */
    public int maxWidth = Integer.MAX_VALUE;
    public boolean compact;
    public View pressedView;
    /**
     * Snapshot of the wash state as a string at touch-down; any later difference cancels the tap.
     */
    public String pressedState;
    public float touchDownX;
    public float touchDownY;

    public WashPanel(Context context, TableModule controller) {
        super(context);
        this.controller = controller;
        setTag("wash222-panel");
        // A ViewGroup skips onDraw by default; without this the button backgrounds would not be
        // painted.
        setWillNotDraw(false);
        // Runs before any ResourceDrawable below is built.
        ResourceDrawable.setupResources(context, controller.config);
        for (int i = 0; i < 9; i++) {
            handDrawables[i] = new ResourceDrawable(context, "v222:hands:" + i);
            propDrawables[i] = new ResourceDrawable(context, "v222:props:" + i);
        }
        titleView = createTextView("", 18);
        statusView = createTextView("", 16);
        washView = new WashView();
        washView.setTag("ws-hands");
        addView(washView);
        actionButton = createTextView("", 20);
        actionButton.setFocusable(true);
        // Only one branch runs: not started begins, running cancels and refreshes, stage 5
        // confirms; any other state does nothing.
        actionButton.setOnClickListener(v -> {
            if (controller.washStore.isInteractive()) {
                if (controller.getWashState().optInt(0) == 0) controller.beginWash();
                else if (controller.isRunning()) { controller.cancelAction(); controller.refreshView(); }
                else if (TableModule.currentStage(controller.getWashState()) == 5) controller.confirmWash();
            }
        });
        // Step buttons carry action codes 0, 1, 3 and 4; code 2 is the scrub action, which has its
        // own four buttons shown in stage 2.
        int[] actions = {0, 1, 3, 4};
        String[] actionLabels = {"打湿", "肥皂", "冲净", "擦干"};
        String[] scrubLabels = {"手心", "手背", "指缝", "指尖"};
        for (int i = 0; i < 4; i++) {
            int action = actions[i];
            // Wet and rinse share prop 6, soap uses 7 and drying uses 8.
            actionViews[i] = createActionButton(actionLabels[i], propDrawables[i == 0 || i == 2 ? 6 : i == 1 ? 7 : 8], "ws-action:" + action, () -> controller.startAction(action));
            // The loop variable is copied into a local so the lambda can capture it.
            int scrubIndex = i;
            scrubViews[i] = createActionButton(scrubLabels[i], handDrawables[i + 3], "ws-scrub:" + i, () -> controller.scrubArea(scrubIndex));
        }
        refreshState();
    }

    /**
     * Drops any half-finished press so a stale pressed highlight and snapshot are not kept.
     */
    @Override public void onDetachedFromWindow() { clearTouch(); super.onDetachedFromWindow(); }
    // Taps are tracked here by hand; a tap is dropped when the finger moves too far or the wash state changes meanwhile.
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked(); float x = event.getX(), y = event.getY();
        // A cancel, a second finger or a non-interactive store ends the press; the event is still
        // consumed.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1 || !controller.washStore.isInteractive()) { clearTouch(); return true; }
        // Later matches win, but step and scrub buttons in the same slot never both pass hitTest
        // because only one set is visible. Returning false on a miss means this gesture's later
        // events are not delivered to the panel.
        if (action == MotionEvent.ACTION_DOWN) { clearTouch(); if (hitTest(actionButton, x, y)) pressedView = actionButton; for (TextView view : actionViews) if (hitTest(view, x, y)) pressedView = view; for (TextView view : scrubViews) if (hitTest(view, x, y)) pressedView = view; if (pressedView == null) return false; touchDownX = x; touchDownY = y; pressedState = controller.getWashState().toString(); invalidate(); return true; }
        if (pressedView != null && !controller.getWashState().toString().equals(pressedState)) { clearTouch(); return true; }
        // A drag farther than 12dp from the down point turns the tap into nothing.
        if (action == MotionEvent.ACTION_MOVE && Math.hypot(x - touchDownX, y - touchDownY) > dp(12)) { clearTouch(); return true; }
        // The press is cleared before performClick, so state changes made by the click don't meet
        // an old snapshot.
        if (action == MotionEvent.ACTION_UP) { View view = pressedView; boolean inside = view != null && hitTest(view, x, y) && Math.hypot(x - touchDownX, y - touchDownY) <= dp(12); clearTouch(); if (inside) view.performClick(); return true; }
        // Later events are consumed only while a press is still live.
        return pressedView != null;
    }
    // Returns false when the limit is unchanged; otherwise stores it and asks for a new layout.
    @Override public boolean accepts(int maxWidth) { if (maxWidth <= 0) maxWidth = Integer.MAX_VALUE; if (maxWidth == this.maxWidth) return false; this.maxWidth = maxWidth; LayoutRequester.forceLayoutUpTree(this); return true; }
    /**
     * Invalidates because onDraw paints the pressed overlay.
     */
    public void clearTouch() { pressedView = null; pressedState = null; invalidate(); }
    public void refreshState() {
        // scrub is true only after the start and in stage 2.
        JSONArray state = controller.getWashState(); int stage = TableModule.currentStage(state); boolean reset = state.optInt(0) == 0; boolean running = controller.isRunning(); boolean scrub = !reset && stage == 2;
        if (pressedView != null && (!controller.washStore.isInteractive() || !state.toString().equals(pressedState))) clearTouch();
        titleView.setText(reset ? controller.config.optString("washIntro222") : controller.config.optJSONArray("washDisplay222").optString(stage));
        washView.setContentDescription(reset ? controller.config.optString("washContext") : controller.config.optJSONArray("washStates").optString(stage));
        // In stage 2 the step buttons hide and the scrub buttons show; scrub i stays enabled and
        // opaque only while bit i of element 3 is clear. For example, element 3 = 5 sets bits 0
        // and 2, so scrubs 0 and 2 are disabled and dimmed to 0.55.
        for (int i = 0; i < 4; i++) { actionViews[i].setVisibility(reset || scrub || stage >= 5 ? View.INVISIBLE : View.VISIBLE); actionViews[i].setEnabled(controller.canInteract() && !reset && stage < 5); scrubViews[i].setVisibility(scrub ? View.VISIBLE : View.INVISIBLE); scrubViews[i].setEnabled(controller.canInteract() && (state.optInt(3) & (1 << i)) == 0); scrubViews[i].setAlpha((state.optInt(3) & (1 << i)) == 0 ? 1f : .55f); }
        actionButton.setVisibility(reset || running || stage == 5 ? View.VISIBLE : View.INVISIBLE);
        actionButton.setText(reset ? "开始洗手" : running ? "暂停" : "洗好啦");
        actionButton.setTag(reset ? "ws-source" : running ? "ws-pause" : "ws-confirm");
        // In stage 5 the confirm button shows but is enabled only while TableModule.isCompleted
        // reports false.
        actionButton.setEnabled(controller.washStore.isInteractive() && (reset || running || (stage == 5 && !TableModule.isCompleted(controller.config, state))));
        // A layout is requested because the main button's size and position depend on the state.
        updateStatus(); requestLayout(); invalidate();
    }
    public void updateStatus() {
        // Each scrubbed area counts 5 seconds, and a running scrub adds up to 5 by progress. For
        // example, element 3 = 0b0111 with progress 0.4 gives 15 + 2 = 17, shown as "17 / 20".
        JSONArray state = controller.getWashState(); int stage = TableModule.currentStage(state); int seconds = Integer.bitCount(state.optInt(3)) * 5; if (controller.isRunning() && controller.getActionType() == 2) seconds += Math.min(5, (int) (controller.getProgress() * 5));
        // The status line shows only after the start, in stage 2 or 5.
        boolean visible = state.optInt(0) != 0 && (stage == 2 || stage == 5); statusView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE); statusView.setText(visible ? stage == 2 ? seconds + " / 20 秒" : "✓ 小手洗干净了" : ""); washView.invalidate(); invalidate();
    }
    @Override public void onMeasure(int widthSpec, int heightSpec) {
        // Font scale is floored at 1 so heights never shrink below the defaults, and compact mode
        // follows maxWidth, not the measured width.
        int width = MeasureSpec.getSize(widthSpec); float scale = Math.max(1f, getResources().getConfiguration().fontScale); compact = maxWidth < dp(570); int titleHeight = dp(32 * scale); JSONArray texts = controller.config.optJSONArray("washDisplay222");
        // Index -1 measures the intro text, then every stage text, so the title takes the tallest
        // of them and keeps one height across stages.
        for (int i = -1; i < (texts == null ? 0 : texts.length()); i++) { String text = i < 0 ? controller.config.optString("washIntro222") : texts.optString(i); int height = StaticLayout.Builder.obtain(text, 0, text.length(), titleView.getPaint(), Math.max(1, width - dp(20))).setIncludePad(false).build().getHeight() + dp(4); titleHeight = Math.max(titleHeight, height); }
        // Compact mode uses that tallest-text height; otherwise the height is a fixed 68dp times
        // the font scale.
        measureExactly(titleView, width - dp(20), compact ? titleHeight : dp(68 * scale));
        measureExactly(statusView, width - dp(16), dp((compact ? 26 : 34) * scale));
        // Four equal slots fit within width minus 32dp. At density 1 and width 400, each button is
        // 92 wide and the last ends at 10 + 3*96 + 92 = 390.
        int buttonWidth = (width - dp(32)) / 4, iconSize = dp(compact ? 36 : 54), buttonHeight = dp((compact ? 52 : 70) + 36 * scale);
        // Index 1 is the top compound drawable; its size is reapplied here because compact mode
        // uses 36dp icons instead of 54dp.
        for (TextView[] views : new TextView[][] {actionViews, scrubViews}) for (TextView view : views) { Drawable icon = view.getCompoundDrawables()[1]; if (icon != null) { icon.setBounds(0, 0, iconSize, iconSize); view.setCompoundDrawables(null, icon, null, null); } measureExactly(view, buttonWidth, buttonHeight); }
        // In compact mode the height is what remains of maxWidth after the title, status, button
        // row and 16dp, clamped to 88dp to 256dp. For example, 400 - 60 - 26 - 88 - 16 = 210.
        int washWidth = Math.min(width - dp(16), dp(420)), defaultWashHeight = dp(256), washHeight = compact ? Math.min(defaultWashHeight, Math.max(dp(88), maxWidth - titleView.getMeasuredHeight() - statusView.getMeasuredHeight() - buttonHeight - dp(16))) : defaultWashHeight;
        // While running in compact mode the main button is a small 72 by 48dp pause button laid
        // over the illustration.
        measureExactly(washView, washWidth, washHeight); boolean running = controller.isRunning(); measureExactly(actionButton, compact && running ? dp(72) : Math.min(width - dp(32), dp(230)), compact && running ? dp(48) : dp(scale * 52));
        // Compact mode leaves the main button out of the height, since it either overlays the
        // illustration or shares the button row.
        setMeasuredDimension(width, titleView.getMeasuredHeight() + washView.getMeasuredHeight() + statusView.getMeasuredHeight() + buttonHeight + (compact ? dp(16) : actionButton.getMeasuredHeight() + dp(32)));
    }
    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        placeView(titleView, dp(10), 0); placeView(washView, (getWidth() - washView.getMeasuredWidth()) / 2, titleView.getBottom()); placeView(statusView, dp(8), washView.getBottom());
        // Step and scrub buttons share the same positions; refreshState keeps only one set
        // visible.
        for (int i = 0; i < 4; i++) { int x = dp(10) + (actionViews[i].getMeasuredWidth() + dp(4)) * i; placeView(actionViews[i], x, statusView.getBottom() + dp(4)); placeView(scrubViews[i], x, statusView.getBottom() + dp(4)); }
        if (compact) {
            // The pause button sits 6dp inside the illustration's top-right corner.
            if (controller.isRunning()) placeView(actionButton, washView.getRight() - actionButton.getMeasuredWidth() - dp(6), washView.getTop() + dp(6));
            else placeView(actionButton, (getWidth() - actionButton.getMeasuredWidth()) / 2, statusView.getBottom() + dp(4) + Math.max(0, (actionViews[0].getMeasuredHeight() - actionButton.getMeasuredHeight()) / 2));
            return;
        }
        // When the step row is hidden (not started or stage 5), the button goes 12dp under the
        // status line instead of under the row.
        View aboveButton = controller.getWashState().optInt(0) == 0 || TableModule.currentStage(controller.getWashState()) == 5 ? statusView : actionViews[0]; placeView(actionButton, (getWidth() - actionButton.getMeasuredWidth()) / 2, aboveButton.getBottom() + dp(12));
    }
    @Override public void onDraw(Canvas canvas) {
        canvas.drawColor(0xfffffaeb); paint.setStyle(Paint.Style.FILL); JSONArray state = controller.getWashState(); int stage = TableModule.currentStage(state);
        // Backgrounds are painted here, before the children draw over them. completedStage maps
        // slot i to its action code so the current stage's button gets the highlight. In stage 2,
        // scrubbed areas get a darker tint and a check mark.
        for (int i = 0; i < 4; i++) { View view = stage == 2 ? scrubViews[i] : actionViews[i]; if (view.getVisibility() != View.VISIBLE) continue; int completedStage = i == 0 ? 0 : i == 1 ? 1 : i == 2 ? 3 : 4; paint.setColor(stage == 2 ? ((state.optInt(3) & (1 << i)) != 0 ? 0xffdcebd0 : 0xffeaf1df) : stage == completedStage ? 0xffe1eccd : 0xfff0eadb); canvas.drawRoundRect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom(), dp(16), dp(16), paint); if (view == pressedView) { paint.setColor(0x4477aa55); canvas.drawRoundRect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom(), dp(16), dp(16), paint); } if (stage == 2 && (state.optInt(3) & (1 << i)) != 0) { paint.setColor(0xff39713c); paint.setTextSize(dp(17)); canvas.drawText("✓", view.getRight() - dp(20), view.getTop() + dp(21), paint); }
        }
        // Its colour shows whether the main button is enabled.
        if (actionButton.getVisibility() == View.VISIBLE) { paint.setColor(actionButton.isEnabled() ? 0xffd4e8b9 : 0xffe3e4d7); canvas.drawRoundRect(actionButton.getLeft(), actionButton.getTop(), actionButton.getRight(), actionButton.getBottom(), dp(22), dp(22), paint); }
    }
    /**
     * Draws the stage picture and the running-action effects with the panel's shared paint and
     * drawables.
     */
    public final class WashView extends View {
        public WashView() { super(WashPanel.this.getContext()); }
        @Override public void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight(); paint.setStyle(Paint.Style.FILL); paint.setColor(0xffe5f1e6); canvas.drawRoundRect(0, 0, width, height, dp(24), dp(24), paint); JSONArray state = controller.getWashState();
            // Before the start, the prop chosen by the washCast222 config index fills the area.
            if (state.optInt(0) == 0) { drawInBounds(canvas, propDrawables[controller.config.optInt("washCast222")], new RectF(dp(24), dp(6), width - dp(24), height - dp(6))); return; }
            // Stages 2 and 3 share hand 2; while scrubbing, the hand for the scrubbed area is
            // shown and jiggles sideways by sin(progress*26) times 3dp.
            int stage = TableModule.currentStage(state); int handIndex = stage == 0 ? 0 : stage == 1 ? 1 : stage == 2 || stage == 3 ? 2 : stage == 4 ? 7 : 8; if (controller.isRunning() && controller.getActionType() == 2) handIndex = 3 + controller.getActionIndex(); float offset = controller.isRunning() && controller.getActionType() == 2 ? (float) Math.sin(controller.getProgress() * 26) * dp(3) : 0; drawInBounds(canvas, handDrawables[handIndex], new RectF(width * .08f + offset, dp(12), width * .92f + offset, height - dp(16)));
            // Actions 0 and 3 draw six falling streaks; the modulo wraps each back to the top. For
            // example, progress 0.9 and streak 1 give 1.04 % 1 = 0.04, near the top.
            if (controller.isRunning() && (controller.getActionType() == 0 || controller.getActionType() == 3)) { paint.setColor(0xff7dcce5); paint.setStrokeWidth(dp(3)); for (int i = 0; i < 6; i++) { float x = width * (.28f + i * .09f), y = ((controller.getProgress() + i * .14f) % 1f) * height; canvas.drawLine(x, y, x, y + dp(12), paint); } }
            // A track plus a fill whose width follows the scrub progress.
            if (controller.isRunning() && controller.getActionType() == 2) { paint.setColor(0xffc4d7bb); canvas.drawRoundRect(dp(18), height - dp(9), width - dp(18), height - dp(4), dp(3), dp(3), paint); paint.setColor(0xff75a44d); canvas.drawRoundRect(dp(18), height - dp(9), dp(18) + (width - dp(36)) * controller.getProgress(), height - dp(4), dp(3), dp(3), paint); }
        }
    }
    public TextView createTextView(String text, int sizeSp) { TextView view = new TextView(getContext()); view.setText(text); view.setTextSize(sizeSp); view.setTextColor(0xff3d513e); view.setGravity(Gravity.CENTER); view.setMaxLines(2); view.setIncludeFontPadding(false); addView(view); return view; }
    /**
     * The icon starts at 54dp; onMeasure resizes it for compact mode. The listener runs when
     * dispatchTouchEvent calls performClick.
     */
    public TextView createActionButton(String label, Drawable icon, String tag, Runnable action) { TextView button = createTextView(label, 15); button.setTag(tag); button.setFocusable(true); button.setContentDescription(label); int icon512 = dp(54); icon.setBounds(0, 0, icon512, icon512); button.setCompoundDrawables(null, icon, null, null); button.setCompoundDrawablePadding(dp(4)); button.setPadding(dp(3), dp(7), dp(3), dp(4)); button.setOnClickListener(v -> action.run()); return button; }
    /**
     * Hidden or disabled views never match, and right and bottom edges are excluded.
     */
    public boolean hitTest(View view, float x, float y) { return view.getVisibility() == View.VISIBLE && view.isEnabled() && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom(); }
    /**
     * Sizes are floored at 1 pixel so a negative remainder never reaches measure.
     */
    public void measureExactly(View view, int width, int height) { view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY)); }
    public void placeView(View view, int x, int y) { view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight()); }
    /**
     * The drawables are reused at other sizes, so their bounds are restored after drawing.
     */
    public void drawInBounds(Canvas canvas, Drawable drawable, RectF area) { Rect old = new Rect(drawable.getBounds()); drawable.setBounds((int) area.left, (int) area.top, (int) area.right, (int) area.bottom); drawable.draw(canvas); drawable.setBounds(old); }
    public int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Losing focus clears the press and, if an action is running, cancels it before refreshing.
     * Losing focus with nothing running returns without a refresh, while gaining focus always
     * refreshes.
     */
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (!focused) { clearTouch(); if (!controller.isRunning()) return; controller.cancelAction(); } controller.refreshView(); }
}
