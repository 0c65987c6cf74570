/*
 * Runs a multi-round building puzzle with two kinds of rounds. In "train" rounds the player loads
 * counts into two cars, and each count is weighted by the car's unit. In block rounds the player
 * sets stack heights on a width-by-depth grid, drawn in isometric view and checked against a
 * solution or against front, side and footprint views. Every move goes through adjustCell or
 * exchangeBundle, then applyValues, then saveState, which persists a copy through the host and
 * rolls back on failure. refreshUi builds the stage once per round and updates it after each
 * change. Speech and train animations carry requestId tokens, so callbacks from cancelled or
 * outdated requests do nothing.
 */
package com.bravavia.zanzan.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most actions first check isPlayable, and the shared saveState JSON (round, values, history,
 * roundPassed, completed, help) is read directly by the inner BoardView and ReferenceView.
 */
public final class ConstructionWorkshopView extends LinearLayout
{

	/**
	 * Puzzle config holding the "rounds" array; it is read on every call and never replaced.
	 */
	public final JSONObject puzzle;
	public final GameSaver.SortGameHost gameHost;
	public final DragController helper;
	public boolean ownsSpeech;
	/**
	 * Mutable progress object. It is replaced wholesale when a save fails and saveState restores
	 * the earlier copy, and when normalizeState finds an out-of-range round.
	 */
	public JSONObject saveState;
	public BoardView board;
	public ReferenceView reference;
	/**
	 * In block rounds this picks which pane is visible: the reference picture (false) or the
	 * building workspace (true).
	 */
	public boolean workspaceShown;
	/**
	 * Whether the cell-picker grid under the tool row is expanded.
	 */
	public boolean gridShown;
	/**
	 * Flat cell index, y * width + x, that the plus and minus tools and the highlighted outline
	 * act on.
	 */
	public int selectedCell = 0;
	public WorkshopGameView.SpeechEngine speaker;
	/**
	 * Bumped by each speech request, each train run and each stopAnimations call; pending
	 * callbacks compare their captured token against it.
	 */
	public int requestId;
	public boolean speaking;
	public boolean detached;
	/**
	 * True only while the train run animation plays; it makes isPlayable false.
	 */
	public boolean animating;
	/**
	 * True when the most recent change removed something; it suppresses the grow or drop pulse on
	 * the newest block or dot.
	 */
	public boolean removing;
	public boolean windowFocused = true;
	public BlockPanelView pileView;
	/**
	 * Train run progress from 0 to 1; onDraw shifts the train layer left by progress * 1.4 *
	 * width.
	 */
	public float animProgress;
	public ValueAnimator runAnimator;
	public ValueAnimator fillAnimator;
	/**
	 * Pulse progress. animatePulse moves it from 0 to 1, and 1 means nothing is pulsing.
	 */
	public float pulseScale = 1f;
	/**
	 * Starts at -1 so the first refreshUi always builds the stage for the current round.
	 */
	public int renderedRound = -1;
	/**
	 * Cell or car touched by the latest move; the drawing code pulses only the newest item there.
	 */
	public int lastChangedCell = -1;
	/**
	 * Car under an active drag (-1 for none), drawn as a highlighted card.
	 */
	public int hoverIndex = -1;
	public int dropIndex = -1;

	public ConstructionWorkshopView(Context context,
						 JSONObject config,
						 JSONObject savedState,
						 GameSaver.SortGameHost host) {
		// Builds its own speech engine; ownsSpeech makes this view close it on detach and recreate
		// it on reattach.
		this(context, config, savedState, host, new TranslatorSpeechEngine(context));
		ownsSpeech = true;
	}

	public ConstructionWorkshopView(Context context,
				  JSONObject config,
				  JSONObject savedState,
				  GameSaver.SortGameHost host,
				  WorkshopGameView.SpeechEngine speaker) {
		super(context);
		puzzle = config;
		// State is migrated before anything reads it, because getCurrentRound and normalizeState
		// depend on its "round" and "values".
		saveState = StateMerger.migrateRoundPlan(config, savedState);
		gameHost = host;
		this.speaker = speaker;
		setOrientation(VERTICAL);
		// The layout must be inflated before the findViewById calls below, and helper must exist
		// before styleButton is used.
		LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
		helper = new DragController(this, "construction");
		// Normalising before the first refreshUi guarantees a valid round index, valid values and
		// a trimmed history.
		normalizeState();
		for (int id : new int[]{R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_undo, R.id.workshop_reset, R.id.workshop_check})
			styleButton((TextView) findViewById(id));
		findViewById(R.id.workshop_hear).setOnClickListener(view -> {
			// The same button starts speech, or stops it while speaking.
			if (speaking) stopActivity();
			else speakPrompt();
		});
		findViewById(R.id.workshop_hint).setOnClickListener(view -> {
			if (isPlayable()) {
				// Snapshot taken before marking help used. If saving fails, saveState restores
				// this copy and the tip is not shown.
				JSONObject before = copyState();
				putValue("help", true);
				if (saveState(before, false))
					helper.showTip(getCurrentRound().optString("prompt") + "\n\n" + getCurrentRound().optString("explanation"));
			}
		});
		findViewById(R.id.workshop_undo).setOnClickListener(view -> undo());
		findViewById(R.id.workshop_reset).setOnClickListener(view -> resetPuzzle());
		findViewById(R.id.workshop_check).setOnClickListener(view -> check());
		// This first call builds the stage, because renderedRound is still -1.
		refreshUi();
	}

	/**
	 * A state is valid only if it has the same length as "initial" and every entry is an
	 * integer-valued Number from 0 to limits[i]. With limits [3,2], [3,1] passes, while [3,1.5],
	 * [4,0] and ["2",1] fail. A null array also fails.
	 */
	public static boolean isValidState(JSONObject round, JSONArray values) {
		if (values == null || values.length() != round.optJSONArray("initial").length())
			return false;
		for (int i = 0; i < values.length(); i++) {
			Object raw = values.opt(i);
			if (!(raw instanceof Number) || ((Number) raw).doubleValue() != ((Number) raw).intValue() || values.optInt(i) < 0 || values.optInt(i) > round.optJSONArray("limits").optInt(i))
				return false;
		}
		return true;
	}

	/**
	 * In train rounds each count is multiplied by units[i]; otherwise this is the plain block
	 * count. Example: units [10,1] and values [2,3] give 23.
	 */
	public static int computeTotal(JSONObject round, JSONArray values) {
		int total = 0;
		for (int i = 0; i < values.length(); i++)
			total += values.optInt(i) * (round.optString("kind").equals("train") ? round.optJSONArray("units").optInt(i) : 1);
		return total;
	}

	/**
	 * Compares element by element with optInt, so non-numeric entries count as 0. Arrays of
	 * different lengths are never equal.
	 */
	public static boolean arraysEqual(JSONArray a, JSONArray b) {
		if (a.length() != b.length())
			return false;
		for (int i = 0; i < a.length(); i++)
			if (a.optInt(i) != b.optInt(i))
				return false;
		return true;
	}

	/**
	 * Train rounds with rule "each" must match "target" exactly. Other train rounds must hit
	 * "total", and when canonical the ones car must hold fewer than 10: for total 23, [2,3] passes
	 * and [1,13] fails. Block rounds other than "views" must equal "solution". In "views" mode,
	 * occupancy must match "footprint", and for each x and y the tallest stack must match "front"
	 * and "side".
	 */
	public static boolean isSolved(JSONObject round, JSONArray values) {
		if (!isValidState(round, values))
			return false;
		if (round.optString("kind").equals("train"))
			return round.optString("rule").equals("each")
				? arraysEqual(values, round.optJSONArray("target"))
				: computeTotal(round, values) == round.optInt("total") && (!round.optBoolean("canonical") || values.optInt(1) < 10);
		if (!round.optString("view").equals("views"))
			return arraysEqual(values, round.optJSONArray("solution"));
		int width = round.optInt("width");
		int depth = round.optInt("depth");
		// Footprint check: any positive height counts as 1 and zero as 0, so an occupied or empty
		// cell must agree with the footprint.
		for (int i = 0; i < values.length(); i++)
			if ((values.optInt(i) > 0 ? 1 : 0) != round.optJSONArray("footprint").optInt(i))
				return false;
		// Front view is the maximum over depth for each column. Example: width 2, depth 2, values
		// [2,0,1,3] gives front [2,3] and side [2,3].
		for (int x = 0; x < width; x++) {
			int height = 0;
			for (int y = 0; y < depth; y++)
				height = Math.max(height, values.optInt(y * width + x));
			if (height != round.optJSONArray("front").optInt(x))
				return false;
		}
		for (int y = 0; y < depth; y++) {
			int height = 0;
			for (int x = 0; x < width; x++)
				height = Math.max(height, values.optInt(y * width + x));
			if (height != round.optJSONArray("side").optInt(y))
				return false;
		}
		// A missing "total" reads as -1 and skips the count check.
		return round.optInt("total", -1) < 0 || computeTotal(round, values) == round.optInt("total");
	}

	/**
	 * Loads the "construction" game config for the given lesson through AssetLoader.
	 */
	public static JSONObject loadConfig(Context context, String lesson) throws Exception {
		return AssetLoader.loadForestGame(context, "construction", lesson);
	}

	// Speech callback; ignored when a newer request or another round has started meanwhile.
	public static void onSpeechDone(ConstructionWorkshopView view, int token, int round, Boolean heard) {
		// The view must still be attached, and both the token and the round must still be current;
		// otherwise a newer request or round owns the UI.
		if (!view.detached && token == view.requestId && round == view.saveState.optInt("round")) {
			view.speaking = false;
			view.refreshUi();
			view.showMessage(heard.booleanValue() ? R.string.zz_sc_heard : R.string.zz_sc_voice_fail);
		}
	}

	/**
	 * Interactive board. In block rounds it draws the isometric stacks and records one hit shape
	 * per cell while drawing. In train rounds it draws two cars at fixed fractions of its size.
	 * Taps and drops both go through cellAt.
	 */
	public final class BoardView extends BlockDrawView
	{

		public final CachedTextRenderer textWrapper = new CachedTextRenderer();

		/**
		 * Pool of hit shapes reused across frames; only the first cellCount entries belong to the
		 * latest draw.
		 */
		public final ArrayList<CellShape> cellPaths = new ArrayList<>();

		/**
		 * Number of shapes filled by the latest drawBlocks; entries past it are stale.
		 */
		public int cellCount;
		/**
		 * Whole-view region used to turn each cell path into a Region for hit testing.
		 */
		public final Region clipRegion = new Region();
		public final TapGestureTracker touchTracker = new TapGestureTracker(this);
		/**
		 * Cell under ACTION_DOWN. A tap counts only if it ends over this same cell.
		 */
		public int pressedIndex = -1;
		public final GameIconPainter blockPainter = new GameIconPainter(getContext());
		public final Path blockPath = new Path();
		public final RectF clipBounds = new RectF();
		public final RectF cellBounds = new RectF();

		public BoardView() {
			setTag("ct-board");
			// The description uses the same string as the tip label shown under the board.
			setContentDescription(getString4(isTrainMode() ? getCurrentRound().optJSONArray("units").optInt(0) == 10 ? R.string.zz_ps_train_bundle_tip : R.string.zz_ps_train_drag : R.string.zz_xp_build_tip));
			setOnDragListener((v, event) -> {
				Object localState = event.getLocalState();
				// Ignores drags from other views, and drags whose payload was made in an earlier
				// round.
				if (!(localState instanceof DragController.DragPayload attempt) || attempt.view != ConstructionWorkshopView.this || attempt.slot != saveState.optInt("round"))
					return false;
				// Exit and end are handled before the isPlayable check, so the hover highlight is
				// cleared even when play is blocked.
				if (event.getAction() == DragEvent.ACTION_DRAG_EXITED || event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
					hoverIndex = -1;
					invalidate();
					return true;
				}
				if (!isPlayable())
					return false;
				switch (event.getAction()) {
					case DragEvent.ACTION_DRAG_STARTED:
						// Accepting DRAG_STARTED only in train rounds keeps block boards out of
						// cargo drags.
						return isTrainMode();
					case DragEvent.ACTION_DRAG_LOCATION:
						hoverIndex = cellAt(event.getX(), event.getY());
						invalidate();
						return true;
					case DragEvent.ACTION_DROP:
						return acceptDrop(attempt, event.getX(), event.getY());
					default:
						return true;
				}
			});
		}

		/**
		 * Checks everything again at drop time, because state may have changed during the drag.
		 * The payload's data (0 or 1) is the source car, and the target car is found from the drop
		 * position. Units must match: a 10-unit bundle dropped on the ones car is refused with
		 * retry feedback.
		 */
		public boolean acceptDrop(DragController.DragPayload attempt, float x, float y) {
			if (!isPlayable() || attempt.view != ConstructionWorkshopView.this || attempt.slot != saveState.optInt("round") || !"cargo".equals(attempt.mode) || attempt.data < 0 || attempt.data > 1 || !isTrainMode())
				return false;
			int index = cellAt(x, y);
			if (index < 0)
				return false;
			if (getCurrentRound().optJSONArray("units").optInt(attempt.data) != getCurrentRound().optJSONArray("units").optInt(index)) {
				showMessage(R.string.zz_xp_wrong_car);
				ZzGameFeedback.applyState(ConstructionWorkshopView.this, ZzGameFeedback.FeedbackState.RETRY);
				return false;
			}
			if (getValues().optInt(index) >= getCurrentRound().optJSONArray("limits").optInt(index)) {
				showMessage(R.string.zz_ct_limited);
				return false;
			}
			// The drop succeeds only if the count really grew by one; adjustCell may refuse the
			// move or fail to save.
			int before = getValues().optInt(index);
			adjustCell(index, 1);
			return getValues().optInt(index) == before + 1;
		}

		/**
		 * In block rounds, regions are searched from the last one added. That is the front-most
		 * column, so overlapping silhouettes resolve to the nearest one. In train rounds the hit
		 * band is 48% to 90% of the height; car 0 spans 22% to 57% of the width and car 1 spans
		 * 61% to 96%, matching onDraw. Touches in the gaps return -1.
		 */
		public int cellAt(float x, float y) {
			if (!isTrainMode()) {
				for (int i = cellPaths.size() - 1; i >= 0; i--)
					if (cellPaths.get(i).region.contains((int) x, (int) y))
						return cellPaths.get(i).index;
				return -1;
			}
			if (y < getHeight() * 0.48f || y > getHeight() * 0.90f)
				return -1;
			float normalizedX = x / getWidth();
			if (normalizedX >= 0.22f && normalizedX <= 0.57f)
				return 0;
			return normalizedX >= 0.61f && normalizedX <= 0.96f ? 1 : -1;
		}

		/**
		 * Builds one column's outline: the top diamond lifted by blockHeight, then the two front
		 * sides down to the base vertex at topY. This gives a six-point silhouette covering the
		 * whole stack.
		 */
		public void addCell(int index, float centerX, float topY, float halfWidth, float halfHeight, float blockHeight) {
			// The pool grows only when this frame needs more shapes than any earlier frame.
			if (cellCount == cellPaths.size())
				cellPaths.add(new CellShape());
			CellShape shape = cellPaths.get(cellCount++);
			shape.index = index;
			Path path = shape.path;
			path.rewind();
			path.moveTo(centerX - halfWidth, topY - halfHeight - blockHeight);
			path.lineTo(centerX, topY - 2 * halfHeight - blockHeight);
			path.lineTo(centerX + halfWidth, topY - halfHeight - blockHeight);
			path.lineTo(centerX + halfWidth, topY - halfHeight);
			path.lineTo(centerX, topY);
			path.lineTo(centerX - halfWidth, topY - halfHeight);
			path.close();
			// The region is clipped to the current view bounds, so parts drawn off-screen cannot
			// be hit.
			clipRegion.set(0, 0, getWidth(), getHeight());
			shape.region.setPath(path, clipRegion);
		}

		@Override
		public void onDraw(Canvas canvas) {
			float w = getWidth();
			float h = getHeight();
			// Block rounds: three stacked ovals form a table, then the interactive stacks are
			// drawn, then the sparkle.
			if (!isTrainMode()) {
				setPaintColor(R.color.zz_cw_table_shadow);
				canvas.drawOval(w * 0.07f, h * 0.46f, w * 0.93f, h * 0.98f, paint);
				setPaintColor(R.color.zz_cw_table_edge);
				canvas.drawOval(w * 0.04f, h * 0.43f, w * 0.96f, h * 0.96f, paint);
				setPaintColor(R.color.zz_cw_table_top);
				canvas.drawOval(w * 0.04f, h * 0.38f, w * 0.96f, h * 0.91f, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(getResources().getDisplayMetrics().density);
				paint.setColor(getColorRes(R.color.zz_cw_bevel));
				canvas.drawOval(w * 0.09f, h * 0.42f, w * 0.91f, h * 0.86f, paint);
				paint.setStyle(Paint.Style.FILL);
				drawBlocks(canvas, getValues(), w, h, true);
				helper.drawSparkle(canvas, w, h);
				return;
			}
			// Train rounds clip everything to the rounded play area; the matching restore is the
			// outer one below.
			canvas.save();
			blockPath.rewind();
			clipBounds.set(0, 0, w, h);
			blockPath.addRoundRect(clipBounds,
					getPixelSize(R.dimen.zz_play_radius),
					getPixelSize(R.dimen.zz_play_radius), Path.Direction.CW);
			canvas.clipPath(blockPath);
			blockPainter.drawBadge(canvas, w, h);
			blockPainter.drawFlower(canvas, w * 0.91f, h * 0.37f, h * 0.15f);
			blockPainter.drawFlower(canvas, w * 0.08f, h * 0.37f, h * 0.12f);
			blockPainter.drawFence(canvas, w, h * 0.89f, h * 0.16f);
			setPaintColor(R.color.zz_game_ink);
			paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text));
			textWrapper.drawTextWithBackground(canvas,
					getString4(R.string.zz_ps_train_title),
					paint, 2 * getPixelSize(R.dimen.zz_play_gap),
					h * 0.06f,
					w - 4 * getPixelSize(R.dimen.zz_play_gap),
					getContext());
			boolean each = getCurrentRound().optString("rule").equals("each");
			boolean bundle = getCurrentRound().optJSONArray("units").optInt(0) == 10;
			// Only total-based rules show the running "target, current" line.
			if (!each)
				textWrapper.drawTextWithBackground(canvas,
						getString4(R.string.zz_ct_target,
								getCurrentRound().optInt("total"),
								computeTotal(getCurrentRound(), getValues())),
						paint, 2 * getPixelSize(R.dimen.zz_play_gap),
						h * 0.28f,
						w - 4 * getPixelSize(R.dimen.zz_play_gap),
						getContext());
			canvas.save();
			// Everything drawn after this moves with the run animation, so the train slides off to
			// the left as animProgress goes to 1.
			canvas.translate(-animProgress * w * 1.4f, 0);
			float cloudSize = Math.min(w * 0.21f, h * 0.36f);
			blockPainter.drawCloud(canvas, w * 0.11f, h * 0.885f - cloudSize * 0.3f, cloudSize, animProgress * 24f);
			blockPainter.drawStrokeLine(canvas,
					w * 0.18f, h * 0.81f,
					w * 0.24f, h * 0.81f,
					h * 0.025f, R.color.zz_ps_wood);
			blockPainter.drawStrokeLine(canvas,
					w * 0.56f, h * 0.81f,
					w * 0.62f, h * 0.81f,
					h * 0.025f, R.color.zz_ps_wood);
			for (int car = 0; car < 2; car++) {
				float left = w * (0.22f + car * 0.39f);
				float carWidth = w * 0.35f;
				float right = left + carWidth;
				if (each) {
					blockPainter.fillRoundRect(canvas, left, h * 0.28f, right, h * 0.425f, carWidth * 0.1f, R.color.zz_ps_cream);
					// In dots mode each target is drawn as a dot group of 1 to 5 columns.
					if (getCurrentRound().optBoolean("dots")) {
						dropIndex = -1;
						drawDots(canvas, getCurrentRound().optJSONArray("target").optInt(car),
								left, h * 0.30f, carWidth, h * 0.10f,
								Math.min(5, Math.max(1, getCurrentRound().optJSONArray("target").optInt(car))));
					} else {
						setPaintColor(R.color.zz_game_ink);
						paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text));
						float gap = getPixelSize(R.dimen.zz_play_gap);
						textWrapper.drawText(canvas,
								getString4(R.string.zz_ct_order, car + 1,
										getCurrentRound().optJSONArray("target").optInt(car)),
								paint, left + gap / 2,
								h * 0.28f + gap / 2,
								carWidth - gap);
					}
				}
				cellBounds.set(left, h * 0.48f, right, h * 0.91f);
				blockPainter.drawCard(canvas, cellBounds, car, hoverIndex == car, animProgress * 24f);
				// Bundle rounds draw car 0's load as gold bars in three columns, each bar showing
				// ten dots in two rows of five.
				if (bundle && car == 0) {
					float unit = carWidth * 0.82f / 3;
					float row = h * 0.065f;
					for (int i = 0; i < getValues().optInt(0); i++) {
						float x = left + carWidth * 0.09f + i % 3 * unit;
						float y = h * 0.54f + i / 3 * row;
						setPaintColor(R.color.zz_ps_gold);
						canvas.drawRoundRect(x + 4, y, x + unit - 4, y + row - 4, 6, 6, paint);
						setPaintColor(R.color.zz_ps_gold_dark);
						for (int j = 0; j < 10; j++)
							canvas.drawCircle(x + unit * (0.15f + j % 5 * 0.175f), y + row * (j < 5 ? 0.32f : 0.67f), Math.min(unit * 0.045f, row * 0.08f), paint);
					}
				} else {
					int value = getValues().optInt(car);
					int limit = getCurrentRound().optJSONArray("limits").optInt(car);
					// Dot grid for a car: ceil(sqrt(limit)) columns clamped to 2..5, and at least
					// 2 rows. Example: limit 12 gives sqrt 3.46, so 4 columns and (12+3)/4 = 3
					// rows.
					int columns = Math.min(5, Math.max(2, (int) Math.ceil(Math.sqrt(limit))));
					int rows = Math.max(2, (limit + columns - 1) / columns);
					float cellWidth = carWidth * 0.80f / columns;
					float cellHeight = h * 0.18f / rows;
					for (int i = 0; i < value; i++) {
						float radius = Math.min(cellWidth, cellHeight) * 0.80f;
						// The newest dot in the changed car grows from 35% to full size during the
						// pulse, unless the last move removed one.
						float dropScale = car == lastChangedCell && !removing && i == value - 1
								? 0.35f + 0.65f * pulseScale : 1f;
						blockPainter.drawDot(canvas, left + carWidth * 0.10f + (i % columns + 0.5f) * cellWidth,
								h * 0.54f + (i / columns + 0.5f) * cellHeight,
								radius * dropScale);
					}
				}
				// An empty car shows a plus mark as an invitation to load it.
				if (getValues().optInt(car) == 0) {
					setPaintColor(R.color.zz_ps_tile_edge);
					paint.setStrokeWidth(h * 0.009f);
					float x = left + carWidth / 2;
					float y = h * 0.65f;
					canvas.drawLine(x - h * 0.025f, y, x + h * 0.025f, y, paint);
					canvas.drawLine(x, y - h * 0.025f, x, y + h * 0.025f, paint);
				}
			}
			// The two restores undo the translate first and then the clip, in reverse order of the
			// saves.
			canvas.restore();
			canvas.restore();
			helper.drawSparkle(canvas, w, h);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Block rounds keep the fixed height given by refreshUi's layout params.
			if (!isTrainMode()) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int gap = getPixelSize(R.dimen.zz_play_gap);
			paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text));
			float text = 0;
			// "each" rules without dots measure the taller of the two car labels; total rules
			// measure the target line; dots mode needs no text.
			if (getCurrentRound().optString("rule").equals("each") && !getCurrentRound().optBoolean("dots"))
				for (int i = 0; i < 2; i++)
					text = Math.max(text, textWrapper.measureHeight(
							getString4(R.string.zz_ct_order, i + 1,
									getCurrentRound().optJSONArray("target").optInt(i)),
							width * 0.35f - gap, paint));
			else if (!getCurrentRound().optString("rule").equals("each"))
				text = textWrapper.measureHeight(
						getString4(R.string.zz_ct_target,
								getCurrentRound().optInt("total"),
								computeTotal(getCurrentRound(), getValues())),
						width - 4 * gap, paint);
			// Preferred height is 72% of the width, capped by the board dimension and raised to
			// the minimum height.
			int preferred = Math.max(getPixelSize(R.dimen.zz_ps_train_min_height),
					Math.min(getPixelSize(R.dimen.zz_ps_train_board), Math.round(width * 0.72f)));
			// The car label box spans 14.5% of the board height (0.28h to 0.425h), so the height
			// must be large enough for text plus gap to fit in it. Example: 40 px of text and an
			// 18 px gap need ceil(58 / 0.145) = 400 px.
			int required = (int) Math.ceil((text + gap) / 0.145f);
			setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(Math.max(preferred, required), heightMeasureSpec));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// pressedIndex is assigned inside the condition, on ACTION_DOWN only. A down outside
			// every cell cancels the tap and returns false, so the rest of that gesture is not
			// delivered here.
			if (!isPlayable() || event.getActionMasked() == MotionEvent.ACTION_DOWN
					&& (pressedIndex = cellAt(event.getX(), event.getY())) < 0) {
				touchTracker.cancelTap();
				return false;
			}
			// When handleTouch returns true, the release point is hit-tested again and must land
			// on the same cell as the press.
			if (touchTracker.handleTouch(event)) {
				int index = cellAt(event.getX(), event.getY());
				if (index >= 0 && index == pressedIndex) {
					// A tap adds one to a car in train rounds; in block rounds it only selects the
					// cell.
					if (isTrainMode())
						adjustCell(index, 1);
					else {
						selectedCell = index;
						refreshUi();
					}
					performClick();
				}
			}
			return true;
		}

		@Override
		public boolean performClick() {
			super.performClick();
			return true;
		}
	}

	/**
	 * Goal panel. "model" draws the solution in isometric view, and "pictureFront" draws
	 * "solution" as per-column heights seen from the front. "views" adds front and side bar charts
	 * above the footprint grid. Any other view, such as "height", draws a labelled grid with each
	 * cell's target layer count.
	 */
	public final class ReferenceView extends BlockDrawView
	{

		public final CachedTextRenderer textWrapper = new CachedTextRenderer();
		/**
		 * Holds the measured height of the taller of the front and side labels, set in onMeasure
		 * and read in onDraw.
		 */
		public float labelWidth;
		/**
		 * Measured height of the top-view label.
		 */
		public float topLabelWidth;
		/**
		 * Height given to the bar charts: the profile dimension plus one text line for the value
		 * labels.
		 */
		public float profileHeight;

		public ReferenceView() {
			setTag("ct-reference");
			setContentDescription(getString4(R.string.zz_ct_views));
		}

		@Override
		public void onDraw(Canvas canvas) {
			float w = getWidth();
			float h = getHeight();
			drawFrame(canvas);
			String view = getCurrentRound().optString("view");
			if (view.equals("model")) {
				drawBlocks(canvas, getCurrentRound().optJSONArray("solution"), w, h, false);
				return;
			}
			if (view.equals("pictureFront")) {
				JSONArray heights = getCurrentRound().optJSONArray("solution");
				int width = getCurrentRound().optInt("width");
				// Block size leaves one column free on each side and fits about 3.2 rows; the
				// ground line sits at 87% of the height.
				float block = Math.min(w / (width + 2), h / 3.2f);
				float left = (w - width * block) / 2;
				float bottom = h * 0.87f;
				for (int x = 0; x < width; x++)
					for (int y = 0; y < heights.optInt(x); y++) {
						setPaintColor(R.color.zz_sort_blue);
						canvas.drawRoundRect(left + x * block + 3,
								bottom - (y + 1) * block + 3,
								left + (x + 1) * block - 3,
								bottom - y * block - 3,
								getPixelSize(R.dimen.zz_game_gap) / 2, getPixelSize(R.dimen.zz_game_gap) / 2, paint);
					}
				return;
			}
			int width = getCurrentRound().optInt("width");
			int depth = getCurrentRound().optInt("depth");
			float gap = getPixelSize(R.dimen.zz_game_gap);
			// "height" mode uses most of the height for the grid. Other modes use the footprint
			// dimension and, in "views" mode, start below the labels and bars.
			float profile = view.equals("height") ? h * 0.75f : getPixelSize(R.dimen.zz_v14_build_footprint);
			float supportTop = view.equals("height") ? h * 0.10f : 5 * gap + (labelWidth + profileHeight + topLabelWidth);
			float block = Math.min(w * 0.75f / width, profile / depth);
			float left = (w - width * block) / 2;
			if (view.equals("views")) {
				setPaintColor(R.color.zz_game_ink);
				paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text));
				textWrapper.drawText(canvas,
						getString4(R.string.zz_ct_front), paint, gap, gap,
						w / 2 - 2 * gap);
				textWrapper.drawText(canvas,
						getString4(R.string.zz_ct_side), paint, w / 2 + gap, gap,
						w / 2 - 2 * gap);
				float by = labelWidth + 2 * gap;
				drawBars(canvas, getCurrentRound().optJSONArray("front"), 0, w / 2, by, profileHeight);
				drawBars(canvas, getCurrentRound().optJSONArray("side"), w / 2, w / 2, by, profileHeight);
				setPaintColor(R.color.zz_game_ink);
				textWrapper.drawText(canvas,
						getString4(R.string.zz_ct_top), paint, gap,
						by + profileHeight + gap, w - 2 * gap);
			}
			// Rows run from the far row (y = depth-1) at the top to y = 0 at the bottom, matching
			// the picker grid's order.
			for (int y = depth - 1; y >= 0; y--)
				for (int x = 0; x < width; x++) {
					int cell = y * width + x;
					float top = supportTop + (depth - 1 - y) * block;
					// Footprint cells are blue and empty cells are soil-coloured; "height" mode
					// colours every cell yellow.
					setPaintColor(view.equals("height") ? R.color.zz_sort_yellow
							: getCurrentRound().optJSONArray("footprint").optInt(cell) > 0 ? R.color.zz_sort_blue : R.color.zz_game_soil);
					canvas.drawRoundRect(left + x * block + 3, top + 3,
							left + (x + 1) * block - 3, top + block - 3, 8, 8, paint);
					String label = view.equals("height")
							? getString4(R.string.zz_ct_reference_cell, cell + 1)
							: String.valueOf(cell + 1);
					setPaintColor(view.equals("height") || getCurrentRound().optJSONArray("footprint").optInt(cell) <= 0
							? R.color.zz_game_ink : R.color.zz_game_paper);
					// Label size shrinks to 28% of the block size on dense grids.
					paint.setTextSize(Math.min(getResources().getDimension(R.dimen.zz_game_small_text), block * 0.28f));
					paint.setTextAlign(Paint.Align.CENTER);
					canvas.drawText(label, left + (x + 0.5f) * block, top + block * (view.equals("height") ? 0.4f : 0.58f), paint);
					if (view.equals("height"))
						canvas.drawText(getString4(R.string.zz_ct_reference_layers, getCurrentRound().optJSONArray("solution").optInt(cell)), left + (x + 0.5f) * block, top + block * 0.72f, paint);
				}
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Non-"views" modes use a fixed height. "views" mode adds the label, bar and footprint
			// heights plus six gaps.
			int requestedHeight = getPixelSize(R.dimen.zz_xp_reference);
			if (getCurrentRound().optString("view").equals("views")) {
				float gap = getPixelSize(R.dimen.zz_game_gap);
				paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text));
				labelWidth = Math.max(
						textWrapper.measureHeight(
								getString4(R.string.zz_ct_front), width / 2f - 2 * gap, paint),
						textWrapper.measureHeight(
								getString4(R.string.zz_ct_side), width / 2f - 2 * gap, paint));
				topLabelWidth = textWrapper.measureHeight(
						getString4(R.string.zz_ct_top), width - 2 * gap, paint);
				profileHeight = getPixelSize(R.dimen.zz_v14_build_profile) + paint.getTextSize();
				requestedHeight = (int) Math.ceil(labelWidth + profileHeight + topLabelWidth
						+ getPixelSize(R.dimen.zz_v14_build_footprint) + 6 * gap);
			}
			setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(requestedHeight, heightMeasureSpec));
		}

		/**
		 * Each bar is drawn in square units: unit = min(width/(n+1), (height - text - gap)/max).
		 * Example: width 200, height 120, text 30, gap 10 and values [1,3,2] give min(50, 26.7) =
		 * 26.7. maximum starts at 1, so all-zero data never divides by zero.
		 */
		public void drawBars(Canvas canvas, JSONArray values, float x, float width, float y, float height) {
			int maximum = 1;
			for (int i = 0; i < values.length(); i++) maximum = Math.max(maximum, values.optInt(i));
			float text = getResources().getDimension(R.dimen.zz_game_small_text);
			float gap = getPixelSize(R.dimen.zz_game_gap);
			float barWidth = Math.min(width / (values.length() + 1), (height - text - gap) / maximum);
			float bottom = y + height;
			for (int i = 0; i < values.length(); i++) {
				float centerX = x + width * (i + 0.5f) / values.length();
				setPaintColor(R.color.zz_sort_blue);
				canvas.drawRect(centerX - barWidth * 0.35f, bottom - values.optInt(i) * barWidth,
						centerX + barWidth * 0.35f, bottom, paint);
				drawLabel(canvas, String.valueOf(values.optInt(i)), centerX,
						bottom - values.optInt(i) * barWidth - gap / 2);
			}
		}
	}

	/**
	 * Shared painting helpers for the board and the reference. Each helper leaves the paint in
	 * FILL style, so callers can draw fills without resetting it.
	 */
	public abstract class BlockDrawView extends View
	{

		public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		public final Path facePath = new Path();
		public final Path highlightPath = new Path();
		public final RectF bounds = new RectF();
		public final Matrix matrix = new Matrix();
		/**
		 * Left, right and top face gradients defined over a unit height; drawBlock stretches them
		 * to each face with a local matrix.
		 */
		public final LinearGradient[] gradients = new LinearGradient[3];

		public BlockDrawView() {
			super(ConstructionWorkshopView.this.getContext());
			// Index 0 is the left face, 1 the right face and 2 the top face, matching drawBlock's
			// shade argument.
			int[] surfaceLight = {R.color.zz_cw_left_light, R.color.zz_cw_right_light, R.color.zz_cw_top_light};
			int[] surfaceDark = {R.color.zz_cw_left_dark, R.color.zz_cw_right_dark, R.color.zz_cw_top_dark};
			for (int i = 0; i < gradients.length; i++)
				gradients[i] = new LinearGradient(0, 0, 0, 1,
						getColorRes(surfaceLight[i]),
						getColorRes(surfaceDark[i]), Shader.TileMode.CLAMP);
		}

		/**
		 * Isometric projection. cell is the diamond's half-width, z = 0.46 * cell its half-height,
		 * and step = 0.8 * cell the height of one layer. The size fits width + depth + 1
		 * half-widths across, and the footprint plus limits[0] layers down. Columns are drawn by x
		 * + y from largest to 0, back to front, so nearer stacks cover farther ones. In
		 * interactive mode the hit shapes are registered in that same order.
		 */
		public void drawBlocks(Canvas canvas, JSONArray values, float w, float h, boolean interactive) {
			int width = getCurrentRound().optInt("width");
			int depth = getCurrentRound().optInt("depth");
			int limit = getCurrentRound().optJSONArray("limits").optInt(0);
			int footprintWidth = width + depth;
			// Example: width 3 and depth 2 give footprintWidth 5, so the loop starts at x + y = 3,
			// the far corner.
			float cell = Math.min(w / (footprintWidth + 1), h / ((footprintWidth) * 0.46f + limit * 0.80f + 1));
			float z = cell * 0.46f;
			float step = cell * 0.80f;
			// x - y ranges from -(depth-1) to width-1; this shift centres that range horizontally.
			float originX = w / 2 - (width - depth) * cell / 2;
			float limitedTop = 0;
			// limitedTop is the highest drawn point, as a negative offset, so the non-interactive
			// reference can be centred vertically. The board instead anchors its base at 86% of
			// the height.
			for (int i = 0; i < values.length(); i++)
				limitedTop = Math.min(limitedTop, -((i % width) + (i / width)) * z - values.optInt(i) * step - z * 2);
			float originY = interactive ? h * 0.86f : (h - limitedTop) / 2;
			if (interactive)
				((BoardView) this).cellCount = 0;
			for (int depthValue = footprintWidth - 2; depthValue >= 0; depthValue--)
				for (int y = depth - 1; y >= 0; y--) {
					int x = depthValue - y;
					if (x < 0 || x >= width) continue;
					int cell2 = y * width + x;
					float centerX = originX + (x - y) * cell;
					float topY = originY - (x + y) * z;
					if (interactive) ((BoardView) this).addCell(cell2, centerX, topY, cell, z, values.optInt(cell2) * step);
					float leftX = centerX - cell;
					float rightX = centerX + cell;
					float topFace = topY - z;
					float bottomY = topY - 2 * z;
					drawFace(canvas, leftX, topFace, centerX, bottomY, rightX, topFace, centerX, topY,
							interactive && cell2 == selectedCell ? R.color.zz_sort_yellow : R.color.zz_game_soil);
					for (int level = 0; level < values.optInt(cell2); level++) {
						float top = topY - level * step;
						// The newest block starts up to 1.5 layers high and settles into place as
						// pulseScale goes from 0 to 1.
						if (interactive && cell2 == lastChangedCell && !removing && level == values.optInt(cell2) - 1)
							top -= (1 - pulseScale) * step * 1.5f;
						drawBlock(canvas, leftX, top - z, centerX, top, centerX, top - step,
								leftX, top - step - z, 0);
						drawBlock(canvas, centerX, top, rightX, top - z, rightX, top - step - z,
								centerX, top - step, 1);
						drawBlock(canvas, leftX, top - step - z, centerX, top - step - z * 2,
								rightX, top - step - z, centerX, top - step, 2);
					}
					drawLabel(canvas, String.valueOf(cell2 + 1), centerX, topY - values.optInt(cell2) * step - z);
					if (interactive && cell2 == selectedCell) {
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
						paint.setColor(getColorRes(R.color.zz_game_accent));
						// The shape just added by addCell, earlier in this iteration, belongs to
						// this cell, so it outlines the selected column.
						canvas.drawPath(((BoardView) this).cellPaths.get(((BoardView) this).cellCount - 1).path, paint);
						paint.setStyle(Paint.Style.FILL);
					}
				}
		}

		/**
		 * Fills a four-point face with its gradient scaled to the face's height (at least 1 px),
		 * outlines it, then strokes a highlight inset 10% toward the face's centroid.
		 */
		public void drawBlock(Canvas canvas, float leftX, float leftY, float topX, float topY,
								 float rightX, float rightY, float bottomX, float bottomY, int shade) {
			float top = Math.min(Math.min(leftY, topY), Math.min(rightY, bottomY));
			float bottom = Math.max(Math.max(leftY, topY), Math.max(rightY, bottomY));
			float centerX = (leftX + topX + rightX + bottomX) / 4;
			float centerY = (leftY + topY + rightY + bottomY) / 4;
			facePath.rewind();
			facePath.moveTo(leftX, leftY);
			facePath.lineTo(topX, topY);
			facePath.lineTo(rightX, rightY);
			facePath.lineTo(bottomX, bottomY);
			facePath.close();
			// The gradient runs from 0 to 1; scaling by the face height and moving it to the
			// face's top stretches it across exactly that face.
			matrix.setScale(1, Math.max(1, bottom - top));
			matrix.postTranslate(0, top);
			gradients[shade].setLocalMatrix(matrix);
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(gradients[shade]);
			paint.setAlpha(255);
			canvas.drawPath(facePath, paint);
			paint.setShader(null);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(getResources().getDisplayMetrics().density);
			paint.setColor(getColorRes(R.color.zz_cw_outline));
			canvas.drawPath(facePath, paint);
			highlightPath.rewind();
			highlightPath.moveTo(centerX + (leftX - centerX) * 0.9f, centerY + (leftY - centerY) * 0.9f);
			highlightPath.lineTo(centerX + (topX - centerX) * 0.9f, centerY + (topY - centerY) * 0.9f);
			highlightPath.lineTo(centerX + (rightX - centerX) * 0.9f, centerY + (rightY - centerY) * 0.9f);
			highlightPath.lineTo(centerX + (bottomX - centerX) * 0.9f, centerY + (bottomY - centerY) * 0.9f);
			highlightPath.close();
			paint.setColor(getColorRes(R.color.zz_cw_bevel));
			canvas.drawPath(highlightPath, paint);
			paint.setStyle(Paint.Style.FILL);
		}

		public void drawFace(Canvas canvas, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int colorResId) {
			setPaintColor(colorResId);
			facePath.rewind();
			facePath.moveTo(x1, y1);
			facePath.lineTo(x2, y2);
			facePath.lineTo(x3, y3);
			facePath.lineTo(x4, y4);
			facePath.close();
			canvas.drawPath(facePath, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.5f);
			paint.setColor(getColorRes(R.color.zz_game_paper));
			canvas.drawPath(facePath, paint);
			paint.setStyle(Paint.Style.FILL);
		}

		/**
		 * Lays out total dots in the given number of columns. Row height is limited by the cell
		 * width, so dots stay round.
		 */
		public void drawDots(Canvas canvas, int total, float x, float y, float width, float height, int columns) {
			float cellWidth = width / columns;
			float cellHeight = Math.min(cellWidth, height / Math.max(1, (total + columns - 1) / columns));
			setPaintColor(R.color.zz_workshop_orange);
			for (int i = 0; i < total; i++) {
				// The last dot shrinks to 25% and regrows with the pulse only when dropIndex
				// equals lastChangedCell and the last move was not a removal.
				float dropScale = dropIndex == lastChangedCell && !removing && i == total - 1
						? 0.25f + 0.75f * pulseScale : 1f;
				canvas.drawCircle(x + width * (i % columns + 0.5f) / columns,
						y + cellHeight * (i / columns + 0.5f),
						Math.min(cellHeight * 0.28f, cellWidth * 0.28f) * dropScale, paint);
			}
		}

		public void drawLabel(Canvas canvas, String label, float x, float y) {
			setPaintColor(R.color.zz_game_ink);
			paint.setTextSize(getResources().getDimension(R.dimen.zz_game_small_text));
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(label, x, y, paint);
		}

		public void setPaintColor(int colorResId) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getColorRes(colorResId));
		}

		/**
		 * Inset by one density pixel so the 1 dp stroke is not clipped at the view edge.
		 */
		public void drawFrame(Canvas canvas) {
			float density = getResources().getDisplayMetrics().density;
			bounds.set(density, density, getWidth() - density, getHeight() - density);
			setPaintColor(R.color.zz_game_paper);
			canvas.drawRoundRect(bounds, 12 * density, 12 * density, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(density);
			paint.setColor(getColorRes(R.color.zz_joy_edge));
			canvas.drawRoundRect(bounds, 12 * density, 12 * density, paint);
			paint.setStyle(Paint.Style.FILL);
		}
	}

	/**
	 * One hit shape of the board: the column outline, its rasterised region, and the flat cell
	 * index it stands for.
	 */
	public static final class CellShape
	{

		public final Path path = new Path();
		public final Region region = new Region();
		public int index;
	}

	/**
	 * Does nothing when values already equal "initial". Otherwise it pushes history first, so a
	 * reset can itself be undone, and clears roundPassed.
	 */
	public final void resetPuzzle() {
		if (!isPlayable() || arraysEqual(getValues(), getCurrentRound().optJSONArray("initial")))
			return;
		JSONObject before = copyState();
		pushHistory();
		putValue("values", PlayLabWorkshopView.copyArray(getCurrentRound().optJSONArray("initial")));
		putValue("roundPassed", false);
		boolean saved = saveState(before, false);
		refreshUi();
		if (saved)
			setFeedback(isTrainMode() ? getString4(R.string.zz_to_reset) : "");
	}

	/**
	 * Relies on normalizeState having put "round" in range; otherwise this returns null.
	 */
	public final JSONObject getCurrentRound() {
		return puzzle.optJSONArray("rounds").optJSONObject(saveState.optInt("round"));
	}

	public final LinearLayout addRow(LinearLayout parent) {
		LinearLayout row = new LinearLayout(getContext());
		row.setBaselineAligned(false);
		parent.addView(row, new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}

	/**
	 * Syncs round data into the state, then persists a copy through the host. On failure, or when
	 * the host is inactive, it restores the previous snapshot and reports "unsaved". Callers must
	 * therefore take copyState before changing anything. Success lets PanelHelper compare the old
	 * and new state.
	 */
	public final boolean saveState(JSONObject previous, boolean completedRound) {
		StateMerger.syncRoundState(puzzle, saveState);
		if (gameHost.isActive() && gameHost.saveState(copyState(), completedRound)) {
			PanelHelper.updateIfChanged(this, previous, saveState, completedRound);
			return true;
		}
		saveState = previous;
		showMessage(R.string.zz_sort_unsaved);
		ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
		return false;
	}

	public void stopActivity() {
		stopAnimations(true);
	}

	/**
	 * requestId is bumped before the cancels because ValueAnimator.cancel calls onAnimationEnd at
	 * once; with a new token the train listener returns without finishing the round. destroy
	 * releases the helper entirely, while a focus loss only resets its panel.
	 */
	public void stopAnimations(boolean destroy) {
		if (pileView != null) pileView.reset();
		requestId++;
		animating = false;
		animProgress = 0;
		if (runAnimator != null) {
			runAnimator.cancel();
			runAnimator = null;
		}
		speaking = false;
		if (fillAnimator != null) {
			fillAnimator.cancel();
			fillAnimator = null;
		}
		pulseScale = 1f;
		speaker.stop();
		if (destroy) helper.release();
		else helper.resetPanel();
		// Skipped when detached, since no views need updating then.
		if (!detached) refreshUi();
	}

	public final void styleButton(TextView button) {
		helper.styleButtonView(button);
	}

	/**
	 * Formats the string resource with args through the context.
	 */
	public final String getString4(int resId, Object... args) {
		return getContext().getString(resId, args);
	}

	public final boolean isTrainMode() {
		return getCurrentRound().optString("kind").equals("train");
	}

	/**
	 * Each car gets a card that adds one on tap and can be dragged with a payload of round, car
	 * and "cargo". It also gets a minus button, a count label and a hidden plus button. refreshUi
	 * looks up both buttons and the card by tag, so all must exist. Bundle rounds add a
	 * bundle/unbundle row.
	 */
	public final void buildTrainControls(LinearLayout stage) {
		boolean bundle = getCurrentRound().optJSONArray("units").optInt(0) == 10;
		ObjectChoiceLayout cards = new ObjectChoiceLayout(getContext(), Math.round(getPixelSize(R.dimen.zz_to_cargo_width) * getResources().getConfiguration().fontScale), true);
		stage.addView(cards, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		for (int index = 0; index < 2; index++) {
			final int car = index;
			LinearLayout panel = new LinearLayout(getContext());
			panel.setOrientation(VERTICAL);
			cards.addView(panel);
			Drawable picture = new Drawable() {
				private final GameIconPainter painter = new GameIconPainter(getContext());

				@Override
				public void draw(Canvas canvas) {
					Rect r = getBounds();
					float size = r.width();
					if (bundle && car == 0) {
						painter.fillRoundRect(canvas, r.left + size * 0.07f, r.top + size * 0.12f,
								r.right - size * 0.07f, r.bottom - size * 0.12f, size * 0.09f, R.color.zz_ps_gold);
						for (int i = 0; i < 10; i++) {
							float x = r.left + size * (0.18f + i % 5 * 0.16f);
							float y = r.top + size * (i < 5 ? 0.33f : 0.65f);
							painter.fillOval(canvas, x - size * 0.048f, y - size * 0.048f, x + size * 0.048f, y + size * 0.048f, R.color.zz_ps_gold_dark);
						}
					} else
						painter.drawDot(canvas, r.centerX(), r.centerY(), size * 0.7f);
				}

				@Override
				public void setAlpha(int alpha) {
				}

				@Override
				public void setColorFilter(ColorFilter colorFilter) {
				}

				@Override
				public int getOpacity() {
					return PixelFormat.TRANSLUCENT;
				}
			};
			final ObjectChoiceView choice = new ObjectChoiceView(getContext(), getString4(bundle && car == 0 ? R.string.zz_to_bundle : R.string.zz_to_cargo, car + 1), picture);
			choice.setTag("ct-cargo:" + index);
			choice.setContentDescription(getString4(bundle && car == 0 ? R.string.zz_ps_train_bundle : R.string.zz_ps_train_cargo, car + 1));
			choice.setOnClickListener(view -> {
				if (isPlayable()) {
					adjustCell(car, 1);
					helper.bounceView(choice);
				}
			});
			panel.addView(choice, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// The payload captures the round when the drag starts, so BoardView can refuse a drop
			// after the round has changed.
			DragController.enableDrag(choice, () -> new DragController.DragPayload(this,
					saveState.optInt("round"), car, "cargo"), this::isPlayable);
			LinearLayout controls = addRow(panel);
			controls.setGravity(Gravity.CENTER_VERTICAL);
			TextView remove = addButton("", "ct-minus:" + index, controls, () -> adjustCell(car, -1), false);
			ActionButtonStyler.applyLettered(remove, ForestActionIcon.ForestAction.TAKE_BLOCK, getString4(bundle && car == 0 ? R.string.zz_to_remove_bundle : R.string.zz_to_remove, car + 1));
			LinearLayout.LayoutParams removeParams = (LinearLayout.LayoutParams) remove.getLayoutParams();
			removeParams.width = removeParams.height = getPixelSize(R.dimen.zz_to_tool);
			remove.setLayoutParams(removeParams);
			TextView count = newLabel("");
			count.setTag("ct-count:" + index);
			count.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_to_count));
			count.setBackground(new GridBackground(getContext(), GridBackground.MODE_GRID_SMALL));
			count.setPadding(getPixelSize(R.dimen.zz_to_count_pad), getPixelSize(R.dimen.zz_to_count_pad), getPixelSize(R.dimen.zz_to_count_pad), getPixelSize(R.dimen.zz_to_count_pad));
			controls.addView(count, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			TextView accessibleAdd = addButton(getString4(R.string.zz_xp_plus), "ct-plus:" + index, controls, () -> adjustCell(car, 1), true);
			// Kept but hidden so the "ct-plus:" tag lookup in refreshUi always finds a view.
			accessibleAdd.setVisibility(View.GONE);
		}
		if (bundle) {
			LinearLayout conversion = addRow(stage);
			addButton(getString4(R.string.zz_ct_bundle), "ct-bundle", conversion, () -> exchangeBundle(true), true);
			addButton(getString4(R.string.zz_ct_unbundle), "ct-unbundle", conversion, () -> exchangeBundle(false), true);
		}
	}

	/**
	 * Restores the newest history entry and removes it. It pushes nothing, so an undo cannot be
	 * undone.
	 */
	public final void undo() {
		if (!isPlayable() || saveState.optJSONArray("history").length() == 0)
			return;
		JSONObject before = copyState();
		JSONArray history = saveState.optJSONArray("history");
		putValue("values", PlayLabWorkshopView.copyArray(history.optJSONArray(history.length() - 1)));
		history.remove(history.length() - 1);
		putValue("roundPassed", false);
		boolean saved = saveState(before, false);
		refreshUi();
		if (saved)
			setFeedback(isTrainMode() ? getString4(R.string.zz_to_undone) : "");
	}

	public final JSONArray getValues() {
		return saveState.optJSONArray("values");
	}

	public final void addSectionTitle(LinearLayout parent, int resId) {
		TextView title = newLabel(getString4(resId));
		title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		int p = getPixelSize(R.dimen.zz_game_gap);
		title.setPadding(p, p, p, p / 2);
		title.setTypeface(title.getTypeface(), Typeface.BOLD);
		parent.addView(title);
	}

	/**
	 * Play needs window focus, attachment, no train run in progress, an active host and an
	 * unfinished puzzle.
	 */
	public final boolean isPlayable() {
		return windowFocused && !detached && !animating && gameHost.isActive() && !saveState.optBoolean("completed");
	}

	/**
	 * Restarts the 240 ms pulse from 0. When skipped, pulseScale stays at its last value, which is
	 * 1 after any earlier pulse finishes or after stopAnimations.
	 */
	public final void animatePulse() {
		if (!isAttachedToWindow() || !PanelHelper.areAnimationsEnabled())
			return;
		if (fillAnimator != null) fillAnimator.cancel();
		fillAnimator = ValueAnimator.ofFloat(0f, 1f);
		fillAnimator.setDuration(240);
		fillAnimator.addUpdateListener(animation -> {
			pulseScale = (float) animation.getAnimatedValue();
			if (board != null) board.invalidate();
		});
		fillAnimator.start();
	}

	/**
	 * Tool row: remove, a picker toggle showing the selected cell, and add. The picker grid lists
	 * rows from the far row at the top and collapses after a pick. Below come the total line, the
	 * observe toggle and the hidden observation panel.
	 */
	public final void buildBoardControls(LinearLayout stage) {
		int width = getCurrentRound().optInt("width");
		int depth = getCurrentRound().optInt("depth");
		LinearLayout tools = addRow(stage);
		ForestActionIcon.applyStyle(addButton(getString4(R.string.zz_ct_remove_block), "ct-minus", tools, () -> adjustCell(selectedCell, -1), true),
				ForestActionIcon.ForestAction.TAKE_BLOCK);
		ForestActionIcon.applyStyle(addButton("", "ct-selected", tools, () -> {
			gridShown = !gridShown;
			refreshUi();
		}, true), ForestActionIcon.ForestAction.PLACE);
		ForestActionIcon.applyStyle(addButton(getString4(R.string.zz_ct_add_block), "ct-plus", tools, () -> adjustCell(selectedCell, 1), true),
				ForestActionIcon.ForestAction.ADD_BLOCK);
		LinearLayout grid = new LinearLayout(getContext());
		grid.setTag("ct-grid");
		grid.setOrientation(VERTICAL);
		stage.addView(grid);
		for (int y = depth - 1; y >= 0; y--) {
			LinearLayout row = addRow(grid);
			for (int x = 0; x < width; x++) {
				final int index = y * width + x;
				addButton("", "ct-cell:" + index, row, () -> {
					if (isPlayable()) {
						selectedCell = index;
						gridShown = false;
						refreshUi();
					}
				}, true);
			}
		}
		TextView total = newLabel("");
		total.setTag("ct-total");
		stage.addView(total);
		// Toggles the view tagged "ct-observation" and switches the button label between open and
		// close.
		addButton(getString4(R.string.zz_bv_open), "ct-observe", stage, () -> {
			if (!detached && gameHost.isActive()) {
				View panel = findViewWithTag("ct-observation");
				boolean show = panel.getVisibility() != View.VISIBLE;
				panel.setVisibility(show ? View.VISIBLE : View.GONE);
				setTagText("ct-observe", getString4(show ? R.string.zz_bv_close : R.string.zz_bv_open));
			}
		}, false);
		ForestActionIcon.applyStyle((TextView) findViewWithTag("ct-observe"),
				ForestActionIcon.ForestAction.ROTATE);
		View panel = new BlockObservationView(getContext(), getCurrentRound(), getValues(), helper,
				() -> {
					if (!detached && gameHost.isActive()) helper.scrollIntoView(board);
				});
		panel.setVisibility(GONE);
		stage.addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Weighted buttons share the row width equally. Buttons start disabled when detached or
	 * completed, and refreshUi updates the state of the ones it tracks afterwards.
	 */
	public final TextView addButton(String text, String tag, LinearLayout row, Runnable action, boolean weighted) {
		TextView button = newLabel(text);
		styleButton(button);
		button.setTag(tag);
		button.setFocusable(true);
		button.setEnabled(!detached && !saveState.optBoolean("completed"));
		button.setOnClickListener(view -> action.run());
		LinearLayout.LayoutParams params = new LayoutParams(weighted ? 0 : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, weighted ? 1 : 0);
		int gap = getPixelSize(R.dimen.zz_game_gap) / 2;
		params.setMargins(gap, gap, gap, gap);
		row.addView(button, params);
		return button;
	}

	public final void setTagText(String tag, String text) {
		TextView view = findViewWithTag(tag);
		if (view != null) view.setText(text);
	}

	/**
	 * Rejects unchanged values quietly, and rejects invalid ones with the limit message. History
	 * is pushed before the new values are written, so undo returns to the pre-move state. Returns
	 * whether the save succeeded.
	 */
	public final boolean applyValues(JSONArray values) {
		if (!isPlayable() || arraysEqual(values, getValues()))
			return false;
		if (!isValidState(getCurrentRound(), values)) {
			showMessage(R.string.zz_ct_limited);
			return false;
		}
		JSONObject before = copyState();
		pushHistory();
		putValue("values", values);
		putValue("roundPassed", false);
		boolean saved = saveState(before, false);
		refreshUi();
		if (saved) {
			// After saving, the message says the build is ready if it is now solved, otherwise
			// only that it changed.
			showMessage(isSolved(getCurrentRound(), getValues()) ? isTrainMode() ? R.string.zz_ps_train_ready : R.string.zz_xp_ready : R.string.zz_ct_change);
			if (isAttachedToWindow()) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			animatePulse();
		}
		return saved;
	}

	/**
	 * Works in phases. In block rounds the first press only reveals the workspace. An unpassed
	 * round is then verified: a train round runs the train when attached, and other rounds finish
	 * at once. A passed round advances to the next round with initial values and an empty history.
	 */
	public final void check() {
		if (!isPlayable())
			return;
		if (!isTrainMode() && !workspaceShown && !saveState.optBoolean("roundPassed")) {
			workspaceShown = true;
			refreshUi();
			((ScrollView) findViewById(R.id.xp_scroll)).scrollTo(0, 0);
			return;
		}
		JSONObject before = copyState();
		if (!saveState.optBoolean("roundPassed")) {
			if (!isSolved(getCurrentRound(), getValues())) {
				setFeedback(buildFeedback());
				ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
				return;
			}
			if (speaking) stopActivity();
			// When detached there is no animation, so the round is finished directly.
			if (isTrainMode() && isAttachedToWindow()) {
				runTrainAnimation();
			} else {
				finishRound();
			}
		} else {
			stopActivity();
			putValue("round", saveState.optInt("round") + 1);
			putValue("values", PlayLabWorkshopView.copyArray(getCurrentRound().optJSONArray("initial")));
			putValue("history", new JSONArray());
			putValue("roundPassed", false);
			selectedCell = 0;
			boolean saved = saveState(before, false);
			refreshUi();
			if (saved) setFeedback("");
		}
	}

	public final int getColorRes(int colorResId) {
		return getContext().getColor(colorResId);
	}

	public final JSONObject copyState() {
		return PlayLabWorkshopView.copyObject(saveState);
	}

	/**
	 * For "each" rules the first car off target is reported as delta times its units. Example:
	 * target 3, value 1, units 10 gives delta 2 and an amount of 20. If the total is already right
	 * but the round is unsolved, for instance canonical total 23 held as [1,13], the player is
	 * asked to regroup.
	 */
	public final String buildFeedback() {
		if (isTrainMode()) {
			if (getCurrentRound().optString("rule").equals("each")) {
				for (int index = 0; index < 2; index++) {
					int delta = getCurrentRound().optJSONArray("target").optInt(index) - getValues().optInt(index);
					if (delta != 0) {
						return getString4(R.string.zz_xp_car_feedback, index + 1, getString4(delta > 0 ? R.string.zz_xp_less : R.string.zz_xp_more), Math.abs(delta) * getCurrentRound().optJSONArray("units").optInt(index));
					}
				}
			}
			return computeTotal(getCurrentRound(), getValues()) == getCurrentRound().optInt("total")
				? getString4(R.string.zz_xp_regroup)
				: getString4(R.string.zz_xp_total_feedback, computeTotal(getCurrentRound(), getValues()), getCurrentRound().optInt("total"));
		}
		return BlockObservationView.describeMismatch(getContext(), getCurrentRound(), getValues());
	}

	/**
	 * Plays a 1.1 s run with a new token. The end listener does nothing if stopAnimations has
	 * bumped the token meanwhile.
	 */
	public final void runTrainAnimation() {
		if (!isPlayable())
			return;
		int token = ++requestId;
		animating = true;
		animProgress = 0;
		refreshUi();
		showMessage(R.string.zz_ps_train_running);
		runAnimator = ValueAnimator.ofFloat(0f, 1f);
		runAnimator.setDuration(1100);
		runAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		runAnimator.addUpdateListener(animation -> {
			animProgress = (float) animation.getAnimatedValue();
			board.invalidate();
		});
		runAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (token != requestId)
					return;
				// animating must be cleared before finishRound, whose isPlayable check would
				// otherwise refuse.
				animating = false;
				animProgress = 0;
				if (!detached && gameHost.isActive())
					finishRound();
				else
					refreshUi();
			}
		});
		runAnimator.start();
	}

	public final int getPixelSize(int resId) {
		return getResources().getDimensionPixelSize(resId);
	}

	/**
	 * One bundle in car 0 trades for ten ones in car 1. Example: [1,12] bundled becomes [2,2], and
	 * unbundled becomes [0,22]. Trades that break the limits or go negative are refused with the
	 * "blocked" message.
	 */
	public final void exchangeBundle(boolean add) {
		if (!isPlayable())
			return;
		lastChangedCell = 0;
		removing = !add;
		JSONArray values = PlayLabWorkshopView.copyArray(getValues());
		try {
			values.put(0, values.optInt(0) + (add ? 1 : -1));
			values.put(1, values.optInt(1) + (add ? -10 : 10));
		} catch (JSONException ignored) {
			return;
		}
		if (!isValidState(getCurrentRound(), values)) {
			showMessage(R.string.zz_ct_exchange_blocked);
			return;
		}
		if (applyValues(values))
			showMessage(add ? R.string.zz_to_bundled : R.string.zz_to_unbundled);
	}

	/**
	 * The round counts as completed only if it is the last round. The save passes that flag along,
	 * and success feedback pulses the pile panel or the board.
	 */
	public final void finishRound() {
		if (!isPlayable())
			return;
		JSONObject before = copyState();
		boolean completed = saveState.optInt("round") == puzzle.optJSONArray("rounds").length() - 1;
		putValue("completed", completed);
		putValue("roundPassed", true);
		boolean saved = saveState(before, completed);
		refreshUi();
		if (saved) {
			showMessage(completed ? R.string.zz_xp_done : R.string.zz_xp_pass);
			ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);
			helper.startPulse(pileView != null ? pileView : board);
		}
	}

	/**
	 * Recreates an owned speech engine only after a detach, since onDetachedFromWindow closed the
	 * old one.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (detached && ownsSpeech)
			speaker = new TranslatorSpeechEngine(getContext());
		detached = false;
		refreshUi();
	}

	@Override
	public void onDetachedFromWindow() {
		// detached is set first, so stopActivity skips refreshUi and any late callbacks are
		// ignored.
		detached = true;
		stopActivity();
		if (ownsSpeech) speaker.close();
		super.onDetachedFromWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Losing focus blocks play through windowFocused and stops animations while keeping the
		// helper's resources.
		windowFocused = hasWindowFocus;
		if (!hasWindowFocus)
			stopAnimations(false);
		else if (!detached)
			refreshUi();
	}

	public final void speakPrompt() {
		if (!isPlayable())
			return;
		// The token and the current round go into the callback, which hands them back to
		// onSpeechDone for checking.
		int token = ++requestId;
		int round = saveState.optInt("round");
		speaking = true;
		refreshUi();
		speaker.speak(getCurrentRound().optString("prompt"),
			new ConstructionSpeechDoneCallback(this, token, round));
	}

	public final void adjustCell(int index, int delta) {
		if (!isPlayable())
			return;
		// These are set before applyValues, because its pulse and redraw read them.
		lastChangedCell = index;
		removing = delta < 0;
		JSONArray values = PlayLabWorkshopView.copyArray(getValues());
		try {
			values.put(index, values.optInt(index) + delta);
		} catch (JSONException ignored) {
			return;
		}
		// For train moves that save but do not solve the round, this message replaces applyValues'
		// generic "changed" text.
		if (!applyValues(values) || !isTrainMode() || isSolved(getCurrentRound(), getValues()))
			return;
		boolean bundle = getCurrentRound().optJSONArray("units").optInt(index) == 10;
		setFeedback(getString4(delta > 0 ? bundle ? R.string.zz_to_loaded_bundle : R.string.zz_to_loaded : bundle ? R.string.zz_to_retrieved_bundle : R.string.zz_to_retrieved, index + 1));
	}

	public final TextView newLabel(String text) {
		TextView view = new TextView(getContext());
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(getColorRes(R.color.zz_game_ink));
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_game_small_text));
		return view;
	}

	public final void showMessage(int resId) {
		setFeedback(getString4(resId));
	}

	public final void setFeedback(String text) {
		((TextView) findViewById(R.id.workshop_feedback)).setText(text);
	}

	/**
	 * An out-of-range round resets the state to a new object, so round reads as 0. Invalid values
	 * fall back to "initial", and history keeps at most the last 50 valid entries. Unsolved rounds
	 * lose their passed and completed flags.
	 */
	public final void normalizeState() {
		if (saveState.optInt("round") < 0 || saveState.optInt("round") >= puzzle.optJSONArray("rounds").length())
			saveState = new JSONObject();
		StateMerger.upgradeTeaching(getCurrentRound(), saveState, "values",
				"history", "roundPassed", "completed", "help");
		if (!isValidState(getCurrentRound(), getValues()))
			putValue("values", PlayLabWorkshopView.copyArray(getCurrentRound().optJSONArray("initial")));
		JSONArray source = saveState.optJSONArray("history");
		JSONArray valid = new JSONArray();
		if (source != null) for (int i = Math.max(0, source.length() - 50); i < source.length(); i++)
			if (isValidState(getCurrentRound(), source.optJSONArray(i)))
				valid.put(source.optJSONArray(i));
		putValue("history", valid);
		if (!isSolved(getCurrentRound(), getValues())) {
			putValue("completed", false);
			putValue("roundPassed", false);
		}
		// Only the last round may stay completed, and a passed last round must be completed;
		// otherwise roundPassed is cleared.
		if (saveState.optInt("round") != puzzle.optJSONArray("rounds").length() - 1)
			putValue("completed", false);
		else if (!saveState.optBoolean("completed"))
			putValue("roundPassed", false);
	}

	public final void putValue(String name, Object value) {
		PlayLabWorkshopView.putJson(saveState, name, value);
	}

	/**
	 * Keeps at most 49 old entries plus the new one, the same 50-entry cap that normalizeState
	 * applies.
	 */
	public final void pushHistory() {
		JSONArray source = saveState.optJSONArray("history");
		JSONArray history = new JSONArray();
		for (int i = Math.max(0, source.length() - 49); i < source.length(); i++)
			history.put(source.opt(i));
		history.put(PlayLabWorkshopView.copyArray(getValues()));
		putValue("history", history);
	}

	// ---- UI refresh ----

	public final void refreshUi() {
		// Rule line text: "each" or total train rules, or the views or goal text for block rounds.
		// Canonical train rounds append the canonical note.
		String rule = isTrainMode()
			? getCurrentRound().optString("rule").equals("each")
			? getString4(R.string.zz_xp_train_each)
			: getString4(R.string.zz_xp_train_total, getCurrentRound().optInt("total"))
			: getString4(getCurrentRound().optString("view").equals("views")
			? R.string.zz_xp_build_views : R.string.zz_xp_build_goal);
		if (isTrainMode() && getCurrentRound().optBoolean("canonical"))
			rule += " \u00b7 " + getString4(R.string.zz_ct_canonical);
		((TextView) findViewById(R.id.workshop_rule)).setText(rule);
		((TextView) findViewById(R.id.workshop_hear)).setText(speaking ? R.string.zz_xp_stop_voice : R.string.zz_ct_hear);
		// Rounds flagged visualBlocks220 use the BlockPanelView path instead of the board and
		// controls below.
		if (getCurrentRound().optBoolean("visualBlocks220")) {
			refreshVisualBoard();
			return;
		}
		// The stage is rebuilt only when the round changes; later calls only update text and
		// enabled states.
		if (renderedRound != saveState.optInt("round")) {
			renderedRound = saveState.optInt("round");
			gridShown = false;
			LinearLayout stage = findViewById(R.id.workshop_stage);
			stage.removeAllViews();
			// root keeps the outer stage, so the hidden stop button is added there even when block
			// controls go into the workspace pane.
			LinearLayout root = stage;
			if (!isTrainMode()) {
				// Opens straight to the workspace when the player has already changed this round's
				// values.
				workspaceShown = !arraysEqual(getValues(), getCurrentRound().optJSONArray("initial"));
				LinearLayout referencePanel = new LinearLayout(getContext());
				referencePanel.setOrientation(VERTICAL);
				referencePanel.setTag("ct-reference-pane");
				stage.addView(referencePanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				addSectionTitle(referencePanel, R.string.zz_v14_build_reference);
				reference = new ReferenceView();
				referencePanel.addView(reference, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				LinearLayout workspacePanel = new LinearLayout(getContext());
				workspacePanel.setOrientation(VERTICAL);
				workspacePanel.setTag("ct-workspace");
				stage.addView(workspacePanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				ForestActionIcon.applyStyle(addButton(getString4(R.string.zz_cw_goal_again), "ct-goal", workspacePanel, () -> {
					workspaceShown = false;
					refreshUi();
					((ScrollView) findViewById(R.id.xp_scroll)).scrollTo(0, 0);
				}, false), ForestActionIcon.ForestAction.PICTURE);
				addSectionTitle(workspacePanel, R.string.zz_v14_build_workspace);
				stage = workspacePanel;
			}
			board = new BoardView();
			stage.addView(board, new LayoutParams(LayoutParams.MATCH_PARENT, isTrainMode()
				? LayoutParams.WRAP_CONTENT
				: getPixelSize(R.dimen.zz_cw_board)));
			stage.addView(newLabel(getString4(isTrainMode()
				? getCurrentRound().optJSONArray("units").optInt(0) == 10
				? R.string.zz_ps_train_bundle_tip
				: R.string.zz_ps_train_drag
				: R.string.zz_xp_build_tip)));
			if (isTrainMode())
				buildTrainControls(stage);
			else
				buildBoardControls(stage);
			addButton(getString4(R.string.zz_xp_stop_voice), "ct-stop", root, this::stopActivity, false)
				.setVisibility(GONE);
		}
		if (!isTrainMode()) {
			findViewWithTag("ct-reference-pane").setVisibility(workspaceShown ? GONE : VISIBLE);
			findViewWithTag("ct-workspace").setVisibility(workspaceShown ? VISIBLE : GONE);
		}
		boolean playable = isPlayable();
		// Train rounds refresh each car's card, count and buttons against its limit. Block rounds
		// refresh each picker cell's text, selection and enabled state.
		for (int index = 0; index < getValues().length(); index++)
			if (isTrainMode()) {
				findViewWithTag("ct-cargo:" + index).setEnabled(playable && getValues().optInt(index) < getCurrentRound().optJSONArray("limits").optInt(index));
				boolean bundle = getCurrentRound().optJSONArray("units").optInt(index) == 10;
				setTagText("ct-count:" + index, getString4(bundle ? R.string.zz_to_bundles : R.string.zz_to_ones, getValues().optInt(index)));
				findViewWithTag("ct-plus:" + index).setEnabled(playable && getValues().optInt(index) < getCurrentRound().optJSONArray("limits").optInt(index));
				findViewWithTag("ct-minus:" + index).setEnabled(playable && getValues().optInt(index) > 0);
			} else {
				TextView cell = findViewWithTag("ct-cell:" + index);
				cell.setText(getString4(R.string.zz_ct_cell, index + 1, getValues().optInt(index)));
				cell.setSelected(index == selectedCell);
				cell.setEnabled(playable);
			}
		if (!isTrainMode()) {
			setTagText("ct-selected", getString4(R.string.zz_xp_cell_picker, selectedCell + 1));
			findViewWithTag("ct-selected").setContentDescription(getString4(R.string.zz_ct_cell, selectedCell + 1, getValues().optInt(selectedCell)));
			findViewWithTag("ct-grid").setVisibility(gridShown ? VISIBLE : GONE);
			setTagText("ct-total", getCurrentRound().optInt("total", -1) >= 0
				? getString4(R.string.zz_ct_total, computeTotal(getCurrentRound(), getValues()), getCurrentRound().optInt("total"))
				: getString4(R.string.zz_ct_count, computeTotal(getCurrentRound(), getValues())));
			findViewWithTag("ct-plus").setEnabled(playable && getValues().optInt(selectedCell) < getCurrentRound().optJSONArray("limits").optInt(selectedCell));
			findViewWithTag("ct-minus").setEnabled(playable && getValues().optInt(selectedCell) > 0);
		} else if (getCurrentRound().optJSONArray("units").optInt(0) == 10) {
			// Bundling needs at least 10 ones and fewer than 9 bundles; unbundling needs a bundle
			// and at most 9 ones.
			findViewWithTag("ct-bundle").setEnabled(playable && getValues().optInt(1) >= 10 && getValues().optInt(0) < 9);
			findViewWithTag("ct-unbundle").setEnabled(playable && getValues().optInt(0) > 0 && getValues().optInt(1) <= 9);
		}
		if (!isTrainMode()) {
			((BlockObservationView) findViewWithTag("ct-observation")).bind(getValues());
			findViewWithTag("ct-observe").setEnabled(!detached && gameHost.isActive());
		}
		// board is always set by now, because the stage was built for this round above.
		board.invalidate();
		if (reference != null) reference.invalidate();
		findViewById(R.id.workshop_undo).setEnabled(playable && saveState.optJSONArray("history").length() > 0);
		findViewById(R.id.workshop_reset).setEnabled(playable);
		// The hear button stays enabled after completion only while speaking, so speech can still
		// be stopped.
		findViewById(R.id.workshop_hear).setEnabled(!detached && !animating && (!saveState.optBoolean("completed") || speaking));
		findViewById(R.id.workshop_hint).setEnabled(isPlayable());
		helper.updateRound(saveState.optInt("round"), puzzle.optJSONArray("rounds").length(),
				saveState.optBoolean("roundPassed"), saveState.optBoolean("completed"), animating);
		// While a train round is open, the check button shows "go", or the running text during the
		// run.
		if (isTrainMode() && !saveState.optBoolean("roundPassed") && !saveState.optBoolean("completed"))
			((TextView) findViewById(R.id.workshop_check)).setText(animating ? R.string.zz_ps_train_running : R.string.zz_ps_train_go);
		if (!isTrainMode() && !workspaceShown && !saveState.optBoolean("roundPassed") && !saveState.optBoolean("completed"))
			((TextView) findViewById(R.id.workshop_check)).setText(R.string.zz_cw_begin);
	}

	/**
	 * Builds the pile panel once per round; later calls refresh it and the shared buttons. Moves
	 * made from the panel go through adjustCell.
	 */
	public final void refreshVisualBoard() {
		if (renderedRound != saveState.optInt("round")) {
			renderedRound = saveState.optInt("round");
			workspaceShown = !arraysEqual(getValues(), getCurrentRound().optJSONArray("initial"));
			LinearLayout stage = findViewById(R.id.workshop_stage);
			stage.removeAllViews();
			board = new BoardView();
			pileView = new BlockPanelView(getContext(), getCurrentRound(), new BlockPanelView.BlockPanelController() {
				// The round is captured when the panel is built, so an outdated panel's canAct
				// turns false once the round changes.
				private final int round = saveState.optInt("round");

				@Override
				public JSONArray values() {
					return getValues();
				}

				@Override
				public void placeBlock(int x, int delta) {
					// Placement needs the workspace shown and a column index inside the values
					// array.
					if (canAct() && workspaceShown && x >= 0 && x < values().length())
						adjustCell(x, delta);
				}

				@Override
				public boolean canAct() {
					return round == saveState.optInt("round") && isPlayable();
				}

				@Override
				public boolean isActive() {
					return workspaceShown;
				}
			});
			stage.addView(pileView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		pileView.refresh();
		findViewById(R.id.workshop_undo).setEnabled(isPlayable() && saveState.optJSONArray("history").length() > 0);
		findViewById(R.id.workshop_reset).setEnabled(isPlayable());
		findViewById(R.id.workshop_hear).setEnabled(!detached && (!saveState.optBoolean("completed") || speaking));
		findViewById(R.id.workshop_hint).setEnabled(isPlayable());
		helper.updateRound(saveState.optInt("round"), puzzle.optJSONArray("rounds").length(), saveState.optBoolean("roundPassed"), saveState.optBoolean("completed"), false);
		if (!workspaceShown && !saveState.optBoolean("roundPassed") && !saveState.optBoolean("completed"))
			((TextView) findViewById(R.id.workshop_check)).setText(R.string.zz_cw_begin);
	}
}
