/*
 * Runs a three-round book game inside a LinearLayout: each round is either read-and-arrange
 * ("print") or draw-and-write ("write"), and all state lives in the JSON object progress. The
 * constructor normalizes the saved state and wires the workshop buttons. buildStage then shows one
 * of three stages: a WritingPanel, a BookPanel, or hand-built read and create panels that
 * refreshUi looks up by tag. Every edit passes through commitChange, which pushes an undo
 * snapshot, mutates progress, clears the review and saves through the gate. saveProgress puts back
 * a prior copy when the state is too large or the save fails. Speech and the review animation set
 * pending and bump requestId so stale callbacks are dropped. A round passes only when all pages
 * are seen, the layout is complete and a finished review's SHA-256 hash matches the current work.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BookLabView extends LinearLayout implements ViewCoachHint.ChildFilter {
    /**
     * Rounds are indexed 0 to ROUNDS-1; normalizeState discards progress whose round falls outside
     * that range, and round 2 is the one that sets completed.
     */
    private static final int ROUNDS = 3;
    /**
     * Cap on one stroke's encoded size: 64 bytes hold 32 x,y pairs, which matches the 32-point cap
     * applied while drawing in PaperView.onTouchEvent.
     */
    private static final int MAX_ROUTE_BYTES = 64;
    /**
     * Caps how many strokes, and separately how many stamps, the progress may hold; it limits list
     * entries, not points within a stroke.
     */
    private static final int MAX_ROUTE_POINTS = 12;
    /**
     * Draft length limit counted in Unicode code points rather than chars, so a character outside
     * the Basic Multilingual Plane still counts once.
     */
    private static final int MAX_WORDS = 80;
    /**
     * Depth of the undo history; commitChange drops the oldest snapshot once this many are stored.
     */
    private static final int MAX_SNAPSHOTS = 3;
    /**
     * Maximum length of progress.toString(); saveProgress rolls back any change that would exceed
     * it.
     */
    private static final int MAX_PROGRESS_JSON = 13000;
    /**
     * Bitmask with bits 0, 1 and 2 set (1|2|4), meaning every one of the three pages has been
     * seen.
     */
    private static final int ALL_SEEN = 7;
    /**
     * Duration handed to timer.schedule for the review animation that drives reviewProgress from 0
     * to 1.
     */
    private static final int REVIEW_ANIMATION_MS = 2600;

    public final JSONObject config;
    public final GameSaver.SortGameHost gate;
    public WorkshopGameView.SpeechEngine speech;
    public final GameExperienceView.Scheduler timer;
    public final boolean ownsSpeech;
    public final DragController gameHelper;

    /**
     * Live game state with keys round, page, seen, values, strokes, stamps, draft, history,
     * portfolio, reviewed, roundPassed and completed. saveProgress rollbacks and completeRound
     * replace the whole object, so do not keep a reference to it across those calls.
     */
    public JSONObject progress;
    public boolean paused;
    public boolean detached;
    /**
     * True while speech or the review animation runs; isEditable returns false then, which blocks
     * every edit and page turn.
     */
    public boolean pending;
    /**
     * Incremented whenever an async speech or review starts and by stopSession; each callback
     * compares the id it captured with this field and does nothing when they differ.
     */
    public int requestId;

    /**
     * Round the stage views were last built for; the initial -1 forces the first buildStage to
     * create them.
     */
    public int lastRound = -1;
    /**
     * -1 means no review highlight is shown; values from 0 to 1 track the running animation; 1
     * remains after a review was saved.
     */
    public float reviewProgress = -1f;
    public int selectedSlot;
    public int selectedCard;
    /**
     * Drawing tool: 1 places a stamp when the finger lifts, and any other value (0 by default)
     * records a pen stroke.
     */
    public int tool;
    public boolean readMode = true;

    public PaperView paper;
    public DraftPageView draftPage;
    public LinearLayout readPanel;
    public LinearLayout createPanel;
    public MaterialPanel materialTray;
    public WritingPanel writingStage;
    public BookPanel visualBook;
    public Dialog dialog;

    /**
     * Draws one sheet of paper. With a null paperState it renders the live progress plus the
     * stroke being drawn and accepts touches; given a portfolio work and its round, it renders
     * that snapshot without responding to touch.
     */
    public final class PaperView extends View {
        public final JSONObject paperState;
        public final JSONObject referenceState;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final CachedTextRenderer textRenderer = new CachedTextRenderer();
        public final Map<String, ItemIconDrawable> artCache = new HashMap<>();
        public final Path path = new Path();
        public final ArrayList<PointF> points = new ArrayList<>();
        public boolean drawing;

        public PaperView(JSONObject paperState, JSONObject referenceState) {
            super(BookLabView.this.getContext());
            this.paperState = paperState;
            this.referenceState = referenceState;
            // The coach gesture hint is attached only to the live paper of a write round.
            if (paperState == null && BookLabView.this.isWriteRound()) ViewCoachHint.setGesture(this, "self");
            setTag("bk-paper");
            setContentDescription(BookLabView.this.text(R.string.zz_bk_access));
        }

        @Override
        public void onDraw(android.graphics.Canvas canvas) {
            // The live paper reads progress and the current round; a portfolio paper reads its own
            // snapshot and round config.
            JSONObject progressState = paperState != null ? paperState : progress;
            JSONObject writing = referenceState != null ? referenceState : currentRound();
            float w = getWidth();
            float h = getHeight();
            float m = dp(R.dimen.zz_bk_margin);
            paint.setColor(color(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, w, h, m, m, paint);
            paint.setColor(color(R.color.zz_game_line));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            canvas.drawRoundRect(m / 2f, m / 2f, w - m / 2f, h - m / 2f, m, m, paint);
            paint.setStyle(Paint.Style.FILL);

            // Print rounds show the round's art with its title as a caption instead of marks, then
            // return early.
            if (writing.optString("kind").equals("print")) {
                paint.setColor(color(R.color.zz_game_ink));
                paint.setTextSize(getResources().getDimension(R.dimen.zz_bk_text));
                paint.setTextAlign(Paint.Align.CENTER);
                // The caption is skipped for the live paper when it sits inside a
                // ReadingSheetLayout.
                boolean hideCaption = paperState == null && getParent() instanceof ReadingSheetLayout;
                float bookHeight = hideCaption ? 0f : textRenderer.measureHeight(writing.optString("title"), w - m * 2f, paint);
                float captionTop = h - bookHeight;
                // Art fills the space above the caption less three margins. Example: h=400, m=16
                // and a 60px caption give captionTop 340 and artBottom 292, so the art is centered
                // at y=162 with size min(292, w-32).
                float artBottom = Math.max(m, captionTop - m * 3f);
                drawArt(canvas, writing.optString("art"), w / 2f, m + artBottom / 2f, Math.min(artBottom, w - m * 2f));
                if (!hideCaption) textRenderer.drawText(canvas, writing.optString("title"), paint, m, captionTop - m, w - m * 2f);

                // During a review the live paper shows a corner fold that grows and shrinks again.
                if (paperState == null && pending) {
                    paint.setColor(color(R.color.zz_game_line));
                    // The fold peaks halfway: reviewProgress 0.5 gives 1-|0|=1, a triangle 0.3w
                    // wide; at 0 or 1 it has zero size.
                    float page = w * .3f * (1f - Math.abs(reviewProgress * 2f - 1f));
                    path.rewind();
                    path.moveTo(w, 0);
                    path.lineTo(w - page, 0);
                    path.lineTo(w, page);
                    path.close();
                    canvas.drawPath(path, paint);
                }
                return;
            }

            // The draw hint shows only on the live paper when no stroke, no stamp and no
            // in-progress point exist; normalizeState guarantees both arrays are present.
            if (paperState == null
                    && progressState.optJSONArray("strokes").length() == 0
                    && progressState.optJSONArray("stamps").length() == 0
                    && points.isEmpty()) {
                paint.setColor(color(R.color.zz_game_roof));
                paint.setTextSize(getResources().getDimension(R.dimen.zz_xp_caption));
                paint.setTextAlign(Paint.Align.CENTER);
                String hint = text(R.string.zz_bk_draw_hint);
                float width = w - m * 2f;
                textRenderer.drawText(canvas, hint, paint, m, (h - textRenderer.measureHeight(hint, width, paint)) / 2f, width);
            }

            JSONArray stamps = progressState.optJSONArray("stamps");
            for (int i = 0; stamps != null && i < stamps.length(); i++) {
                JSONArray stamp = stamps.optJSONArray(i);
                // Stamps are inset by half an icon (at least one margin), so coordinate 0 maps to
                // x=icon and 255 maps to x=w-icon.
                float icon = Math.max(m, dp(R.dimen.zz_bk_icon) / 2f + 4f);
                // 图标只能位于当前草稿页内，且保留半个图标宽度的边界空间。
                drawArt(canvas, writing.optString("art"),
                        icon + (w - icon * 2f) * stamp.optInt(0) / 255f,
                        icon + (h - icon * 2f) * stamp.optInt(1) / 255f,
                        dp(R.dimen.zz_bk_icon));
            }

            paint.setColor(color(R.color.zz_game_accent));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(R.dimen.zz_bk_line));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            JSONArray strokes = progressState.optJSONArray("strokes");
            for (int i = 0; strokes != null && i < strokes.length(); i++) {
                // Entries that fail decodeStroke are skipped instead of drawn.
                byte[] bytes = decodeStroke(strokes.optString(i));
                if (bytes == null) continue;
                path.rewind();
                for (int j = 0; j < bytes.length; j += 2) {
                    // Bytes are read as unsigned via & 0xff, so 0 maps to the left margin and 255
                    // to w-m; the y axis maps the same way.
                    float x = m + (w - m * 2f) * (bytes[j] & 0xff) / 255f;
                    float y = m + (h - m * 2f) * (bytes[j + 1] & 0xff) / 255f;
                    if (j == 0) path.moveTo(x, y);
                    else path.lineTo(x, y);
                }
                canvas.drawPath(path, paint);
            }
            // The stroke still being drawn is held in view pixels, not 0-255 units, so it is drawn
            // directly.
            if (paperState == null && !points.isEmpty()) {
                path.rewind();
                for (int i = 0; i < points.size(); i++) {
                    PointF point = points.get(i);
                    if (i == 0) path.moveTo(point.x, point.y);
                    else path.lineTo(point.x, point.y);
                }
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            if (paperState == null && pending) {
                paint.setColor(color(R.color.zz_game_sun));
                // During a review a dot slides along the bottom edge from the left margin
                // (progress 0) to the right margin (progress 1).
                canvas.drawCircle(m + (w - m * 2f) * reviewProgress, h - m, dp(R.dimen.zz_game_gap) / 2f, paint);
            }
        }

        /**
         * Rounds flagged visualWriting216 draw their stamp216 resource and ignore the art
         * argument; otherwise icons are cached per art name and reused across frames.
         */
        public final void drawArt(android.graphics.Canvas canvas, String art, float cx, float cy, float size) {
            JSONObject round = referenceState != null ? referenceState : currentRound();
            if (round.optBoolean("visualWriting216")) {
                Drawable image = new ResourceDrawable(getContext(), round.optString("stamp216"));
                image.setBounds(
                        (int) (cx - size / 2f), (int) (cy - size / 2f),
                        (int) (cx + size / 2f), (int) (cy + size / 2f));
                image.draw(canvas);
                return;
            }
            ItemIconDrawable icon = artCache.get(art);
            if (icon == null) {
                icon = new ItemIconDrawable(getContext(), art);
                artCache.put(art, icon);
            }
            icon.setBounds(
                    (int) (cx - size / 2f), (int) (cy - size / 2f),
                    (int) (cx + size / 2f), (int) (cy + size / 2f));
            icon.draw(canvas);
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Portfolio papers, print rounds and non-editable states reject touch and discard any
            // partial stroke.
            if (paperState != null || !isWriteRound() || !isEditable()) {
                clearStroke();
                return false;
            }
            int action = event.getActionMasked();
            // Cancel events and multi-touch drop the stroke but still consume the event, so the
            // gesture stays with this view.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                    || event.getPointerCount() != 1) {
                clearStroke();
                return true;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                drawing = true;
                // Stops a scrolling parent from taking over the gesture while the finger draws.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                points.clear();
                points.add(new PointF(event.getX(), event.getY()));
                invalidate();
                return true;
            }
            // Moves or lifts that arrive without a preceding ACTION_DOWN are ignored.
            if (!drawing) return false;
            if (action == MotionEvent.ACTION_MOVE) {
                // At 32 points every other interior point is removed from the end backwards
                // (indices 30, 28, ... 2), so indices stay valid. The first and last points are
                // kept, leaving 17 points, and the list stays at or below 32.
                if (points.size() >= 32) {
                    // 点数过多时隔点删减，保留起点。
                    for (int i = points.size() - 2; i > 0; i -= 2) points.remove(i);
                }
                points.add(new PointF(event.getX(), event.getY()));
                invalidate();
                return true;
            }
            if (action == MotionEvent.ACTION_UP) {
                drawing = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                performClick();
                // With the stamp tool the lift-off point becomes a stamp and the traced path is
                // thrown away.
                if (tool == 1) {
                    placeStamp(toUnit(event.getX(), true), toUnit(event.getY(), false));
                } else {
                    // The last point is replaced so the final total stays at 32 points, or 64
                    // bytes. A plain tap yields DOWN plus UP, which is 2 points or 4 bytes, the
                    // smallest stroke addStrokeBytes accepts.
                    if (points.size() >= 32) points.remove(points.size() - 1);
                    points.add(new PointF(event.getX(), event.getY()));
                    byte[] bytes = new byte[points.size() * 2];
                    for (int i = 0; i < points.size(); i++) {
                        // Values 128-255 become negative bytes after the cast; every reader masks
                        // them with & 0xff.
                        bytes[i * 2] = (byte) toUnit(points.get(i).x, true);
                        bytes[i * 2 + 1] = (byte) toUnit(points.get(i).y, false);
                    }
                    addStrokeBytes(bytes);
                }
                points.clear();
                invalidate();
                return true;
            }
            return true;
        }

        /**
         * Maps a pixel coordinate to 0-255 inside the margins and clamps it. Example: width 300
         * and margin 16 give length 268, so x=150 becomes round(134/268*255)=128. The max(1, ...)
         * avoids dividing by zero before layout.
         */
        public final int toUnit(float value, boolean horizontal) {
            float margin = dp(R.dimen.zz_bk_margin);
            float length = Math.max(1f, (horizontal ? getWidth() : getHeight()) - margin * 2f);
            return Math.max(0, Math.min(255, Math.round((value - margin) / length * 255f)));
        }

        /**
         * Resets the drawing gesture and hands touch interception back to the parent.
         */
        public final void clearStroke() {
            drawing = false;
            points.clear();
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            invalidate();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Losing window focus mid-stroke throws the stroke away rather than saving a partial
            // one.
            if (!hasFocus) clearStroke();
        }

        @Override
        public void onDetachedFromWindow() {
            clearStroke();
            super.onDetachedFromWindow();
        }
    }

    /**
     * Holds the slot buttons and, during a review, outlines the slot whose turn it is.
     */
    public final class DraftPageView extends LinearLayout {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final RectF border = new RectF();

        public DraftPageView() {
            super(BookLabView.this.getContext());
            setOrientation(VERTICAL);
            setTag("bk-draft-page");
        }

        @Override
        public void dispatchDraw(android.graphics.Canvas canvas) {
            super.dispatchDraw(canvas);
            // The outline shows only while a review is pending and progress is non-negative.
            if (!pending || reviewProgress < 0f || getChildCount() == 0) return;
            // Index is floor(progress*count), clamped. Example: with 3 slots, progress 0.5 picks
            // slot 1, and progress 1.0 gives 3, which is clamped to slot 2.
            int index = Math.min(getChildCount() - 1,
                    (int) (reviewProgress * getChildCount()));
            View item = getChildAt(index);
            border.set(item.getLeft(), item.getTop(), item.getRight(), item.getBottom());
            float density = getResources().getDisplayMetrics().density;
            border.inset(2 * density, 2 * density);
            paint.setColor(color(R.color.zz_guided_gold));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3 * density);
            canvas.drawRoundRect(border, 12 * density, 12 * density, paint);
        }
    }

    /**
     * Slot background whose border width and color follow the owner TextView's selected state.
     */
    public final class ChoiceBackgroundDrawable extends Drawable {
        public final TextView owner;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final RectF bounds = new RectF();

        public ChoiceBackgroundDrawable(TextView owner) { this.owner = owner; }

        @Override public void draw(android.graphics.Canvas canvas) {
            bounds.set(getBounds());
            float density = getResources().getDisplayMetrics().density;
            bounds.inset(density, density);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color(R.color.zz_reading_paper));
            canvas.drawRoundRect(bounds, 12 * density, 12 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((owner.isSelected() ? 2 : 1) * density);
            paint.setColor(color(owner.isSelected() ? R.color.zz_guided_green : R.color.zz_reading_edge));
            canvas.drawRoundRect(bounds, 12 * density, 12 * density, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }
        /**
         * The drawable reports itself translucent, because its rounded corners are transparent,
         * and setAlpha has no effect on it.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * Being stateful makes the View pass state changes in, and onStateChange then redraws with
         * the new selection color.
         */
        @Override public boolean isStateful() { return true; }
        @Override public boolean onStateChange(int[] state) {
            invalidateSelf();
            return true;
        }
    }

    /**
     * Filter for the coach hint: every child counts except those tagged with the bk-mode- prefix.
     */
    @Override public boolean accepts(View child) {
        Object tag = child.getTag();
        // 模式切换按钮不计入。
        return !(tag instanceof String value && value.startsWith("bk-mode-"));
    }

    /**
     * This constructor creates its own speech engine and marks it owned, so detach closes it and
     * reattach creates a new one.
     */
    public BookLabView(Context context, JSONObject config, JSONObject saved, GameSaver.SortGameHost gate) {
        this(context, config, saved, gate, new TranslatorSpeechEngine(context),
                new GameExperienceView.AnimatorScheduler(), true);
    }

    /**
     * An injected speech engine is not owned, so detach stops it but never closes it.
     */
    public BookLabView(Context context, JSONObject config, JSONObject saved, GameSaver.SortGameHost gate,
                       WorkshopGameView.SpeechEngine speech, GameExperienceView.Scheduler timer) {
        this(context, config, saved, gate, speech, timer, false);
    }

    public BookLabView(Context context, JSONObject config, JSONObject saved, GameSaver.SortGameHost gate,
                       WorkshopGameView.SpeechEngine speech, GameExperienceView.Scheduler timer, boolean ownsSpeech) {
        super(context);
        this.config = config;
        this.progress = PlayLabWorkshopView.copyObject(saved);
        this.gate = gate;
        this.speech = speech;
        this.timer = timer;
        this.ownsSpeech = ownsSpeech;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.zz_game_experience, this, true);
        gameHelper = new DragController(this, "booklab");
        // Must run before anything calls currentRound, because it puts round back into range and
        // fills every key the rest of the class reads.
        normalizeState();

        findViewById(R.id.workshop_check).setOnClickListener(view -> onCheckClick());
        findViewById(R.id.workshop_undo).setOnClickListener(view -> undo());
        // Reset restores the round's initial card layout and clears marks and draft as one
        // undoable, saved change.
        findViewById(R.id.workshop_reset).setOnClickListener(view -> commitChange(value -> {
            putValue(value, "values", PlayLabWorkshopView.copyArray(currentRound().optJSONArray("initial")));
            putValue(value, "strokes", new JSONArray());
            putValue(value, "stamps", new JSONArray());
            putValue(value, "draft", "");
        }));
        // Reading the current page with requireAll true marks that page seen once speech succeeds.
        findViewById(R.id.workshop_hear).setOnClickListener(view -> speakText(currentRound()
                .optJSONArray("pages").optString(progress.optInt("page")), true));
        findViewById(R.id.workshop_hint).setOnClickListener(view -> {
            // Tips are blocked while speech or a review is pending.
            if (isEditable()) gameHelper.showTip(currentRound().optString("explanation"));
        });
        buildStage();
    }

    public static JSONObject loadConfig(Context context, String name) throws Exception {
        return AssetLoader.loadForestGame(context, "booklab", name);
    }

    // StageListener 通过这些入口访问私有状态。
    public static boolean canEdit(BookLabView view) { return view.isEditable(); }

    public static boolean canInteract(BookLabView view) { return view.isInteractive(); }

    public static void refresh(BookLabView view) { view.refreshUi(); }

    public static void halt(BookLabView view) { view.stopSession(); }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detach closed an owned engine, so a fresh one is needed before speech works again.
        if (detached && ownsSpeech) speech = new TranslatorSpeechEngine(getContext());
        detached = false;
        paused = false;
        refreshUi();
    }

    @Override public void onDetachedFromWindow() {
        // The flag is set first so isInteractive is already false while destroy stops and
        // refreshes. An owned speech engine is closed only after stopSession has stopped it.
        detached = true;
        // destroy releases resources, unlike a focus loss, which only pauses.
        destroy();
        if (ownsSpeech) speech.close();
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus regained resumes only when the gate is active; losing focus pauses without
        // releasing resources.
        if (hasFocus) resume();
        else pauseSession(false);
    }

    /**
     * Builds the stage for the current round in one of three forms. Views are recreated only when
     * the round changed or the panel is missing; otherwise this just refreshes. Each rebuild
     * starts in read mode unless all pages are already seen.
     */
    public final void buildStage() {
        TextView rule = findViewById(R.id.workshop_rule);
        // Rounds flagged visualBook215 or visualWriting216 show their own prompt; the rest show
        // the standard write or print scene text.
        rule.setText(!currentRound().optBoolean("visualBook215")
                && !currentRound().optBoolean("visualWriting216")
                ? text(isWriteRound() ? R.string.zz_book_scene_write : R.string.zz_book_scene_print)
                : currentRound().optString("prompt"));

        if (currentRound().optBoolean("visualWriting216") && isWriteRound()) {
            if (lastRound != progress.optInt("round") || writingStage == null) {
                lastRound = progress.optInt("round");
                readMode = progress.optInt("seen") != ALL_SEEN;
                LinearLayout stage = findViewById(R.id.workshop_stage);
                stage.removeAllViews();
                // A detached PaperView is still created because refreshUi returns early when paper
                // is null and review ticks invalidate it.
                paper = new PaperView(null, null);
                draftPage = null;
                visualBook = null;
                writingStage = new WritingPanel(getContext(), currentRound(), new StageListener(this));
                stage.addView(writingStage, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            refreshUi();
            return;
        }
        // Clearing the other panel references makes refreshUi and stopSession choose the branch
        // matching the stage actually shown.
        writingStage = null;
        if (currentRound().optBoolean("visualBook215") && !isWriteRound()) {
            if (lastRound != progress.optInt("round") || visualBook == null) {
                lastRound = progress.optInt("round");
                readMode = progress.optInt("seen") != ALL_SEEN;
                LinearLayout stage = findViewById(R.id.workshop_stage);
                stage.removeAllViews();
                paper = new PaperView(null, null);
                draftPage = null;
                visualBook = new BookPanel(getContext(), currentRound(), new BookPanel.Host() {
                    @Override public boolean isActive() { return isEditable(); }
                    @Override public float getDragProgress() { return reviewProgress; }
                    @Override public boolean isCardHeld() { return pending; }
                    @Override public void hearPage() {
                        speakText(currentRound().optJSONArray("pages")
                                .optString(progress.optInt("page")), true);
                    }
                    @Override public void setPage(int page) { goToPage(page); }
                    @Override public void setReadMode(boolean value) { BookLabView.this.setReadMode(value); }
                    @Override public boolean isReadMode() { return readMode; }
                    @Override public int getPage() { return progress.optInt("page"); }
                    @Override public int getSelectedCard() { return getValues().optInt(0, -1); }
                    @Override public int getCardCount() { return progress.optInt("seen"); }
                    @Override public void selectCard(int index) { moveCard(index, 0); }
                    @Override public void stop() {
                        BookLabView.this.stopSession();
                        refreshUi();
                    }
                });
                stage.addView(visualBook, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            refreshUi();
            return;
        }
        visualBook = null;
        // The hand-built stage is rebuilt only when the round changes, so existing views keep
        // their tags for refreshUi to find.
        if (lastRound != progress.optInt("round")) {
            lastRound = progress.optInt("round");
            readMode = progress.optInt("seen") != ALL_SEEN;
            LinearLayout stage = findViewById(R.id.workshop_stage);
            stage.removeAllViews();

            // Mode buttons use the bk-mode- prefix so accepts leaves them out of coach hints.
            LinearLayout modeRow = createRow(stage);
            createButton(text(isWriteRound() ? R.string.zz_bw_plan : R.string.zz_bw_read),
                    "bk-mode-read", modeRow, () -> setReadMode(true), true);
            createButton(text(isWriteRound() ? R.string.zz_bw_draw : R.string.zz_bw_create),
                    "bk-mode-create", modeRow, () -> setReadMode(false), true);
            TextView readingProgress = createLabel("");
            readingProgress.setTag("bk-reading-progress");
            stage.addView(readingProgress);

            readPanel = new LinearLayout(getContext());
            readPanel.setOrientation(VERTICAL);
            stage.addView(readPanel, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            createPanel = new LinearLayout(getContext());
            createPanel.setOrientation(VERTICAL);
            stage.addView(createPanel, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

            paper = new PaperView(null, null);
            // Only write rounds put the paper in the create panel; print rounds place it inside
            // the ReadingSheetLayout next to the story text.
            if (isWriteRound()) createPanel.addView(paper, new LayoutParams(
                    MATCH_PARENT, dp(R.dimen.zz_bk_paper)));

            TextView storyText = createLabel("");
            storyText.setTag("bk-page-text");
            storyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_book_reading_text));
            storyText.setTextColor(color(R.color.zz_guided_ink));
            Drawable storyBackground = null;
            if (isWriteRound()) {
                storyBackground = new SelectionCardDrawable(storyText, false);
            }
            storyText.setBackground(storyBackground);
            int storyInset = dp(R.dimen.zz_ww_paper_edge);
            int storyVertical = dp(R.dimen.zz_ww_material_gap);
            storyText.setPadding(isWriteRound() ? storyInset : 0, storyVertical,
                    isWriteRound() ? storyInset : 0, storyVertical);
            LinearLayout.LayoutParams panelParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            if (isWriteRound()) {
                readPanel.addView(storyText);
            } else {
                readPanel.addView(new ReadingSheetLayout(getContext(), paper, storyText), panelParams);
            }

            LinearLayout pageRow = createRow(readPanel);
            pageRow.setOrientation(HORIZONTAL);
            createButton(text(R.string.zz_bk_previous), "bk-prev", pageRow,
                    () -> goToPage(progress.optInt("page") - 1), true);
            createButton(text(R.string.zz_bk_next), "bk-next", pageRow,
                    () -> goToPage(progress.optInt("page") + 1), true);
            LinearLayout readingButtons = createRow(readPanel);
            createButton(text(R.string.zz_bk_hear_page), "bk-hear-page", readingButtons,
                    () -> speakText(currentRound().optJSONArray("pages")
                            .optString(progress.optInt("page")), true), true);
            // This button stays hidden but must exist, because refreshUi and setIcon look it up by
            // its tag.
            TextView readAction = createButton(text(R.string.zz_book_read_ack),
                    "bk-read-page", readingButtons,
                    () -> goToPage(progress.optInt("page")), true);
            readAction.setVisibility(GONE);
            readAction.setContentDescription(text(R.string.zz_bk_read_page));
            boolean showReference = isWriteRound();
            TextView reference = createButton(text(R.string.zz_bk_reference), "bk-source", readPanel,
                    () -> speakText(currentRound().optString("speech"), false), false);
            reference.setVisibility(showReference ? VISIBLE : GONE);
            if (isWriteRound()) {
                LinearLayout tools = createRow(createPanel);
                createButton(text(R.string.zz_bk_pen), "bk-pen", tools,
                        () -> {
                            if (isEditable()) { tool = 0; refreshUi(); }
                        }, true);
                createButton(text(R.string.zz_bk_stamp), "bk-stamp", tools,
                        () -> {
                            if (isEditable()) { tool = 1; refreshUi(); }
                        }, true);
                createButton(text(R.string.zz_bk_clear), "bk-clear", tools, () ->
                        commitChange(value -> {
                            putValue(value, "strokes", new JSONArray());
                            putValue(value, "stamps", new JSONArray());
                        }), true);
                createButton(text(R.string.zz_bk_words), "bk-words", createPanel, this::openWords, false);
                TextView draft = createLabel("");
                draft.setTag("bk-draft");
                createPanel.addView(draft);
            }
            TextView template = createLabel(text(R.string.zz_bw_template));
            createPanel.addView(template);

            draftPage = new DraftPageView();
            createPanel.addView(draftPage, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            JSONArray names = currentRound().optJSONArray("slotNames");
            for (int i = 0; i < names.length(); i++) {
                int slot = i;
                TextView dest = createButton("", "bk-dest:" + i, draftPage, () -> {
                    if (isEditable()) { selectedSlot = slot; refreshUi(); }
                }, false);
                dest.setBackground(new ChoiceBackgroundDrawable(dest));
                dest.setTextColor(color(R.color.zz_guided_ink));
                dest.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                dest.setPadding(dp(R.dimen.zz_ww_material_gap), dp(R.dimen.zz_ww_material_gap), dp(R.dimen.zz_ww_material_gap), dp(R.dimen.zz_ww_material_gap));
                dest.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_guided_label));
                // Only drags started by this view for the current round are accepted; on drop the
                // payload's card moves into this slot through moveCard.
                dest.setOnDragListener((view, event) -> {
                    if (!(event.getLocalState() instanceof DragController.DragPayload payload)
                            || payload.view != BookLabView.this
                            || payload.slot != progress.optInt("round") || !isEditable()) {
                        return false;
                    }
                    if (event.getAction() == DragEvent.ACTION_DROP) {
                        return moveCard(payload.data, slot);
                    }
                    return true;
                });
            }

            // This tile has no click action; dragging it carries whichever card is selected when
            // the drag begins.
            TextView material = createButton("", "bk-drag", createPanel, () -> { }, false);
            DragController.enableDrag(material, () -> new DragController.DragPayload(BookLabView.this,
                    progress.optInt("round"), selectedCard, "book-card"), this::isEditable);
            materialTray = new MaterialPanel(getContext(), "bk-material-", page -> {
                if (isEditable()) { selectedCard = page; refreshUi(); }
            });
            createPanel.addView(materialTray, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            JSONArray cards = currentRound().optJSONArray("cards");
            LinearLayout cardPage = new LinearLayout(getContext());
            for (int i = 0; i < cards.length(); i++) {
                JSONObject card = cards.optJSONObject(i);
                int page = i;
                TextView cardText = createButton(card.optString("text"), "bk-card:" + i, cardPage, () -> {
                    if (isEditable()) { selectedCard = page; refreshUi(); }
                }, false);
                MaterialPanel.styleIconButton(cardText, new ItemIconDrawable(
                        getContext(), card.optString("art")));
                DragController.enableDrag(cardText, () -> new DragController.DragPayload(BookLabView.this,
                        progress.optInt("round"), page, "book-card"), this::isEditable);
                LinearLayout actionRow = createRow(cardPage);
                createButton(text(R.string.zz_bk_hear_card), "bk-hear:" + i, actionRow,
                        () -> speakText(card.optString("text"), false), true);
                // Place puts this card into the slot chosen with the slot buttons.
                createButton("", "bk-place:" + i, actionRow, () -> moveCard(page, selectedSlot), true);
                materialTray.addPage(cardText, actionRow);
            }
            LinearLayout cardButtons = createRow(createPanel);
            createButton(text(R.string.zz_bk_remove), "bk-remove", cardButtons,
                    () -> moveCard(-1, selectedSlot), true);
            createButton(text(R.string.zz_bk_review), "bk-review", cardButtons,
                    this::startReview, true);
            createButton(text(R.string.zz_bk_stop), "bk-stop", cardButtons,
                    () -> {
                        stopSession();
                        refreshUi();
                    }, true);
            createButton(text(R.string.zz_bk_portfolio), "bk-portfolio", createPanel,
                    this::showPortfolio, false);
        }
        refreshUi();
    }

    /**
     * Syncs every control with progress. It returns at once when no stage exists yet, then follows
     * the same three branches as buildStage. The hand-built branch finds views by the tags
     * buildStage gave them, so tag names in both places must match.
     */
    private void refreshUi() {
        if (paper == null) return;
        if (writingStage != null) {
            boolean allow = isEditable();
            writingStage.refresh();
            gameHelper.updateRound(progress.optInt("round"), ROUNDS,
                    progress.optBoolean("roundPassed"), progress.optBoolean("completed"), !allow);
            int[] workshopButtons = {R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_reset};
            for (int id : workshopButtons) findViewById(id).setEnabled(allow);
            findViewById(R.id.workshop_undo).setEnabled(allow
                    && progress.optJSONArray("history").length() > 0);
            updateCheckLabel();
            updateHearVisibility();
            return;
        }
        if (visualBook != null) {
            boolean allow = isEditable();
            visualBook.refreshViews();
            gameHelper.updateRound(progress.optInt("round"), ROUNDS,
                    progress.optBoolean("roundPassed"), progress.optBoolean("completed"), !allow);
            int[] workshopButtons = {R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_reset};
            for (int id : workshopButtons) findViewById(id).setEnabled(allow);
            findViewById(R.id.workshop_undo).setEnabled(allow
                    && progress.optJSONArray("history").length() > 0);
            updateCheckLabel();
            updateHearVisibility();
            return;
        }
        boolean allow = isEditable();
        if (isWriteRound()) {
            // Pen and stamp selection mirror tool, which the stamp branch of onTouchEvent reads.
            findViewWithTag("bk-pen").setSelected(tool == 0);
            findViewWithTag("bk-stamp").setSelected(tool == 1);
            for (String tag : new String[]{"bk-pen", "bk-stamp", "bk-clear", "bk-words"}) findViewWithTag(tag).setEnabled(allow);
            TextView draft = findViewWithTag("bk-draft");
            draft.setText(progress.optString("draft").isEmpty()
                    ? text(R.string.zz_bk_stroke_count, progress.optJSONArray("strokes").length(),
                    progress.optJSONArray("stamps").length())
                    : text(R.string.zz_bk_custom, progress.optString("draft")));
        }
        TextView storyText = findViewWithTag("bk-page-text");
        storyText.setText((isWriteRound() ? "" : currentRound().optString("title") + "\n")
                + text(R.string.zz_bk_page, progress.optInt("page") + 1) + "\n"
                + currentRound().optJSONArray("pages").optString(progress.optInt("page")));
        findViewWithTag("bk-prev").setEnabled(allow && progress.optInt("page") > 0);
        // Three pages exist, so Next is disabled on page index 2.
        findViewWithTag("bk-next").setEnabled(allow && progress.optInt("page") < 2);
        // Tests the page's bit in seen. Example: seen=5 (pages 0 and 2) on page 1 gives 5 & 2 = 0,
        // so the button is not selected.
        findViewWithTag("bk-read-page").setSelected((progress.optInt("seen") & (1 << progress.optInt("page"))) != 0);
        for (String tag : new String[]{"bk-source", "bk-hear-page", "bk-read-page", "bk-drag"}) findViewWithTag(tag).setEnabled(allow);

        JSONArray cards = currentRound().optJSONArray("cards");
        JSONArray slots = currentRound().optJSONArray("slotNames");
        TextView dragCard = findViewWithTag("bk-drag");
        // selectedCard must index an existing card; completeRound resets it to 0 for the new
        // round.
        dragCard.setText(text(R.string.zz_bk_selected, cards.optJSONObject(selectedCard).optString("text")));
        for (int i = 0; i < slots.length(); i++) {
            TextView dest = findViewWithTag("bk-dest:" + i);
            int card = getValues().optInt(i);
            // In write rounds a message slot shows the custom draft when one exists, since
            // saveDraft empties the card in that slot.
            dest.setText(text(R.string.zz_bk_slot, slots.optString(i),
                    isWriteRound() && currentRound().optJSONArray("roles").optString(i).equals("message")
                            && !progress.optString("draft").isEmpty()
                            ? text(R.string.zz_bk_custom, progress.optString("draft"))
                            : card < 0 ? text(R.string.zz_bk_empty) : cards.optJSONObject(card).optString("text")));
            dest.setEnabled(allow);
            dest.setSelected(selectedSlot == i);
        }
        for (int i = 0; i < cards.length(); i++) {
            findViewWithTag("bk-card:" + i).setEnabled(allow);
            findViewWithTag("bk-card:" + i).setSelected(selectedCard == i);
            findViewWithTag("bk-hear:" + i).setEnabled(allow);
            TextView place = findViewWithTag("bk-place:" + i);
            place.setText(text(R.string.zz_bk_place, slots.optString(selectedSlot)));
            place.setEnabled(allow);
        }
        findViewWithTag("bk-remove").setEnabled(allow && getValues().optInt(selectedSlot) >= 0);
        findViewWithTag("bk-review").setEnabled(allow);
        // Stop is the one control enabled only while pending, so a running speech or review can be
        // cancelled.
        findViewWithTag("bk-stop").setEnabled(pending);
        findViewWithTag("bk-portfolio").setEnabled(isInteractive());
        gameHelper.updateRound(progress.optInt("round"), ROUNDS,
                progress.optBoolean("roundPassed"), progress.optBoolean("completed"), !allow);
        int[] buttons = {R.id.workshop_hear, R.id.workshop_hint, R.id.workshop_reset};
        for (int id : buttons) findViewById(id).setEnabled(allow);
        findViewById(R.id.workshop_undo).setEnabled(allow && progress.optJSONArray("history").length() > 0);
        paper.invalidate();
        updateModeViews();
    }

    /**
     * Sets the primary button's label in the same order of steps that onCheckClick follows. It
     * leaves the label unchanged once the round is passed or completed.
     */
    public final void updateCheckLabel() {
        if (progress.optBoolean("roundPassed") || progress.optBoolean("completed")) return;
        TextView check = findViewById(R.id.workshop_check);
        if (readMode) {
            int page = nextUnseenPage();
            check.setText(page < 0 ? text(R.string.zz_bw_go_create)
                    : page == progress.optInt("page") ? text(R.string.zz_book_primary_hear)
                    : text(R.string.zz_book_primary_page, page + 1));
        } else {
            // Order: an unread page first, then missing drawing in write rounds, then an empty
            // slot, then a stale review, then finish.
            check.setText(nextUnseenPage() >= 0 ? R.string.zz_bw_read
                    : isWriteRound() && !hasWork(progress) ? R.string.zz_book_primary_draw
                    : firstEmptySlot() >= 0 ? R.string.zz_book_primary_place
                    : !computeHash().equals(progress.optString("reviewed")) ? R.string.zz_book_primary_review
                    : R.string.zz_book_primary_finish);
        }
    }

    /**
     * Used by the two panel stages; the hand-built stage sets the same button's visibility in
     * updateModeViews.
     */
    public final void updateHearVisibility() {
        View quickHear = findViewWithTag("bk-hear-page");
        if (quickHear != null) quickHear.setVisibility(readMode && !pending
                && nextUnseenPage() != progress.optInt("page") ? VISIBLE : INVISIBLE);
    }

    /**
     * Only for the hand-built stage; it expects readPanel, createPanel, materialTray and the
     * tagged buttons to exist.
     */
    public final void updateModeViews() {
        readPanel.setVisibility(readMode ? VISIBLE : GONE);
        createPanel.setVisibility(readMode ? GONE : VISIBLE);
        findViewWithTag("bk-mode-read").setSelected(readMode);
        findViewWithTag("bk-mode-create").setSelected(!readMode);
        findViewWithTag("bk-mode-read").setEnabled(isInteractive() && !pending);
        findViewWithTag("bk-mode-create").setEnabled(isInteractive() && !pending);
        ((TextView) findViewWithTag("bk-reading-progress")).setText(text(R.string.zz_bw_pages,
                Integer.bitCount(progress.optInt("seen") & ALL_SEEN)));
        materialTray.selectPage(selectedCard, isEditable());
        findViewWithTag("bk-review").setVisibility(pending ? GONE : VISIBLE);
        findViewWithTag("bk-stop").setVisibility(pending ? VISIBLE : GONE);
        TextView dragTile = findViewWithTag("bk-drag");
        // The content description keeps the selected card's name before the visible text is
        // replaced with the generic drag label.
        dragTile.setContentDescription(dragTile.getText());
        dragTile.setText(R.string.zz_ww_drag);
        Drawable selectedArt = new ItemIconDrawable(getContext(), currentRound()
                .optJSONArray("cards").optJSONObject(selectedCard).optString("art"));
        int iconSize = dp(R.dimen.zz_wl_icon);
        selectedArt.setBounds(0, 0, iconSize, iconSize);
        dragTile.setCompoundDrawables(selectedArt, null, null, null);
        updateCheckLabel();
        TextView hearPage = findViewWithTag("bk-hear-page");
        hearPage.setVisibility(!readMode || nextUnseenPage() != progress.optInt("page") ? VISIBLE : GONE);
        hearPage.setText(R.string.zz_bk_hear_page);
        if (draftPage != null) draftPage.invalidate();
    }

    public final void setReadMode(boolean value) {
        // Mode cannot change while speech or a review is pending.
        if (!isInteractive() || pending) return;
        readMode = value;
        refreshUi();
        ScrollView scroll = findViewById(R.id.xp_scroll);
        // Posted so the scroll happens after the panel swap has been laid out.
        scroll.post(() -> scroll.scrollTo(0, 0));
    }

    /**
     * Returns the lowest page whose seen bit is clear. Examples: seen=3 gives 2, seen=7 gives -1.
     */
    public final int nextUnseenPage() {
        int seen = progress.optInt("seen");
        for (int i = 0; i < 3; i++) if ((seen & (1 << i)) == 0) return i;
        return -1;
    }

    /**
     * Primary action that walks the player through the round: a passed round advances; in read
     * mode it reads or moves to the next unseen page; otherwise it sends the player to the first
     * missing step, starts a review, or completes the round.
     */
    public final void onCheckClick() {
        if (!isEditable()) return;
        if (progress.optBoolean("roundPassed")) {
            completeRound();
            return;
        }
        if (readMode) {
            int page = nextUnseenPage();
            if (page < 0) setReadMode(false);
            else if (page == progress.optInt("page")) speakText(currentRound().optJSONArray("pages")
                    .optString(page), true);
            else {
                goToPage(page);
                focusView(findViewWithTag("bk-page-text"));
            }
            return;
        }
        if (nextUnseenPage() >= 0) {
            setReadMode(true);
            focusView(findViewWithTag("bk-page-text"));
            return;
        }
        if (isWriteRound() && !hasWork(progress)) {
            // Focus goes to whichever paper is showing, the writing panel's or this view's own.
            focusView(writingStage != null ? writingStage.paper : paper);
            showFeedback(R.string.zz_bk_draw_hint);
            return;
        }
        int slot = firstEmptySlot();
        if (slot >= 0) {
            selectedSlot = slot;
            refreshUi();
            focusView(findViewWithTag("bk-dest:" + selectedSlot));
            showFeedback(R.string.zz_bk_need_work);
            return;
        }
        if (!computeHash().equals(progress.optString("reviewed"))) startReview();
        else completeRound();
    }

    /**
     * Finds the first slot holding -1. In write rounds a message slot counts as filled once the
     * player has drawn or written something.
     */
    public final int firstEmptySlot() {
        for (int i = 0; i < getValues().length(); i++) {
            if (getValues().optInt(i) < 0
                    && (!isWriteRound()
                    || !currentRound().optJSONArray("roles").optString(i).equals("message")
                    || !hasWork(progress))) return i;
        }
        return -1;
    }

    /**
     * Scrolling is posted so the target has a size after layout; the isInteractive check covers a
     * pause that happens before the post runs.
     */
    public final void focusView(View target) {
        if (target == null) return;
        target.requestFocus();
        target.post(() -> {
            if (isInteractive()) {
                target.requestRectangleOnScreen(new android.graphics.Rect(
                        0, 0, target.getWidth(), target.getHeight()), true);
            }
        });
    }

    /**
     * Resuming requires the view to be attached and the gate active; otherwise paused stays true.
     */
    public void resume() {
        if (!detached && gate.isActive()) {
            paused = false;
            refreshUi();
        }
    }

    public void destroy() { pauseSession(true); }

    /**
     * Both paths stop running work. Releasing also dismisses any open sheet and releases the
     * helper, while a plain pause only resets its panel.
     */
    public void pauseSession(boolean releaseResources) {
        paused = true;
        stopSession();
        if (releaseResources && dialog != null) dialog.dismiss();
        if (releaseResources) gameHelper.release();
        else gameHelper.resetPanel();
        refreshUi();
    }

    /**
     * Cancels press and touch on both panels, invalidates pending callbacks by bumping requestId,
     * stops speech and timer, and drops the partial stroke. Callers refresh afterwards.
     */
    private void stopSession() {
        if (writingStage != null) writingStage.cancelPress();
        if (visualBook != null) visualBook.cancelTouch();
        requestId++;
        pending = false;
        speech.stop();
        timer.stop();
        if (paper != null) {
            paper.points.clear();
            PaperView currentPaper = paper;
            if (currentPaper.getParent() != null) currentPaper.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    private boolean isInteractive() { return !paused && !detached && gate.isActive(); }

    /**
     * Editing needs interaction allowed, nothing pending and the game not completed.
     */
    private boolean isEditable() { return isInteractive() && !pending && !progress.optBoolean("completed"); }

    public final boolean isWriteRound() { return currentRound().optString("kind").equals("write"); }

    /**
     * Relies on normalizeState having put round inside the config's rounds array.
     */
    public final JSONObject currentRound() { return config.optJSONArray("rounds").optJSONObject(progress.optInt("round")); }

    private JSONArray getValues() { return progress.optJSONArray("values"); }

    /**
     * Speaks text while pending blocks other input. The page is captured up front. If speech
     * succeeds with requireAll, that page's seen bit is set and saved. A callback arriving after
     * pause or detach only refreshes, and a failure shows the voice message.
     */
    public final void speakText(String value, boolean requireAll) {
        if (!isEditable()) return;
        pending = true;
        int id = ++requestId;
        int page = progress.optInt("page");
        refreshUi();
        speech.speak(value, success -> {
            if (id == requestId) {
                requestId++;
                pending = false;
                if (!isInteractive()) refreshUi();
                else {
                    if (success && requireAll) {
                        int seen = 1 << page;
                        JSONObject backup = PlayLabWorkshopView.copyObject(progress);
                        putProgress("seen", seen | progress.optInt("seen"));
                        saveProgress(backup, false);
                    }
                    refreshUi();
                    if (!success) showFeedback(R.string.zz_sc_voice_fail);
                }
            }
        });
    }

    /**
     * Turning to a page also marks it seen, e.g. page 2 sets seen |= 4. This bypasses
     * commitChange, so it adds no undo snapshot and keeps any review.
     */
    public boolean goToPage(int page) {
        if (!isEditable() || page < 0 || page > 2) return false;
        JSONObject previous = PlayLabWorkshopView.copyObject(progress);
        putProgress("page", page);
        putProgress("seen", (1 << page) | progress.optInt("seen"));
        boolean saved = saveProgress(previous, false);
        refreshUi();
        return saved;
    }

    public boolean placeStamp(int x, int y) {
        // Coordinates must already be in 0-255 units, as produced by toUnit.
        if (!isEditable() || !isWriteRound() || x < 0 || x > 255 || y < 0 || y > 255) return false;
        if (progress.optJSONArray("stamps").length() >= MAX_ROUTE_POINTS) {
            showFeedback(R.string.zz_bk_limit);
            return false;
        }
        return commitChange(value -> value.optJSONArray("stamps").put(new JSONArray().put(x).put(y)));
    }

    public boolean addStrokeBytes(byte[] bytes) {
        // Same bounds as decodeStroke, so every stored stroke decodes later.
        if (!isEditable() || !isWriteRound() || bytes == null || bytes.length < 4
                || bytes.length > MAX_ROUTE_BYTES || bytes.length % 2 != 0) return false;
        if (progress.optJSONArray("strokes").length() >= MAX_ROUTE_POINTS) {
            showFeedback(R.string.zz_bk_limit);
            return false;
        }
        String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
        return commitChange(value -> value.optJSONArray("strokes").put(encoded));
    }

    /**
     * Saves the custom words, measured in code points. It returns false for identical text, since
     * that is not a change. A non-blank draft also empties every message slot.
     */
    public boolean saveDraft(String text) {
        if (!isEditable() || !isWriteRound() || text == null) return false;
        if (text.codePointCount(0, text.length()) > MAX_WORDS) {
            showFeedback(R.string.zz_bk_word_limit);
            return false;
        }
        if (text.equals(progress.optString("draft"))) return false;
        return commitChange(value -> {
            putValue(value, "draft", text);
            if (!text.trim().isEmpty()) {
                // 自己写的话会替换留言位上的字卡。
                for (int i = 0; i < currentRound().optJSONArray("roles").length(); i++) {
                    if (currentRound().optJSONArray("roles").optString(i).equals("message")) {
                        try {
                            value.optJSONArray("values").put(i, -1);
                        } catch (Exception ignored) { }
                    }
                }
            }
        });
    }

    /**
     * Puts card into slot, or clears the slot when card is -1. A card already placed elsewhere is
     * moved, e.g. values [2,-1,0] with card 2 to slot 1 gives [-1,2,0]. An invalid layout shows
     * retry feedback, and an unchanged one returns false without saving.
     */
    public boolean moveCard(int card, int slot) {
        if (!isEditable() || slot < 0 || slot >= getValues().length()) return false;
        JSONArray next = PlayLabWorkshopView.copyArray(getValues());
        try {
            if (card >= 0) {
                // 同一张字卡只能放在一个位置，原位置会被清空。
                for (int i = 0; i < next.length(); i++) if (next.optInt(i) == card) next.put(i, -1);
            }
            next.put(slot, card);
        } catch (Exception exception) {
            return false;
        }
        if (!isValidPlacement(currentRound(), next)) {
            showFeedback(R.string.zz_bk_wrong_role);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
            return false;
        }
        if (next.toString().equals(getValues().toString())) return false;
        return commitChange(value -> {
            putValue(value, "values", next);
            // Placing a real card on a message slot clears the draft, the reverse of what
            // saveDraft does.
            if (isWriteRound() && currentRound().optJSONArray("roles").optString(slot)
                    .equals("message") && card >= 0) putValue(value, "draft", "");
        });
    }

    /**
     * Single path for undoable edits. The rollback copy is taken before the history push, so a
     * failed save also restores the history. Clearing reviewed and roundPassed means every edit
     * needs a fresh review before completion.
     */
    public final boolean commitChange(Consumer<JSONObject> mutation) {
        if (!isEditable()) return false;
        JSONObject previous = PlayLabWorkshopView.copyObject(progress);
        JSONArray history = progress.optJSONArray("history");
        if (history.length() >= MAX_SNAPSHOTS) history.remove(0);
        history.put(snapshot(progress));
        mutation.accept(progress);
        putProgress("reviewed", "");
        putProgress("roundPassed", Boolean.FALSE);
        boolean saved = saveProgress(previous, false);
        reviewProgress = -1f;
        refreshUi();
        if (saved) showFeedback(R.string.zz_bk_saved);
        return saved;
    }

    /**
     * Restores only values, strokes, stamps and draft from the latest snapshot; page and seen are
     * unchanged.
     */
    private void undo() {
        if (!isEditable() || progress.optJSONArray("history").length() == 0) return;
        JSONObject previous = PlayLabWorkshopView.copyObject(progress);
        JSONArray history = progress.optJSONArray("history");
        JSONObject snapshot = history.optJSONObject(history.length() - 1);
        history.remove(history.length() - 1);
        restoreSnapshot(snapshot);
        putProgress("reviewed", "");
        putProgress("roundPassed", Boolean.FALSE);
        boolean saved = saveProgress(previous, false);
        refreshUi();
        if (saved) showFeedback(R.string.zz_bk_saved);
    }

    /**
     * Plays the review animation and, when it ends, stores the hash of the current work as
     * reviewed. The hash is taken at the start; since pending blocks edits, the work cannot change
     * before it is stored. Stopped or superseded runs store nothing.
     */
    public void startReview() {
        if (!isEditable()) return;
        if (progress.optInt("seen") != ALL_SEEN) {
            readMode = true;
            refreshUi();
            showFeedback(R.string.zz_bk_need_pages);
            return;
        }
        if (!isRoundComplete(currentRound(), progress)) {
            showFeedback(isWriteRound() ? R.string.zz_bk_need_work : R.string.zz_bk_layout_retry);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
            return;
        }
        readMode = false;
        pending = true;
        reviewProgress = 0f;
        int requestId = ++this.requestId;
        String hash = computeHash();
        refreshUi();
        timer.schedule(REVIEW_ANIMATION_MS, value -> notifyProgress(requestId, value), () -> {
            if (requestId != this.requestId) return;
            this.requestId++;
            pending = false;
            if (!isInteractive()) {
                refreshUi();
                return;
            }
            JSONObject previous = PlayLabWorkshopView.copyObject(progress);
            putProgress("reviewed", hash);
            boolean saved = saveProgress(previous, false);
            // A saved review leaves the full highlight showing; a failed save hides it.
            reviewProgress = saved ? 1f : -1f;
            refreshUi();
            if (saved) showFeedback(R.string.zz_bk_review_done);
        });
    }

    /**
     * Ticks from a stale request or arriving while paused or detached are ignored.
     */
    private void notifyProgress(int id, float value) {
        if (id == requestId && isInteractive()) {
            reviewProgress = value;
            paper.invalidate();
            if (writingStage != null) writingStage.invalidate();
            if (visualBook != null) visualBook.invalidate();
            if (draftPage != null) draftPage.invalidate();
        }
    }

    /**
     * Works in two phases. The first call files a snapshot in the portfolio and sets roundPassed,
     * plus completed on round 2. The next call starts fresh progress for the following round,
     * carrying only the portfolio. Completed blocks isEditable, so round 2 never advances.
     */
    public final void completeRound() {
        if (!isEditable()) return;
        if (progress.optInt("seen") != ALL_SEEN) {
            readMode = true;
            refreshUi();
            showFeedback(R.string.zz_bk_need_pages);
            return;
        }
        if (!isRoundComplete(currentRound(), progress)) {
            showFeedback(isWriteRound() ? R.string.zz_bk_need_work : R.string.zz_bk_layout_retry);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.RETRY);
            return;
        }
        if (!computeHash().equals(progress.optString("reviewed"))) {
            showFeedback(R.string.zz_bk_need_review);
            return;
        }
        JSONObject previous = PlayLabWorkshopView.copyObject(progress);
        int round = progress.optInt("round");
        if (progress.optBoolean("roundPassed")) {
            JSONArray portfolio = PlayLabWorkshopView.copyArray(progress.optJSONArray("portfolio"));
            // The fresh object holds only round and portfolio; normalizeState fills everything
            // else, including the next round's initial layout.
            progress = new JSONObject();
            putProgress("round", round + 1);
            putProgress("portfolio", portfolio);
            normalizeState();
            if (saveProgress(previous, false)) {
                // Selections reset only when the save succeeds; on failure saveProgress restored
                // the old progress, and buildStage rebuilds for whichever round is current.
                selectedSlot = 0;
                selectedCard = 0;
                tool = 0;
                reviewProgress = -1f;
            }
            buildStage();
            return;
        }
        JSONArray portfolio = progress.optJSONArray("portfolio");
        JSONObject snapshot = snapshot(progress);
        putValue(snapshot, "round", round);
        try {
            // Stored at index round, which normalizeState requires when it reloads the portfolio.
            portfolio.put(round, snapshot);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        // Undo history is emptied so passed work cannot be rolled back.
        putProgress("history", new JSONArray());
        putProgress("roundPassed", Boolean.TRUE);
        putProgress("completed", round == 2);
        // The completed flag goes to the gate only for the last round.
        boolean saved = saveProgress(previous, round == 2);
        refreshUi();
        if (saved) {
            showFeedback(round == 2 ? R.string.zz_workshop_complete : R.string.zz_workshop_round_ok);
            ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.SUCCESS);
            if (isAttachedToWindow()) gameHelper.startPulse(paper);
        }
    }

    /**
     * Opens a sheet for typed words; the dialog field lets pauseSession dismiss it. The input
     * filter allows twice MAX_WORDS chars so surrogate pairs fit, while the real code-point limit
     * is checked on every change and again on confirm.
     */
    public final void openWords() {
        if (!isEditable()) return;
        ConfirmSheetDialog sheet = new ConfirmSheetDialog(getContext(), R.string.zz_bk_words_title, R.string.zz_bk_save, true);
        dialog = sheet;
        TextView support = createLabel(text(R.string.zz_bk_words_support));
        EditText input = new EditText(getContext());
        input.setTag("bk-words-input");
        input.setText(progress.optString("draft"));
        input.setTextColor(color(R.color.zz_guided_ink));
        input.setHintTextColor(color(R.color.zz_muted));
        input.setHint(R.string.zz_bk_words_short_hint);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_child_choice_text));
        input.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(getContext(), R.font.zz_misans_medium));
        input.setMinLines(3);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_WORDS * 2)});
        input.setGravity(Gravity.START | Gravity.TOP);
        int padding = dp(R.dimen.zz_bk_margin);
        input.setPadding(padding, padding, padding, padding);
        input.setBackgroundResource(R.drawable.zz_book_words_field);
        sheet.body.addView(input, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView count = createLabel("");
        count.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_practice_text));
        count.setTag("bk-words-count");
        count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        sheet.body.addView(count);
        sheet.body.addView(support);
        TextView status = sheet.findViewById(R.id.book_sheet_status);

        Runnable update = () -> {
            String value = input.getText().toString();
            int codePoints = value.codePointCount(0, value.length());
            count.setText(text(R.string.zz_bk_word_count, codePoints));
            boolean valid = codePoints <= MAX_WORDS;
            sheet.confirmButton.setEnabled(valid && isEditable());
            status.setText(valid ? "" : text(R.string.zz_bk_word_limit));
            status.setVisibility(valid ? GONE : VISIBLE);
        };
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { update.run(); }
            @Override public void afterTextChanged(Editable text) { }
        });
        sheet.confirmButton.setOnClickListener(view -> {
            if (!isEditable()) {
                sheet.dismiss();
                return;
            }
            String value = input.getText().toString();
            if (value.codePointCount(0, value.length()) > MAX_WORDS) {
                update.run();
                return;
            }
            // Unchanged text simply closes the sheet; a failed save keeps it open with an unsaved
            // message.
            if (!value.equals(progress.optString("draft")) && !saveDraft(value)) {
                status.setText(R.string.zz_bk_draft_unsaved);
                status.setVisibility(VISIBLE);
                return;
            }
            sheet.dismiss();
        });
        update.run();
        sheet.show();
    }

    /**
     * Lists each filed work with a read-only PaperView built from the work and its own round
     * config, followed by its card texts and draft.
     */
    public final void showPortfolio() {
        if (!isInteractive()) return;
        ConfirmSheetDialog sheet = new ConfirmSheetDialog(getContext(), R.string.zz_bk_portfolio_title, R.string.zz_bk_close, false);
        dialog = sheet;
        ViewGroup body = sheet.body;
        JSONArray portfolio = progress.optJSONArray("portfolio");
        if (portfolio.length() == 0) body.addView(createLabel(text(R.string.zz_bk_no_portfolio)));
        for (int i = 0; i < portfolio.length(); i++) {
            JSONObject work = portfolio.optJSONObject(i);
            JSONObject round = config.optJSONArray("rounds").optJSONObject(work.optInt("round"));
            body.addView(createLabel(text(R.string.zz_bk_round, i + 1, round.optString("title"))));
            body.addView(new PaperView(work, round), new LayoutParams(MATCH_PARENT, dp(R.dimen.zz_bk_paper)));
            for (int slot = 0; slot < work.optJSONArray("values").length(); slot++) {
                int index = work.optJSONArray("values").optInt(slot);
                if (index >= 0) body.addView(createLabel(round.optJSONArray("cards").optJSONObject(index).optString("text")));
            }
            if (!work.optString("draft").isEmpty()) {
                TextView draft = createLabel(work.optString("draft"));
                draft.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_child_choice_text));
                body.addView(draft);
            }
        }
        sheet.show();
    }

    @Override public void dispatchDraw(android.graphics.Canvas canvas) {
        super.dispatchDraw(canvas);
        gameHelper.drawSparkle(canvas, getWidth(), getHeight());
    }

    /**
     * Cleans loaded state in an order that matters. Round goes first, since currentRound depends
     * on it. Then come values, the first MAX_ROUTE_POINTS valid strokes and stamps, the draft
     * trimmed by code points, the newest valid history, and the portfolio's valid prefix. Passed
     * and completed stay only if everything checks out.
     */
    public final void normalizeState() {
        if (progress.optInt("round") < 0 || progress.optInt("round") >= ROUNDS) progress = new JSONObject();
        if (!isValidPlacement(currentRound(), getValues())) {
            putProgress("values", PlayLabWorkshopView.copyArray(currentRound().optJSONArray("initial")));
        }
        JSONArray strokes = new JSONArray();
        JSONArray savedStrokes = progress.optJSONArray("strokes");
        for (int i = 0; savedStrokes != null && i < Math.min(savedStrokes.length(), MAX_ROUTE_POINTS); i++) {
            if (decodeStroke(savedStrokes.optString(i)) != null) strokes.put(savedStrokes.optString(i));
        }
        putProgress("strokes", strokes);
        JSONArray stamps = new JSONArray();
        JSONArray savedStamps = progress.optJSONArray("stamps");
        for (int i = 0; savedStamps != null && i < Math.min(savedStamps.length(), MAX_ROUTE_POINTS); i++) {
            JSONArray stamp = savedStamps.optJSONArray(i);
            if (stamp != null && stamp.length() == 2 && stamp.optInt(0) >= 0 && stamp.optInt(0) <= 255
                    && stamp.optInt(1) >= 0 && stamp.optInt(1) <= 255) {
                stamps.put(PlayLabWorkshopView.copyArray(stamp));
            }
        }
        putProgress("stamps", stamps);
        String draft = progress.optString("draft");
        putProgress("draft", draft.codePointCount(0, draft.length()) > MAX_WORDS
                ? draft.substring(0, draft.offsetByCodePoints(0, MAX_WORDS)) : draft);
        JSONArray savedHistory = progress.optJSONArray("history");
        JSONArray history = new JSONArray();
        // Keeps only the newest entries, e.g. 5 saved snapshots start the copy at index 2.
        for (int i = Math.max(0, savedHistory == null ? 0 : savedHistory.length() - MAX_SNAPSHOTS);
                savedHistory != null && i < savedHistory.length(); i++) {
            if (isValidSnapshot(currentRound(), savedHistory.optJSONObject(i))) {
                history.put(PlayLabWorkshopView.copyObject(savedHistory.optJSONObject(i)));
            }
        }
        putProgress("history", history);
        JSONArray savedPortfolio = progress.optJSONArray("portfolio");
        JSONArray portfolio = new JSONArray();
        for (int i = 0; savedPortfolio != null && i < Math.min(ROUNDS, savedPortfolio.length()); i++) {
            JSONObject work = savedPortfolio.optJSONObject(i);
            if (work == null || work.optInt("round", -1) != i
                    || !isValidSnapshot(config.optJSONArray("rounds").optJSONObject(i), work)) {
                // Stops at the first gap or mismatch, so each kept entry's index still equals its
                // round.
                break;
            }
            portfolio.put(PlayLabWorkshopView.copyObject(work));
        }
        putProgress("portfolio", portfolio);
        putProgress("seen", progress.optInt("seen") & ALL_SEEN);
        putProgress("page", Math.max(0, Math.min(2, progress.optInt("page"))));
        // A passed or completed flag survives only with complete work, a review hash matching the
        // current work and all pages seen.
        if (!isRoundComplete(currentRound(), progress) || !computeHash().equals(progress.optString("reviewed"))
                || progress.optInt("seen") != ALL_SEEN) {
            putProgress("roundPassed", Boolean.FALSE);
            putProgress("completed", Boolean.FALSE);
        }
        if (progress.optInt("round") != 2) putProgress("completed", Boolean.FALSE);
    }

    /**
     * previous is the state to put back. An oversized state is rejected before the gate is asked.
     * Saving while not interactive, or a refused save, also restores previous and shows the
     * unsaved feedback.
     */
    public final boolean saveProgress(JSONObject previous, boolean completed) {
        if (progress.toString().length() > MAX_PROGRESS_JSON) {
            progress = previous;
            showFeedback(R.string.zz_bk_size_limit);
            return false;
        }
        if (isInteractive() && gate.saveState(PlayLabWorkshopView.copyObject(progress), completed)) {
            PanelHelper.updateIfChanged(this, previous, progress, completed);
            return true;
        }
        progress = previous;
        showFeedback(R.string.zz_sort_unsaved);
        ZzGameFeedback.applyState(this, ZzGameFeedback.FeedbackState.UNSAVED);
        return false;
    }

    /**
     * Hashes the snapshot (values, strokes, stamps and draft), so changing page or seen leaves a
     * finished review valid.
     */
    public final String computeHash() {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(snapshot(progress).toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    public final void restoreSnapshot(JSONObject snapshot) {
        for (String key : new String[]{"values", "strokes", "stamps"}) {
            putProgress(key, PlayLabWorkshopView.copyArray(snapshot.optJSONArray(key)));
        }
        putProgress("draft", snapshot.optString("draft"));
    }

    /**
     * Copies just the editable work; used for undo history, portfolio entries and the review hash.
     */
    public static JSONObject snapshot(JSONObject state) {
        JSONObject copy = new JSONObject();
        for (String key : new String[]{"values", "strokes", "stamps"}) {
            putValue(copy, key, PlayLabWorkshopView.copyArray(state.optJSONArray(key)));
        }
        putValue(copy, "draft", state.optString("draft"));
        return copy;
    }

    public static void putValue(JSONObject target, String key, Object value) {
        PlayLabWorkshopView.putJson(target, key, value);
    }

    public final void putProgress(String key, Object value) {
        putValue(progress, key, value);
    }

    public final void showFeedback(int message) {
        ((TextView) findViewById(R.id.workshop_feedback)).setText(message);
    }

    public final String text(int id, Object... args) {
        return getContext().getString(id, args);
    }

    private int color(int id) {
        return getContext().getColor(id);
    }

    private int dp(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    /**
     * Returns null for malformed Base64, odd length, or a length outside 4-64 bytes, so a valid
     * stroke has 2 to 32 points.
     */
    public static byte[] decodeStroke(String value) {
        try {
            byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
            if (bytes.length >= 4 && bytes.length <= MAX_ROUTE_BYTES && bytes.length % 2 == 0) return bytes;
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Values must match the length of initial, and each must be an integral number from -1 to
     * cards-1, e.g. 2.5 or a string is rejected. No card may appear twice, and in write rounds
     * each card's role must match its slot's role.
     */
    public static boolean isValidPlacement(JSONObject round, JSONArray values) {
        if (values == null || values.length() != round.optJSONArray("initial").length()) return false;
        Set<Integer> used = new HashSet<>();
        JSONArray cards = round.optJSONArray("cards");
        for (int i = 0; i < values.length(); i++) {
            Object value = values.opt(i);
            if (!(value instanceof Number number)) return false;
            if (number.doubleValue() != number.intValue()) return false;
            int card = values.optInt(i);
            if (card < -1 || card >= cards.length() || card >= 0 && !used.add(card)) return false;
            if (card >= 0 && round.optString("kind").equals("write") && !cards.optJSONObject(card)
                    .optString("role").equals(round.optJSONArray("roles").optString(i))) return false;
        }
        return true;
    }

    /**
     * A snapshot is valid when its layout, draft length, stroke and stamp counts, stroke encoding
     * and 0-255 integer stamp coordinates all pass.
     */
    public static boolean isValidSnapshot(JSONObject round, JSONObject snapshot) {
        if (snapshot == null || !isValidPlacement(round, snapshot.optJSONArray("values"))) return false;
        String draft = snapshot.optString("draft");
        if (draft.codePointCount(0, draft.length()) > MAX_WORDS) return false;
        JSONArray strokes = snapshot.optJSONArray("strokes");
        JSONArray stamps = snapshot.optJSONArray("stamps");
        if (strokes == null || stamps == null || strokes.length() > MAX_ROUTE_POINTS
                || stamps.length() > MAX_ROUTE_POINTS) return false;
        for (int i = 0; i < strokes.length(); i++) {
            if (decodeStroke(strokes.optString(i)) == null) return false;
        }
        for (int i = 0; i < stamps.length(); i++) {
            JSONArray stamp = stamps.optJSONArray(i);
            if (stamp == null || stamp.length() != 2) return false;
            for (int j = 0; j < 2; j++) {
                Object value = stamp.opt(j);
                if (!(value instanceof Number number)) return false;
                if (number.doubleValue() != number.intValue() || stamp.optInt(j) < 0
                        || stamp.optInt(j) > 255) return false;
            }
        }
        return true;
    }

    /**
     * Print rounds need every slot filled with a card whose role and expected art or text match.
     * Write rounds need every slot except message slots filled, and need work; a message slot may
     * stay empty only when work exists.
     */
    public static boolean isRoundComplete(JSONObject round, JSONObject state) {
        if (state == null) return false;
        JSONArray values = state.optJSONArray("values");
        if (!isValidPlacement(round, values)) return false;
        boolean write = round.optString("kind").equals("write");
        boolean work = hasWork(state);
        for (int i = 0; i < values.length(); i++) {
            int card = values.optInt(i);
            // 写作轮里已有自己作品时，留言位可以空着。
            if (write && round.optJSONArray("roles").optString(i).equals("message") && work) continue;
            if (card < 0) return false;
            if (!write) {
                JSONObject chosen = round.optJSONArray("cards").optJSONObject(card);
                if (!chosen.optString("role").equals(round.optJSONArray("roles").optString(i))) return false;
                // Picture slots are compared by the card's art; every other role is compared by
                // its text.
                if (!chosen.optString(round.optJSONArray("roles").optString(i).equals("picture") ? "art" : "text")
                        .equals(round.optJSONArray("expected").optString(i))) return false;
            }
        }
        return !write || work;
    }

    /**
     * Counts as work: a non-blank draft, any decodable stroke, or any stamp with two integer
     * coordinates in 0-255.
     */
    public static boolean hasWork(JSONObject progress) {
        if (!progress.optString("draft").trim().isEmpty()) return true;
        JSONArray strokes = progress.optJSONArray("strokes");
        for (int i = 0; strokes != null && i < strokes.length(); i++) {
            if (decodeStroke(strokes.optString(i)) != null) return true;
        }
        JSONArray stamps = progress.optJSONArray("stamps");
        for (int i = 0; stamps != null && i < stamps.length(); i++) {
            JSONArray value = stamps.optJSONArray(i);
            if (value == null || value.length() != 2) continue;
            boolean valid = true;
            for (int j = 0; j < 2; j++) {
                Object number = value.opt(j);
                valid = valid && number instanceof Number parsed
                        && parsed.doubleValue() == parsed.intValue()
                        && value.optInt(j) >= 0 && value.optInt(j) <= 255;
            }
            if (valid) return true;
        }
        return false;
    }

    private TextView createLabel(String value) {
        TextView label = new TextView(getContext());
        label.setText(value);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_xp_caption));
        label.setTextColor(color(R.color.zz_game_ink));
        int gap = dp(R.dimen.zz_game_gap);
        label.setPadding(gap, gap, gap, gap);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    public final LinearLayout createRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(getContext());
        // At a font scale above 1.4 rows stack vertically, and then createButton gives weighted
        // buttons full width instead of equal shares.
        row.setOrientation(getResources().getConfiguration().fontScale > 1.4f
                ? VERTICAL : HORIZONTAL);
        row.setBaselineAligned(false);
        parent.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    public final TextView createButton(String value, String iconName, LinearLayout parent, Runnable action, boolean weighted) {
        TextView button = createLabel(value);
        gameHelper.styleButtonView(button);
        setIcon(button, iconName);
        button.setTag(iconName);
        button.setOnClickListener(view -> action.run());
        button.setFocusable(true);
        // Only horizontal rows split width equally among weighted buttons.
        boolean split = weighted && parent.getOrientation() == HORIZONTAL;
        LinearLayout.LayoutParams params = new LayoutParams(split ? 0 : MATCH_PARENT, WRAP_CONTENT, split ? 1f : 0f);
        int margin = dp(R.dimen.zz_game_gap) / 2;
        params.setMargins(margin, margin, margin, margin);
        parent.addView(button, params);
        return button;
    }

    /**
     * Previous and next get lettered arrows, a fixed set of tags get action icons, and any other
     * tag keeps a plain button.
     */
    public final void setIcon(TextView button, String tag) {
        ForestActionIcon.ForestAction action;
        switch (tag) {
            case "bk-prev", "bk-next" -> {
                ActionButtonStyler.applyLettered(button, tag.endsWith("prev")
                        ? ForestActionIcon.ForestAction.PREVIOUS
                        : ForestActionIcon.ForestAction.NEXT, button.getText());
                return;
            }
            case "bk-hear-page" -> action = ForestActionIcon.ForestAction.HEAR;
            case "bk-read-page", "bk-mode-read" -> action = ForestActionIcon.ForestAction.READ;
            case "bk-mode-create" -> action = ForestActionIcon.ForestAction.PEN;
            case "bk-pen" -> action = ForestActionIcon.ForestAction.PEN;
            case "bk-stamp" -> action = ForestActionIcon.ForestAction.STAMP;
            case "bk-clear" -> action = ForestActionIcon.ForestAction.ERASE;
            default -> { return; }
        }
        ForestActionIcon.applyStyle(button, action);
    }
}
