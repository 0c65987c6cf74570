/*
 * Builds the on-screen steps of a budgeting exercise as one vertical panel, driven by a level JSON
 * object and by the board's current state array. Each call to render clears the panel and rebuilds
 * every child for the current step: offer cards, terms notes, sum choices, basket or monthly-fee
 * pictures, reason buttons and navigation buttons. Buttons and cards report through board methods
 * such as pickOffer, selectOffer, adjustTokens, chooseReason and confirmChoice, or move between
 * steps through trySetState. A generation counter, raised on each render, keeps click handlers
 * from discarded views from acting. The inner drawable and views read level and board state each
 * time they draw, so invalidateSummary can refresh them without a rebuild.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the step, the inspected offer and the note toggle as fields, so they survive each rebuild
 * while every child view is recreated.
 */
public final class VisualBudgetView extends LinearLayout {

	public final BudgetBoardLayout board;
	public final JSONObject level;
	/**
	 * Chooses between the basket variant (state slot 0 is a bit mask of chosen items, slot 3 marks
	 * waiting) and the plan variant (slot 0 holds one offer index, with 3 meaning wait).
	 */
	public final boolean basket;
	/**
	 * state is the current step, offerIndex the offer shown in step 4 and used for fees and sums,
	 * and generation counts renders for stale-click checks.
	 */
	public int state, offerIndex, generation;
	/**
	 * Whether the context note shows the full scenario instead of the short scene goal; it lasts
	 * across renders because it is a field.
	 */
	public boolean showingFull;
	/**
	 * The chart or basket view built by the last render, or null when the step has none;
	 * invalidateSummary redraws it.
	 */
	public View summaryView;

	public VisualBudgetView(Context context, BudgetBoardLayout board) {
		super(context);
		this.board = board;
		// level and basket are copied once here, so this panel keeps the level it was built with.
		level = board.level;
		basket = board.isBasket();
		setOrientation(VERTICAL);
		setTag("budget272-panel");
		// Resume at the reason step once a decision has been recorded.
		state = board.host.valueAt(board.getCurrentState().optInt(8) >= 0
				? 3 : 0);
		// Starts from whatever offer board.host.countAt(0) returns; step 4 and the fee chart read
		// this index.
		offerIndex = board.host.countAt(0);
	}

	// Steps: 0 compares the offers, 1 chooses, 2 adds up the basket,
	// 4 inspects one offer; any other step asks for the reason.
	public void render() {
		// Each render passes the step and offer through board.host first, so the panel draws the
		// values the host returns rather than necessarily the stored ones.
		state = board.host.valueAt(state);
		offerIndex = board.host.countAt(offerIndex);
		// Raising the generation before building makes every handler captured by the previous
		// render compare unequal and do nothing.
		generation++;
		// Cleared before the rebuild so invalidateSummary never redraws a view that has been
		// removed.
		summaryView = null;
		removeAllViews();
		// With budget 100 and 12 months the plan variant shows "预算100币 · 12个月"; the basket variant
		// omits the months part.
		TextView budget = label("预算" + level.optInt("budget")
				+ "币" + (basket ? "" : " · " + level.optInt("months") + "个月"),
		    12);
		if (hasVisualBudget()) {
			budget.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));
			budget.setBackground(
			    new FeedbackVisuals.PaperDrawable(budget, false));
		}
		budget.setTag("bg272-budget");
		addView(budget, matchWrap());
		if (state == 0) {
			addOfferCards(true);
			addContextRow();
			// With all three offers inspected the button reads "选一选". Otherwise, in visual mode,
			// {count} becomes the number of inspected offers: in the basket variant slot 1 = 5
			// (binary 101) & 7 gives 2. The button is only enabled in the first case.
			String buttonText = hasPendingCompare() ? "选一选"
					: hasVisualBudget() ? level.optString("compareLabel403")
							.replace("{count}", Integer.toString(Integer.bitCount(
							    board.getCurrentState().optInt(1)
									& (basket ? 7
											: board.getCurrentState()
													.optInt(2)))))
							: "先比较这三项";
			addChoiceButton(newRow(), buttonText, "bg272-next", false,
			    hasPendingCompare(), () -> trySetState(1));
		} else if (state == 4) {
			JSONObject offer = level.optJSONArray("offers")
					.optJSONObject(offerIndex);
			// The terms box height is 84dp for baskets, the action-button dimension converted back
			// to dp in visual mode, or 58dp otherwise.
			addTermsView(offer.optString("name") + "：" + offer.optString("description"),
			    basket ? 84
					: hasVisualBudget()
							? Math.round(getResources().getDimension(
							    R.dimen.zz_ai_action_button)
									/ getResources().getDisplayMetrics().density)
							: 58);
			if (basket) {
				ImageView picture = new ImageView(getContext());
				picture.setImageDrawable(new OfferIconDrawable(offerIndex));
				picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
				picture.setContentDescription(offer.optString("name") + "，"
						+ offer.optInt("price") + "币");
				addView(picture, new LayoutParams(MATCH_PARENT, dpToPx(96)));
			} else {
				// The month chart reads offerIndex while drawing, so it shows the fees of the
				// offer being inspected.
				summaryView = new MonthChartView();
				summaryView.setTag("bg272-fees");
				summaryView.setContentDescription(feeSummary());
				addView(summaryView, new LayoutParams(MATCH_PARENT, dpToPx(64)));
				if (hasVisualBudget()) {
					TextView instruction = label(
					    level.optString("sumQuestion403"), 12);
					instruction.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));
					instruction.setBackground(
					    new FeedbackVisuals.PaperDrawable(instruction, false));
					addView(instruction, matchWrap());
				}
				// The plan variant asks for the total of this offer, so the sum row is keyed by
				// offerIndex and its answer is stored in slot offerIndex + 4.
				addSumRow(offerIndex);
			}
			addChoiceButton(newRow(), "返回比较", "bg272-back", false, true,
			    () -> trySetState(0));
		} else if (state == 1) {
			addOfferCards(false);
			// Waiting is a separate flag in the basket variant but the pseudo-offer 3 in the plan
			// variant, so the same button toggles in one case and picks in the other.
			boolean waiting = basket
					? board.getCurrentState().optInt(3) == 1
					: board.getCurrentState().optInt(0) == 3;
			LinearLayout choices = newRow();
			addChoiceButton(choices, waiting ? "已选：先不买" : "先不买", "bg-wait",
			    waiting, true, () -> {
				    // The handler re-renders itself so the wait button's label and selection
				    // follow the new state at once.
				    if (basket) board.commitWait(!waiting);
				    else board.pickOffer(3);
				    render();
			    });
			choices = newRow();
			addChoiceButton(choices, "再比较", "bg272-back", false, true,
			    () -> trySetState(0));
			// Baskets go on to the sum step 2; plans skip it and go to the reason step 3, but only
			// once slot 0 holds a choice, including the wait choice 3.
			addChoiceButton(choices, basket ? "算一算" : "说说理由",
			    "bg272-next", false, basket || board.getCurrentState()
					.optInt(0) >= 0,
			    () -> trySetState(basket ? 2 : 3));
		} else if (state == 2) {
			summaryView = new BasketView();
			summaryView.setTag("bg272-basket");
			summaryView.setContentDescription(basketSummary());
			addView(summaryView, new LayoutParams(MATCH_PARENT, dpToPx(106)));
			addView(label("这一篮，一共多少币？", 12));
			// Month 0 is used for the basket total, so its answer lands in slot 4.
			addSumRow(0);
			LinearLayout choices = newRow();
			addChoiceButton(choices, "改一改", "bg272-back", false, true,
			    () -> trySetState(1));
			// Moving on to reasons stays disabled until slot 2 equals 1.
			addChoiceButton(choices, "说说理由", "bg272-next", false,
			    board.getCurrentState().optInt(2) == 1, () -> trySetState(3));
		} else {
			TextView selection = label(selectionSummary(), 12);
			selection.setTag("bg272-selection");
			int chosen = board.getCurrentState().optInt(0);
			// A picture is placed beside the summary only before confirmation (slot 8 negative)
			// and only when something was bought: a non-empty basket that is not waiting, or a
			// plan index from 0 to 2.
			boolean visualReflection = hasVisualBudget()
					&& board.getCurrentState().optInt(8) < 0
					&& (basket
							? board.getCurrentState().optInt(3) != 1 && chosen != 0
							: chosen >= 0 && chosen < 3);
			if (visualReflection) {
				LinearLayout row = newRow();
				row.setGravity(Gravity.CENTER_VERTICAL);
				View picture;
				if (basket) {
					picture = new BasketView(true);
					picture.setContentDescription(basketSummary());
				} else {
					ImageView choice = new ImageView(getContext());
					choice.setImageDrawable(new OfferIconDrawable(chosen));
					choice.setScaleType(ImageView.ScaleType.FIT_CENTER);
					choice.setImportantForAccessibility(
					    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
					picture = choice;
				}
				// Basket rows get twice the width because the compact basket can hold up to three
				// icons; a plan shows a single square icon.
				int pictureWidth = getResources().getDimensionPixelSize(
				    R.dimen.zz_ai_action_button);
				row.addView(picture, new LinearLayout.LayoutParams(
				    basket ? pictureWidth * 2 : pictureWidth, pictureWidth));
				row.addView(selection, new LinearLayout.LayoutParams(
				    0, WRAP_CONTENT, 1));
			} else {
				addView(selection, matchWrap());
			}
			boolean waiting = basket
					? board.getCurrentState().optInt(3) == 1
					: board.getCurrentState().optInt(0) == 3;
			// Wait and purchase decisions use separate reason lists, and the list length decides
			// how many reason buttons appear.
			JSONArray reasonList = level.optJSONArray(waiting ? "waitReasons"
					: "reasons");
			// Once a decision is recorded, only its picture and the stored reason from slot 7 are
			// shown; for a waiting plan (index 3) no picture is added.
			if (board.getCurrentState().optInt(8) >= 0) {
				View forest;
				if (basket) {
					summaryView = new BasketView();
					summaryView.setContentDescription(basketSummary());
					forest = summaryView;
					addView(forest, new LayoutParams(MATCH_PARENT, dpToPx(100)));
				} else if (board.getCurrentState().optInt(0) < 3) {
					ImageView picture = new ImageView(getContext());
					forest = picture;
					picture.setImageDrawable(new OfferIconDrawable(
					    board.getCurrentState().optInt(0)));
					picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
					forest.setContentDescription(selectionSummary());
					addView(forest, new LayoutParams(MATCH_PARENT, dpToPx(100)));
				}
				addView(label(reasonText(waiting,
				    board.getCurrentState().optInt(7)), 12));
			} else for (int reason = 0; reason < reasonList.length();
					reason++) {
				LinearLayout choices = newRow();
				// Visible text comes from reasonText, while the spoken description comes from the
				// level's own reason list entry.
				String reasonText = reasonText(waiting, reason);
				final int finalReason = reason;
				addChoiceButton(choices, reasonText, "bg-reason:" + reason,
				    board.getCurrentState().optInt(7) == reason,
				    true, () -> board.chooseReason(finalReason))
						.setContentDescription(reasonList.optString(reason));
			}
			LinearLayout choices = newRow();
			addChoiceButton(choices, "返回选择", "bg272-back", false, true,
			    () -> trySetState(1));
			// The confirm button is enabled only while nothing is recorded, and then reads "已记下".
			addChoiceButton(choices,
			    board.getCurrentState().optInt(8) >= 0 ? "已记下"
					: "记下决定", "bg-confirm", false,
			    board.getCurrentState().optInt(8) < 0, board::confirmChoice);
		}
	}

	/**
	 * Changes step only when the board allows interaction and the host allows this step for the
	 * current offer; otherwise neither the state nor the views change.
	 */
	public final void trySetState(int step) {
		if (board.canInteract() && board.host.isAllowed(step, offerIndex)) {
			state = step;
			render();
		}
	}

	/**
	 * Visual mode uses a NoteView that sizes itself to at least minimumDp; otherwise a ScrollView
	 * of exactly minimumDp holds the text with an always-visible scrollbar and a 10dp fading edge.
	 */
	public final void addTermsView(String terms, int minimumDp) {
		View view;
		LayoutParams params;
		if (hasVisualBudget()) {
			NoteView note = new NoteView(terms, minimumDp);
			view = note;
			params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		} else {
			ScrollView scrollView = new ScrollView(getContext());
			view = scrollView;
			scrollView.setTag("bg272-terms-scroll");
			scrollView.setScrollbarFadingEnabled(false);
			scrollView.setVerticalFadingEdgeEnabled(true);
			scrollView.setFadingEdgeLength(dpToPx(10));
			TextView scroll = label(terms, 12);
			scroll.setGravity(Gravity.START);
			scroll.setTag("bg-terms");
			scroll.setContentDescription(terms);
			scrollView.addView(scroll,
			    new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			params = new LayoutParams(MATCH_PARENT,
					dpToPx(minimumDp));
		}
		addView(view, params);
	}

	/**
	 * Maps reasons 0 to 2 to fixed wording, picked by variant and by whether the decision is to
	 * wait; any other index, including the unset slot value, yields the fallback "再检查一下计划".
	 */
	public final String reasonText(boolean waiting, int reason) {
		String[] paid = basket ? new String[]{"按需要、预算和喜好安排", "核对总额，采用这份计划",
						"只看喜好，不管价格和已有物品"}
				: new String[]{"总费用、续费和取消都看过", "条件合适，也没超预算",
						"只看首价，不看后续费用"};
		String[] wait = basket ? new String[]{"记下价格，以后再决定", "先不买，留下练习币",
						"假装钱够，不核对价格"}
				: new String[]{"记下比较，以后再决定", "需要或条件没确认，先不买",
						"没写条件，就当全部免费"};
		return reason < 0 || reason > 2 ? "再检查一下计划"
				: waiting ? wait[reason] : paid[reason];
	}

	/**
	 * Lists each month's fee for the inspected offer: with 2 months and fees [30, 10] it returns
	 * "第1月 30币；第2月 10币；". Missing fees read as 0.
	 */
	public final String feeSummary() {
		JSONArray fees = level.optJSONArray("offers")
				.optJSONObject(offerIndex).optJSONArray("fees");
		StringBuilder summary = new StringBuilder();
		for (int month = 0; month < level.optInt("months"); month++) {
			summary.append("第").append(month + 1).append("月 ")
					.append(fees.optInt(month)).append("币；");
		}
		return summary.toString();
	}

	public final void addOfferCards(boolean inspect) {
		LinearLayout row = newRow();
		// Three cards are always built, one per offer slot, in a single row.
		for (int offer = 0; offer < 3; offer++) addOfferCard(row, offer,
		    inspect);
	}

	public final void addOfferCard(LinearLayout row, int index, boolean inspect) {
		JSONObject offer = level.optJSONArray("offers").optJSONObject(index);
		// Captured so a card from an earlier render ignores clicks.
		int callbackGeneration = generation;
		LinearLayout card = new LinearLayout(getContext());
		card.setOrientation(VERTICAL);
		card.setGravity(Gravity.CENTER);
		card.setPadding(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
		card.setTag((inspect ? "bg-inspect:" : "bg-pick:") + index);
		card.setFocusable(true);
		card.setClickable(true);
		// In inspect mode a card is selected when its bit is set in slot 1: slot 1 = 6 (binary
		// 110) marks cards 1 and 2. In pick mode baskets test the slot 0 mask and plans compare
		// slot 0 with the index.
		boolean selected = inspect
				? (board.getCurrentState().optInt(1) & 1 << index) != 0
				: basket ? (board.getCurrentState().optInt(0) & 1 << index) != 0
						: board.getCurrentState().optInt(0) == index;
		card.setSelected(selected);
		card.setBackground(new SelectionCardDrawable(card, false));
		card.setEnabled(board.canInteract());
		card.setAlpha(card.isEnabled() ? 1 : 0.48f);
		ImageView picture = new ImageView(getContext());
		picture.setImageDrawable(new OfferIconDrawable(index));
		picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		picture.setImportantForAccessibility(
		    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		// The picture has zero height and weight 1, so it fills whatever the 104dp card leaves
		// after the label.
		card.addView(picture, new LayoutParams(MATCH_PARENT, 0, 1));
		// The card carries the whole spoken description; the picture and label are hidden from
		// accessibility so screen readers read it once.
		String contentDescription = (basket
				? offer.optString("name") + " · "
						+ offer.optInt("price") + "币"
				: offer.optString("name")
						+ (inspect ? "" : " · "
						+ BudgetBoardLayout.totalCost(level, index) + "币"))
				+ (inspect ? (selected ? "，已查看" : "，点开查看")
				: (selected ? "，已选择" : "，点选"));
		// Bundle pictures are labelled "套装" in place of the offer name; plans use fixed
		// payment-type names by index and add the total cost only when picking.
		TextView labelView = label(basket
				? (level.optJSONArray("pictures272").optString(index)
				.equals("v272:bundle") ? "套装"
				: offer.optString("name")) + "\n"
				+ offer.optInt("price") + "币"
				: (new String[]{"一次付", "每月付", "首月优惠"})[index]
				+ (inspect ? "" : "\n" + BudgetBoardLayout.totalCost(
						level, index) + "币"), 9.5f);
		labelView.setTag("bg272-name:" + index);
		labelView.setImportantForAccessibility(
		    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		labelView.setMaxLines(2);
		card.addView(labelView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		card.setContentDescription(contentDescription);
		card.setOnClickListener(view -> {
			if (callbackGeneration != generation
					|| !board.canInteract()) return;
			if (inspect) {
				// Opening an offer for inspection needs board.selectOffer to succeed; then the
				// card switches to step 4 directly, without going through trySetState.
				if (!board.selectOffer(index)) return;
				offerIndex = index;
				state = 4;
			} else {
				board.pickOffer(index);
			}
			render();
		});
		LayoutParams cardParams = new LayoutParams(0, dpToPx(104), 1);
		cardParams.setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
		row.addView(card, cardParams);
	}

	/**
	 * month is the state slot offset for the answer (slot month + 4) and, for plans, the offer
	 * whose total is asked.
	 */
	public final void addSumRow(int month) {
		int correct = BudgetBoardLayout.totalCost(level, basket
				? board.getCurrentState().optInt(0)
				: month);
		// One right answer plus two distractors: three above and one below, except that 0 gets 1
		// below so no choice is negative. For total 10 the set is 10, 13, 9.
		int[] choices = new int[]{correct, correct + 3,
				correct == 0 ? 1 : correct - 1};
		// Rotates the order so the right answer does not always come first: 12 months and offer 1
		// give start 13 % 3 = 1, showing 13, 9, 10 for total 10.
		int start = (((basket ? board.getCurrentState()
				.optInt(0) : level.optInt("months"))
				+ month) % 3);
		LinearLayout row = newRow();
		for (int offset = 0; offset < 3; offset++) {
			int choice = choices[(offset + start) % 3];
			addChoiceButton(row, choice + "币",
			    "bg-sum:" + month + ":" + choice,
			    board.getCurrentState().optInt(month + 4) == choice, true,
			    () -> board.adjustTokens(
			        month, choice));
		}
	}

	/**
	 * Lists the name and price of every item whose bit is set in slot 0; with no bits set it
	 * returns "空篮子，0件".
	 */
	public final String basketSummary() {
		StringBuilder summary = new StringBuilder();
		JSONArray offers = level.optJSONArray("offers");
		for (int index = 0; index < 3; index++) if ((board.getCurrentState()
				.optInt(0) & 1 << index) != 0) {
			summary.append(offers.optJSONObject(index).optString("name"))
					.append(' ')
					.append(offers.optJSONObject(index).optInt("price"))
					.append("币；");
		}
		return summary.length() == 0 ? "空篮子，0件" : summary.toString();
	}

	/**
	 * Baskets report waiting or the item count and total; plans report waiting (3), a prompt when
	 * nothing is chosen (negative), or the chosen name and total.
	 */
	public final String selectionSummary() {
		if (basket) {
			if (board.getCurrentState().optInt(3) == 1) return "先不买，保留比较记录";
			return "已选 "
					+ Integer.bitCount(board.getCurrentState().optInt(0))
					+ " 件，共 " + BudgetBoardLayout.totalCost(level,
					board.getCurrentState().optInt(0))
					+ " 币";
		}
		int chosen = board.getCurrentState().optInt(0);
		if (chosen == 3) return "先不买，保留比较记录";
		if (chosen < 0) return "选一个方案，也可以先不买";
		return level.optJSONArray("offers").optJSONObject(chosen)
				.optString("name") + " · "
				+ BudgetBoardLayout.totalCost(level, chosen) + "币";
	}

	/**
	 * Redraws the current chart or basket so it picks up state changes without rebuilding the
	 * panel.
	 */
	public void invalidateSummary() {
		if (summaryView != null) summaryView.invalidate();
	}

	/**
	 * 7 means all three inspection bits are set; plans also need slot 2 to equal 7.
	 */
	public final boolean hasPendingCompare() {
		return board.getCurrentState().optInt(1) == 7
				&& (basket || board.getCurrentState().optInt(2) == 7);
	}

	public final void addContextRow() {
		String sceneGoal = level.optString("sceneGoal272");
		// Without visual mode or a scene goal, the full scenario is shown in a plain 72dp
		// scrolling box and no toggle is offered.
		if (!hasVisualBudget() || sceneGoal.isEmpty()) {
			addTermsView(level.optString("scenario"), 72);
			return;
		}
		LinearLayout row = newRow();
		row.setGravity(Gravity.CENTER_VERTICAL);
		NoteView note = new NoteView(
				showingFull ? level.optString("scenario") : sceneGoal, 72);
		row.addView(note, new LayoutParams(0, WRAP_CONTENT, 1));
		ImageButton expand = new ImageButton(getContext());
		expand.setTag("bg272-context");
		expand.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
		expand.setScaleType(ImageView.ScaleType.FIT_CENTER);
		expand.setImageDrawable(new ForestActionIcon(getContext(),
		    ForestActionIcon.ForestAction.READ));
		expand.setBackground(new SelectionCardDrawable(expand, false));
		expand.setSelected(showingFull);
		expand.setContentDescription(showingFull ? "收起完整情境" : "查看完整情境");
		expand.setEnabled(board.canInteract());
		expand.setFocusable(true);
		int callbackGeneration = generation;
		// The toggle edits the existing note in place instead of re-rendering, so the rest of the
		// panel keeps its views.
		expand.setOnClickListener(view -> {
			if (callbackGeneration != generation || !board.canInteract()) return;
			showingFull = !showingFull;
			note.text.setText(showingFull
					? level.optString("scenario")
					: sceneGoal);
			note.text.setContentDescription(note.text.getText());
			// Back to the top, because the other text may be shorter than the current scroll
			// offset.
			note.scroll.scrollTo(0, 0);
			expand.setSelected(showingFull);
			expand.setContentDescription(showingFull
					? "收起完整情境" : "查看完整情境");
			// The marker depends on whether more text can scroll, which changes with the new text.
			note.marker.invalidate();
		});
		row.addView(expand, new LayoutParams(dpToPx(48), dpToPx(48)));
	}

	/**
	 * Builds every text element with the shared ink colour, centred text and 4dp padding; callers
	 * change gravity or padding where needed.
	 */
	public final TextView label(String text, float sp) {
		TextView label = new TextView(getContext());
		label.setText(text);
		label.setTextSize(sp);
		label.setTextColor(getContext().getColor(R.color.zz_game_ink));
		label.setGravity(Gravity.CENTER);
		label.setIncludeFontPadding(false);
		label.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
		return label;
	}

	/**
	 * The row is added to the panel at once, so the order of newRow calls sets the vertical order
	 * of the rows.
	 */
	public final LinearLayout newRow() {
		LinearLayout row = new LinearLayout(getContext());
		// Baseline alignment is off so buttons whose labels wrap to different line counts still
		// line up by their tops.
		row.setBaselineAligned(false);
		addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		return row;
	}

	public final TextView addChoiceButton(LinearLayout row, String text, String tag,
	    boolean selected, boolean singleChoice, Runnable action) {
		// Click handlers from an earlier render are ignored.
		int callbackGeneration = generation;
		TextView button = label(text, 12);
		button.setTag(tag);
		button.setContentDescription(text);
		button.setMinHeight(dpToPx(48));
		button.setFocusable(true);
		button.setClickable(true);
		button.setSelected(selected);
		// singleChoice acts as an extra enable flag: a button is usable only when it is true and
		// the board allows interaction; disabled buttons are dimmed to 48%.
		button.setEnabled(singleChoice && board.canInteract());
		button.setAlpha(button.isEnabled() ? 1 : 0.48f);
		button.setBackground(
				new SelectionCardDrawable(button, false));
		// The click rechecks enabled and canInteract, since either may change after the button is
		// built.
		button.setOnClickListener(view -> {
			if (callbackGeneration == generation && button.isEnabled()
					&& board.canInteract()) action.run();
		});
		LayoutParams params = new LayoutParams(0, WRAP_CONTENT, 1);
		params.setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
		row.addView(button, params);
		return button;
	}

	private LayoutParams matchWrap() {
		return new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
	}

	public final boolean hasVisualBudget() {
		return level.optBoolean("visualBudget403");
	}

	/**
	 * Rounds to the nearest pixel: 3dp at density 2.75 is 8.25, giving 8.
	 */
	public final int dpToPx(float dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	/**
	 * Draws an offer's picture from the level's pictures272 key inside a centred square; the
	 * bundle key becomes prop 0 with prop 3 over its bottom-right quarter. Plan icons also get a
	 * numbered badge.
	 */
	public final class OfferIconDrawable extends Drawable {
		public final Drawable picture, overlay;
		public final Paint paint = new Paint(
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		public final int index;

		public OfferIconDrawable(int index) {
			this.index = index;
			String picture = level.optJSONArray("pictures272")
					.optString(index);
			this.picture = new ResourceDrawable(getContext(),
			    picture.equals("v272:bundle") ? "v272:prop:0" : picture);
			overlay = picture.equals("v272:bundle")
					? new ResourceDrawable(getContext(), "v272:prop:3") : null;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect area = new Rect(getBounds());
			int size = Math.min(area.width(), area.height());
			int x = area.centerX(), y = area.centerY(), half = size / 2;
			// Squares the area around the centre: 200 by 100 bounds become a 100-pixel square in
			// the middle.
			area.set(x - half, y - half, x + half, y + half);
			picture.setBounds(area);
			picture.draw(canvas);
			if (overlay != null) {
				overlay.setBounds(area.centerX(), area.centerY(), area.right,
				    area.bottom);
				overlay.draw(canvas);
			}
			// Basket icons carry no badge; plan icons get the 1-based offer number.
			if (basket) return;
			// For a 100-pixel square the badge radius is 18, its centre sits 18 pixels in from the
			// top-right corner, and the digit is 23.4 pixels tall with its baseline at 26.1 below
			// the top.
			float radius = Math.min(area.width(), area.height()) * 0.18f;
			paint.setColor(getContext().getColor(R.color.zz_fg_green));
			canvas.drawCircle(area.right - radius, area.top + radius, radius,
			    paint);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(getContext().getColor(R.color.zz_game_paper));
			paint.setTextSize(radius * 1.3f);
			canvas.drawText(Integer.toString(index + 1),
			    area.right - radius, area.top + radius * 1.45f, paint);
		}

		/**
		 * Alpha and colour filters are passed to the pictures only; the badge paint keeps its own
		 * colour.
		 */
		@Override
		public void setAlpha(int alpha) {
			picture.setAlpha(alpha);
			if (overlay != null) overlay.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter filter) {
			picture.setColorFilter(filter);
			if (overlay != null) overlay.setColorFilter(filter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}

	/**
	 * Draws the chosen basket items side by side from the current slot 0 mask, read on every draw;
	 * the compact form drops the prices and plus signs and uses less bottom space.
	 */
	public final class BasketView extends View {
		public final Paint paint = new Paint(
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		public final Drawable[] icons = new Drawable[]{
				new OfferIconDrawable(0), new OfferIconDrawable(1),
				new OfferIconDrawable(2)};
		public final boolean compact;

		public BasketView() { this(false); }
		public BasketView(boolean compact) {
			super(VisualBudgetView.this.getContext());
			this.compact = compact;
		}

		@Override
		public void onDraw(Canvas canvas) {
			JSONArray state = board.getCurrentState();
			int mask = state.optInt(0);
			int count = Integer.bitCount(mask);
			paint.setColor(getContext().getColor(R.color.zz_game_ink));
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(dpToPx(18));
			if (count == 0) {
				canvas.drawText("0 件", getWidth() / 2f,
				    getHeight() / 2f, paint);
				return;
			}
			// Width is shared among the chosen items only: 300 pixels and mask 5 (items 0 and 2)
			// give two slots of 150.
			float slot = (float) getWidth() / count;
			int drawn = 0;
			for (int index = 0; index < 3; index++) {
				if ((mask & 1 << index) == 0) continue;
				Drawable icon = icons[index];
				// Icons are inset 6dp at each side and 4dp at the top; non-compact views keep 38dp
				// at the bottom for the price line.
				icon.setBounds(Math.round(drawn * slot + dpToPx(6)),
				    dpToPx(4), Math.round((drawn + 1) * slot - dpToPx(6)),
				    getHeight() - dpToPx(compact ? 4 : 38));
				icon.draw(canvas);
				if (!compact) {
					canvas.drawText(level.optJSONArray("offers")
							.optJSONObject(index).optInt("price") + "币",
					    (drawn + 0.5f) * slot, getHeight() - dpToPx(12),
					    paint);
				}
				drawn++;
				// A plus sign is drawn on the border between consecutive items, never after the
				// last.
				if (!compact && drawn < count) {
					canvas.drawText("+", drawn * slot,
					    getHeight() - dpToPx(12), paint);
				}
			}
		}
	}

	/**
	 * Draws the inspected offer's fee for every month as a grid of rounded cells with the month
	 * number above the fee.
	 */
	public final class MonthChartView extends View {
		public final Paint paint = new Paint(
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		public MonthChartView() {
			super(VisualBudgetView.this.getContext());
		}

		@Override
		public void onDraw(Canvas canvas) {
			JSONArray fees = level.optJSONArray("offers")
					.optJSONObject(offerIndex).optJSONArray("fees");
			int months = level.optInt("months");
			// At most six columns, with rows rounded up: 12 months give 6 columns and 2 rows, and
			// month index 7 lands in column 1, row 1.
			int columns = Math.min(6, months);
			int rows = (months + columns - 1) / columns;
			float width = (float) getWidth() / columns;
			float height = (float) getHeight() / rows;
			paint.setTextAlign(Paint.Align.CENTER);
			for (int month = 0; month < months; month++) {
				float left = month % columns * width;
				float top = month / columns * height;
				paint.setColor(getContext().getColor(R.color.zz_game_paper));
				canvas.drawRoundRect(left + dpToPx(2), top + dpToPx(2),
				    left + width - dpToPx(2), top + height - dpToPx(2),
				    dpToPx(6), dpToPx(6), paint);
				paint.setColor(getContext().getColor(R.color.zz_game_ink));
				paint.setTextSize(dpToPx(10));
				canvas.drawText((month + 1) + "月", left + width / 2,
				    top + height * 0.38f, paint);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setTextSize(dpToPx(14));
				canvas.drawText(Integer.toString(fees.optInt(month)),
				    left + width / 2, top + height * 0.84f, paint);
				// The bold typeface is reset so the next month label is drawn in the normal
				// weight.
				paint.setTypeface(Typeface.DEFAULT);
			}
		}
	}

	/**
	 * A scrolling text note with a chevron at its bottom-right corner, measured to a fixed height
	 * so longer text scrolls inside it.
	 */
	public final class NoteView extends FrameLayout {
		public final ScrollView scroll;
		public final TextView text;
		public final View marker;
		public final int minHeight;

		public NoteView(String content, int minimumDp) {
			super(VisualBudgetView.this.getContext());
			minHeight = dpToPx(minimumDp);
			setTag("bg272-note");
			scroll = new ScrollView(getContext());
			scroll.setTag("bg272-terms-scroll");
			scroll.setScrollbarFadingEnabled(false);
			scroll.setVerticalFadingEdgeEnabled(false);
			text = label(content, 12);
			text.setGravity(Gravity.START);
			text.setTag("bg-terms");
			text.setContentDescription(content);
			// The 22dp right padding keeps text clear of the 18dp marker in the corner.
			text.setPadding(dpToPx(4), dpToPx(4), dpToPx(22), dpToPx(4));
			scroll.addView(text, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
			// Small chevron shown while more text can be scrolled into view.
			marker = new View(getContext()) {
				public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

				@Override
				public void onDraw(Canvas canvas) {
					// Draws nothing once the text is scrolled to the end or fits completely.
					if (!scroll.canScrollVertically(1)) return;
					paint.setColor(
							getContext().getColor(R.color.zz_fg_green));
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(dpToPx(1.5f));
					paint.setStrokeCap(Paint.Cap.ROUND);
					float x = getWidth() / 2f;
					float y = getHeight() / 2f;
					canvas.drawLine(x - dpToPx(4), y - dpToPx(2), x,
					    y + dpToPx(2), paint);
					canvas.drawLine(x, y + dpToPx(2), x + dpToPx(4),
					    y - dpToPx(2), paint);
				}
			};
			marker.setTag("bg272-more");
			marker.setImportantForAccessibility(
					View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			addView(marker, new FrameLayout.LayoutParams(
					dpToPx(18), dpToPx(18), Gravity.BOTTOM | Gravity.END));
			// Each scroll redraws the marker, so the chevron disappears when the end is reached.
			scroll.setOnScrollChangeListener(
					(scrollView, x, y, oldX, oldY) -> marker.invalidate());
		}

		@Override
		public void onLayout(boolean changed, int left, int top, int right,
		    int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// A new layout can change whether the text overflows, so the marker is redrawn.
			marker.invalidate();
		}

		@Override
		public void onMeasure(int widthSpec, int heightSpec) {
			// The scroll's bottom padding equals the text's, and clipping keeps text out of that
			// margin.
			scroll.setClipToPadding(true);
			scroll.setPadding(0, 0, 0, text.getPaddingBottom());
			// The height is forced to the larger of the minimum and two text lines plus padding,
			// whatever the parent asks: with 40-pixel lines and 11-pixel paddings that is 102
			// pixels, so a 72dp minimum of 198 pixels wins.
			int twoLines = text.getLineHeight() * 2 + text.getPaddingTop()
					+ text.getPaddingBottom();
			super.onMeasure(widthSpec,
					MeasureSpec.makeMeasureSpec(Math.max(minHeight, twoLines),
							MeasureSpec.EXACTLY));
		}
	}
}
