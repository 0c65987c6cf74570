/*
 * Lays out and drives a touch board for three exercise kinds chosen by the config's "kind":
 * classify (cards dropped into bins), habitat (one card per destination, beside a visitor card)
 * and web (nodes swapped, with edges drawn between them). All game state sits behind
 * BioPanelCallback. Its values() array is read on every refresh, measure and draw, and each tap,
 * drag or button press calls the callback and then refresh(), which resyncs the children's
 * enabled, selected and description state. onMeasure fills the shared fields compact, columns,
 * buttonColumns, cardHeight and destHeight, which onLayout and the drawing code then read, so
 * layout relies on a prior measure. dispatchTouchEvent handles presses on cards itself for drag
 * and drop and passes all other touches to the children.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Board view for the bio199 "classify", "habitat" and "web" exercises. */
public final class BioBoard extends ViewGroup implements IndexCheck,
		ViewCoachHint.HintTarget {
	/**
	 * Owner of the exercise state; the board only reads it and forwards user actions to it.
	 */
	public interface BioPanelCallback {
		/**
		 * Meaning depends on kind. For classify, entry i is the bin of card i, or negative if the
		 * card is unplaced. For habitat, entry i is the card on destination i, or negative. For
		 * web, an entry equal to 1 marks that edge as drawn.
		 */
		JSONArray values();

		int getCurrentIndex();

		float getProgress();

		boolean isInteractive();

		boolean isPlaying();

		boolean isBusy();

		boolean canDropAt(int cardIndex);

		boolean selectCard(int cardIndex);

		boolean moveCard(int cardIndex, int destination);

		boolean swapCards(int first, int second);

		void playNext();

		void hearCard(int cardIndex);

		void run();

		void stop();
	}

	public final BioPanelCallback callback;
	/**
	 * Holds the whole config, not only edges; the drawing code also reads "cards", "bins" and
	 * "binPictures199" from it.
	 */
	public final JSONObject edgesJson;
	/**
	 * The "ui199" object supplying button, hint and empty-slot texts.
	 */
	public final JSONObject textsJson;
	public final String kind;
	public final float density;
	public final int touchSlop;
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG);
	/**
	 * Reused for every edge segment and rewound before each one, so drawing allocates no paths.
	 */
	public final Path edgePath = new Path();
    public final NodeCard[] nodeViews;
	/**
	 * A second drawable per card for the picture that follows the finger. Because it is a separate
	 * instance, setting its bounds never moves the picture shown inside the card.
	 */
	public final Drawable[] nodeDrawables;
	public final DestView[] destViews;
	public final NodeCard visitorView;
	public final TextView dragLabel;
	public final TextView sourceButton;
	public final TextView hearButton;
	public final TextView runButton;
	public final TextView removeButton;
	/**
	 * Compact mode removes the button icons, so the last icon seen for each button is kept here to
	 * put back when leaving compact mode.
	 */
	public final HashMap<TextView, Drawable> drawableCache = new HashMap<>();

	/**
	 * Set through accepts(); Integer.MAX_VALUE means no limit, which keeps compact mode off.
	 */
	public int maxWidth = Integer.MAX_VALUE;
	/**
	 * Card under the current press, or -1; selectedIndex is the web node picked by a first tap.
	 */
	public int pressedIndex = -1;
	public int selectedIndex = -1;
	public float downX;
	public float downY;
	public float touchX;
	public float touchY;
	/**
	 * Latched to true once the finger moves past touchSlop and cleared only by resetPress or a new
	 * down event.
	 */
	public boolean dragging;
	/**
	 * Set by resetPress so the rest of an aborted gesture is swallowed; cleared on each
	 * ACTION_DOWN.
	 */
	public boolean ignoreTouch;
	public boolean pressed;
	public boolean compact;
	public int columns;
	public int buttonColumns;
	public int cardHeight;
	public int destHeight;

	public BioBoard(Context context, JSONObject config,
			BioPanelCallback boardCallback) {
		super(context);
		edgesJson = config;
		callback = boardCallback;
		textsJson = config.optJSONObject("ui199");
		kind = config.optString("kind");
		density = getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
		setTag("bio199-panel");

		// Web boards read their cards from "nodes"; the other kinds read them from "cards".
		JSONArray cards = config.optJSONArray(kind.equals("web") ? "nodes"
				: "cards");
		nodeViews = new NodeCard[cards.length()];
		nodeDrawables = new Drawable[nodeViews.length];
		for (int cardIndex = 0; cardIndex < nodeViews.length; cardIndex++) {
			JSONObject card = cards.optJSONObject(cardIndex);
			NodeCard nodeCard = new NodeCard(card.optString("picture199"),
					card.optString("label199"));
			nodeDrawables[cardIndex] = new ResourceDrawable(context,
					card.optString("picture199"));
			nodeCard.setTag((kind.equals("web") ? "bi-node:" : "bi-card:")
					+ cardIndex);
			// Effectively final copy of the loop index for the lambda.
			int index = cardIndex;
			nodeCard.setOnClickListener(old -> {
				if (!callback.isInteractive())
					return;
				if (kind.equals("web"))
					selectNode(index);
				else {
					callback.selectCard(index);
					refresh();
				}
			});
			nodeViews[cardIndex] = nodeCard;
			addView(nodeCard);
		}

		JSONArray values;
		int destinationCount;
		// Classify makes one destination per bin name; habitat sizes its destinations from the
		// callback's values at construction time; web has none.
		if (kind.equals("classify")) {
			values = config.optJSONArray("bins");
			destinationCount = values.length();
		} else if (kind.equals("habitat")) {
			values = callback.values();
			destinationCount = values.length();
		} else {
			destinationCount = 0;
		}
		destViews = new DestView[destinationCount];
		for (int destinationIndex = 0; destinationIndex < destViews.length; destinationIndex++) {
			DestView view = new DestView(destinationIndex);
			view.setTag("bi-dest:" + destinationIndex);
			view.setFocusable(true);
			view.setClickable(true);
			view.setBackground(new ButtonBackground(view, false, false));
			int destination = destinationIndex;
			// Tapping a destination drops the callback's current card there, so tap card then tap
			// destination works without dragging.
			view.setOnClickListener(old -> {
				if (callback.isInteractive())
					dropCard(callback.getCurrentIndex(), destination);
			});
			destViews[destinationIndex] = view;
			addView(view);
		}

		// Only habitat has a visitor card. Its label joins needsLabels199 with " · ", and it is
		// neither clickable nor checked by nodeIndexAt, so it cannot be dragged.
		visitorView = kind.equals("habitat") ? new NodeCard(
				config.optString("visitorPicture199"),
				joinLabels(config.optJSONArray("needsLabels199"))) : null;
		if (visitorView != null) {
			visitorView.setTag("bio199-visitor");
			visitorView.setClickable(false);
			visitorView.setFocusable(false);
			addView(visitorView);
		}

		dragLabel = makeLabel(textsJson.optString("drag"), 15);
		dragLabel.setTag("bi-drag");
		dragLabel.setFocusable(true);
		addView(dragLabel);

		// Toggles between stopping playback and playing the next item.
		sourceButton = makeActionButton(textsJson.optString("reference"),
				"bi-source", () -> {
					if (callback.isPlaying())
						callback.stop();
					else if (callback.isInteractive())
						callback.playNext();
				});
		hearButton = makeActionButton(textsJson.optString("hear"), "bi-hear",
				() -> {
					if (callback.isInteractive())
						callback.hearCard(callback.getCurrentIndex());
				});
		runButton = makeActionButton(textsJson.optString("run"), "bi-run",
				() -> {
					if (callback.isPlaying())
						callback.stop();
					else if (callback.isInteractive())
						callback.run();
				});
		removeButton = makeActionButton(textsJson.optString("remove"),
				"bi-remove", () -> {
					if (callback.isInteractive())
						callback.moveCard(-1, 0);
					refresh();
				});
		// Visibility has to be final before the first measure, because onMeasure counts the
		// VISIBLE buttons to size the button grid.
		if (kind.equals("web"))
			hearButton.setVisibility(GONE);
		if (!kind.equals("habitat"))
			removeButton.setVisibility(GONE);
		if (config.optBoolean("pictureOnly")) {
			sourceButton.setVisibility(GONE);
			runButton.setVisibility(GONE);
		}
		setActionIcon(sourceButton, ForestActionIcon.ForestAction.HEAR);
		setActionIcon(hearButton, ForestActionIcon.ForestAction.HEAR);
		setActionIcon(runButton, ForestActionIcon.ForestAction.REVIEW);
		setActionIcon(removeButton, ForestActionIcon.ForestAction.REMOVE);
		// Brings every child in line with the callback's state before the first draw.
		refresh();
	}

	/**
	 * Reads interactivity and values once, then updates every card, destination and button. Call
	 * it after anything that changes the callback's state.
	 */
	public void refresh() {
		boolean interactive = callback.isInteractive();
		JSONArray values = callback.values();
		for (int cardIndex = 0; cardIndex < nodeViews.length; cardIndex++) {
			nodeViews[cardIndex].setEnabled(interactive);
			nodeViews[cardIndex]
					.setSelected(kind.equals("web") ? selectedIndex == cardIndex
							: callback.getCurrentIndex() == cardIndex);
			nodeViews[cardIndex].setAlpha(interactive ? 1F : .8F);
			if (!kind.equals("web")) {
				// Classify reads the card's own entry. Habitat scans the destinations for one
				// holding this card, and if several do, the last one wins.
				int assigned = -1;
				if (kind.equals("classify"))
					assigned = values.optInt(cardIndex, -1);
				else {
					for (int destinationIndex = 0; destinationIndex < values.length(); destinationIndex++)
						if (values.optInt(destinationIndex) == cardIndex)
							assigned = destinationIndex;
				}
				// A fixed suffix is appended to the spoken description only when the card is
				// placed.
				nodeViews[cardIndex].setContentDescription(nodeViews[cardIndex].labelView
						.getText()
						+ (assigned >= 0 ? "，已放好" : ""));
			}
		}
		// Destinations show as selected only when progress has reached 1 and
		// BioLabGameView.isSolved also agrees.
		boolean solved = callback.getProgress() >= 1F
				&& BioLabGameView.isSolved(edgesJson, values);
		for (DestView view : destViews) {
			view.setEnabled(interactive);
			view.setSelected(solved);
			view.updateDescription();
			view.invalidate();
		}
		sourceButton.setText(callback.isPlaying() ? textsJson.optString("stop")
				: textsJson.optString("reference"));
		// Source and run stay enabled while playing even when not interactive, so stop can still
		// be pressed.
		sourceButton.setEnabled(interactive || callback.isPlaying());
		sourceButton.setSelected(callback.isBusy());
		hearButton.setEnabled(interactive);
		runButton.setText(callback.isPlaying() ? textsJson.optString("stop")
				: textsJson.optString("run"));
		runButton.setEnabled(interactive || callback.isPlaying());
		runButton.setSelected(callback.getProgress() >= 1F);
		// Remove is enabled only while destination 0 holds a card (entry 0 is non-negative).
		removeButton.setEnabled(interactive && values.optInt(0, -1) >= 0);
		invalidate();
	}

	/** Returns the first card that is not placed yet, or null. */
	@Override
	public View getView() {
		// Web boards and non-interactive states have no card to point at.
		if (!callback.isInteractive() || kind.equals("web"))
			return null;
		for (int cardIndex = 0; cardIndex < nodeViews.length; cardIndex++) {
			// Placement is tested the same way as in refresh: classify by the card's own entry,
			// other kinds by scanning every destination entry.
			boolean assigned = kind.equals("classify") ? callback.values()
					.optInt(cardIndex) >= 0
					: false;
			if (!kind.equals("classify"))
				for (int destinationIndex = 0; destinationIndex < callback
						.values().length(); destinationIndex++)
					assigned |= callback.values().optInt(destinationIndex) == cardIndex;
			if (!assigned)
				return nodeViews[cardIndex];
		}
		return null;
	}

	public void clearSelection() {
		selectedIndex = -1;
		resetPress();
	}

	@Override
	public PointF getOffset() {
		return TouchUtils.getStartPoint(this);
	}

	@Override
	public PointF getTrailPoint(float half) {
		return TouchUtils.getOffset(this, half);
	}

	@Override
	public PointF getLeadPoint() {
		return null;
	}

	@Override
	public PointF getPointAt(float half) {
		return PointHelper.arcPoint(getView(), half);
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isAnimated() {
		return true;
	}

	@Override
	public void perform() {
		// Clears any press or drag in progress, which also makes the rest of the current gesture
		// be ignored.
		resetPress();
	}

	@Override
	public boolean accepts(int width) {
		// A width of zero or less means no limit. Returns false without relayout when the value is
		// unchanged; for example, accepts(0) while maxWidth is already Integer.MAX_VALUE does
		// nothing.
		width = width > 0 ? width : Integer.MAX_VALUE;
		if (width == maxWidth)
			return false;
		// The new limit only takes effect in onMeasure, where it decides compact mode.
		maxWidth = width;
		LayoutRequester.forceLayoutUpTree(this);
		return true;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Compact mode follows the width limit from accepts(), not the measured width.
		compact = maxWidth < dp(500);
		int gap = dp(compact ? 4 : 8);
		// The rules run in order, so later ones win. Six cards at 400dp get 3 columns, at 700dp or
		// wider all 6 share one row, and a compact board with 4 cards at 260dp or more also puts
		// all of them in one row.
		columns = nodeViews.length <= 4 ? 2 : 3;
		if (kind.equals("web"))
			columns = 3;
		if (width >= dp(700))
			columns = nodeViews.length;
		if (compact && nodeViews.length <= 4 && width >= dp(260))
			columns = nodeViews.length;
		// Example: 360px wide, gap 8px, 3 columns gives (360 - 32) / 3 = 109px per card.
		int cardWidth = (width - gap * (columns + 1)) / columns;
		// The ternary binds loosest, so the extra label allowance is added only in the non-compact
		// branch.
		cardHeight = compact ? dp(64) : Math.min(cardWidth, dp(160))
				+ dp(56 * fontScale());
		// Grows to the tallest card's need, and then every card is measured to that same height so
		// grid rows line up.
		for (NodeCard nodeCard : nodeViews)
			cardHeight = Math.max(cardHeight, measureNode(nodeCard, cardWidth));
		for (NodeCard nodeCard : nodeViews)
			measureExact(nodeCard, cardWidth, cardHeight);
		destHeight = 0;
		if (destViews.length > 0) {
			// The visitor shares the destination row and takes one column of it.
			int destColumns = destViews.length + (visitorView == null ? 0 : 1);
			int destWidth = (width - gap * (destColumns + 1)) / destColumns;
			destHeight = compact ? dp(56) : Math.min(destWidth, dp(180))
					+ dp(56 * fontScale());
			if (visitorView != null)
				destHeight = Math.max(destHeight,
						measureNode(visitorView, destWidth));
			for (DestView view : destViews)
				measureExact(view, destWidth, destHeight);
			if (visitorView != null)
				measureExact(visitorView, destWidth, destHeight);
		}
		dragLabel.setTextSize(compact ? 12 : 15);
		dragLabel.setBackgroundColor(0);
		dragLabel.setPadding(dp(4), 0, dp(4), 0);
		dragLabel.measure(
				MeasureSpec.makeMeasureSpec(width - gap * 2,
						MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		TextView[] buttons = { sourceButton, hearButton, runButton,
				removeButton };
		int actionCount = 0;
		// Only visible buttons count toward the button grid.
		for (int buttonIndex = 0; buttonIndex < 4; buttonIndex++)
			if (buttons[buttonIndex].getVisibility() == VISIBLE)
				actionCount++;
		// Example at density 2, non-compact, font scale 1: a 720px width gives (720 - 16) / 220 =
		// 3 columns for 4 buttons. The font scale used here is capped at 1.5, and the floor of 1
		// keeps the next division from dividing by zero.
		buttonColumns = Math.max(
				1,
				Math.min(actionCount,
						(width - gap) / dp((compact ? 62 : 110)
								* Math.min(fontScale(), 1.5f))));
		// Each button is at most 180dp wide; in the example above, (720 - 64) / 3 = 218px.
		int buttonWidth = Math.min(dp(180),
				(width - gap * (buttonColumns + 1)) / buttonColumns);
		int buttonHeight = dp(compact ? 48 : 72 * fontScale());
		for (int buttonIndex = 0; buttonIndex < 4; buttonIndex++) {
			TextView button = buttons[buttonIndex];
			// Compact mode drops the icons; keep them to restore later.
			Drawable drawable = button.getCompoundDrawables()[1] != null ? button
					.getCompoundDrawables()[1] : button.getCompoundDrawables()[0];
			if (drawable != null)
				drawableCache.put(button, drawable);
			else
				drawable = drawableCache.get(button);
			if (compact) {
				button.setTextSize(12);
				button.setPadding(dp(2), 0, dp(2), 0);
				button.setCompoundDrawables(null, null, null, null);
			} else {
				button.setTextSize(15);
				button.setPadding(dp(5), dp(3), dp(5), dp(3));
				button.setCompoundDrawables(null, drawable, null, null);
			}
			// Lets the button wrap freely while being measured, so its measured height covers the
			// whole label.
			button.setMaxLines(Integer.MAX_VALUE);
			button.measure(
					MeasureSpec.makeMeasureSpec(buttonWidth,
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// Only visible buttons can raise the shared height; all four are then measured to the
			// same size.
			if (button.getVisibility() == VISIBLE)
				buttonHeight = Math.max(buttonHeight,
						button.getMeasuredHeight());
		}
		for (TextView button : buttons)
			measureExact(button, buttonWidth, buttonHeight);
		int rows = (nodeViews.length + columns - 1) / columns;
		// Web boards add 80dp below the nodes, where drawEdges routes each edge 24dp under its
		// source node.
		int shelfHeight = (kind.equals("web") ? dp(80) : 0) + rows
				* (cardHeight + gap);
		int buttonRows = (actionCount + buttonColumns - 1) / buttonColumns;
		// Every button shares one height, so sourceButton's measured height stands for the row
		// height.
		setMeasuredDimension(width, destHeight + (destHeight > 0 ? gap : 0)
				+ dragLabel.getMeasuredHeight() + shelfHeight + buttonRows
				* (sourceButton.getMeasuredHeight() + gap) + gap * 3);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Recomputed with the same rule as onMeasure, using the compact flag that the last measure
		// set.
		int gap = dp(compact ? 4 : 8);
		int x = gap;
		int y = gap;
		// The visitor takes the leftmost slot, and the destinations follow it left to right.
		if (visitorView != null) {
			layoutAt(visitorView, x, y);
			x = visitorView.getRight() + gap;
		}
		for (DestView view : destViews) {
			layoutAt(view, x, y);
			x = view.getRight() + gap;
		}
		// Skips the destination row and the gap above it, or just one gap when there are no
		// destinations.
		y = destHeight > 0 ? destHeight + gap + gap : gap;
		layoutAt(dragLabel, gap, y);
		y = dragLabel.getBottom() + gap;
		// In web mode, grid slot i holds node order[i], so only positions change while tags and
		// indices stay put.
		int[] order = kind.equals("web") ? orderNodes() : null;
		for (int index = 0; index < nodeViews.length; index++) {
			int cardIndex = order == null ? index : order[index];
			View card = nodeViews[cardIndex];
			layoutAt(
					card,
					gap + index % columns * (card.getMeasuredWidth() + gap),
					y + index / columns * (cardHeight + gap));
		}
		int rows = (nodeViews.length + columns - 1) / columns;
		y += rows * (cardHeight + gap) + (kind.equals("web") ? dp(80) : 0);
		TextView[] buttons = { sourceButton, hearButton, runButton,
				removeButton };
		int buttonIndex = 0;
		// Hidden buttons take no slot. Each row is centred as if full, so a short last row starts
		// at the full grid's left edge; for example, the fourth of four buttons in 3 columns sits
		// under the first.
		for (View button : buttons) {
			if (button.getVisibility() != VISIBLE)
				continue;
			int row = buttonIndex / buttonColumns;
			int column = buttonIndex % buttonColumns;
			int contentWidth = buttonColumns * button.getMeasuredWidth()
					+ (buttonColumns - 1) * gap;
			int buttonX = (getWidth() - contentWidth) / 2 + column
					* (button.getMeasuredWidth() + gap);
			layoutAt(button, buttonX, y
					+ row * (button.getMeasuredHeight() + gap));
			buttonIndex++;
		}
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// Drawn after the children so edges and the dragged picture appear on top of the cards.
		super.dispatchDraw(canvas);
		if (kind.equals("web"))
			drawEdges(canvas);
		// Picture of the dragged card follows the finger.
		if (dragging && pressedIndex >= 0 && !kind.equals("web")) {
			int size = dp(100);
			Drawable drawable = nodeDrawables[pressedIndex];
			drawable.setBounds((int) touchX - size / 2,
					(int) touchY - size / 2, (int) touchX + size / 2,
					(int) touchY + size / 2);
			drawable.draw(canvas);
		}
	}

	/**
	 * Cards are dragged onto destinations, or onto other nodes in web mode;
	 * a press released without dragging clicks the card.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Once a press lands on a card, the board consumes the whole gesture. Touches that start
		// elsewhere go to the children unless resetPress has set ignoreTouch.
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			ignoreTouch = false;
			pressed = false;
			// A press only counts when interactive and landing on a card.
			pressedIndex = callback.isInteractive() ? nodeIndexAt(event.getX(),
					event.getY()) : -1;
			downX = event.getX();
			touchX = event.getX();
			downY = event.getY();
			touchY = event.getY();
			dragging = false;
			if (pressedIndex >= 0) {
				nodeViews[pressedIndex].setPressed(true);
				pressed = true;
				// Stops scrolling parents from taking the gesture while a card is held.
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
		}
		if (action != MotionEvent.ACTION_POINTER_DOWN
				&& action != MotionEvent.ACTION_CANCEL) {
			// Swallows the remainder of a gesture that resetPress aborted.
			if (ignoreTouch)
				return true;
			if (pressedIndex >= 0) {
				touchX = event.getX();
				touchY = event.getY();
				// Interactivity lost mid-gesture ends the press without any action.
				if (!callback.isInteractive()) {
					resetPress();
					return true;
				}
				if (action == MotionEvent.ACTION_MOVE) {
					// Example with touchSlop 16px: moving 10px across and 12px down gives a
					// distance of about 15.6, which does not start a drag.
					dragging |= Math.hypot(touchX - downX, touchY - downY) > touchSlop;
					invalidate();
					return true;
				}
				if (action == MotionEvent.ACTION_UP) {
					// Copied before resetPress clears them.
					int source = pressedIndex;
					boolean dragged = dragging;
					int target = nodeIndexAt(touchX, touchY);
					int destination = destIndexAt(touchX, touchY);
					resetPress();
					if (!dragged) {
						// A press released without dragging counts as a click only when it ends on
						// the same card.
						if (target == source)
							nodeViews[source].performClick();
					} else if (kind.equals("web")) {
						// A web drag swaps the two nodes and drops any tap selection.
						selectedIndex = -1;
						if (target >= 0 && target != source)
							callback.swapCards(source, target);
						refresh();
					} else if (destination >= 0) {
						dropCard(source, destination);
					}
					return true;
				}
			} else if (!ignoreTouch)
				return super.dispatchTouchEvent(event);
		} else {
			// A second finger or a cancel aborts the gesture for all children.
			boolean cancelPress = pressed;
			resetPress();
			// A copy of the event marked ACTION_CANCEL is sent so that children also stop their
			// own press handling; the copy is recycled afterwards.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			// Reports the event as handled when a card press was live or a second finger went
			// down.
			return cancelPress || action == MotionEvent.ACTION_POINTER_DOWN;
		}
		return true;
	}

	public void resetPress() {
		pressedIndex = -1;
		dragging = false;
		// Also makes the rest of the current gesture be ignored, even when this is called from
		// outside the touch code.
		ignoreTouch = true;
		pressed = false;
		for (NodeCard nodeCard : nodeViews)
			nodeCard.setPressed(false);
		// Lets parents intercept touches again.
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(false);
		invalidate();
	}

	/** First tap selects a web node, the second swaps it with the tapped one. */
	public final void selectNode(int cardIndex) {
		if (!callback.isInteractive())
			return;
		if (selectedIndex < 0)
			selectedIndex = cardIndex;
		else {
			int previous = selectedIndex;
			selectedIndex = -1;
			// Tapping the selected node again only clears the selection.
			if (previous != cardIndex)
				callback.swapCards(previous, cardIndex);
		}
		refresh();
	}

	public final boolean dropCard(int cardIndex, int destinationIndex) {
		// Out-of-range card or destination indices are rejected without calling the callback.
		if (!callback.isInteractive() || cardIndex < 0
				|| cardIndex >= nodeViews.length || destinationIndex < 0
				|| destinationIndex >= destViews.length)
			return false;
		// selectCard is tried only when canDropAt refuses; the drop goes ahead if either one
		// succeeds.
		if (!callback.canDropAt(cardIndex) && !callback.selectCard(cardIndex))
			return false;
		// The argument order differs by kind: classify passes the destination first, habitat
		// passes the card first.
		boolean moved = kind.equals("classify") ? callback.moveCard(
				destinationIndex, cardIndex) : callback.moveCard(cardIndex,
				destinationIndex);
		// Runs whether or not the move succeeded.
		refresh();
		return moved;
	}

	/**
	 * Hit-tests against child bounds in this view's coordinates, which match the coordinates of
	 * events it receives. The first match wins.
	 */
	private int nodeIndexAt(float x, float y) {
		for (int index = 0; index < nodeViews.length; index++)
			if (containsPoint(nodeViews[index], x, y))
				return index;
		return -1;
	}

	public final int destIndexAt(float x, float y) {
		for (int index = 0; index < destViews.length; index++)
			if (containsPoint(destViews[index], x, y))
				return index;
		return -1;
	}

	private boolean containsPoint(View view, float x, float y) {
		// The right and bottom edges are exclusive, so a point on a shared border belongs to only
		// one view.
		return x >= view.getLeft() && x < view.getRight()
				&& y >= view.getTop() && y < view.getBottom();
	}

	/** Sizes the card's label and returns the height the card needs. */
	public final int measureNode(NodeCard nodeCard, int width) {
		// The padding set here replaces the constructor's padding for the current mode.
		nodeCard.labelView.setTextSize(compact ? 12 : 15);
		nodeCard.labelView.setBackgroundColor(0);
		nodeCard.setPadding(dp(compact ? 4 : 11), dp(compact ? 2 : 12),
				dp(compact ? 4 : 11), dp(compact ? 2 : 6));
		nodeCard.labelView.measure(
				MeasureSpec.makeMeasureSpec(
						Math.max(1, width - nodeCard.getPaddingLeft()
								- nodeCard.getPaddingRight()),
						MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Fixing the label's height means the card's vertical layout gives the weighted picture
		// whatever is left. The returned height keeps 32 or 40dp for the picture.
		nodeCard.labelView.getLayoutParams().height = nodeCard.labelView
				.getMeasuredHeight();
		return nodeCard.labelView.getMeasuredHeight() + nodeCard.getPaddingTop()
				+ nodeCard.getPaddingBottom() + dp(compact ? 32 : 40);
	}

	private void measureExact(View view, int width, int height) {
		view.measure(
				MeasureSpec.makeMeasureSpec(Math.max(1, width),
						MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	private void layoutAt(View view, int x, int y) {
		view.layout(x, y, x + view.getMeasuredWidth(), y
				+ view.getMeasuredHeight());
	}

	public final TextView makeActionButton(String label, String tag, Runnable action) {
		TextView button = makeLabel(label, 15);
		button.setTag(tag);
		button.setFocusable(true);
		button.setClickable(true);
		button.setBackground(new ButtonBackground(button, false, false));
		// The action runs only while the button is enabled, so refresh's setEnabled calls gate
		// every button.
		button.setOnClickListener(old -> {
			if (old.isEnabled())
				action.run();
		});
		addView(button);
		return button;
	}

	public final void setActionIcon(TextView button, ForestActionIcon.ForestAction kind) {
		Drawable icon = new ForestActionIcon(getContext(), kind);
		// setCompoundDrawables uses the drawable's own bounds, so they must be set first.
		icon.setBounds(0, 0, dp(27), dp(27));
		button.setCompoundDrawables(null, icon, null, null);
		button.setCompoundDrawablePadding(dp(2));
	}

	/** Draws the active web edges as elbow arrows and the current drag line. */
	public final void drawEdges(Canvas canvas) {
		// Each edge is a pair [source, target] of node indices. An edge is drawn only while its
		// values entry is 1.
		JSONArray edges = edgesJson.optJSONArray("edges");
		for (int edgeIndex = 0; edgeIndex < edges.length(); edgeIndex++) {
			if (callback.values().optInt(edgeIndex) != 1)
				continue;
			JSONArray edge = edges.optJSONArray(edgeIndex);
			View first = nodeViews[edge.optInt(0)];
			View second = nodeViews[edge.optInt(1)];
			float startX = (first.getLeft() + first.getRight()) / 2F;
			float endX = (second.getLeft() + second.getRight()) / 2F;
			// The line drops from under the source to a bridge 24dp below it, runs across, and
			// ends 8dp under the target.
			float bridgeY = first.getBottom() + dp(24);
			float endY = second.getBottom() + dp(8);
			paint.setColor(colorOf(R.color.zz_guided_green));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(3));
			edgePath.rewind();
			edgePath.moveTo(startX, first.getBottom() + dp(8));
			edgePath.lineTo(startX, bridgeY);
			edgePath.lineTo(endX, bridgeY);
			edgePath.lineTo(endX, endY);
			canvas.drawPath(edgePath, paint);
			edgePath.rewind();
			// An arrowhead whose tip is at the line's end and whose arms slope downward, so it
			// points up into the target.
			edgePath.moveTo(endX - dp(5), endY + dp(6));
			edgePath.lineTo(endX, endY);
			edgePath.lineTo(endX + dp(5), endY + dp(6));
			canvas.drawPath(edgePath, paint);
			paint.setStyle(Paint.Style.FILL);
			if (callback.getProgress() >= 0) {
				// Dot position along the bridge. Example: progress 0.3 gives 0.6 + 0.4 = 1.0,
				// which wraps to 0 (the source end) for edge 1, and 0.6 + 0.8 = 1.4, which wraps
				// to 0.4 for edge 2.
				float dot = (callback.getProgress() * 2F + edgeIndex * .4F) % 1F;
				paint.setColor(colorOf(R.color.zz_sl_edge));
				canvas.drawCircle(startX + (endX - startX) * dot, bridgeY,
						dp(5), paint);
			}
		}
		// While dragging a web node, a straight line runs from its centre to the finger.
		if (dragging && pressedIndex >= 0) {
			View source = nodeViews[pressedIndex];
			float centerX = (source.getLeft() + source.getRight()) / 2F;
			float centerY = (source.getTop() + source.getBottom()) / 2F;
			paint.setColor(colorOf(R.color.zz_guided_green));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(3));
			canvas.drawLine(centerX, centerY, touchX, touchY, paint);
			paint.setStyle(Paint.Style.FILL);
		}
	}

	/** Orders web nodes so that a node follows the sources of its incoming edges. */
	public final int[] orderNodes() {
		// Greedy ordering: each round takes the first remaining node whose incoming edges all come
		// from placed nodes. If none qualifies, as in a cycle, it takes the first remaining node.
		// For example, edges [2,0] and [0,1] give the order 2, 0, 1.
		int[] order = new int[nodeViews.length];
		ArrayList<Integer> remaining = new ArrayList<>();
		for (int index = 0; index < nodeViews.length; index++)
			remaining.add(index);
		HashSet<Integer> placed = new HashSet<>();
		JSONArray edges = edgesJson.optJSONArray("edges");
		for (int row = 0; row < order.length; row++) {
			int chosen = remaining.get(0);
			for (int candidate : remaining) {
				boolean ready = true;
				for (int edgeIndex = 0; edgeIndex < edges.length(); edgeIndex++) {
					JSONArray edge = edges.optJSONArray(edgeIndex);
					if (edge.optInt(1) == candidate
							&& !placed.contains(edge.optInt(0)))
						ready = false;
				}
				if (ready) {
					chosen = candidate;
					break;
				}
			}
            order[row] = chosen;
			placed.add(chosen);
			// The Integer cast removes by value, not by position.
			remaining.remove((Integer) chosen);
		}
		return order;
	}

	/**
	 * Stacks the picture above the label. The picture has weight 1 and the label a fixed height
	 * that measureNode later replaces.
	 */
	public final class NodeCard extends LinearLayout {
		public final TextView labelView;
		public final ImageView pictureView;
		public final Drawable picture;

		public NodeCard(String imageName, String label) {
			super(BioBoard.this.getContext());
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER);
			setPadding(dp(11), dp(12), dp(11), dp(6));
			setBackground(new ButtonBackground(this, false, false));
			setFocusable(true);
			setClickable(true);
			picture = new ResourceDrawable(getContext(), imageName);
			pictureView = new ImageView(getContext());
			pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			pictureView.setImageDrawable(picture);
			// Both children are hidden from accessibility, so the card is read through its own
			// content description.
			pictureView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
			addView(pictureView, new LayoutParams(MATCH_PARENT, 0, 1));
			labelView = makeLabel(label, 15);
			labelView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
			addView(labelView, new LayoutParams(MATCH_PARENT,
					dp(47 * fontScale())));
			setContentDescription(label);
		}
	}

	/**
	 * Draws its own content without child views: the placed card pictures or a placeholder, plus a
	 * label.
	 */
	public final class DestView extends View {
		public final int index;
		/**
		 * Drawables are cached by image name, so each picture is loaded once per destination.
		 */
		public final Map<String, Drawable> pictureCache = new HashMap<>();
		public final CachedTextRenderer helper = new CachedTextRenderer();

		public DestView(int destinationIndex) {
			super(BioBoard.this.getContext());
			index = destinationIndex;
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Three drawing modes: compact habitat, compact classify, and the normal layout, which
			// keeps a label band of labelHeight at the bottom.
			int edge = dp(9);
			int labelHeight = dp(49 * fontScale());
			float contentRight = getWidth();
			float contentBottom = getHeight() - labelHeight;
			ArrayList<Integer> cards = getCardIndices();
			if (compact && kind.equals("habitat")) {
				float height = getHeight();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(dp(2));
				paint.setColor(colorOf(R.color.zz_sl_edge));
				if (cards.isEmpty()) {
					// The dash effect is removed right after use because this paint is shared with
					// the board's edge drawing.
					paint.setPathEffect(new DashPathEffect(new float[] { dp(6), dp(4) }, 0));
					canvas.drawRoundRect(dp(8), dp(6), contentRight - dp(8), height - dp(6), dp(10),
							dp(10), paint);
					paint.setPathEffect(null);
					drawLabel(canvas, textsJson.optString("empty"), dp(12), dp(6), contentRight - dp(24), height - dp(12));
				} else {
					int cardIndex = cards.get(0);
					// Square picture on the left, no taller than the view minus 8dp and at most
					// 42% of its width; the card's label fills the space to the right.
					float side = Math.min(height - dp(8), 0.42f * contentRight);
					drawPicture(canvas, edgesJson.optJSONArray("cards")
							.optJSONObject(cardIndex).optString("picture199"), new RectF(dp(4), (height - side) / 2f, dp(4) + side, (height + side) / 2f));
					drawLabel(canvas, edgesJson.optJSONArray("cards").optJSONObject(cardIndex)
							.optString("label199"), dp(8) + side, dp(4), contentRight - side - dp(12), height - dp(8));
				}
				paint.setStyle(Paint.Style.FILL);
				return;
			}
			if (compact && kind.equals("classify")) {
				float side = Math.min(getHeight() - dp(12), 0.44f * contentRight);
				int cardSide = dp(5);
				float top = (getHeight() - side) / 2f;
				if (cards.isEmpty())
					drawPicture(canvas, edgesJson.optJSONArray("binPictures199").optString(index), new RectF(cardSide, top, cardSide + side, top + side));
				else {
					int columns = cards.size() == 1 ? 1 : 2;
					int rows = (cards.size() + columns - 1) / columns;
					// The grid is kept inside the square. Three cards give 2 columns, 2 rows and
					// cells of side/2; five cards give 2 columns, 3 rows and cells of side/3.
					float cell = side / Math.max(columns, rows);
					for (int i = 0; i < cards.size(); i++) {
						int column = i % columns;
						int row = i / columns;
						drawPicture(canvas, edgesJson.optJSONArray("cards").optJSONObject(cards.get(i)).optString("picture199"), new RectF(cardSide + column * cell, top + row * cell, cardSide + (column + 1) * cell, top + (row + 1) * cell));
					}
				}
				// Bin name, followed by " · " and the card count when the bin is not empty.
				String label = edgesJson.optJSONArray("bins").optString(index) + (cards.isEmpty() ? "" : " · " + cards.size());
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(colorOf(R.color.zz_guided_ink));
				paint.setTextSize(dp(15 * fontScale()));
				paint.setTextAlign(Paint.Align.CENTER);
				helper.drawTextWithBackground(canvas, label, paint, side + dp(8), dp(8), contentRight - side - dp(14), getContext());
				return;
			}
			if (cards.isEmpty()) {
				if (kind.equals("classify")) {
					// An empty bin shows its own picture, inset by edge.
					String imageName = edgesJson.optJSONArray("binPictures199").optString(index);
					drawPicture(canvas, imageName, new RectF(edge, edge, contentRight - edge, contentBottom - edge));
				} else {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(dp(2));
					paint.setColor(colorOf(R.color.zz_sl_edge));
					paint.setPathEffect(new DashPathEffect(new float[] { dp(7), dp(6) }, 0));
					// An empty habitat slot shows a dashed frame over the middle 64% of the area
					// above the label band.
					RectF zoneBounds = new RectF(
							contentRight * .18F,
							contentBottom * .18F,
							contentRight * .82F,
							contentBottom * .82F);
					canvas.drawRoundRect(zoneBounds, dp(15), dp(15), paint);
					paint.setPathEffect(null);
					paint.setStyle(Paint.Style.FILL);
				}
			} else {
				// One card fills the area, and more cards are laid out two per row.
				int columns = cards.size() == 1 ? 1 : 2;
				int rows = (cards.size() + columns - 1) / columns;
				float cellWidth = (contentRight - edge * 2) / columns;
				float cellHeight = (contentBottom - edge * 2) / rows;
				for (int slot = 0; slot < cards.size(); slot++) {
					String imageName = edgesJson.optJSONArray("cards")
							.optJSONObject(cards.get(slot)).optString("picture199");
					int column = slot % columns;
					int row = slot / columns;
					drawPicture(canvas, imageName, new RectF(edge + column * cellWidth,
							edge + row * cellHeight, edge + (column + 1) * cellWidth,
							edge + (row + 1) * cellHeight));
				}
			}
			// Classify labels show the bin name and count; habitat labels show the first card's
			// label, or the empty text.
			String label = kind.equals("classify") ? edgesJson
					.optJSONArray("bins").optString(index)
					+ (cards.isEmpty() ? "" : " · " + cards.size())
					: cards.isEmpty() ? textsJson.optString("empty")
							: edgesJson.optJSONArray("cards")
									.optJSONObject(cards.get(0))
									.optString("label199");
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(colorOf(R.color.zz_guided_ink));
			paint.setTextSize(dp(16 * fontScale()));
			paint.setTextAlign(Paint.Align.CENTER);
			helper.drawTextWithBackground(canvas, label, paint, edge, contentBottom,
					getWidth() - edge * 2, getContext());
		}

		/** Draws the text centred in the given box, wrapping as needed. */
		public void drawLabel(Canvas canvas, String label, float left, float top, float width, float height) {
			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			textPaint.setColor(colorOf(R.color.zz_guided_ink));
			textPaint.setTextSize(dp(12 * fontScale()));
			// The wrap width is at least 1 pixel so the layout can always be built.
			StaticLayout layout = StaticLayout.Builder.obtain(label, 0, label.length(), textPaint, Math.max(1, (int) width)).setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build();
			int save = canvas.save();
			// Centred vertically; text taller than the box starts at the top and runs past the
			// bottom.
			canvas.translate(left, top + Math.max(0, (height - layout.getHeight()) / 2f));
			layout.draw(canvas);
			canvas.restoreToCount(save);
		}
		public void drawPicture(Canvas canvas, String imageName, RectF bounds) {
			Drawable drawable = pictureCache.get(imageName);
			if (drawable == null) {
				drawable = new ResourceDrawable(getContext(), imageName);
				pictureCache.put(imageName, drawable);
			}
			// One cached instance may be drawn in several cells, which works because the bounds
			// are reset right before each draw.
			drawable.setBounds((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
			drawable.draw(canvas);
		}

		public void updateDescription() {
			// Classify starts with the bin name. Habitat starts with the empty text even when a
			// card is placed, followed by the labels of the cards.
			String label = kind.equals("classify") ? edgesJson
					.optJSONArray("bins").optString(index)
					: textsJson.optString("empty");
			ArrayList<Integer> cards = getCardIndices();
			StringBuilder builder = new StringBuilder(label);
			for (int cardIndex : cards)
				builder.append("，").append(edgesJson.optJSONArray("cards")
						.optJSONObject(cardIndex).optString("label199"));
			setContentDescription(builder.toString());
		}

		/** Indices of the cards currently placed on this destination. */
		public ArrayList<Integer> getCardIndices() {
			// Classify scans every card for this bin, in ascending card order; habitat reads this
			// destination's single entry.
			ArrayList<Integer> indices = new ArrayList<>();
			JSONArray values = callback.values();
			if (kind.equals("classify")) {
				for (int cardIndex = 0; cardIndex < values.length(); cardIndex++)
					if (values.optInt(cardIndex) == index)
						indices.add(cardIndex);
			} else if (values.optInt(index, -1) >= 0)
				indices.add(values.optInt(index));
			return indices;
		}
	}

	private TextView makeLabel(String text, int sp) {
		TextView label = new TextView(getContext());
		label.setText(text);
		label.setTextSize(sp);
		label.setTextColor(colorOf(R.color.zz_guided_ink));
		label.setGravity(Gravity.CENTER);
		label.setIncludeFontPadding(false);
		label.setPadding(dp(5), dp(3), dp(5), dp(3));
		// Labels wrap to at most 3 lines; onMeasure lifts the limit for the buttons.
		label.setMaxLines(3);
		return label;
	}

	private float fontScale() {
		// Never below 1, so a smaller system font does not shrink the layout.
		return Math.max(1f, getResources().getConfiguration().fontScale);
	}

	private int dp(float value) {
		// Rounds to the nearest pixel; at density 1.5, dp(15) gives 22.5, which rounds to 23.
		return Math.round(value * density);
	}

	private int colorOf(int color) {
		return getContext().getColor(color);
	}

	/**
	 * Joins the labels with " · "; a null array gives an empty string.
	 */
	private static String joinLabels(JSONArray labels) {
		StringBuilder builder = new StringBuilder();
		if (labels != null)
			for (int index = 0; index < labels.length(); index++) {
				if (index > 0)
					builder.append(" · ");
				builder.append(labels.optString(index));
			}
		return builder.toString();
	}
}
