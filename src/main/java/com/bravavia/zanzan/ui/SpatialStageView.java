/*
 * Builds a spatial puzzle panel with a header row (hint text plus hear, read and stop buttons), a
 * drawn board, a full-task prompt and a row of option cards. All of these are rebuilt by
 * refreshState from the scene's current node and session values. Tapping an action either applies
 * it at once or, when the action names a target node through "to", starts a scheduled animation of
 * length 900. That animation's frames feed animProgress, and its final callback applies the
 * action. The generation counter ties each animation to the state it began in, so cancelAction
 * makes stale frames and callbacks return without effect.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpatialStageView extends ActionPanelLayout {

    public final SceneLayout sceneState;
    public final String sceneKind;
    public final BoardView boardView;
    public final LinearLayout optionRow;
    public final View[] actionViews = new View[2];
    public final TextView promptView;
    public final TextView hintView;
    public final ImageButton hearButton;
    public final ImageButton readButton;
    public final ImageButton stopButton;
    /**
     * Public and reassignable. cancelAction stops whichever scheduler is held here, and
     * performAction schedules on it.
     */
    public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();
    public boolean resolving;
    public boolean showFullTask;
    // Bumped whenever a pending action animation must be invalidated.
    public int generation;
    /**
     * Stays -1 when nothing is animating. It is set together with resolving, so BoardView can look
     * up the pending action's target node while resolving is true.
     */
    public int pendingIndex = -1;
    /**
     * Holds the latest frame value from the scheduler. BoardView reads it only while resolving, so
     * a leftover value is never drawn.
     */
    public float animProgress;
    /**
     * Starts at -1 so the constructor's refreshState can compare it against the first computed
     * stage.
     */
    public int stageIndex = -1;
    public String lastValues = "";

    /**
     * Views are created before the final refreshState call, because that method touches every
     * field assigned here.
     */
    public SpatialStageView(Context context, SceneLayout sceneState) {
        super(context);
        this.sceneState = sceneState;
        this.sceneKind = sceneState.config.optString("sceneKind374");
        setTag("spatial374-stage");
        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        hintView = createLabel("点图来试试", 12);
        top.addView(hintView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        hearButton = createActionButton(ForestActionIcon.ForestAction.HEAR, "听当前任务", "s374-hear", sceneState::speakPrompt);
        // Toggles the flag only. The panel's visibility follows it on the next refreshState.
        readButton = createActionButton(ForestActionIcon.ForestAction.READ, "查看完整任务", "s374-read", () -> showFullTask = !showFullTask);
        stopButton = createActionButton(ForestActionIcon.ForestAction.STOP, "停止当前动作", "s374-stop", this::cancelAction);
        for (View button : new View[]{hearButton, readButton, stopButton}) {
            // The three header buttons share one row with the hint, which takes all remaining
            // width through its weight of 1.
            top.addView(button, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        }
        addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        boardView = new BoardView(context);
        boardView.setTag("s374-board");
        // The board starts at 235 dp; refreshState shrinks it to 150 dp whenever the option row is
        // shown.
        addView(boardView, new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(235)));
        promptView = createLabel("", 15);
        addView(promptView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        optionRow = new LinearLayout(context);
        addView(optionRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        refreshState();
    }

    /**
     * Actions need an existing scene, an interactive session and window focus all at once.
     */
    @Override public boolean isActionable() { return sceneState != null && sceneState.session.isInteractive() && sceneState.windowFocused; }
    @Override public View getResizableView() { return boardView; }
    @Override public Object currentState() { return sceneState.session.values(); }
    /**
     * Cancelling before detach bumps generation, so a callback still queued on the scheduler finds
     * a stale token and does nothing.
     */
    @Override public void onDetachedFromWindow() { cancelAction(); super.onDetachedFromWindow(); }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus aborts any running animation rather than letting it apply the action later.
        if (!hasFocus) cancelAction();
        refreshState();
    }

    @Override
    public void refreshState() {
        // A change of stage or of the values' string form cancels the animation and closes the
        // full task view. performAction calls this while resolving before the values change, so
        // its own animation survives this check.
        int nextStage = computeStageIndex();
        String values = sceneState.session.values().toString();
        if (nextStage != stageIndex || !values.equals(lastValues)) {
            cancelAction();
            stageIndex = nextStage;
            lastValues = values;
            showFullTask = false;
        }
        JSONArray actions = sceneState.currentNode().optJSONArray("actions");
        int actionCount = actions == null ? 0 : actions.length();
        // Action views are enabled only when the scene is interactive, idle, not playing and not
        // at a terminal node.
        boolean actionable = canInteract() && !resolving && !sceneState.isPlaying() && !sceneState.currentNode().optBoolean("terminal");
        // The first matching case wins: resolving, then no actions, then a rotate stage below 4,
        // then the default. For example, a rotate scene at stage 2 with one action shows the turn
        // hint.
        hintView.setText(resolving ? "看一看变化" : actionCount == 0 ? "做到了，点做好了" : isRotateKind() && stageIndex < 4 ? "点木块，向右转" : "点图来试试");
        hearButton.setEnabled(canInteract() && !resolving);
        readButton.setEnabled(canInteract() && !resolving);
        // INVISIBLE rather than GONE keeps the stop button's slot, so the header does not shift
        // when an animation starts or ends.
        stopButton.setVisibility(resolving ? View.VISIBLE : View.INVISIBLE);
        stopButton.setEnabled(canInteract() && resolving);
        promptView.setText(sceneState.getShortPrompt());
        promptView.setVisibility(showFullTask ? View.VISIBLE : View.GONE);
        boardView.setVisibility(showFullTask ? View.GONE : View.VISIBLE);
        optionRow.setVisibility(!showFullTask && actionCount > 1 ? View.VISIBLE : View.GONE);
        boardView.getLayoutParams().height = dpToPx(actionCount > 1 ? 150 : 235);
        // Every refresh discards the previous action views and their listeners and builds new
        // ones.
        boardView.removeAllViews();
        optionRow.removeAllViews();
        // Only the first two actions get views, because actionViews holds two slots. Unused slots
        // are reset to null, which BoardView.onLayout relies on.
        for (int index = 0; index < actionViews.length; index++) {
            actionViews[index] = null;
            if (index >= actionCount) continue;
            View actionView;
            // With two actions, each becomes an icon-and-label card in the option row. A single
            // action becomes a hotspot inside the board, sized later by BoardView.onLayout.
            if (actionCount > 1) {
                LinearLayout action = new LinearLayout(getContext());
                actionView = action;
                action.setOrientation(LinearLayout.VERTICAL);
                action.setGravity(Gravity.CENTER);
                action.setBackground(buildStateBackground());
                action.addView(new ActionIcon(getContext(), index), new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(58)));
                TextView label = createLabel(actionLabel(index), 14);
                label.setMinHeight(dpToPx(42));
                action.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                params.setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
                optionRow.addView(actionView, params);
            } else {
                TextView hotspot = createLabel(actionLabel(index), 14);
                actionView = hotspot;
                hotspot.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                hotspot.setPadding(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(4));
                boardView.addView(hotspot, new FrameLayout.LayoutParams(dpToPx(48), dpToPx(48)));
            }
            actionView.setTag("s374-action:" + index);
            actionView.setContentDescription(actionAt(index).optString("label"));
            actionView.setFocusable(true);
            actionView.setEnabled(actionable);
            final int actionIndex = index;
            // The view is checked again at click time because the scene may have changed since
            // this view was built.
            actionView.setOnClickListener(view -> {
                if (view.isEnabled() && canInteract()) performAction(actionIndex);
            });
            actionViews[index] = actionView;
        }
        boardView.setContentDescription(sceneState.getShortPrompt());
        boardView.requestLayout();
        boardView.invalidate();
    }

    /**
     * Returns null when the node has no actions array or when no object sits at that index.
     */
    public JSONObject actionAt(int index) {
        JSONArray actions = sceneState.currentNode().optJSONArray("actions");
        return actions == null ? null : actions.optJSONObject(index);
    }

    /**
     * Labels come from the scene kind and stage, not from the action data, except in the final
     * fallback. A rotate scene uses one label below stage 4, and a pair of answer labels from
     * stage 4 on. Other kinds use a fixed pair at stage 0 and a kind-specific pair at stage 3,
     * unless the kind is "sequence".
     */
    public String actionLabel(int index) {
        if (isRotateKind()) {
            if (stageIndex < 4) return "转一下";
            return index == 0 ? "能重合" : "不能重合";
        }
        if (stageIndex == 0) return index == 0 ? "竖着分" : "横着分";
        if (!sceneKind.equals("sequence") && stageIndex == 3) {
            if (sceneKind.equals("share")) return index == 0 ? "四等份" : "两等份";
            return index == 0 ? "两块" : "四块";
        }
        // The fallback scans the action's own label for keywords and maps it to one of four short
        // labels, defaulting to the last one.
        String label = actionAt(index).optString("label");
        return label.contains("拼回") ? "拼回去" : label.contains("四") ? "分成四块" : label.contains("横") ? "横着分" : "竖着分";
    }

    public boolean isRotateKind() { return sceneKind.equals("rotate"); }

    /**
     * Incrementing generation invalidates every outstanding frame and final callback that captured
     * the old value. The scheduler is also stopped, and any pressed state is cleared.
     */
    public void cancelAction() {
        generation++;
        resolving = false;
        pendingIndex = -1;
        animProgress = 0f;
        scheduler.stop();
        clearPress();
    }

    /**
     * The same guards as the actionable flag are repeated here, since this method is public and
     * can be called directly.
     */
    public void performAction(int actionIndex) {
        if (!canInteract() || resolving || sceneState.isPlaying() || sceneState.currentNode().optBoolean("terminal")) return;
        JSONObject action = actionAt(actionIndex);
        if (action == null) return;
        int target = action.optInt("to", -1);
        // An action without a non-negative "to" has nothing to animate, so it is applied and the
        // view redrawn immediately.
        if (target < 0) {
            sceneState.performAction(actionIndex);
            refreshState();
            return;
        }
        resolving = true;
        pendingIndex = actionIndex;
        animProgress = 0f;
        // The token captures this animation's generation. Any later cancel or refresh-triggered
        // cancel makes it stale.
        int token = ++generation;
        // Both the values object and its string are kept. The identity check catches a replaced
        // values object, and the string check catches one changed in place.
        Object startState = sceneState.session.values();
        String startValues = startState.toString();
        // Refreshing with resolving already true disables the actions, shows the stop button and
        // switches the hint before the first frame.
        refreshState();
        scheduler.schedule(900, new StageActionProgressConsumer(this, token, startState, startValues), () -> {
            if (token != generation) return;
            // Bumping again makes any frame delivered after this point fail its token check.
            generation++;
            resolving = false;
            // Only apply the action if the scene did not change while animating.
            if (!canInteract() || startState != sceneState.session.values() || !startValues.equals(sceneState.session.values().toString())) {
                pendingIndex = -1;
                animProgress = 0f;
                refreshState();
                return;
            }
            // The action is applied only after the animation, with the same session it started
            // from.
            sceneState.performAction(actionIndex);
            pendingIndex = -1;
            animProgress = 0f;
            refreshState();
        });
    }

    // Applies an animation frame only while the action it belongs to is still current.
    public static void onProgressUpdate(SpatialStageView view, int token, Object startState, String startValues, Float frame) {
        // The token and state checks match the final callback's, but a failed check here only
        // skips the frame; it does not end the animation.
        if (token != view.generation) return;
        if (!view.canInteract() || startState != view.sceneState.session.values() || !startValues.equals(view.sceneState.session.values().toString())) return;
        view.animProgress = frame;
        view.boardView.invalidate();
    }

    /**
     * The stage index is derived entirely from the config and current session values. It is
     * recomputed on every refresh rather than tracked incrementally.
     */
    public int computeStageIndex() {
        return SceneLayout.endNodeIndex(sceneState.config, sceneState.session.values());
    }

    /**
     * Maps a node's scene to a board kind. One piece gives 0 and four pieces give 3. Any other
     * count gives 1 when the first piece is narrower than it is tall, otherwise 2; for example, w
     * 0.5 and h 1.0 yield 1.
     */
    public int boardKind(int stage) {
        JSONArray scene = sceneState.config.optJSONArray("nodes").optJSONObject(stage).optJSONArray("scene");
        if (scene.length() == 1) return 0;
        if (scene.length() == 4) return 3;
        return scene.optJSONObject(0).optDouble("w") < scene.optJSONObject(0).optDouble("h") ? 1 : 2;
    }

    /**
     * Returns a cut inset of 0.05 when there is more than one piece and the first piece's x or y
     * lies within 0.001 of 0.32. For example, x = 0.3205 gives 0.05, while a single piece always
     * gives 0.
     */
    public float inset(int stage) {
        JSONArray scene = sceneState.config.optJSONArray("nodes").optJSONObject(stage).optJSONArray("scene");
        return (scene.length() > 1 && Math.abs(scene.optJSONObject(0).optDouble("x") - 0.32) < 0.001) || (scene.length() > 1 && Math.abs(scene.optJSONObject(0).optDouble("y") - 0.32) < 0.001) ? 0.05f : 0f;
    }

    /**
     * Draws the picture on one option card. It is hidden from accessibility because the card
     * carries the action's content description.
     */
    public final class ActionIcon extends View {
        public final int index;

        public ActionIcon(android.content.Context context, int index) {
            super(context);
            this.index = index;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override public void onDraw(Canvas canvas) {
            if (isRotateKind()) {
                // The card icon reuses the board's tile grid, fixed at 90 degrees and about a
                // fifth of the icon's height per cell.
                float size = getHeight() * 0.20f; boardView.drawTileGrid(canvas, getWidth() * 0.43f, getHeight() * 0.5f, size, 90f, false);
                Paint paint = boardView.paint; paint.setColor(index == 0 ? 0xff367957 : 0xff93602f); paint.setStrokeWidth(dpToPx(3)); paint.setStyle(Paint.Style.STROKE);
                if (index == 0) {
                    canvas.drawLine(getWidth() * 0.73f, getHeight() * 0.5f, getWidth() * 0.80f, getHeight() * 0.68f, paint);
                    canvas.drawLine(getWidth() * 0.80f, getHeight() * 0.68f, getWidth() * 0.91f, getHeight() * 0.30f, paint);
                } else {
                    canvas.drawLine(getWidth() * 0.76f, getHeight() * 0.30f, getWidth() * 0.90f, getHeight() * 0.70f, paint);
                    canvas.drawLine(getWidth() * 0.90f, getHeight() * 0.30f, getWidth() * 0.76f, getHeight() * 0.70f, paint);
                }
                // The paint is shared with BoardView, so its style is reset to FILL before
                // returning.
                paint.setStyle(Paint.Style.FILL); return;
            }
            // Picks the board kind shown on the card, matching actionLabel's pairs. At stage 0 the
            // cards show kinds 1 and 2, a "share" scene shows 3 then 1, and other kinds show 1
            // then 3.
            int kind = stageIndex == 0 ? (index == 0 ? 1 : 2) : sceneKind.equals("share") ? (index == 0 ? 3 : 1) : (index == 0 ? 1 : 3);
            float size = getHeight() * 0.78f;
            // The shape fills a centered square at 78% of the icon height, with a fixed small cut
            // inset of 0.035.
            boardView.drawShape(canvas, new RectF((getWidth() - size) / 2f, (getHeight() - size) / 2f, (getWidth() + size) / 2f, (getHeight() + size) / 2f), kind, 0.035f);
        }
    }

    public final class BoardView extends FrameLayout {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Six sprites are loaded once. Id 0 is the tile texture drawn inside every tile, and ids 1
         * to 4 are the row shown under a late "share" board.
         */
        public final Drawable[] sprites = new Drawable[6];

        public BoardView(android.content.Context context) {
            super(context);
            setWillNotDraw(false);
            for (int i = 0; i < sprites.length; i++) sprites[i] = new ResourceDrawable(context, "v374:" + i);
        }

        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth(), height = getHeight();
            float progress = resolving ? animProgress : 0f;
            if (isRotateKind()) {
                float size = Math.min(width * 0.095f, height * 0.19f);
                // Each stage adds a quarter turn, capped at 4 stages, and a terminal node forces
                // one quarter turn. While animating below stage 4, 90 × progress is added; for
                // example, stage 2 at progress 0.5 gives 225 degrees.
                float rotation = (sceneState.currentNode().optBoolean("terminal") ? 1 : Math.min(stageIndex, 4)) * 90f + (resolving && stageIndex < 4 ? 90f * progress : 0f);
                drawLabel(canvas, "你的木块", width * 0.26f, dpToPx(17)); drawLabel(canvas, "目标", width * 0.76f, dpToPx(17));
                float y = height * 0.51f; drawTileGrid(canvas, width * 0.28f, y, size, rotation, false);
                canvas.save(); canvas.translate(width * 0.78f, y);
                boolean mirrored = sceneState.config.optBoolean("mirror374");
                // When mirror374 is set, the target grid is flipped vertically around its own
                // center, because the translate happens first.
                if (mirrored) canvas.scale(1f, -1f);
                drawTileGrid(canvas, 0f, 0f, size, 90f, false); canvas.restore();
                // Four progress dots are drawn, with the dots for completed stages in the darker
                // green.
                for (int i = 0; i < 4; i++) { paint.setColor(i < stageIndex ? 0xff4d8c65 : 0xffdfd3af); canvas.drawCircle(width * (0.15f + i * 0.075f), height * 0.88f, dpToPx(4), paint); }
                return;
            }
            boolean showSprites = sceneKind.equals("share") && stageIndex >= 3;
            // The board side is the smaller of 62% of the width and a share of the height. The
            // height share drops from 78% to 57% to leave room for the sprite row.
            float side = Math.min(width * 0.62f, height * (showSprites ? 0.57f : 0.78f));
            RectF board = new RectF((width - side) / 2f, dpToPx(12), (width + side) / 2f, dpToPx(12) + side);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dpToPx(2)); paint.setColor(0xff75956b); canvas.drawRect(board, paint); paint.setStyle(Paint.Style.FILL);
            int kind = boardKind(stageIndex); float cutInset = inset(stageIndex);
            if (resolving) {
                // While resolving, pendingIndex points at a valid action. Its "to" node supplies
                // the kind and inset to interpolate toward.
                int target = actionAt(pendingIndex).optInt("to", stageIndex); int targetKind = boardKind(target); float targetInset = inset(target);
                // Moving to a single piece (kind 0) closes the current cut as progress rises. Any
                // other kind change switches shape at once and grows the target inset from zero.
                // The same kind blends linearly; for example, 0 to 0.05 at progress 0.4 gives
                // 0.02.
                if (kind != targetKind) { if (targetKind == 0) cutInset *= 1f - progress; else { kind = targetKind; cutInset = targetInset * progress; } }
                else cutInset = cutInset + (targetInset - cutInset) * progress;
            }
            drawShape(canvas, board, kind, cutInset);
            // The four sprites are centered at 12.5%, 37.5%, 62.5% and 87.5% of the width, each
            // 21% of the width wide.
            if (showSprites) for (int i = 0; i < 4; i++) { float center = width * (0.125f + i * 0.25f); float half = width * 0.105f; drawSprite(canvas, i + 1, new RectF(center - half, height * 0.65f, center + half, height * 0.97f)); }
        }

        @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Only a lone hotspot placed inside this board is positioned, because option cards
            // live in optionRow. The hotspot covers the left half for rotate scenes and otherwise
            // spans the width minus 16 dp on each side.
            View action = actionViews[0]; if (action == null || action.getParent() != this) return;
            int l = isRotateKind() ? 0 : dpToPx(16), r = isRotateKind() ? getWidth() / 2 : getWidth() - dpToPx(16), t = dpToPx(15), b = getHeight() - dpToPx(4);
            action.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY)); action.layout(l, t, r, b);
        }

        public void drawTile(Canvas canvas, RectF rect, int tile) {
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xffdfaf5c); canvas.drawRect(rect, paint);
            // The texture is drawn at 1.8 times the tile's larger side and clipped to the tile, so
            // each tile shows a cropped piece of it.
            int clip = canvas.save(); canvas.clipRect(rect); float size = Math.max(rect.width(), rect.height()) * 1.8f; float half = size / 2f;
            drawSprite(canvas, 0, new RectF(rect.centerX() - half, rect.centerY() - half, rect.centerX() + half, rect.centerY() + half)); canvas.restoreToCount(clip);
            // Tiles after the first get a translucent tint cycling by index modulo 4, which tells
            // neighbouring pieces apart.
            if (tile > 0) { paint.setColor(new int[]{0, 0x336a9f8b, 0x33739ed2, 0x33de8173}[tile % 4]); canvas.drawRect(rect, paint); }
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dpToPx(1)); paint.setColor(0xff976b39); canvas.drawRect(rect, paint); paint.setStyle(Paint.Style.FILL);
        }

        public void drawShape(Canvas canvas, RectF board, int kind, float cutInset) {
            int index = 0;
            // ShapeGeometry returns rectangles as fractions of the board, given as left, top,
            // right and bottom, which are scaled here into board pixels.
            for (float[] rect : ShapeGeometry.tileRects(kind, cutInset))
                drawTile(canvas, new RectF(board.left + rect[0] * board.width(), board.top + rect[1] * board.height(), board.left + rect[2] * board.width(), board.top + rect[3] * board.height()), index++);
        }

        public void drawTileGrid(Canvas canvas, float centerX, float centerY, float unit, float rotation, boolean mirror) {
            canvas.save(); canvas.translate(centerX, centerY); canvas.rotate(rotation); if (mirror) canvas.scale(1f, -1f);
            // Each grid offset becomes a unit square centered on that offset, inside the already
            // translated and rotated canvas.
            int index = 0; for (int[] item : ShapeGeometry.neighborOffsets(0, false)) drawTile(canvas, new RectF((item[0] - 0.5f) * unit, (item[1] - 0.5f) * unit, (item[0] + 0.5f) * unit, (item[1] + 0.5f) * unit), index++); canvas.restore();
        }

        public void drawLabel(Canvas canvas, String label, float x, float y) { paint.setColor(0xff665034); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(dpToPx(13)); canvas.drawText(label, x, y, paint); }
        /**
         * Sprite bounds are rounded to whole pixels, and the id must be within the six loaded
         * sprites.
         */
        public void drawSprite(Canvas canvas, int id, RectF rect) { Drawable drawable = sprites[id]; drawable.setBounds(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom)); drawable.draw(canvas); }
    }
}
