/*
 * Builds an interactive screen on a 320dp design grid scaled to the view's width. The user starts
 * the game, picks a library-borrowing case, tries it, switches to an editor that sets how each of
 * four problems is handled, and then reviews the round. Every action calls into the shared
 * DataModule. refresh then re-reads its JSON state array to set each child's visible, enabled,
 * selected and text values and requests layout. The parent intercepts touches on its cells, tracks
 * one pointer and calls performClick on release. The inner ChoiceCell and ScenePreviewView draw
 * themselves from the same state.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FlowVisualView extends ViewGroup {
    /**
     * Minimum touch size in dp. layoutChild multiplies it by density only, not by scale, so it
     * holds even when the grid shrinks.
     */
    private static final float SLOP_DP = 48f;
    /**
     * Label size for cells. onMeasure and onLayout also feed it to scaleDp, so textExtra only
     * grows when scaledDensity exceeds density.
     */
    private static final float SMALL_TEXT_SP = 11f;

    /**
     * Views are added to clickableViews in bindClick order. cellAt hit-tests in that order, and
     * layoutChild uses membership to enforce the minimum touch size.
     */
    private final DataModule state; private final JSONObject config; private final ArrayList<View> clickableViews = new ArrayList<View>();
    private final float density; final View sceneView; private final TextView startButton, tryButton, editButton, statusView, hintView;
    /**
     * ruleCells, choiceCells and reviewCells have fixed sizes. caseCells is sized in the
     * constructor from the config.
     */
    private final ChoiceCell[] caseCells, ruleCells = new ChoiceCell[4], choiceCells = new ChoiceCell[3], reviewCells = new ChoiceCell[2];
    private final Drawable shelfDrawable, bookDrawable, ledgerDrawable, foxDrawable;
    /**
     * onMeasure computes these pixel metrics and onLayout reuses them, so a layout pass must
     * follow a measure pass.
     */
    private float scale = 1f, offsetX, topY, secondRowY, ruleRowY, choiceRowY, reviewRowY;
    /**
     * editing switches the top rows between the case grid and the rule editor. windowUnfocused and
     * detached block all interaction through isInteractive.
     */
    private boolean editing, windowUnfocused, detached, touchMoved;
    /**
     * Press tracking for a single pointer. stateKey is the state snapshot taken at touch down, and
     * pointerId is -1 when no press is active.
     */
    private View pressedView; private int pointerId = -1; private float downX, downY; private String stateKey = "";

    public FlowVisualView(Context context, DataModule state) {
        super(context);
        // density is cached once, while scaleSp reads scaledDensity on every call.
        this.state = state; config = state.flowConfig; density = getResources().getDisplayMetrics().density;
        setTag("flow364-stage"); setBackgroundColor(0xfffffae9);
        shelfDrawable = createShelfDrawable(context, "shelf");
        bookDrawable = createShelfDrawable(context, "book");
        ledgerDrawable = createShelfDrawable(context, "ledger");
        foxDrawable = createShelfDrawable(context, "fox");
        hintView = createTextView(context, 13); hintView.setTag("fl364-case-hint"); addView(hintView);
        // The start button is the only bound view that refresh enables before the start flag is
        // set.
        startButton = createButton(context, "听玩法", "fl364-source", new Runnable() { public void run() { FlowVisualView.this.state.showScenario(); } });
        statusView = createTextView(context, 12); statusView.setTag("fl364-status"); addView(statusView);
        // One case cell is created for each entry of the config's flowCases array, and the index
        // is captured for the click.
        caseCells = new ChoiceCell[config.optJSONArray("flowCases").length()];
        for (int i = 0; i < caseCells.length; i++) {
            caseCells[i] = new ChoiceCell(context, 0, i); addView(caseCells[i]);
            final int index = i; bindClick(caseCells[i], new Runnable() { public void run() { FlowVisualView.this.state.showCaseDescription(index); } });
        }
        sceneView = new ScenePreviewView(context); addView(sceneView);
        // Leaves edit mode before running so the case grid is visible again; setEditing does
        // nothing unless the view is interactive and started.
        tryButton = createButton(context, "试一试", "fl364-run", new Runnable() { public void run() { FlowVisualView.this.setEditing(false); FlowVisualView.this.state.runCase(FlowVisualView.this.state.getSelectedCase()); } });
        editButton = createButton(context, "改办法", "fl364-edit", new Runnable() { public void run() { FlowVisualView.this.setEditing(!FlowVisualView.this.editing); } });
        for (int i = 0; i < 4; i++) { ruleCells[i] = new ChoiceCell(context, 1, i); addView(ruleCells[i]); final int index = i; bindClick(ruleCells[i], new Runnable() { public void run() { FlowVisualView.this.state.selectRule(index); } }); }
        // The option is stored at state index rule + 1, the same slot refresh reads to mark the
        // selected choice.
        for (int i = 0; i < 3; i++) { choiceCells[i] = new ChoiceCell(context, 2, i); addView(choiceCells[i]); final int index = i; bindClick(choiceCells[i], new Runnable() { public void run() { FlowVisualView.this.state.chooseOption(FlowVisualView.this.state.getSelectedRule() + 1, index); } }); }
        for (int i = 0; i < 2; i++) { reviewCells[i] = new ChoiceCell(context, 3, i); addView(reviewCells[i]); final int index = i; bindClick(reviewCells[i], new Runnable() { public void run() { FlowVisualView.this.state.review(index); } }); }
        // Sets every flag and text before the first measure, because onLayout reads the selected
        // rule.
        refresh();
    }

    public void refresh() {
        // Drops an active press when interaction is lost or the state no longer matches the
        // snapshot taken at touch down.
        if (pointerId >= 0 && (!isInteractive() || !stateKey.equals(stateKey()))) clearPress();
        JSONArray data = state.getState(); boolean active = isInteractive(), begun = active && isStarted();
        // General pass first: each bound view needs interaction, and every view except the start
        // button also needs the start flag. The cell loops below overwrite enabled with stricter
        // conditions, so this order matters.
        for (View view : clickableViews) { view.setEnabled(isInteractive() && (view == startButton || isStarted())); view.setAlpha(view.isEnabled() ? 1f : 0.5f); }
        // The content description joins the case description with the tried or passed suffix built
        // by choiceSuffix.
        for (int i = 0; i < caseCells.length; i++) { caseCells[i].setVisibility(editing ? View.INVISIBLE : View.VISIBLE); caseCells[i].setEnabled(begun && !editing); caseCells[i].setSelected(i == state.getSelectedCase()); caseCells[i].setContentDescription(config.optJSONArray("flowCases").optJSONObject(i).optString("description") + choiceSuffix(i)); caseCells[i].invalidate(); }
        for (int i = 0; i < ruleCells.length; i++) { ruleCells[i].setVisibility(editing ? View.VISIBLE : View.INVISIBLE); ruleCells[i].setEnabled(begun && editing); ruleCells[i].setSelected(i == state.getSelectedRule()); ruleCells[i].setContentDescription(ruleLabel(i) + "，修改处理办法"); ruleCells[i].invalidate(); }
        // Rules 0 and 1 offer three options and rules 2 and 3 offer two; onLayout and choiceLabel
        // use the same split.
        int count = state.getSelectedRule() < 2 ? 3 : 2;
        for (int i = 0; i < choiceCells.length; i++) { choiceCells[i].setVisibility(editing && i < count ? View.VISIBLE : View.INVISIBLE); choiceCells[i].setEnabled(begun && editing && i < count); choiceCells[i].setSelected(data.optInt(state.getSelectedRule() + 1) == i); choiceCells[i].setContentDescription(choiceLabel(i)); choiceCells[i].invalidate(); }
        // Review cells unlock only when the tried mask at state index 5 equals allCasesMask. Index
        // 7 holds the review choice.
        for (int i = 0; i < reviewCells.length; i++) { reviewCells[i].setEnabled(begun && data.optInt(5) == DataModule.allCasesMask(config)); reviewCells[i].setAlpha(reviewCells[i].isEnabled() ? 1f : 0.4f); reviewCells[i].setSelected(data.optInt(7) == i); reviewCells[i].setContentDescription(i == 0 ? "还有问题，需要修改" : "本轮情况都试好了"); reviewCells[i].invalidate(); }
        // The hint occupies the slot of the second case row and the choice row, so it is hidden
        // when there are more than three cases or while editing.
        hintView.setVisibility(editing || caseCells.length > 3 ? View.INVISIBLE : View.VISIBLE); hintView.setText(hintFor(caseType(state.getSelectedCase()))); editButton.setText(editing ? "选情况" : "改办法");
        // Progress counts the bits of the passed mask at index 6; for example, mask 5 (binary 101)
        // with three cases reads "2 / 3".
        statusView.setText(!isStarted() ? "先听玩法" : state.isBusy() ? "看看怎么走" : editing ? "改一改处理办法" : "选情况 · " + Integer.bitCount(data.optInt(6)) + " / " + caseCells.length);
        tryButton.setText(state.isBusy() ? "正在试…" : "试一试"); sceneView.invalidate(); requestLayout();
    }

    /**
     * Resets all press-tracking fields together so later events of the same gesture are ignored.
     */
    public void clearPress() { if (pressedView != null) pressedView.setPressed(false); pressedView = null; pointerId = -1; touchMoved = false; }
    /**
     * Clears any press first so a press begun in the old mode cannot click a cell that has just
     * been hidden.
     */
    public void setEditing(boolean edit) { if (isInteractive() && isStarted()) { clearPress(); editing = edit; refresh(); } }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; refresh(); }
    /**
     * Detaching resets the shared state; the detached flag keeps isInteractive false until the
     * view is attached again.
     */
    @Override protected void onDetachedFromWindow() { detached = true; clearPress(); state.reset(); super.onDetachedFromWindow(); }
    /**
     * Losing focus cancels the press and resets state. refresh runs on every change so the enabled
     * flags follow.
     */
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) { super.onWindowFocusChanged(hasWindowFocus); windowUnfocused = !hasWindowFocus; if (!hasWindowFocus) { clearPress(); state.reset(); } refresh(); }
    /**
     * Only a down on an enabled, visible bound cell is taken from the children. From then on the
     * parent's onTouchEvent drives the pressed state and the click.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event) { return event.getActionMasked() == MotionEvent.ACTION_DOWN && isInteractive() && cellAt(event.getX(), event.getY()) != null; }
    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A cancel, a second finger or lost interaction abandons the press but still consumes the
        // event.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || !isInteractive()) { clearPress(); return true; }
        // If no cell is hit, returning false on down means this view receives no more events of
        // the gesture.
        if (action == MotionEvent.ACTION_DOWN) { clearPress(); pressedView = cellAt(event.getX(), event.getY()); if (pressedView == null) return false; pointerId = event.getPointerId(0); downX = event.getX(); downY = event.getY(); stateKey = stateKey(); pressedView.setPressed(true); return true; }
        // Later events count only if the first pointer is still the one captured at touch down.
        if (pointerId < 0 || event.getPointerId(0) != pointerId) return false;
        // A press is dropped when the state changed during the gesture.
        if (!stateKey.equals(stateKey())) { clearPress(); return true; }
        if (action == MotionEvent.ACTION_MOVE) {
            // Beyond the system touch slop the gesture stays consumed but can no longer click.
            // With a slop of 16px, a move of (10, 14) gives about 17.2 and cancels.
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) { touchMoved = true; pressedView.setPressed(false); }
            return true;
        }
        // The view is saved before clearPress nulls the field. A click needs no slop breach and a
        // release inside the still-visible cell.
        if (action == MotionEvent.ACTION_UP) { View view = pressedView; boolean click = !touchMoved && isInside(view, event.getX(), event.getY()); clearPress(); if (click) view.performClick(); return true; }
        return true;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // scale is width over 320dp, clamped to 0.80–1.45. At density 2, a 720px width gives
        // 720/640 = 1.125; 1000px gives 1.5625, clamped to 1.45.
        int width = MeasureSpec.getSize(widthSpec); scale = Math.max(0.80f, Math.min(1.45f, width / (320f * density)));
        // offsetX centres the grid once scale is clamped: 1000px minus 320×2×1.45 = 928px leaves
        // 36px on each side. textExtra is 1.6 times the sp-over-dp difference of an 11-unit label
        // and is zero unless the font scale is above 1.
        offsetX = (width - scaleDp(320f)) / 2f; float textExtra = Math.max(0f, scaleSp(11f) - scaleDp(SMALL_TEXT_SP)) * 1.6f;
        // The rule row shares the top position with the first case row. Each lower row adds
        // textExtra once for each text row above it.
        topY = scaleDp(55f); ruleRowY = topY; choiceRowY = topY + scaleDp(59f) + textExtra; secondRowY = topY + scaleDp(126f) + textExtra * 2f; reviewRowY = secondRowY + scaleDp(190f);
        // The desired height ends 58dp plus textExtra below the review row; resolveSize then
        // applies the parent's height limits.
        setMeasuredDimension(width, resolveSize(Math.round(reviewRowY + scaleDp(58f) + textExtra), heightSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float textExtra = Math.max(0f, scaleSp(11f) - scaleDp(SMALL_TEXT_SP)) * 1.6f;
        layoutChild(startButton, 8f, scaleDp(3f), 84f, scaleDp(48f)); layoutChild(statusView, 98f, scaleDp(3f), 213f, scaleDp(48f));
        // Three cases per row at a 103dp pitch. Index 4 lands in column 1, row 1: left 111dp, top
        // topY plus 57dp plus textExtra.
        for (int i = 0; i < caseCells.length; i++) layoutChild(caseCells[i], 8f + 103f * (i % 3), topY + (scaleDp(57f) + textExtra) * (i / 3), 98f, scaleDp(53f) + textExtra);
        // The scene spans the full 304dp grid width. The try and edit buttons below it each take
        // half, with an 8dp gap.
        layoutChild(hintView, 12f, topY + scaleDp(59f) + textExtra, 296f, scaleDp(63f) + textExtra); layoutChild(sceneView, 8f, secondRowY, 304f, scaleDp(134f));
        layoutChild(tryButton, 8f, secondRowY + scaleDp(137f), 148f, scaleDp(48f)); layoutChild(editButton, 164f, secondRowY + scaleDp(137f), 148f, scaleDp(48f));
        // Four rule cells at a 77dp pitch fill the 8–304dp span.
        for (int i = 0; i < ruleCells.length; i++) layoutChild(ruleCells[i], 8f + 77f * i, ruleRowY, 73f, scaleDp(55f) + textExtra);
        int count = state.getSelectedRule() < 2 ? 3 : 2;
        // Option width follows the selected rule: with two options each cell is 148dp wide at a
        // 152dp pitch, and with three it is about 97dp.
        for (int i = 0; i < choiceCells.length; i++) layoutChild(choiceCells[i], 8f + (304f / count) * i, choiceRowY, 304f / count - 4f, scaleDp(61f) + textExtra);
        for (int i = 0; i < reviewCells.length; i++) layoutChild(reviewCells[i], 8f + 156f * i, reviewRowY, 148f, scaleDp(54f) + textExtra);
    }

    /**
     * The start flag lives at state index 0.
     */
    private boolean isStarted() { return state.getState().optInt(0) == 1; }
    /**
     * Interaction needs window focus, attachment and DataModule.canAct to all hold.
     */
    private boolean isInteractive() { return !windowUnfocused && !detached && state.canAct(); }
    /**
     * Returns the first enabled, visible bound view under the point, or null. Hidden cells that
     * share a position with visible ones never match.
     */
    private View cellAt(float x, float y) { for (View view : clickableViews) if (view.isEnabled() && isInside(view, x, y)) return view; return null; }
    private boolean isInside(View view, float x, float y) { return view.getVisibility() == VISIBLE && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom(); }
    /**
     * The listener checks the conditions again at click time, because performClick can also arrive
     * from key or accessibility events outside the touch path.
     */
    private void bindClick(View view, final Runnable action) { clickableViews.add(view); view.setFocusable(true); view.setOnClickListener(new OnClickListener() { public void onClick(View clicked) { if (isInteractive() && view.isEnabled() && view.getVisibility() == VISIBLE) action.run(); } }); }
    // Clickable children get at least a 48dp touch target.
    private void layoutChild(View view, float left, float top, float width, float height) {
        // left and width are design dp scaled here, while top and height are already pixels;
        // callers pass tops and heights through scaleDp.
        int widthPx = Math.round(scaleDp(width)), heightPx = Math.round(height);
        // A rule cell at scale 0.8 is 55×0.8 = 44dp tall and is raised to 48dp. The extra size
        // grows right and down from the origin.
        if (clickableViews.contains(view)) { widthPx = Math.max(widthPx, Math.round(SLOP_DP * density)); heightPx = Math.max(heightPx, Math.round(SLOP_DP * density)); }
        // Only the horizontal position gets offsetX, because the grid is centred horizontally
        // only.
        int x = Math.round(offsetX + scaleDp(left)), y = Math.round(top);
        view.measure(MeasureSpec.makeMeasureSpec(widthPx, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightPx, MeasureSpec.EXACTLY));
        view.layout(x, y, x + widthPx, y + heightPx);
    }
    private void drawDrawable(Canvas canvas, Drawable drawable, float left, float top, float right, float bottom) { drawable.setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom)); drawable.draw(canvas); }
    /**
     * Each drawable is built from a "v364:" prefixed key plus the given name.
     */
    private Drawable createShelfDrawable(Context context, String primitive) { return new ResourceDrawable(context, "v364:" + primitive); }
    private float scaleDp(float value) { return value * density * scale; }
    /**
     * Uses scaledDensity so text follows the user's font scale, unlike scaleDp.
     */
    private float scaleSp(float value) { return value * getResources().getDisplayMetrics().scaledDensity * scale; }
    /**
     * The snapshot joins the state array's text, both selections and the busy flag, so any change
     * to these after touch down produces a different key.
     */
    private String stateKey() { return state.getState() + ":" + state.getSelectedCase() + ":" + state.getSelectedRule() + ":" + state.isBusy(); }
    private String caseType(int index) { return config.optJSONArray("flowCases").optJSONObject(index).optString("type"); }
    /**
     * Case index i uses bit 1 << i; bit 2 is 4 for index 2. Untried means clear in the mask at
     * index 5; otherwise the passed mask at index 6 picks the suffix.
     */
    private String choiceSuffix(int index) { int bit = 1 << index; if ((state.getState().optInt(5) & bit) == 0) return "，还没试"; return (bit & state.getState().optInt(6)) != 0 ? "，已试好" : "，有问题"; }
    /**
     * One row per rule, selected by the current rule. An index past the row's length returns an
     * empty label, as for the third option of rules 2 and 3.
     */
    private String choiceLabel(int index) { String[][] labels = new String[][] {{"照常登记", "先补书名", "全部拦住"}, {"一直重试", "重新选书", "结束这次"}, {"再记一条", "只记一次"}, {"继续登记", "结束这次"}}; return index < labels[state.getSelectedRule()].length ? labels[state.getSelectedRule()][index] : ""; }
    private String ruleLabel(int index) { return new String[] {"空书名", "书缺了", "点两次", "取消了"}[index]; }
    private String statusLabel(String type) { if ("blank".equals(type)) return "空书名"; if ("missing".equals(type)) return "书缺了"; if ("duplicate".equals(type)) return "点两次"; if ("cancel".equals(type)) return "取消了"; if ("repairName".equals(type)) return "补书名"; return "正常借"; }
    private String hintFor(String type) { if ("repairName".equals(type)) return "先空着，再补书名，试试看。"; if ("blank".equals(type)) return "书名没填，能直接登记吗？"; if ("missing".equals(type)) return "这本书找不到，接下来怎么办？"; if ("duplicate".equals(type)) return "同一次借书，连点两下会怎样？"; if ("cancel".equals(type)) return "已经取消了，还要登记吗？"; return "选好书、填书名，只登记一次。"; }
    /**
     * Known step resource ids map to fixed local texts; any other id falls back to
     * DataModule.getText.
     */
    private String messageFor(int resource) { if (resource == R.string.zz_fl73_choose_book) return "选好一本书"; if (resource == R.string.zz_fl73_started) return "开始借书"; if (resource == R.string.zz_fl73_cancelled) return "这次取消了"; if (resource == R.string.zz_fl73_no_record) return "没有新增登记"; if (resource == R.string.zz_fl73_ignored_cancel) return "取消了，怎么还在登记？"; if (resource == R.string.zz_fl73_one_record) return "登记 1 条"; if (resource == R.string.zz_fl73_block_all) return "大家都被拦住了"; if (resource == R.string.zz_fl73_missing_book) return "这本书不在架上"; if (resource == R.string.zz_fl73_retry_missing) return "还在找这本书…"; if (resource == R.string.zz_fl73_loop_stopped) return "卡住了，换个办法"; if (resource == R.string.zz_fl73_choose_again) return "回去重新选书"; if (resource == R.string.zz_fl73_empty_name) return "书名还是空的"; if (resource == R.string.zz_fl73_ask_name) return "先把书名补上"; if (resource == R.string.zz_fl73_empty_record) return "空书名也被登记了"; if (resource == R.string.zz_fl73_name_filled) return "书名填好了"; if (resource == R.string.zz_fl73_name_too_late) return "先登记后补，来不及了"; if (resource == R.string.zz_fl73_second_click) return "又点了一次"; if (resource == R.string.zz_fl73_same_record) return "仍然只有 1 条"; if (resource == R.string.zz_fl73_two_records) return "多出一条！现在有 2 条"; return state.getText(resource); }

    private void drawText(Canvas canvas, Paint paint, String text, float cx, float cy, float size) { paint.setColor(0xff543d23); paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(scaleSp(size)); canvas.drawText(text, cx, cy, paint); }
    /**
     * Draws a 22dp line centred on cx with a head at the end facing the chosen side, then restores
     * the FILL style the callers expect.
     */
    private void drawArrow(Canvas canvas, Paint paint, float cx, float cy, boolean left) { paint.setColor(0xff488562); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(scaleDp(2.5f)); float direction = left ? -1f : 1f; canvas.drawLine(cx - scaleDp(11f) * direction, cy, cx + scaleDp(11f) * direction, cy, paint); Path arrow = new Path(); arrow.moveTo(cx + scaleDp(4f) * direction, cy - scaleDp(6f)); arrow.lineTo(cx + scaleDp(11f) * direction, cy); arrow.lineTo(cx + scaleDp(4f) * direction, cy + scaleDp(6f)); canvas.drawPath(arrow, paint); paint.setStyle(Paint.Style.FILL); }
    /**
     * Each status has its own mark: a crossed circle for missing and cancel, "×2" text for
     * duplicate, an outlined box for blank, "＋" for repairName, and a tick otherwise. Every
     * stroked branch restores FILL.
     */
    private void drawMark(Canvas canvas, Paint paint, String status, float cx, float cy, float size) { if (status.equals("missing") || status.equals("cancel")) { paint.setColor(status.equals("missing") ? 0xffbd713d : 0xffa85b49); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(scaleDp(2.5f)); canvas.drawCircle(cx, cy, size, paint); canvas.drawLine(cx - size * .7f, cy + size * .7f, cx + size * .7f, cy - size * .7f, paint); paint.setStyle(Paint.Style.FILL); } else if (status.equals("duplicate")) drawText(canvas, paint, "×2", cx, cy + scaleDp(5f), 14f); else if (status.equals("blank")) { paint.setColor(0xff8d713d); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(scaleDp(1.5f)); canvas.drawRoundRect(cx - size, cy - size * .6f, cx + size, cy + size * .6f, scaleDp(3f), scaleDp(3f), paint); paint.setStyle(Paint.Style.FILL); } else if (status.equals("repairName")) drawText(canvas, paint, "＋", cx, cy + scaleDp(5f), 16f); else { paint.setColor(0xff488562); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(scaleDp(2.5f)); Path mark = new Path(); mark.moveTo(cx - size * .8f, cy); mark.lineTo(cx - size * .2f, cy + size * .6f); mark.lineTo(cx + size * .9f, cy - size * .7f); canvas.drawPath(mark, paint); paint.setStyle(Paint.Style.FILL); } }

    private TextView createTextView(Context context, int size) { TextView view = new TextView(context); view.setTextSize(size); view.setTextColor(0xff543d23); view.setGravity(Gravity.CENTER); view.setIncludeFontPadding(false); view.setBackgroundColor(Color.TRANSPARENT); return view; }
    /**
     * Creating, adding and binding happen in one call, so buttons enter clickableViews in creation
     * order.
     */
    private TextView createButton(Context context, final String text, String tag, Runnable action) { TextView button = createTextView(context, 13); button.setText(text); button.setTag(tag); GradientDrawable background = new GradientDrawable(); background.setColor(0xffe8efda); background.setCornerRadius(18f * density); background.setStroke(Math.round(density), 0xff76a27a); button.setBackground(background); addView(button); bindClick(button, action); return button; }

    /**
     * Kind selects the role: 0 is a case, 1 a rule, 2 an option for the selected rule, and 3 a
     * review answer.
     */
    private final class ChoiceCell extends View {
        private final int kind, index; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * The tag combines the kind name and the index; kind 1, index 2 gives "fl364-rule:2".
         */
        private ChoiceCell(Context context, int kind, int index) { super(context); this.kind = kind; this.index = index; setTag("fl364-" + (kind == 0 ? "case" : kind == 1 ? "rule" : kind == 2 ? "choice" : "review") + ":" + index); }
        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            // The pressed fill takes precedence over the selected fill, and a selected cell also
            // gets a 2dp border.
            paint.setStyle(Paint.Style.FILL); paint.setColor(isPressed() ? 0xffd8e8cf : isSelected() ? 0xffedf3d7 : 0xfffffcf2);
            canvas.drawRoundRect(scaleDp(1f), scaleDp(1f), width - scaleDp(1f), height - scaleDp(1f), scaleDp(10f), scaleDp(10f), paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(isSelected() ? 0xff4c8763 : 0xffd8c899); paint.setStrokeWidth(scaleDp(isSelected() ? 2f : 1f));
            canvas.drawRoundRect(scaleDp(1f), scaleDp(1f), width - scaleDp(1f), height - scaleDp(1f), scaleDp(10f), scaleDp(10f), paint); paint.setStyle(Paint.Style.FILL);
            float cx = width / 2f, cy = scaleDp(18f); String label;
            if (kind == 0 || kind == 1) {
                // Rule statuses follow the same order as ruleLabel, so rule i shows the mark of
                // the problem it edits.
                String status = kind == 0 ? caseType(index) : new String[] {"blank", "missing", "duplicate", "cancel"}[index];
                drawDrawable(canvas, bookDrawable, cx - scaleDp(25f), scaleDp(3f), cx - scaleDp(2f), scaleDp(31f)); drawMark(canvas, paint, status, cx + scaleDp(13f), cy, scaleDp(9f));
                label = kind == 0 ? statusLabel(status) : ruleLabel(index);
                // Case cells that have been tried get a corner dot whose color depends on the
                // passed bit.
                if (kind == 0 && (state.getState().optInt(5) & (1 << index)) != 0) { paint.setColor((state.getState().optInt(6) & (1 << index)) != 0 ? 0xff438160 : 0xffb66947); canvas.drawCircle(width - scaleDp(8f), scaleDp(8f), scaleDp(3f), paint); }
            } else if (kind == 2) {
                label = choiceLabel(index); int rule = state.getSelectedRule();
                // The icon depends on the (rule, option) pair: a back arrow for choosing a book
                // again, a crossed circle for stopping or blocking, a looping arrow pair for
                // retrying, and book plus "＋" for filling the name. The rest show the ledger, and
                // rule 2 adds the record count.
                if (rule == 1 && index == 1) drawArrow(canvas, paint, cx, cy, true); else if ((rule == 1 && index == 2) || (rule == 3 && index == 1) || (rule == 0 && index == 2)) drawMark(canvas, paint, "cancel", cx, cy, scaleDp(10f)); else if (rule == 1 && index == 0) { drawArrow(canvas, paint, cx - scaleDp(7f), cy - scaleDp(4f), false); drawArrow(canvas, paint, cx + scaleDp(7f), cy + scaleDp(5f), true); } else if (rule == 0 && index == 1) { drawDrawable(canvas, bookDrawable, cx - scaleDp(22f), scaleDp(3f), cx, scaleDp(30f)); drawMark(canvas, paint, "repairName", cx + scaleDp(13f), cy, scaleDp(9f)); } else { drawDrawable(canvas, ledgerDrawable, cx - scaleDp(23f), scaleDp(3f), cx + scaleDp(23f), scaleDp(30f)); if (rule == 2) drawText(canvas, paint, index == 0 ? "2" : "1", cx, scaleDp(23f), 12f); }
            } else { String status = index == 0 ? "repairName" : "normal"; label = index == 0 ? "还要修改" : "都试好了"; drawMark(canvas, paint, status, cx, cy, scaleDp(9f)); }
            drawText(canvas, paint, label, cx, height - scaleDp(8f), kind == 1 ? 10f : SMALL_TEXT_SP);
        }
    }

    /**
     * Shows the shelf, fox and ledger scene for the selected case and animates the book, name
     * slot, record bars and step dots from the resolved steps.
     */
    private final class ScenePreviewView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private ScenePreviewView(Context context) { super(context); setTag("fl364-scene"); }
        @Override protected void onDraw(Canvas canvas) {
            // resolveCase returns the step texts for the case type under the current state; every
            // drawing below indexes into textIds.
            JSONArray data = state.getState(); String type = caseType(state.getSelectedCase()); DataModule.CaseResult layout = DataModule.resolveCase(type, data);
            // shown is the highlighted step while busy. Otherwise it is the last step if the
            // selected case has been tried, or -1 before the first try.
            int step = state.getHighlightedStep(); int shown = state.isBusy() ? step : ((data.optInt(5) & (1 << state.getSelectedCase())) != 0 ? layout.textIds.length - 1 : -1);
            paint.setColor(0xfff2e7cc); canvas.drawRoundRect(0, 0, getWidth(), getHeight(), scaleDp(14f), scaleDp(14f), paint);
            drawDrawable(canvas, shelfDrawable, scaleDp(7f), scaleDp(5f), scaleDp(77f), scaleDp(94f));
            drawDrawable(canvas, foxDrawable, scaleDp(104f), scaleDp(16f), scaleDp(158f), scaleDp(99f));
            drawDrawable(canvas, ledgerDrawable, scaleDp(203f), scaleDp(23f), scaleDp(294f), scaleDp(87f));
            // Only blank and repairName start without a name. Passing a name-filled step sets it,
            // and the last record step up to shown sets the bar count.
            boolean named = !type.equals("blank") && !type.equals("repairName"); int records = 0;
            for (int i = 0; i <= shown && i < layout.textIds.length; i++) { if (layout.textIds[i] == R.string.zz_fl73_name_filled) named = true; if (layout.textIds[i] == R.string.zz_fl73_one_record || layout.textIds[i] == R.string.zz_fl73_empty_record) records = 1; if (layout.textIds[i] == R.string.zz_fl73_two_records) records = 2; }
            // The book slides from 78dp to 190dp as shown moves to the last step. With five steps
            // and shown 2 it sits at 78 + 112×0.5 = 134dp. Math.max keeps a one-step case from
            // dividing by zero.
            if (type.equals("missing")) drawMark(canvas, paint, "missing", scaleDp(42f), scaleDp(49f), scaleDp(13f)); else { float left = shown < 0 ? 78f : 78f + 112f * Math.min(1f, shown / (float) Math.max(1, layout.textIds.length - 1)); drawDrawable(canvas, bookDrawable, scaleDp(left), scaleDp(6f), scaleDp(left + 24f), scaleDp(34f)); }
            paint.setColor(0xfffffdf4); canvas.drawRoundRect(scaleDp(160f), scaleDp(30f), scaleDp(199f), scaleDp(56f), scaleDp(4f), scaleDp(4f), paint);
            if (named) drawDrawable(canvas, bookDrawable, scaleDp(170f), scaleDp(32f), scaleDp(189f), scaleDp(54f)); else drawMark(canvas, paint, "blank", scaleDp(179f), scaleDp(43f), scaleDp(10f));
            for (int i = 0; i < records; i++) { paint.setColor(named ? 0xff478661 : 0xffb96548); canvas.drawRoundRect(scaleDp(217f), scaleDp(43 + i * 13), scaleDp(273f), scaleDp(51 + i * 13), scaleDp(2f), scaleDp(2f), paint); }
            // Each of n steps gets an evenly spaced dot inside 22dp margins. With four steps and
            // shown 1, the marker centre is 22dp plus (width − 44dp) × 1.5/4, and dots up to shown
            // change color.
            if (shown >= 0) { float x = scaleDp(22f) + (getWidth() - scaleDp(44f)) * (shown + .5f) / layout.textIds.length; paint.setColor(0xffb88e3d); canvas.drawCircle(x, scaleDp(103f), scaleDp(5f), paint); for (int i = 0; i < layout.textIds.length; i++) { paint.setColor(i <= shown ? 0xff88a675 : 0xffd6c7a4); canvas.drawCircle(scaleDp(22f) + (getWidth() - scaleDp(44f)) * (i + .5f) / layout.textIds.length, scaleDp(103f), scaleDp(2.5f), paint); } }
            // Math.min keeps the message index inside textIds even if the highlighted step runs
            // past the last one.
            String message = shown < 0 ? statusLabel(type) + "，试试看" : messageFor(layout.textIds[Math.min(shown, layout.textIds.length - 1)]); drawText(canvas, paint, message, getWidth() / 2f, getHeight() - scaleDp(9f), SMALL_TEXT_SP);
            // The description is rewritten on every draw, so accessibility follows the animated
            // step through buildTrace.
            setContentDescription(shown < 0 ? config.optJSONArray("flowCases").optJSONObject(state.getSelectedCase()).optString("description") : state.buildTrace(layout, shown));
        }
    }
}
