/*
 * Lays out and draws a sentence-building puzzle whose state lives in the SentencePuzzleView passed
 * in: a scene, the current sentence, four role slots, up to four choices for the selected role, a
 * replay button, a status line, and a source text that replaces the puzzle when toggled. Child
 * views do not receive taps directly. onInterceptTouchEvent claims a down over an enabled tap
 * target, and onTouchEvent tracks one pointer, calling performClick only on an undragged release
 * inside that view while the puzzle state key is unchanged. refresh re-reads the game state, sets
 * visibility, enabled flags and texts, then requests layout. onMeasure sizes each row for its
 * tallest possible text, and onLayout places children on a 320-unit design grid centred
 * horizontally.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SentenceStageView extends ViewGroup {
    public final SentencePuzzleView game;
    public final JSONObject sentenceJson;
    public final float density;
    /**
     * Width factor set in onMeasure and clamped to 0.8–1.45; every scaled() size is multiplied by
     * it.
     */
    public float scale = 1f;
    public final TextView sentenceText;
    public final TextView confirmText;
    public final TextView sourceText;
    public final SceneView sceneView;
    /**
     * roleSlots[i] stands for puzzle slot i + 1. choiceSlots[i] stands for option i of whichever
     * slot is currently selected.
     */
    public final SlotView[] roleSlots = new SlotView[4];
    public final SlotView[] choiceSlots = new SlotView[4];
    public final ImageButton hearButton;
    public final ImageButton readButton;
    public final ImageButton replayButton;
    /**
     * When true, only sourceText is visible; the scene, sentence, slots, replay and confirm views
     * are INVISIBLE and disabled.
     */
    public boolean showOriginal;
    /**
     * These heights are in pixels; onMeasure computes them and onLayout reads them back, so layout
     * depends on a prior measure pass.
     */
    public float sentenceHeight;
    public float roleHeight;
    public float choiceHeight;
    public float confirmHeight;
    public float contentHeight;
    /**
     * Left pixel offset that centres the 320-unit grid; it goes negative when the clamp at 0.8
     * makes the grid wider than the view.
     */
    public float offsetX;
    /**
     * Registration order matters: findTapTarget returns the first enabled match, in the order
     * hear, read, role/choice pairs by index, then replay.
     */
    public final ArrayList<View> tapTargets = new ArrayList<>();
    public final Map<String, Drawable> iconCache = new HashMap<>();
    public boolean detached;
    public boolean windowUnfocused;
    public View pressedView;
    /**
     * -1 means no press is being tracked.
     */
    public int activePointerId = -1;
    public float downX;
    public float downY;
    public boolean dragged;
    /**
     * stateKey() captured at ACTION_DOWN; a different key later cancels the press instead of
     * clicking.
     */
    public String pressedStateKey = "";

    public SentenceStageView(Context context, SentencePuzzleView game) {
        super(context);
        this.game = game;
        sentenceJson = game.sentenceData;
        density = getResources().getDisplayMetrics().density;
        setTag("sentence367-stage");
        setBackgroundColor(0xFFFFFAE9);
        // Both header buttons act only when game.submitPick() returns true. This one always
        // returns to the puzzle view, while read toggles between puzzle and source.
        hearButton = createIconButton(context, ForestActionIcon.ForestAction.HEAR, "听原来的句子", "sn367-source", () -> {
            if (game.submitPick()) {
                showOriginal = false;
                refresh();
            }
        });
        readButton = createIconButton(context, ForestActionIcon.ForestAction.READ, "查看或收起原句", "sn367-original", () -> {
            if (game.submitPick()) {
                showOriginal = !showOriginal;
                refresh();
            }
        });
        sceneView = new SceneView(context);
        sceneView.setTag("sn-scene");
        addView(sceneView);
        sentenceText = createTextView(context, 14);
        sentenceText.setPadding(dp(8), dp(6), dp(8), dp(6));
        sentenceText.setBackground(createBackground(0xFFFFFCF1, 0xFFD5C899, 1));
        sentenceText.setTag("sn367-sentence");
        addView(sentenceText);
        // Each iteration creates one role slot and one choice slot, so their tap targets
        // interleave in tapTargets.
        for (int index = 0; index < 4; index++) {
            // Slots are 1-based in game.selectedSlot and in the state array, which is why index +
            // 1 is stored.
            final int slot = index + 1;
            roleSlots[index] = new SlotView(context, 0, index);
            addView(roleSlots[index]);
            registerTapTarget(roleSlots[index], () -> {
                game.selectedSlot = slot;
                refresh();
            });

            final int choice = index;
            choiceSlots[index] = new SlotView(context, 1, index);
            addView(choiceSlots[index]);
            // game.selectedSlot is read when the click happens, not at registration, so a choice
            // always applies to the currently selected role.
            registerTapTarget(choiceSlots[index], () -> game.selectChoice(game.selectedSlot, choice));
        }
        // The icon chosen here is replaced right after by a resource image with its own tint and
        // oval background.
        replayButton = createIconButton(context, ForestActionIcon.ForestAction.NEXT, "播放我选的句子", "sn367-replay", game::play);
        replayButton.setImageResource(R.drawable.zz_home_recent_play);
        replayButton.setImageTintList(ColorStateList.valueOf(0xFF805129));
        replayButton.setPadding(dp(12), dp(12), dp(12), dp(12));
        StateListDrawable replayBackground = new StateListDrawable();
        // A StateListDrawable picks the first entry whose states match. The state_pressed entry is
        // therefore added first, and the empty state set, which matches anything, is added last as
        // the fallback.
        for (int pressed = 0; pressed < 2; pressed++) {
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{pressed == 0 ? 0xFFFFD06A : 0xFFFFE7A5, 0xFFE9B747});
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setStroke(dp(2), 0xFFAC722C);
            replayBackground.addState(pressed == 0 ? new int[]{android.R.attr.state_pressed} : new int[0], drawable);
        }
        replayButton.setBackground(replayBackground);
        confirmText = createTextView(context, 12);
        confirmText.setGravity(Gravity.CENTER);
        confirmText.setTag("sn-confirm");
        addView(confirmText);
        sourceText = createTextView(context, 15);
        sourceText.setPadding(dp(10), dp(8), dp(10), dp(8));
        sourceText.setText(sentenceJson.optString("sentenceSource"));
        sourceText.setTag("sn367-source-text");
        addView(sourceText);
        // Runs once so visibility and enabled flags are correct before the first measure and
        // layout.
        refresh();
    }

    public void refresh() {
        // Drops a press in progress if interaction was lost or the puzzle state, view mode or
        // selected slot changed since the finger went down.
        if (activePointerId >= 0 && (!canInteract() || !pressedStateKey.equals(stateKey()))) {
            clearPress();
        }
        boolean interactive = canInteract();
        // Slots and replay are enabled only after state[0] == 1, the flag hasRoleSelected checks.
        boolean choiceAvailable = interactive && hasRoleSelected();
        JSONArray state = currentState();
        hearButton.setEnabled(interactive);
        readButton.setEnabled(interactive);
        setShown(sceneView, !showOriginal, true);
        sceneView.setContentDescription(SentencePuzzleView.isMeaningful(sentenceJson, state)
                ? SentencePuzzleView.sentenceText(sentenceJson, state) : sentenceJson.optString("sentenceSource"));
        sceneView.invalidate();
        // Status priority: a meaningful sentence shows its text; otherwise the prompt depends on
        // whether a role has been selected yet.
        String status = SentencePuzzleView.isMeaningful(sentenceJson, state) ? SentencePuzzleView.sentenceText(sentenceJson, state)
                : hasRoleSelected() ? "选好角色、动作、物品和对象" : "先听一句话，也可以点书本看原文";
        sentenceText.setText(status);
        setShown(sentenceText, !showOriginal, true);
        String[] roles = {"谁", "动作", "物品", "给谁／到哪"};
        for (int index = 0; index < roleSlots.length; index++) {
            roleSlots[index].setSelected(game.selectedSlot == index + 1);
            setShown(roleSlots[index], !showOriginal, choiceAvailable);
            roleSlots[index].setContentDescription(roles[index] + "："
                    + (state.optInt(index + 1) < 0 ? "还没选" : SentencePuzzleView.getSlotWord(sentenceJson, state, index + 1)));
            roleSlots[index].invalidate();
        }
        JSONArray choices = sentenceJson.optJSONArray(SentencePuzzleView.SLOT_KEYS[game.selectedSlot - 1]);
        for (int index = 0; index < choiceSlots.length; index++) {
            // Choice slots beyond the selected role's option count stay INVISIBLE and disabled.
            // For example, with 2 options, slots 2 and 3 are hidden.
            boolean shown = !showOriginal && index < choices.length();
            setShown(choiceSlots[index], shown, choiceAvailable);
            // A choice is highlighted when the selected slot's stored option index equals this
            // slot's index.
            choiceSlots[index].setSelected(state.optInt(game.selectedSlot) == index);
            choiceSlots[index].setContentDescription(choices.optString(index));
            choiceSlots[index].invalidate();
        }
        // Replay needs both an active role selection and a meaningful sentence.
        setShown(replayButton, !showOriginal, choiceAvailable && SentencePuzzleView.isMeaningful(sentenceJson, state));
        setShown(confirmText, !showOriginal, true);
        // Checked in order: animation running, then state[5] == 1 (wording picked by how many
        // sentenceAnswers exist), then a meaningful sentence, else the initial prompt.
        confirmText.setText(game.animating ? "看看角色正在做什么"
                : state.optInt(5) == 1
                ? (sentenceJson.optJSONArray("sentenceAnswers").length() > 1 ? "和你想的一样吗？确认后点做好了" : "和原句一样吗？确认后点做好了")
                : SentencePuzzleView.isMeaningful(sentenceJson, state) ? "点播放，看看这句话" : "点图卡，选你想表达的意思");
        setShown(sourceText, showOriginal, true);
        // setShown sets alpha from its enabled argument. This pass resets tap-target alpha from
        // the final isEnabled, which also reflects visibility. It is the only place that dims hear
        // and read, since they are enabled directly.
        for (View view : tapTargets) view.setAlpha(view.isEnabled() ? 1f : .45f);
        // A new selected slot can change the choice column count, so layout must run again.
        requestLayout();
    }

    public final void setShown(View view, boolean visible, boolean enabled) {
        // INVISIBLE rather than GONE keeps every child measured and placed, so the grid positions
        // in onLayout stay fixed.
        view.setVisibility(visible ? VISIBLE : INVISIBLE);
        // A hidden view is never left enabled, so findTapTarget and the click guard both skip it.
        view.setEnabled(enabled && visible);
        view.setAlpha(enabled ? 1f : .45f);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 720 px at density 2 gives 720 / 640 = 1.125. Width 400 px gives 0.625,
        // which is clamped up to 0.8.
        scale = Math.max(.8f, Math.min(1.45f, width / (320f * density)));
        offsetX = (width - scaled(320)) / 2f;
        // The floor is 64 units or the height of the longest prompt, measured at the 304-unit
        // sentence width.
        sentenceHeight = Math.max(scaled(64), measureViewHeight(sentenceText, "先听一句话，也可以点书本看原文", scaled(304)));
        // Index 0 is set to 1 so the probe state looks like a role has been selected. Indices 1–4
        // are then overwritten with every actor/action/object/recipient combination.
        JSONArray possibleState = new JSONArray().put(1);
        for (int actor = 0; actor < sentenceJson.optJSONArray("actors").length(); actor++) {
            for (int action = 0; action < sentenceJson.optJSONArray("actions").length(); action++) {
                for (int object = 0; object < sentenceJson.optJSONArray("sentenceObjects").length(); object++) {
                    for (int recipient = 0; recipient < sentenceJson.optJSONArray("recipients").length(); recipient++) {
                        EarlySortView.putValue(possibleState, 1, actor);
                        EarlySortView.putValue(possibleState, 2, action);
                        EarlySortView.putValue(possibleState, 3, object);
                        EarlySortView.putValue(possibleState, 4, recipient);
                        // Only meaningful combinations are measured, so the sentence box fits the
                        // tallest sentence the player can form and never grows during play. The
                        // cost is the product of the four array lengths.
                        if (SentencePuzzleView.isMeaningful(sentenceJson, possibleState))
                            sentenceHeight = Math.max(sentenceHeight,
                                    measureViewHeight(sentenceText, SentencePuzzleView.sentenceText(sentenceJson, possibleState), scaled(304)));
                    }
                }
            }
        }
        // The longest role label is measured at 10 sp in a 72-unit slot, plus 42 units for the
        // icon area and a 5-unit margin, with a 76-unit minimum.
        roleHeight = Math.max(scaled(76), scaled(42) + measureLayoutHeight("给谁／到哪", 10, 72) + scaled(5));
        choiceHeight = scaled(86);
        // Every slot's options are measured, not just the selected one, so switching roles never
        // changes the choice height.
        for (int slot = 1; slot <= 4; slot++) {
            JSONArray choices = sentenceJson.optJSONArray(SentencePuzzleView.SLOT_KEYS[slot - 1]);
            int perRow = Math.min(3, choices.length());
            // Same width formula as onLayout. With 3 options per row, (304 - 12) / 3 ≈ 97.3 units;
            // with 2, (304 - 6) / 2 = 149.
            float buttonWidth = (304f - (perRow - 1) * 6f) / perRow;
            for (int index = 0; index < choices.length(); index++) {
                float height = measureLayoutHeight(choices.optString(index), 11, buttonWidth);
                choiceHeight = Math.max(choiceHeight, scaled(55) + height + scaled(5));
            }
        }
        // Any slot with more than three options needs a second row. With four choice slots, two
        // rows is the most possible.
        int maxRows = 1;
        for (String key : SentencePuzzleView.SLOT_KEYS) {
            if (sentenceJson.optJSONArray(key).length() > 3) maxRows = 2;
        }
        confirmHeight = Math.max(scaled(56), measureViewHeight(confirmText, "和原句一样吗？确认后点做好了", scaled(240)));
        // 232 units cover the header, scene and gaps above the sentence. The remaining terms
        // follow onLayout's stacking, and the confirm row is anchored to the bottom at
        // contentHeight - confirmHeight - 9 units.
        contentHeight = scaled(232) + sentenceHeight + roleHeight + maxRows * (choiceHeight + scaled(6)) + confirmHeight + scaled(28);
        float sourceHeight = measureViewHeight(sourceText, sentenceJson.optString("sentenceSource"), scaled(304));
        // Guarantees room for the source view, which onLayout places at 65 units with height
        // contentHeight - 74 units.
        contentHeight = Math.max(contentHeight, scaled(68) + sourceHeight);
        // resolveSize lets an EXACTLY or AT_MOST parent spec override the computed content height.
        setMeasuredDimension(width, resolveSize(Math.round(contentHeight), heightMeasureSpec));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Header buttons sit at the right of the grid: hear at x 199 and read at x 260, each 52
        // units wide.
        layoutChild(hearButton, 199, scaled(3), 52, scaled(52));
        layoutChild(readButton, 260, scaled(3), 52, scaled(52));
        layoutChild(sceneView, 8, scaled(61), 304, scaled(160));
        layoutChild(sentenceText, 8, scaled(227), 304, sentenceHeight);
        float roleTop = scaled(233) + sentenceHeight;
        // Role slots step by 78 units: 72 wide plus a 6-unit gap.
        for (int index = 0; index < 4; index++) layoutChild(roleSlots[index], index * 78 + 8, roleTop, 72, roleHeight);
        float choiceTop = roleHeight + scaled(7) + roleTop;
        JSONArray choices = sentenceJson.optJSONArray(SentencePuzzleView.SLOT_KEYS[game.selectedSlot - 1]);
        int columns = Math.min(3, choices.length());
        float buttonWidth = (304f - (columns - 1) * 6f) / columns;
        // Choices fill rows left to right. Example with 4 options and 3 columns: indices 0–2 go in
        // row 0 and index 3 goes to column 0 of row 1.
        for (int index = 0; index < 4; index++) {
            layoutChild(choiceSlots[index], 8 + (index % columns) * (buttonWidth + 6),
                    choiceTop + (index / columns) * (choiceHeight + scaled(6)), buttonWidth, choiceHeight);
        }
        float answerTop = contentHeight - confirmHeight - scaled(9);
        layoutChild(confirmText, 8, answerTop, 240, confirmHeight);
        layoutChild(replayButton, 256, answerTop, 56, scaled(56));
        // Covers the scene and puzzle area; only one of the two is ever visible, depending on
        // showOriginal.
        layoutChild(sourceText, 8, scaled(65), 304, contentHeight - scaled(74));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing the flag before refresh lets canInteract succeed again, so targets are
        // re-enabled.
        detached = false;
        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        // Set before clearPress and stopping playback so any refresh they trigger already sees the
        // view as non-interactive.
        detached = true;
        clearPress();
        game.stopPlayback();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus cancels the press and playback; refresh then disables the targets through
        // canInteract.
        windowUnfocused = !hasWindowFocus;
        if (!hasWindowFocus) {
            clearPress();
            game.stopPlayback();
        }
        refresh();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only a down over an enabled target is taken. Once that returns true, the rest of the
        // gesture goes to this view's onTouchEvent instead of the children.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && canInteract()
                && findTapTarget(event.getX(), event.getY()) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A cancel, a second finger or lost interactivity ends any press. Returning true keeps the
        // stream so later events are still swallowed.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || !canInteract()) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            clearPress();
            pressedView = findTapTarget(event.getX(), event.getY());
            // Returning false on a miss declines the gesture, so no later events of it arrive
            // here.
            if (pressedView == null) return false;
            activePointerId = event.getPointerId(0);
            downX = event.getX();
            downY = event.getY();
            pressedStateKey = stateKey();
            pressedView.setPressed(true);
            return true;
        }
        // Events whose first pointer is not the tracked one are ignored rather than acted on.
        if (activePointerId < 0
                || event.getPointerId(0) != activePointerId) return false;
        if (!pressedStateKey.equals(stateKey())) { clearPress(); return true; }
        if (action == MotionEvent.ACTION_MOVE) {
            // Once movement exceeds the touch slop, dragged stays true until clearPress, so moving
            // back inside does not re-arm the click.
            if (Math.hypot(event.getX() - downX, event.getY() - downY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                dragged = true;
                pressedView.setPressed(false);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // The view is saved first because clearPress nulls pressedView. performClick then runs
            // the guarded listener from registerTapTarget.
            View view = pressedView;
            boolean inside = !dragged && containsPoint(view, event.getX(), event.getY());
            clearPress();
            if (inside) view.performClick();
            return true;
        }
        return true;
    }

    /**
     * Resets all press tracking; safe to call repeatedly, since every field just goes back to its
     * idle value.
     */
    public void clearPress() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        activePointerId = -1;
        dragged = false;
    }

    /**
     * All three must hold: attached, window focused, and the game reporting itself interactive.
     */
    public final boolean canInteract() {
        return !detached && !windowUnfocused && game.isInteractive();
    }

    public final String stateKey() {
        // The state array's JSON text joined with the view mode and selected slot; any change to
        // one of them alters the key.
        return currentState() + ":" + showOriginal + ":" + game.selectedSlot;
    }

    public final TextView createTextView(Context context, int size) {
        TextView view = new TextView(context);
        // The single-argument setTextSize takes sp units.
        view.setTextSize(size);
        view.setTextColor(0xFF543D23);
        view.setPadding(0, 0, 0, 0);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.TOP | Gravity.START);
        view.setBackgroundColor(0x00000000);
        return view;
    }

    public final float measureViewHeight(TextView view, String text, float maxWidth) {
        // Width is reduced by horizontal padding and kept at least 1, and padding is added back to
        // the layout height, so the result matches the view's full height.
        int contentWidth = Math.max(1, Math.round(maxWidth) - view.getPaddingLeft() - view.getPaddingRight());
        Layout layout = TextMeasurer.buildLayout(view, text, contentWidth);
        return layout.getHeight() + view.getPaddingTop() + view.getPaddingBottom();
    }

    public final float measureLayoutHeight(String text, float sp, float maxWidth) {
        // Bold at the scaled sp size with the width reduced by 8 units, matching how SlotView
        // builds its label, so measured and drawn heights agree.
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setTextSize(scaledText(sp));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint,
                Math.max(1, Math.round(scaled(maxWidth - 8)))).setIncludePad(false).build();
        return layout.getHeight();
    }

    // x and width are scaled here; y and height are already in pixels.
    public final void layoutChild(View child, float x, float y, float width, float height) {
        int w = Math.round(scaled(width));
        int h = Math.round(height);
        // Tap targets are raised to at least 48 dp in each dimension. A child can grow to the
        // right and downward beyond its grid cell.
        if (tapTargets.contains(child)) {
            w = Math.max(w, dp(48));
            h = Math.max(h, dp(48));
        }
        int left = Math.round(offsetX + scaled(x));
        int top = Math.round(y);
        child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        child.layout(left, top, left + w, top + h);
    }

    public final boolean containsPoint(View view, float x, float y) {
        // Uses the child's laid-out bounds, which share this ViewGroup's coordinate space with the
        // touch event; non-VISIBLE views never match.
        return view.getVisibility() == VISIBLE && x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }

    public final View findTapTarget(float x, float y) {
        for (View view : tapTargets) if (view.isEnabled() && containsPoint(view, x, y)) return view;
        return null;
    }

    public final ImageButton createIconButton(Context context, ForestActionIcon.ForestAction kind,
            String description, String tag, Runnable action) {
        ImageButton button = new ImageButton(context);
        // A transparent background and zero padding let FIT_CENTER fill the whole laid-out box
        // with the icon.
        button.setBackgroundColor(0x00000000);
        button.setImageDrawable(new ForestActionIcon(context, kind));
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setContentDescription(description);
        button.setTag(tag);
        // Each button is added as a child and registered as a tap target here, so callers must not
        // add or register it again.
        addView(button);
        registerTapTarget(button, action);
        return button;
    }

    public final void registerTapTarget(View target, Runnable action) {
        tapTargets.add(target);
        target.setFocusable(true);
        // The listener re-checks interactivity, enabled state and visibility, so a click from any
        // source is ignored while the view is inactive.
        target.setOnClickListener(v -> {
            if (canInteract() && target.isEnabled() && target.getVisibility() == VISIBLE)
                action.run();
        });
    }

    public final JSONArray currentState() {
        // As read in this class: index 0 == 1 means a role is selected, indices 1–4 hold option
        // indices (negative for none), and index 5 == 1 drives the confirm wording.
        return game.gameState.values();
    }

    public final boolean hasRoleSelected() {
        return currentState().optInt(0) == 1;
    }

    /**
     * Design units become pixels through both density and the width factor, while dp() uses
     * density alone and is kept for fixed sizes such as touch minimums and strokes.
     */
    public final float scaled(float dp) { return dp * density * scale; }
    /**
     * scaledDensity includes the user's font-size setting, so text grows with it as well as with
     * scale.
     */
    public final float scaledText(float sp) { return sp * getResources().getDisplayMetrics().scaledDensity * scale; }
    public final int dp(float value) { return Math.round(value * density); }

    public final Drawable createBackground(int fill, int stroke, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(strokeWidth), stroke);
        return drawable;
    }

    public final class SceneView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public SceneView(Context context) { super(context); }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // Background gradient first, then a ground oval extending past both sides and below
            // the bottom edge.
            paint.setShader(new LinearGradient(0, 0, 0, height, 0xFFDFF2E5, 0xFFF8F3D9, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(0, 0, width, height, scaled(18), scaled(18), paint);
            paint.setShader(null);
            paint.setColor(0xFFC3D995);
            canvas.drawOval(-scaled(15), height * .65f, width + scaled(15), height + scaled(35), paint);

            JSONArray state = currentState();
            // With no meaningful sentence, the first two actors are drawn standing at fixed
            // positions and nothing animates.
            if (!SentencePuzzleView.isMeaningful(sentenceJson, state)) {
                JSONArray actors = sentenceJson.optJSONArray("actors");
                drawIcon(canvas, actors.optString(0), new RectF(width * .12f, height * .08f, width * .39f, height * .76f));
                drawIcon(canvas, actors.optString(1), new RectF(width * .61f, height * .08f, width * .88f, height * .76f));
                return;
            }
            String chaser = SentencePuzzleView.getSlotWord(sentenceJson, state, 1);
            String receiver = SentencePuzzleView.getSlotWord(sentenceJson, state, 4);
            String item = SentencePuzzleView.getSlotWord(sentenceJson, state, 3);
            String action = SentencePuzzleView.getActionKind(sentenceJson, state);
            float startX = width * SentencePuzzleView.getStartFraction(state);
            float endX = width * SentencePuzzleView.targetFraction(sentenceJson, state);
            float routeSign = Math.signum(endX - startX);
            // Outside an animation, progress is 1 when state[5] == 1, so the finished pose stays
            // drawn, and 0 otherwise.
            float progress = game.animating ? game.progress : (state.optInt(5) == 1 ? 1 : 0);
            float size = Math.min(width * .27f, height * .62f);
            boolean chase = action.equals("chase");
            boolean place = action.equals("place");
            // For chase, both actors start at fixed spots (0.20 and 0.61 of width, mirrored when
            // heading left) and slide together by up to 10% of the width.
            float animationOffset = chase ? routeSign * progress * width * .10f : 0;
            float drawStartX = chase ? (routeSign > 0 ? width * .20f : width * .80f) + animationOffset : startX;
            float drawReceiverX = chase ? (routeSign > 0 ? width * .61f : width * .39f) + animationOffset : endX;
            // sin(progress·8π) gives four full bounces over the animation. The receiver uses the
            // opposite sign, so the two move out of phase by ±3 units.
            float bob = chase && game.animating ? (float) Math.sin(progress * Math.PI * 8) * scaled(3) : 0;
            RectF chaserRect = new RectF(drawStartX - size / 2, height * .43f - size / 2 + bob,
                    drawStartX + size / 2, height * .43f + size / 2 + bob);
            RectF receiverRect = new RectF(drawReceiverX - size / 2, height * .43f - size / 2 - bob,
                    drawReceiverX + size / 2, height * .43f + size / 2 - bob);
            drawIcon(canvas, chaser, chaserRect);
            drawIcon(canvas, receiver, receiverRect);
            drawArrow(canvas, paint, startX, endX, height * .80f, action.equals("lend"));
            if (!chase) {
                // The item starts 27% of an actor's size past the start actor, toward the target.
                float handoff = startX + routeSign * size * .27f;
                // For place, the horizontal flight ends at progress 0.8, leaving the last fifth
                // for the drop.
                float flightProgress = Math.min(1f, progress / (place ? .80f : 1f));
                float centerX = handoff + (endX - handoff) * flightProgress;
                float centerY = height * .62f;
                if (place) {
                    // Example at progress 0.4: 0.52h - 0.5 × 0.2h = 0.42h. At 0.9: 0.52h - 0.2h +
                    // 0.5 × 0.18h = 0.41h, the rise then fall of a drop.
                    centerY = height * .52f - Math.min(1f, progress / .8f) * height * .20f
                            + Math.max(0f, (progress - .8f) / .2f) * height * .18f;
                }
                float itemHalf = size * .43f / 2;
                RectF box = new RectF(centerX - itemHalf, centerY - itemHalf,
                        centerX + itemHalf, centerY + itemHalf);
                drawIcon(canvas, item, box);
                // place 落点：物品到达接收侧后把下半身裁在容器后面，形成「放进去」的视觉遮挡效果。
                if (place && progress > .8f) {
                    // save and restoreToCount undo the clip, so the action label below is drawn
                    // unclipped.
                    int saved = canvas.save();
                    canvas.clipRect(receiverRect.left, receiverRect.top + receiverRect.height() * .52f,
                            receiverRect.right, receiverRect.bottom);
                    drawIcon(canvas, receiver, receiverRect);
                    canvas.restoreToCount(saved);
                }
            }
            // drawArrow left the shared paint in FILL style, which the text needs.
            paint.setColor(0xFF4A6345);
            paint.setTextSize(scaledText(12));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(SentencePuzzleView.getSlotWord(sentenceJson, state, 2), width / 2, height - scaled(7), paint);
        }
    }

    public final class SlotView extends View {
        public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int kind;
        public final int index;
        public StaticLayout textLayout;

        public SlotView(Context context, int kind, int index) {
            super(context);
            this.kind = kind;
            this.index = index;
            setTag("sn367-" + (kind == 0 ? "role" : "choice") + ":" + index);
        }

        @Override
        public void onDraw(Canvas canvas) {
            fillPaint.setStyle(Paint.Style.FILL);
            // Pressed takes precedence over selected for the fill; the border only reflects
            // selection.
            fillPaint.setColor(isPressed() ? 0xFFDBE9D1 : isSelected() ? 0xFFEDF3D7 : 0xFFFFFCF2);
            canvas.drawRoundRect(scaled(1), scaled(1), getWidth() - scaled(1), getHeight() - scaled(1),
                    scaled(10), scaled(10), fillPaint);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setColor(isSelected() ? 0xFF4B8863 : 0xFFD5C899);
            fillPaint.setStrokeWidth(scaled(isSelected() ? 2 : 1));
            canvas.drawRoundRect(scaled(1), scaled(1), getWidth() - scaled(1), getHeight() - scaled(1),
                    scaled(10), scaled(10), fillPaint);
            fillPaint.setStyle(Paint.Style.FILL);
            int slot = kind == 0 ? index + 1 : game.selectedSlot;
            // A role slot shows its chosen option, while a choice slot shows its own index. An
            // unchosen role gives -1, and optString then returns an empty string, which drawIcon
            // renders as the question-mark badge.
            int optionIndex = kind == 0 ? currentState().optInt(slot) : index;
            String word = sentenceJson.optJSONArray(SentencePuzzleView.SLOT_KEYS[slot - 1]).optString(optionIndex);
            RectF icon = new RectF(getWidth() / 2f - scaled(28), kind == 0 ? scaled(4) : scaled(5),
                    getWidth() / 2f + scaled(28), kind == 0 ? scaled(39) : scaled(51));
            // The action slot draws a small scene from actionKinds instead of an icon, but only
            // when an option is chosen.
            if (slot == 2 && optionIndex >= 0) {
                JSONArray kinds = sentenceJson.optJSONArray("actionKinds");
                drawActionScene(canvas, kinds.optString(optionIndex), icon);
            } else {
                drawIcon(canvas, word, icon);
            }
            String display;
            String[] labels = {"谁", "动作", "物品", "给谁／到哪"};
            if (kind == 0) display = labels[index];
            else {
                display = word;
                // The two long "unknown" options are shortened to fit under the icon.
                if (display.equals("不知道是什么") || display.equals("不知道是谁")) display = "不知道";
            }
            textPaint.setColor(0xFF543D23);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(scaledText(kind == 0 ? 10 : 11));
            // The layout is rebuilt on every draw so it follows the current width, selection and
            // text size.
            textLayout = StaticLayout.Builder.obtain(display, 0, display.length(), textPaint,
                    Math.max(1, getWidth() - Math.round(scaled(8)))).setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setIncludePad(false).build();
            int save = canvas.save();
            // Text starts just below the icon box: 42 units for roles and 55 for choices, matching
            // the heights measured in onMeasure.
            canvas.translate(scaled(4), kind == 0 ? scaled(42) : scaled(55));
            textLayout.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    public final void drawIcon(Canvas canvas, String word, RectF rect) {
        String key = iconKey(word);
        if (!key.isEmpty()) {
            // One drawable per key is created on first use and reused. Its bounds are reset before
            // each draw because the same instance is drawn in several places.
            Drawable drawable = iconCache.get(key);
            if (drawable == null) {
                drawable = new ResourceDrawable(getContext(), key);
                iconCache.put(key, drawable);
            }
            drawable.setBounds(Math.round(rect.left), Math.round(rect.top),
                    Math.round(rect.right), Math.round(rect.bottom));
            drawable.draw(canvas);
            return;
        }
        // Placeholder badge for words without a sprite.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(0xFF53856B);
        // Badge radius is 34% of the shorter side. The text offset of -(ascent + descent) / 2
        // centres the glyph vertically.
        canvas.drawCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) * .34f, paint);
        paint.setColor(0xFFFFFAE9);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.min(rect.width(), rect.height()) * .47f);
        canvas.drawText(word.equals("无物品") ? "—" : "?", rect.centerX(),
                rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    public final String iconKey(String word) {
        // Words without a case here return an empty key and fall back to the placeholder badge in
        // drawIcon.
        switch (word) {
            case "小兔": return "v363:cast:0";
            case "小熊": return "v363:cast:1";
            case "小猫": return "v363:cast:2";
            case "小鹿": return "v367:deer";
            case "小狗": return "v367:dog";
            case "小鸟": return "v367:bird";
            case "书": return "v364:book";
            case "雨伞": return "v367:umbrella";
            case "书包": return "v367:bag";
            case "信": return "v367:letter";
            default: return "";
        }
    }

    public final void drawArrow(Canvas canvas, Paint paint, float fromX, float toX, float y, boolean lend) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF58896A);
        paint.setStrokeWidth(scaled(2));
        // Only lending uses a dashed shaft. The effect is cleared before the head so the head is
        // always solid.
        paint.setPathEffect(lend ? new DashPathEffect(new float[]{scaled(4), scaled(3)}, 0) : null);
        canvas.drawLine(fromX, y, toX, y, paint);
        paint.setPathEffect(null);
        // Points left whenever toX is not greater than fromX, including when they are equal.
        float direction = toX > fromX ? 1 : -1;
        canvas.drawLine(toX - direction * scaled(8), y - scaled(5), toX, y, paint);
        canvas.drawLine(toX - direction * scaled(8), y + scaled(5), toX, y, paint);
        // Leaves the caller's paint in FILL style, which SceneView relies on for its text.
        paint.setStyle(Paint.Style.FILL);
    }

    public final void drawActionScene(Canvas canvas, String action, RectF rect) {
        Paint local = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float centre = rect.centerY();
        // Place is drawn as a container with a downward arrow into it, without actors.
        if (action.equals("place")) {
            local.setColor(0xFF599171);
            local.setStyle(Paint.Style.STROKE);
            local.setStrokeWidth(scaled(2));
            canvas.drawRect(rect.centerX() - scaled(14), centre, rect.centerX() + scaled(14), centre + scaled(15), local);
            canvas.drawLine(rect.centerX(), centre - scaled(19), rect.centerX(), centre + scaled(5), local);
            canvas.drawLine(rect.centerX() - scaled(5), centre - scaled(1), rect.centerX(), centre + scaled(5), local);
            canvas.drawLine(rect.centerX() + scaled(5), centre - scaled(1), rect.centerX(), centre + scaled(5), local);
            return;
        }
        JSONArray actors = sentenceJson.optJSONArray("actors");
        drawIcon(canvas, actors.optString(0), new RectF(rect.left, rect.top, rect.centerX() - scaled(4), rect.bottom));
        drawIcon(canvas, actors.optString(1), new RectF(rect.centerX() + scaled(4), rect.top, rect.right, rect.bottom));
        drawArrow(canvas, local, rect.centerX() - scaled(16), rect.centerX() + scaled(16), rect.bottom - scaled(2), action.equals("lend"));
        // Return adds a second dashed arrow pointing back along the top, on top of the forward
        // arrow.
        if (action.equals("return")) drawArrow(canvas, local, rect.centerX() + scaled(16), rect.centerX() - scaled(16), rect.top + scaled(3), true);
    }
}
