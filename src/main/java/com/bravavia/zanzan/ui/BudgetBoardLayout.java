/*
 * Runs a budget-choice exercise described by a level JSON object and keeps its progress in the
 * host's nine-slot integer array. The player inspects three offers, checks cost sums, picks an
 * offer, a basket of offers or waiting, then picks a reason and confirms. Actions copy the host's
 * state, edit the copy and commit it through the host, after which rebuildViews recreates the
 * buttons from the committed state. The static checks judge any state without a view. Confirming
 * starts an 800 ms animation, and a sequence counter plus a reference check on the captured state
 * drop frames and completions that have gone stale.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** BG51 offer choices, submission locking and board drawing. */
public final class BudgetBoardLayout extends LinearLayout {
    /**
     * level supplies offers, budget, months and texts; host owns the live state array and speech.
     */
    public final JSONObject level; public final EarlySortView.EarlySortHost host;
    public BoardView boardView; public VisualBudgetView visualBudgetView;
    public GameExperienceView.Scheduler animator = new HideSeekWorkshopView.HandlerTicker();
    /**
     * sequence is a generation counter that confirmChoice, its completion and cancelPending each
     * bump, so callbacks holding an older number do nothing. While submitting is true, canInteract
     * is false and every button is built disabled.
     */
    public int sequence; public boolean submitting; public float progress;
    /**
     * committedState holds the exact array instance that was current when confirming began and is
     * compared by reference. selectedOffer only controls which offer is expanded on screen and is
     * never written into the state.
     */
    public JSONArray committedState; public int selectedOffer = -1;
    public BudgetBoardLayout(Context context, JSONObject level, EarlySortView.EarlySortHost host) {
        super(context); this.level = level; this.host = host; setOrientation(VERTICAL); rebuildViews();
    }

    public String getDisplayPrompt() {
        // The visualBudget272 flag picks which prompt key is read.
        return level.optBoolean("visualBudget272") ? level.optString("displayPrompt272") : level.optString("displayPrompt");
    }

    /**
     * Actions edit this array and pass it to the host, instead of writing into the live array
     * returned by getCurrentState.
     */
    public JSONArray copyState() { return PlayLabWorkshopView.copyArray(getCurrentState()); }
    public void setValue(JSONArray state, int row, int value) { EarlySortView.putValue(state, row, value); }
    /**
     * State slots: 0 selection (mask in basket mode), 1 viewed offers mask, 2 checked sums mask,
     * 3 wait flag, 4-6 entered sums, 7 reason, 8 saved selection.
     */
    public JSONArray getCurrentState() { return host.values(); }
    public boolean isBasket() { return isBasketMode(level); }
    public String getText(int resourceId) { return getContext().getString(resourceId); }
    public String getFormattedText(int resourceId, Object... arguments) {
        return getContext().getString(resourceId, arguments);
    }
    public TextView createTextView(String text) {
        TextView view = new TextView(getContext()); view.setText(text);
        view.setTextColor(resolveColor(R.color.zz_game_ink));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_bg51_text));
        int padding = dimenPx(R.dimen.zz_game_gap); view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /**
     * Only the exact string "basket" selects basket mode; a missing mode reads as "" and gives
     * single-offer mode.
     */
    public static boolean isBasketMode(JSONObject level) { return level.optString("mode").equals("basket"); }

    /**
     * In basket mode mask is a bit set of offers: mask 5 (bits 0 and 2) gives price0 + price2, and
     * mask 0 gives 0. In single mode mask is an offer index, and the first "months" fees are
     * summed: months 3 with fees [10,20,30,40] gives 60. An index outside the offers, such as -1
     * or 3 for waiting, gives -1.
     */
    public static int totalCost(JSONObject level, int mask) {
        JSONArray offers = level.optJSONArray("offers"); int total = 0;
        if (isBasketMode(level)) {
            for (int index = 0; index < offers.length(); index++) {
                if ((mask & (1 << index)) != 0) total += offers.optJSONObject(index).optInt("price");
            } return total;
        }
        if (mask < 0 || mask >= offers.length()) return -1;
        JSONArray fees = offers.optJSONObject(mask).optJSONArray("fees");
        for (int month = 0; month < level.optInt("months"); month++) total += fees.optInt(month); return total;
    }

    public static int effectiveSelection(JSONObject level, JSONArray state) {
        // Waiting in basket mode reports 8, which lies outside the basket masks 0..7, so the
        // saved-selection slot can tell waiting apart from any basket.
        if (isBasketMode(level)) return state.optInt(3) == 1 ? 8 : state.optInt(0);
        return state.optInt(0);
    }

    public static boolean isWellFormed(JSONObject level, JSONArray state) {
        // The state must hold exactly nine integral numbers and the level exactly three offers;
        // 2.5 fails because its double value differs from optInt's 2.
        if (state == null || state.length() != 9 || level.optJSONArray("offers") == null
                || level.optJSONArray("offers").length() != 3) return false;
        for (int index = 0; index < 9; index++) {
            Object raw = state.opt(index); if (!(raw instanceof Number) || ((Number) raw).doubleValue() != state.optInt(index)) return false;
        }
        boolean basket = isBasketMode(level);
        // Ranges differ by mode: basket selection is a mask 0..7 with a single checked flag, while
        // single selection is -1..3 with a checked mask.
        if (state.optInt(0) < (basket ? 0 : -1) || state.optInt(0) > (basket ? 7 : 3)
                || state.optInt(1) < 0 || state.optInt(1) > 7 || state.optInt(2) < 0
                || state.optInt(2) > (basket ? 1 : 7) || state.optInt(3) < 0 || state.optInt(3) > 1
                || state.optInt(7) < -1 || state.optInt(7) > 2 || state.optInt(8) < -1
                || state.optInt(8) > (basket ? 8 : 3)) return false;
        // Entered sums lie in -1..200, where -1 means nothing entered.
        for (int row = 4; row < 7; row++) if (state.optInt(row) < -1 || state.optInt(row) > 200) return false;
        if (basket) {
            // In basket mode only slot 4 holds a sum, and a set checked flag must match the
            // current basket cost.
            if (state.optInt(5) != -1 || state.optInt(6) != -1
                    || state.optInt(2) == 1 && state.optInt(4) != totalCost(level, state.optInt(0))) return false;
        } else if ((state.optInt(2) & ~state.optInt(1)) != 0) return false;
        else for (int item = 0; item < 3; item++) {
            // In single mode checked offers must also have been viewed, and each checked offer's
            // entered sum must equal its cost.
            if ((state.optInt(2) & (1 << item)) != 0 && state.optInt(item + 4) != totalCost(level, item)) return false;
        }
        // A saved selection is either absent or equal to the current effective selection, so a
        // confirmed state cannot silently disagree with the visible choice.
        return state.optInt(8) < 0 || state.optInt(8) == effectiveSelection(level, state);
    }

    public static boolean hasKnownTerms(JSONObject level, int index) {
        // Offers without termsKnown count as known.
        return level.optJSONArray("offers").optJSONObject(index).optBoolean("termsKnown", true);
    }

    public static boolean hasValidFlag(JSONObject level, JSONArray state) {
        // Only reasons 0 and 1 pass; reason 2 is well-formed but never valid, and -1 means none
        // chosen.
        int flag = state.optInt(7); return flag >= 0 && flag < 2;
    }

    public static boolean isValidChoice(JSONObject level, JSONArray state) {
        // All three offers must have been viewed (mask 7) before any choice is valid.
        if (!isWellFormed(level, state) || state.optInt(1) != 7
                || !hasValidFlag(level, state)) return false;
        if (isBasketMode(level)) {
            if (state.optInt(2) != 1 || state.optInt(4) != totalCost(level, state.optInt(0))) return false;
            // Waiting in basket mode skips the required-item and budget rules.
            if (state.optInt(3) == 1) return true;
            // Example with requiredMask 1, requiredAnyMask 6 and basket 3: 3&1 equals 1 and 3&6 is
            // 2, nonzero, so only the budget test remains.
            return (state.optInt(0) & level.optInt("requiredMask")) == level.optInt("requiredMask")
                    && (level.optInt("requiredAnyMask") == 0
                    || (state.optInt(0) & level.optInt("requiredAnyMask")) != 0)
                    && totalCost(level, state.optInt(0)) <= level.optInt("budget");
        }
        // Single mode requires every offer's sum to be checked.
        if (state.optInt(2) != 7) return false;
        int selected = state.optInt(0);
        // Because && binds tighter than ||, waiting (3) always passes, while an offer must have
        // known terms and fit the budget.
        return selected == 3 || selected >= 0 && hasKnownTerms(level, selected)
                && totalCost(level, selected) <= level.optInt("budget");
    }

    public static boolean isSettledChoice(JSONObject level, JSONArray state) {
        // Settled means valid and already confirmed into slot 8.
        return isValidChoice(level, state) && state.optInt(8) == effectiveSelection(level, state);
    }

    public static boolean isSubmitting(BudgetBoardLayout view) { return view.submitting; }
    public static float getProgress(BudgetBoardLayout view) { return view.progress; }
    public static void applyFrame(BudgetBoardLayout view, int frameSequence,
            JSONArray expectedState, Float value) {
        // A frame counts only for the current request, while the host is interactive and the state
        // is still the very array captured at confirm; any commit that replaces the array discards
        // the frame.
        if (frameSequence != view.sequence || !view.host.isInteractive()
                || view.getCurrentState() != expectedState) return;
        view.progress = value;
        if (view.boardView != null) view.boardView.invalidate();
        if (view.visualBudgetView != null) view.visualBudgetView.invalidateSummary();
    }

    public void rebuildViews() {
        // A pending confirm whose captured state was replaced is stopped before redrawing.
        if (submitting && getCurrentState() != committedState) cancelPending();
        // The visual view is created once and re-rendered, while the button layout below is
        // discarded and rebuilt on every call.
        if (level.optBoolean("visualBudget272")) {
            if (visualBudgetView == null) {
                removeAllViews(); visualBudgetView = new VisualBudgetView(getContext(), this);
                addView(visualBudgetView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            visualBudgetView.render(); return;
        }
        removeAllViews(); boardView = new BoardView(); boardView.setTag("bg-board");
        addView(boardView, new LayoutParams(MATCH_PARENT, dimenPx(R.dimen.zz_bg51_board)));
        addView(createTextView(level.optString("scenario")));
        addView(createTextView(getFormattedText(R.string.zz_bg51_limit, level.optInt("budget"))));
        JSONArray offers = level.optJSONArray("offers");
        for (int index = 0; index < 3; index++) {
            JSONObject offer = offers.optJSONObject(index);
            // The loop variable changes, so the lambda needs this effectively final copy.
            int inspectIndex = index;
            addActionButton(offer.optString("name") + (isBasket()
                    ? getFormattedText(R.string.zz_bg51_price, offer.optInt("price")) : ""),
                    "bg-inspect:" + index, () -> selectOffer(inspectIndex))
                    .setSelected(selectedOffer == index);
            // Only the expanded offer shows its description. In single mode it also shows a fee
            // line such as "10 + 20 + 30" and its sum buttons.
            if (selectedOffer == index) {
                TextView terms = createTextView(offer.optString("description"));
                terms.setTag("bg-terms"); addView(terms);
                if (!isBasket()) {
                    JSONArray fees = offer.optJSONArray("fees"); StringBuilder line = new StringBuilder();
                    for (int month = 0; month < level.optInt("months"); month++) {
                        if (month > 0) line.append(" + "); line.append(fees.optInt(month));
                    }
                    addView(createTextView(getFormattedText(R.string.zz_bg51_fees, line.toString())));
                    addSummaryRows(index);
                }
            }
            // Basket buttons toggle between add and remove by the offer's bit; single mode always
            // says choose.
            int button = index; String label = getText(isBasket() ? (getCurrentState().optInt(0)
                    & (1 << index)) == 0 ? R.string.zz_bg51_add : R.string.zz_bg51_remove
                    : R.string.zz_bg51_choose);
            boolean active = isBasket() ? (getCurrentState().optInt(0) & (1 << index)) != 0
                    : getCurrentState().optInt(0) == index;
            addActionButton(label, "bg-pick:" + index, () -> pickOffer(button)).setSelected(active);
        }
        // Basket mode has one sum row for the whole basket, stored in slot 4, and a buy/wait
        // toggle in slot 3. Single mode waits by choosing index 3.
        if (isBasket()) {
            addSummaryRows(0); addActionButton(getText(R.string.zz_bg51_buy), "bg-buy",
                    () -> commitWait(false)).setSelected(getCurrentState().optInt(3) == 0);
            addActionButton(getText(R.string.zz_bg51_wait), "bg-wait", () -> commitWait(true))
                    .setSelected(getCurrentState().optInt(3) == 1);
        } else addActionButton(getText(R.string.zz_bg51_wait), "bg-wait", () -> pickOffer(3))
                .setSelected(getCurrentState().optInt(0) == 3);
        addView(createTextView(getText(R.string.zz_bg51_reason)));
        boolean waiting = isBasket() ? getCurrentState().optInt(3) == 1
                : getCurrentState().optInt(0) == 3;
        // The reason list follows the current wait state, so a stored reason index refers to
        // whichever list is shown.
        JSONArray reasons = level.optJSONArray(waiting ? "waitReasons" : "reasons");
        for (int index = 0; index < reasons.length(); index++) {
            int reason = index; addActionButton(reasons.optString(index), "bg-reason:" + index,
                    () -> chooseReason(reason)).setSelected(getCurrentState().optInt(7) == index);
        }
        addActionButton(getText(R.string.zz_bg51_confirm), "bg-confirm", this::confirmChoice);
        if (getCurrentState().optInt(8) >= 0) addView(createTextView(getText(R.string.zz_bg51_saved)));
    }

    /**
     * Offers three candidate sums: the correct total, total+3 and total-1 (1 when the total is 0).
     * The rotation start moves the correct answer's position: months 3 and offer 1 give start 1,
     * so the order is total+3, total-1, total.
     */
    public void addSummaryRows(int offer) {
        int base = totalCost(level, isBasket() ? getCurrentState().optInt(0) : offer);
        addView(createTextView(isBasket() ? getText(R.string.zz_bg51_basket_sum)
                : getFormattedText(R.string.zz_bg51_period_sum, level.optInt("months"))));
        int[] values = {base, base + 3, base == 0 ? 1 : base - 1};
        int start = ((isBasket() ? getCurrentState().optInt(0) : level.optInt("months")) + offer) % 3;
        for (int index = 0; index < 3; index++) {
            int value = values[(index + start) % 3]; int row = offer;
            addActionButton(getFormattedText(R.string.zz_bg51_tokens, value), "bg-sum:" + offer + ":" + value,
                    () -> adjustTokens(row, value)).setSelected(getCurrentState().optInt(offer + 4) == value);
        }
    }

    /**
     * The answer is marked on the copy: a matching sum sets the offer's checked bit (basket: flag
     * 1), and any other sum clears it. With expected 60, a tap on 63 clears the bit and a flushed
     * retry line is spoken.
     */
    public boolean adjustTokens(int offer, int value) {
        if (!canInteract() || value < 0 || value > 200 || offer < 0 || offer > 2
                || isBasket() && offer != 0) return false;
        // In single mode an offer's sum can only be entered after that offer has been viewed.
        if (!isBasket() && (getCurrentState().optInt(1) & (1 << offer)) == 0) return false;
        JSONArray state = copyState(); int expected = totalCost(level, isBasket() ? state.optInt(0) : offer);
        setValue(state, 4 + offer, value); int selected = isBasket() ? 1 : 1 << offer;
        setValue(state, 2, value == expected ? state.optInt(2) | selected
                : state.optInt(2) & ~selected);
        // Feedback is spoken only when the host accepted the commit.
        boolean moved = commitArray(state); if (moved) host.speakFlush(getText(value == expected
                ? R.string.zz_bg51_sum_ok : R.string.zz_bg51_sum_retry), value != expected);
        return moved;
    }

    /**
     * Basket mode flips one bit, so selection 5 with a pick of 1 gives 7; single mode stores the
     * index, and 3 means wait.
     */
    public boolean pickOffer(int mask) {
        if (!canInteract() || mask < 0 || mask > 3 || isBasket() && mask > 2) return false;
        JSONArray state = copyState(); setValue(state, 0, isBasket() ? state.optInt(0) ^ (1 << mask) : mask);
        // Changing the choice drops the reason. In basket mode it also drops the sum check and
        // entry, because the basket cost changed.
        setValue(state, 7, -1);
        if (isBasket()) { setValue(state, 2, 0); setValue(state, 4, -1); }
        return commitArray(state);
    }

    /**
     * The offer's viewed bit is set. Outside visual mode, an already viewed offer skips the commit
     * by comparing JSON text. Unlike commitArray, this path leaves the saved selection intact.
     */
    public boolean selectOffer(int offer) {
        if (!canInteract() || offer < 0 || offer > 2) return false;
        JSONArray state = copyState(); int viewed = 1 << offer;
        setValue(state, 1, state.optInt(1) | viewed);
        boolean selected = level.optBoolean("visualBudget272") ? host.tryCommitAt(state, 4, offer)
                : state.toString().equals(getCurrentState().toString()) || host.tryCommit(state);
        // The view rebuilds even when the commit was refused, but the expansion moves only on
        // success.
        if (selected) selectedOffer = offer; rebuildViews();
        if (selected) host.speak(level.optJSONArray("offers").optJSONObject(offer).optString("description"));
        return selected;
    }

    public boolean confirmChoice() {
        if (!canInteract()) return false;
        // An invalid choice is not submitted; in visual mode explainBlocked names the first unmet
        // rule.
        if (!isValidChoice(level, getCurrentState())) {
            host.speakFlush(level.optBoolean("visualBudget272") ? explainBlocked()
                    : level.optString("repair"), true);
            return false;
        }
        // Any earlier animation is cancelled before submitting is set, so the rebuild draws every
        // button disabled.
        cancelPending(); submitting = true;
        JSONArray startState = getCurrentState(); committedState = startState;
        int request = ++sequence; rebuildViews();
        if (level.optBoolean("visualBudget272")) host.speakFlush("正在记下你的决定……", false);
        animator.schedule(800,
                new FloatCallbackAdapter(this, request, startState),
                () -> {
            // A completion from an older request is ignored.
            if (request != sequence) return;
            // Bumping again makes any late frame of this request drop out.
            sequence++; submitting = false;
            // The choice is abandoned if the host stopped interacting or the state array was
            // replaced during the animation.
            if (!host.isInteractive() || getCurrentState() != startState) { rebuildViews(); return; }
            // Slot 8 takes the effective selection, so waiting with a basket saves 8.
            JSONArray committed = copyState(); setValue(committed, 8, effectiveSelection(level, committed));
            if (host.tryCommit(committed)) {
                host.speakFlush(getText(R.string.zz_bg51_saved), false);
                host.speak(getText(R.string.zz_bg51_saved));
            }
            rebuildViews();
        });
        return true;
    }

    public boolean chooseReason(int reason) {
        // Reason 2 is stored like the others but fails hasValidFlag, so choosing it also plays a
        // flushed retry prompt.
        if (!canInteract() || reason < 0 || reason > 2) return false;
        JSONArray state = copyState(); setValue(state, 7, reason); boolean changed = commitArray(state);
        if (changed) { boolean wait = isBasket() ? getCurrentState().optInt(3) == 1
                : getCurrentState().optInt(0) == 3;
            host.speak(level.optJSONArray(wait ? "waitReasons" : "reasons").optString(reason));
            if (reason == 2) host.speakFlush(getText(R.string.zz_bg51_reason_retry), true);
        }
        return changed;
    }

    /**
     * Only basket mode has a separate wait slot; switching it clears the reason because the reason
     * list changes.
     */
    public boolean commitWait(boolean now) {
        if (!canInteract() || !isBasket()) return false;
        JSONArray state = copyState(); setValue(state, 3, now ? 1 : 0);
        setValue(state, 7, -1); return commitArray(state);
    }

    public boolean commitArray(JSONArray state) {
        // Clearing slot 8 on every edit means any change after confirming needs a new confirm
        // before isSettledChoice holds.
        setValue(state, 8, -1); boolean committed = host.tryCommit(state); rebuildViews(); return committed;
    }

    public void showRepairHint() { host.speakFlush(level.optString("repair"), false); host.speak(level.optString("repair")); }

    public void cancelPending() {
        // Bumping sequence voids every outstanding frame and completion, and resetting progress
        // with a redraw hides the bar.
        sequence++; submitting = false; animator.stop(); progress = 0;
        if (boardView != null) boardView.invalidate(); if (visualBudgetView != null) visualBudgetView.invalidateSummary();
    }

    /**
     * Detaching stops the animation so that no callback runs for a view that is gone.
     */
    @Override public void onDetachedFromWindow() { cancelPending(); super.onDetachedFromWindow(); }
    public boolean canInteract() { return host.isInteractive() && !submitting; }

    /**
     * Tests the rules in a fixed order and returns a hint for the first one that fails: viewing,
     * sum checks, unknown terms, budget, required basket items and reason. A general hint is
     * returned when none of these fails.
     */
    public String explainBlocked() {
        JSONArray state = getCurrentState();
        if (state.optInt(1) != 7) return "先把三项内容都看一看。";
        if (state.optInt(2) != (isBasket() ? 1 : 7)) return "再算一遍，把费用核对好。";
        boolean wait = isBasket() ? state.optInt(3) == 1 : state.optInt(0) == 3;
        if (!wait && (!isBasket() && (state.optInt(0) < 0 || !hasKnownTerms(level, state.optInt(0))))) {
            return "这个方案的条件还不清楚，可以先不买。";
        }
        if (!wait && totalCost(level, state.optInt(0)) > level.optInt("budget")) return "练习币不够啦，换一换，也可以先不买。";
        if (isBasket() && !wait && ((state.optInt(0) & level.optInt("requiredMask")) != level.optInt("requiredMask")
                || level.optInt("requiredAnyMask") != 0
                && (state.optInt(0) & level.optInt("requiredAnyMask")) == 0)) {
            return "看看任务里需要什么，再检查篮子。";
        }
        if (!hasValidFlag(level, state)) return "想想为什么这样选，再点一个理由。";
        return "检查一下选择，再记下决定。";
    }

    public int resolveColor(int id) { return getContext().getColor(id); }
    public int dimenPx(int id) { return getResources().getDimensionPixelSize(id); }

    /**
     * The enabled state is fixed when the button is built. It stays current because every change
     * rebuilds the layout, and each action also checks canInteract again.
     */
    public TextView addActionButton(String text, String tag, Runnable action) {
        TextView button = createTextView(text); button.setTag(tag); button.setFocusable(true);
        button.setMinHeight(dimenPx(R.dimen.zz_bg51_touch));
        button.setBackground(new ButtonBackground(button, false)); button.setEnabled(canInteract());
        button.setOnClickListener(view -> action.run());
        LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        int gap = dimenPx(R.dimen.zz_game_gap) / 2; params.setMargins(gap, gap, gap, gap);
        addView(button, params); return button;
    }

    /**
     * Draws three offer cards whose dots turn from yellow to green once that offer is viewed, plus
     * a progress bar while a confirm is running.
     */
    public final class BoardView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public BoardView() { super(BudgetBoardLayout.this.getContext()); }
        @Override public void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            paint.setColor(resolveColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, width, height, 20, 20, paint);
            // The dot radius is 0.6 times the smaller of width/15 and height/4, so the dots fit on
            // narrow and on short boards.
            float card = Math.min(width / 15f, height / 4f);
            for (int index = 0; index < 3; index++) {
                // The cards start at 8%, 39% and 70% of the width, and each is 22% wide.
                float left = width * (0.08f + index * 0.31f);
                paint.setColor(resolveColor(R.color.zz_ps_gold_dark));
                canvas.drawRoundRect(left, height * 0.15f, left + width * 0.22f,
                        height * 0.80f, 10, 10, paint);
                paint.setColor(resolveColor(R.color.zz_game_paper));
                canvas.drawRoundRect(left + width * 0.02f, height * 0.20f,
                        left + width * 0.20f, height * 0.73f, 8, 8, paint);
                paint.setColor(resolveColor((getCurrentState().optInt(1) & (1 << index)) != 0
                        ? R.color.zz_fg_green : R.color.zz_sort_yellow));
                canvas.drawCircle(left + width * 0.11f, height * 0.44f, card * 0.6f, paint);
            }
            if (isSubmitting(BudgetBoardLayout.this)) {
                paint.setColor(resolveColor(R.color.zz_fg_green));
                // The bar starts at 10% of the width and grows by 80% of the width times progress.
                canvas.drawRoundRect(width * 0.10f, height * 0.86f,
                        width * (0.10f + 0.80f * getProgress(BudgetBoardLayout.this)),
                        height * 0.94f, 8, 8, paint);
            }
        }
    }
}
