/*
 * Builds an interactive stage for a JSON-driven scene: a header with a hint and hear, read and
 * stop buttons, a drawn board, a hidden full-prompt text and a row of choice cards. refreshState
 * rebuilds these widgets from the current node whenever called, turning its actions into two cards
 * under the board or into docks placed on the board. performAction either applies an action at
 * once or runs a timed animation whose progress BoardView paints before the action is applied. A
 * generation counter shared by resetAnimation, performAction and setProgressIfCurrent drops
 * callbacks from stopped or superseded runs.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Animation state lives on the outer view, and every drawing method reads animating, activeAction
 * and drawSprite directly rather than taking them as arguments.
 */
public final class StructureStageView extends ActionPanelLayout {
    public final SceneLayout sceneState;
    public final String sceneKind;
    /**
     * Sprites are picked by index 0..5 throughout; drawSpriteAt's native-size table has one row
     * per index, so both must keep the same length.
     */
    public final Drawable[] sprites = new Drawable[6];
    public final TextView hintText;
    public final ImageButton hearButton;
    public final ImageButton readButton;
    public final ImageButton stopButton;
    public final BoardView board;
    public final TextView descriptionText;
    public final LinearLayout actionRow;
    /**
     * Holds the views of at most the first two actions; refreshState clears and refills it, and
     * BoardView.onLayout positions only the entries whose parent is the board.
     */
    public final View[] actionViews = new View[2];
    /**
     * resetAnimation stops this timer and performAction starts it.
     */
    public GameExperienceView.Scheduler scheduler = new GameExperienceView.AnimatorScheduler();
    public boolean animating;
    public boolean readMode;
    /**
     * Animation progress, written by setProgressIfCurrent and read by the board only while
     * animating; reset to 0 on every stop or finish.
     */
    public float drawSprite;
    /**
     * Index of the action being animated, or -1 when idle; the board reads that action's target
     * node only while animating.
     */
    public int activeAction = -1;
    /**
     * lastState and lastStateKey hold the state index and text form of the session values last
     * seen by refreshState; a change in either counts as a new state.
     */
    public int lastState = -1;
    public String lastStateKey = "";
    /**
     * Bumped on every reset, start and finish; a scheduled run remembers the value it started with
     * and acts only while the two still match.
     */
    public int generation;

    public StructureStageView(Context context, SceneLayout state) {
        super(context);
        sceneState = state;
        // optString yields an empty string when the key is absent, so sceneKind is never null and
        // unknown kinds fall to the default drawing branches.
        sceneKind = state.config.optString("sceneKind377");
        setTag("structure377-stage");
        // Sprites are loaded by the names "v377:0" to "v377:5".
        for (int i = 0; i < sprites.length; i++) sprites[i] = new ResourceDrawable(context, "v377:" + i);

        LinearLayout actionHeader = new LinearLayout(context);
        actionHeader.setGravity(Gravity.CENTER_VERTICAL);
        hintText = createLabel("点图来试试", 12);
        actionHeader.addView(hintText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        hearButton = createActionButton(ForestActionIcon.ForestAction.HEAR, "听当前任务", "s377-hear", sceneState::speakPrompt);
        // Toggles between the drawn board and the full prompt text; refreshState applies readMode
        // to the visibilities.
        readButton = createActionButton(ForestActionIcon.ForestAction.READ, "查看完整任务", "s377-read", () -> readMode = !readMode);
        stopButton = createActionButton(ForestActionIcon.ForestAction.STOP, "停止当前操作", "s377-stop", this::resetAnimation);
        for (View button : new View[]{hearButton, readButton, stopButton}) {
            // Each header button gets a 48dp square touch target.
            actionHeader.addView(button, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        }
        addView(actionHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        board = new BoardView(context);
        board.setTag("s377-board");
        // Starts 220dp tall; refreshState shrinks it to 125dp when two choice cards take space
        // below.
        addView(board, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(220)));

        descriptionText = createLabel("", 15);
        addView(descriptionText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        actionRow = new LinearLayout(context);
        addView(actionRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // All final views must be assigned before this call, since refreshState touches each of
        // them.
        refreshState();
    }

    /**
     * Actions need an interactive session and a focused window.
     */
    @Override public boolean isActionable() { return sceneState != null && sceneState.session.isInteractive() && sceneState.windowFocused; }
    @Override public View getResizableView() { return board; }
    /**
     * The session values object is the state; refreshState and the animation callbacks compare
     * both its identity and its toString.
     */
    @Override public Object currentState() { return sceneState.session.values(); }
    @Override public void onDetachedFromWindow() {
        // Stopping first bumps the generation, so pending scheduler callbacks become no-ops once
        // the view leaves the window.
        resetAnimation();
        super.onDetachedFromWindow();
    }
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus cancels a running animation; refreshing in both cases updates which buttons
        // are enabled.
        if (!hasWindowFocus) resetAnimation();
        refreshState();
    }

    /**
     * Rebuilds every dynamic widget on each call: detects a state change, updates the header, then
     * recreates all action views.
     */
    @Override public void refreshState() {
        int state = getStateIndex();
        String key = currentState().toString();
        // performAction calls this right after starting an animation while the state is still
        // unchanged, so a running animation survives this check; only a real state change cancels
        // it and leaves read mode.
        if (state != lastState || !key.equals(lastStateKey)) {
            resetAnimation();
            lastState = state;
            lastStateKey = key;
            readMode = false;
        }
        // Controls are usable only when interaction is allowed, nothing is animating and the
        // prompt is not playing.
        boolean available = canInteract() && !animating && !sceneState.isPlaying();
        int count = getActionCount();
        // Hint cases: animating; no actions; one action (a fixed text for a load motion, else the
        // node's first label); two or more actions.
        hintText.setText(animating ? "观察变化" : count == 0 ? "点做好了" : count == 1 ? (getMotion().equals("load") ? "点木箱" : sceneState.currentNode().optJSONArray("labels377").optString(0)) : "点图选择");
        hearButton.setEnabled(available);
        readButton.setEnabled(available);
        // INVISIBLE rather than GONE keeps the stop button's slot, so the header does not shift
        // when an animation starts.
        stopButton.setVisibility(animating ? View.VISIBLE : View.INVISIBLE);
        stopButton.setEnabled(canInteract() && animating);
        descriptionText.setText(sceneState.getShortPrompt());
        descriptionText.setVisibility(readMode ? View.VISIBLE : View.GONE);
        board.setVisibility(readMode ? View.GONE : View.VISIBLE);
        ViewGroup.LayoutParams boardParams = board.getLayoutParams();
        // Mutates the existing params; the requestLayout at the end applies the new height, for
        // example 125dp when count is 2.
        boardParams.height = dpToPx(count == 2 ? 125 : 220);
        // The card row shows only with exactly two actions and outside read mode.
        actionRow.setVisibility(readMode || count != 2 ? View.GONE : View.VISIBLE);
        actionRow.removeAllViews();
        // The board's only children are docks added below; everything else on it is painted in
        // onDraw.
        board.removeAllViews();
        for (int i = 0; i < actionViews.length; i++) {
            actionViews[i] = null;
            // Actions past the second get no view because actionViews has two slots.
            if (i >= count) continue;
            String label = sceneState.currentNode().optJSONArray("labels377").optString(i);
            View button;
            // Two actions become cards with an icon and label in the row; any other count gets
            // empty docks over the board that BoardView.onLayout places at the anchor.
            if (count == 2) {
                LinearLayout card = new LinearLayout(getContext());
                card.setOrientation(LinearLayout.VERTICAL);
                card.setGravity(Gravity.CENTER);
                card.setBackground(buildStateBackground());
                card.addView(new IconView(getContext(), i), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(54)));
                TextView text = createLabel(label, 14);
                text.setMinHeight(dpToPx(48));
                card.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Zero width with weight 1 splits the row evenly between the two cards.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                params.setMargins(dpToPx(4), dpToPx(3), dpToPx(4), dpToPx(3));
                actionRow.addView(card, params);
                button = card;
            } else {
                TextView dockButton = createLabel("", 13);
                dockButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                dockButton.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), 0);
                // This 84x78dp size must match the size BoardView.onLayout measures and lays out.
                board.addView(dockButton, new FrameLayout.LayoutParams(dpToPx(84), dpToPx(78)));
                button = dockButton;
            }
            button.setTag("s377-action:" + i);
            // The spoken description comes from the action's own label field, not from labels377.
            button.setContentDescription(getAction(i).optString("label"));
            button.setFocusable(true);
            button.setEnabled(available);
            final int actionIndex = i;
            button.setOnClickListener(v -> {
                // Re-checked at click time because the state can change between building the view
                // and the tap.
                if (canInteract() && v.isEnabled()) performAction(actionIndex);
            });
            actionViews[i] = button;
        }
        board.setContentDescription(sceneState.getShortPrompt());
        board.requestLayout();
        board.invalidate();
    }

    /**
     * optJSONObject yields null for an index past the end of the actions array.
     */
    public JSONObject getAction(int index) { return sceneState.currentNode().optJSONArray("actions").optJSONObject(index); }
    public int getActionCount() {
        JSONArray actions = sceneState.currentNode().optJSONArray("actions");
        // A node without an actions array counts as having zero actions.
        return actions == null ? 0 : actions.length();
    }
    public int getStateIndex() { return SceneLayout.endNodeIndex(sceneState.config, sceneState.session.values()); }
    public JSONObject nodeAt(int index) { return sceneState.config.optJSONArray("nodes").optJSONObject(index); }
    // Without a running action and unless exactly one action is offered, the scene is a choice.
    public String getMotion() {
        if (!animating && getActionCount() != 1) return "choose";
        // While animating this is the running action's motion; otherwise it is the single offered
        // action's motion.
        return getAction(animating ? activeAction : 0).optString("motion377");
    }

    public void resetAnimation() {
        // Bumping the generation first invalidates pending progress and end callbacks of any
        // earlier run.
        generation += 1;
        animating = false;
        activeAction = -1;
        drawSprite = 0f;
        scheduler.stop();
        clearPress();
    }

    public void performAction(int actionIndex) {
        if (!canInteract() || animating || sceneState.isPlaying()) return;
        // Terminal nodes accept no further actions.
        if (sceneState.currentNode().optBoolean("terminal")) return;
        // An action without a target node ("to" defaulting to -1) is applied immediately with no
        // animation.
        if (getAction(actionIndex).optInt("to", -1) < 0) {
            sceneState.performAction(actionIndex);
            refreshState();
            return;
        }
        animating = true;
        activeAction = actionIndex;
        drawSprite = 0f;
        // The token is the new generation, for example generation 4 gives token 5, and every later
        // reset or finish moves past it.
        int animationToken = ++generation;
        // Captures the session values object and its text so the end callback can detect a change
        // by identity or content.
        Object finalState = currentState();
        String finalKey = finalState.toString();
        // This refresh disables the controls and shows stop; because animating is now set,
        // getMotion below reads the active action and picks 1200 ms for a load motion, 800 ms
        // otherwise.
        refreshState();
        // The token discards callbacks from runs that were stopped or replaced.
        scheduler.schedule(getMotion().equals("load") ? 1200 : 800,
                value -> setProgressIfCurrent(this, animationToken, finalState, finalKey, value),
                () -> {
                    // A stale end callback from a stopped or replaced run does nothing.
                    if (animationToken != generation) return;
                    // Moves past the token so any late progress callback of this run is dropped.
                    generation += 1;
                    animating = false;
                    // If interaction became unavailable or the state changed during the run, the
                    // action is dropped and the view only resets.
                    if (!canInteract() || finalState != currentState() || !finalKey.equals(currentState().toString())) {
                        activeAction = -1;
                        drawSprite = 0f;
                        refreshState();
                        return;
                    }
                    // The action is applied only after the animation completes, and the following
                    // refresh sees the new state.
                    sceneState.performAction(actionIndex);
                    activeAction = -1;
                    drawSprite = 0f;
                    refreshState();
                });
    }

    /**
     * Non-liquid drawing stretches the sprite's bounds to the target; liquid drawing keeps native
     * bounds and scales the canvas, for example a 262.5x62 target for sprite 0 gives scale 0.5 on
     * both axes.
     */
    public void drawSpriteAt(Canvas canvas, int index, RectF target, boolean liquid) {
        Drawable sprite = sprites[index];
        if (!liquid) {
            sprite.setBounds(Math.round(target.left), Math.round(target.top),
                    Math.round(target.right), Math.round(target.bottom));
            sprite.draw(canvas);
            return;
        }
        // Native size of each sprite; the drawable is scaled from it into the target.
        int[][] sizes = {{525,124},{124,368},{431,166},{298,289},{332,486},{290,438}};
        // save and restore confine the translate and scale to this sprite.
        canvas.save();
        canvas.translate(target.left, target.top);
        canvas.scale(target.width() / sizes[index][0], target.height() / sizes[index][1]);
        sprite.setBounds(0, 0, sizes[index][0], sizes[index][1]);
        sprite.draw(canvas);
        canvas.restore();
    }

    /**
     * Applies a progress value only if the run is still current, interaction is allowed and the
     * state is unchanged by identity and text; after a stop the generation differs, so the value
     * is ignored.
     */
    public static void setProgressIfCurrent(StructureStageView view, int generation, Object state, String key, Float progress) {
        if (generation != view.generation || !view.canInteract() || state != view.currentState() || !key.equals(view.currentState().toString())) return;
        view.drawSprite = progress;
        // Only the board repaints; the header keeps its animating look until the run finishes.
        view.board.invalidate();
    }

    /**
     * Paints the whole scene on its own canvas; its only child views are the action docks.
     */
    public final class BoardView extends FrameLayout {
        /**
         * Shared by all draw helpers; any helper that switches to stroke style or a path effect
         * restores fill style and no effect before returning.
         */
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public BoardView(Context context) {
            super(context);
            // FrameLayout skips onDraw by default, so drawing must be enabled explicitly.
            setWillNotDraw(false);
        }

        /**
         * Turns a center and size given as fractions of the board into pixels; with a 400x220
         * board, (0.5, 0.5, 0.2, 0.2) gives 160,88 to 240,132.
         */
        public RectF normalizedRect(float cx, float cy, float w, float h) {
            return new RectF((cx - w / 2f) * getWidth(), (cy - h / 2f) * getHeight(), (cx + w / 2f) * getWidth(), (cy + h / 2f) * getHeight());
        }

        /**
         * value holds center x, center y, width and height as fractions, in that order.
         */
        public void drawSprite(Canvas canvas, int index, float[] value) {
            drawSpriteAt(canvas, index, normalizedRect(value[0], value[1], value[2], value[3]), true);
        }

        public void drawLabel(Canvas canvas, String text, float xRatio, float yRatio) {
            paint.setColor(0xff665031);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(dpToPx(11));
            canvas.drawText(text, xRatio * getWidth(), yRatio * getHeight(), paint);
        }

        /**
         * The height fraction 0.17*width/height makes the pin square in pixels; on a 400x220 board
         * both sides are 68px.
         */
        public void drawPinMarker(Canvas canvas, float yRatio) {
            drawSpriteAt(canvas, 3, normalizedRect(0.5f, yRatio, 0.17f, 0.17f * getWidth() / getHeight()),
                    false);
        }

        /**
         * Anchors the dock and the dashed hint; a load motion takes precedence over every scene
         * kind.
         */
        public float[] getAnchor() {
            if (getMotion().equals("load")) return new float[]{0.5f, 0.12f};
            if (sceneKind.equals("tower")) return new float[]{0.84f, 0.35f};
            if (sceneKind.equals("maintenance")) return new float[]{0.23f, 0.46f};
            if (sceneKind.equals("handoff") && getStateIndex() == 1) return new float[]{0.82f, 0.16f};
            return new float[]{0.5f, 0.36f};
        }

        /**
         * Builds a band between the arch profile offset to 0.42 and to 0.5 of the height, sampled
         * at 41 points, clips sprite 0 to it and outlines it.
         */
        public void drawClipPath(Canvas canvas, float left, float right, float lift) {
            float[] ends = SceneJsonHelper.supportEnds(left, right, lift);
            Path path = new Path();
            for (int i = 0; i <= 40; i += 1) {
                float x = ends[0] + (ends[1] - ends[0]) * i / 40f;
                float y = 0.42f + SceneJsonHelper.archProfile(x, left, right, lift);
                if (i == 0) path.moveTo(x * getWidth(), y * getHeight());
                else path.lineTo(x * getWidth(), y * getHeight());
            }
            // The lower edge runs back right to left so the closed outline does not cross itself.
            for (int i = 40; i >= 0; i -= 1) {
                float x = ends[0] + (ends[1] - ends[0]) * i / 40f;
                float y = 0.5f + SceneJsonHelper.archProfile(x, left, right, lift);
                path.lineTo(x * getWidth(), y * getHeight());
            }
            path.close();
            canvas.save();
            canvas.clipPath(path);
            // The sprite's bottom edge moves down with lift so the bent band stays covered.
            drawSpriteAt(canvas, 0, new RectF(ends[0] * getWidth(), 0.42f * getHeight(),
                    ends[1] * getWidth(), (0.5f + lift) * getHeight()), true);
            canvas.restore();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xff98632c);
            paint.setStrokeWidth(dpToPx(1));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        public void drawScene(Canvas canvas) {
            int stateIndex = getStateIndex();
            // While idle the target node equals the current one, so every interpolation below
            // returns the static values.
            int toState = animating ? getAction(activeAction).optInt("to") : stateIndex;
            JSONObject state = nodeAt(stateIndex);
            JSONObject finalNode = nodeAt(toState);
            float value = animating ? drawSprite : 0f;
            boolean load = animating && getMotion().equals("load");
            // A load motion spends the first 55% of progress lowering the pin and the rest moving
            // the structure; value 0.775 gives 0.5, value 0.3 clamps to 0.
            float progress = load ? Math.max(0f, (value - 0.55f) / 0.45f) : value;
            float[] supports = SceneJsonHelper.readBridgeSupports(state);
            float[] targetSupports = SceneJsonHelper.readBridgeSupports(finalNode);
            float left = SceneJsonHelper.lerp(supports[0], targetSupports[0], progress);
            float right = SceneJsonHelper.lerp(supports[1], targetSupports[1], progress);
            paint.setColor(0xffcae7e5);
            canvas.drawRoundRect(normalizedRect(0.5f, 0.74f, 0.86f, 0.23f), dpToPx(10), dpToPx(10), paint);
            paint.setColor(0xff8dc7cb);
            paint.setStrokeWidth(dpToPx(1));
            for (int i = 0; i < 3; i += 1) canvas.drawLine(0.16f * getWidth(), (0.7f + i * 0.045f) * getHeight(),
                    0.84f * getWidth(), (0.7f + i * 0.045f) * getHeight(), paint);
            // Both posts use sprite 1, drawn at the interpolated support positions.
            drawSprite(canvas, 1, new float[]{left, 0.675f, 0.12f, 0.35f});
            drawSprite(canvas, 1, new float[]{right, 0.675f, 0.12f, 0.35f});
            // Lift is 1 for a node with an amber block and 0 otherwise, blended by progress.
            float fromLift = SceneJsonHelper.hasAmberBlock(state) ? 1f : 0f;
            float toLift = SceneJsonHelper.hasAmberBlock(finalNode) ? 1f : 0f;
            float lift = SceneJsonHelper.lerp(fromLift, toLift, progress);
            // The span kind bends a clipped deck; the others draw two deck halves rotating about
            // each support, the left by 22 and the right by -32 degrees at full lift, so lift 0.5
            // gives 11 degrees on the left.
            if (sceneKind.equals("span")) drawClipPath(canvas, left, right, lift * 0.14f);
            else {
                float pivotY = 0.46f * getHeight();
                float leftCenter = left * getWidth();
                canvas.save();
                canvas.rotate(lift * 22f, leftCenter, pivotY);
                drawSpriteAt(canvas, 0, normalizedRect(0.32f, 0.46f, 0.36f, 0.08f), true);
                canvas.restore();
                canvas.save();
                canvas.rotate(-32f * lift, right * getWidth(), pivotY);
                drawSpriteAt(canvas, 0, normalizedRect(0.68f, 0.46f, 0.36f, 0.08f), true);
                canvas.restore();
            }
            // findSupportX gives a negative value when a node has no plank.
            float fromPlank = SceneJsonHelper.findSupportX(state);
            float toPlank = SceneJsonHelper.findSupportX(finalNode);
            // In maintenance scenes from state 2 on, the plank stays fixed at 0.23.
            if (sceneKind.equals("maintenance") && stateIndex >= 2) {
                fromPlank = toPlank = 0.23f;
            }
            if (fromPlank >= 0 || toPlank >= 0) {
                float plankX = fromPlank >= 0 ? fromPlank : toPlank;
                boolean removing = sceneKind.equals("maintenance") && stateIndex < 2;
                // A plank appearing fades in and one disappearing fades out; with value 0.25 an
                // appearing plank gets alpha round(0.25*255) = 64.
                float opacity = fromPlank < 0 ? value : toPlank < 0 ? 1f - value : 1f;
                canvas.save();
                // Being removed, the plank tilts from -12 degrees back toward level as value
                // grows.
                if (removing) canvas.rotate(-12f * (1f - value), plankX * getWidth(), 0.46f * getHeight());
                sprites[2].setAlpha(Math.round(opacity * 255f));
                drawSpriteAt(canvas, 2, normalizedRect(plankX, 0.46f, 0.16f, 0.17f / 2f), true);
                // The alpha is restored because sprites[2] is also drawn by the icons and other
                // scenes.
                sprites[2].setAlpha(255);
                canvas.restore();
                if (removing) {
                    paint.setColor(0xffbd7854);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(2));
                    canvas.drawCircle(plankX * getWidth(), 0.46f * getHeight(), dpToPx(16), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            // The pin shows when the state has box art or an amber block, or when a load motion is
            // running or offered.
            boolean pinVisible = SceneJsonHelper.hasBoxArt(state) || SceneJsonHelper.hasAmberBlock(state)
                    || (load || getMotion().equals("load"));
            if (pinVisible) {
                // pinReady is the top fraction that seats the square pin's bottom at 0.42; on a
                // 400x220 board, (92.4 - 34) / 220 is about 0.265.
                float pinReady = (0.42f * getHeight() - getWidth() * 0.17f / 2f) / getHeight();
                float pinY = SceneJsonHelper.hasBoxArt(state) || SceneJsonHelper.hasAmberBlock(state) ? pinReady : 0.12f;
                // During a load, the pin descends from 0.12 to pinReady over the first 55% of
                // value.
                if (load) pinY = SceneJsonHelper.lerp(0.12f, pinReady, Math.min(1f, value / 0.55f));
                // The pin rides the deck: 0.14 per unit of lift for span, 0.34 otherwise.
                if (lift > 0f) pinY += sceneKind.equals("span") ? lift * 0.14f : lift * 0.34f;
                drawPinMarker(canvas, pinY);
            }
            // A measuring line joins the supports near the bottom, with short ticks at both ends.
            if (sceneKind.equals("span")) {
                paint.setColor(0xff887453);
                paint.setStrokeWidth(dpToPx(1));
                canvas.drawLine(left * getWidth(), 0.92f * getHeight(), right * getWidth(), 0.92f * getHeight(), paint);
                float[] anchors = {left, right};
                for (float anchor : anchors) canvas.drawLine(anchor * getWidth(), 0.89f * getHeight(),
                        anchor * getWidth(), 0.95f * getHeight(), paint);
            }
            if (sceneKind.equals("handoff")) {
                drawSpriteAt(canvas, 5, normalizedRect(0.85f, 0.18f, 0.2f, 0.3f), false);
                // The basket counts as ready from state 2 on, or past halfway through an animation
                // from state 1, and only then are the side labels drawn under the supports.
                boolean basketReady = stateIndex >= 2 || (animating && stateIndex == 1 && value > 0.5f);
                if (basketReady) {
                    paint.setColor(0xff347e64);
                    canvas.drawCircle(0.817f * getWidth(), 0.19f * getHeight(), dpToPx(3), paint);
                    canvas.drawCircle(0.883f * getWidth(), 0.19f * getHeight(), dpToPx(3), paint);
                    drawLabel(canvas, "左", left, 0.97f);
                    drawLabel(canvas, "右", right, 0.97f);
                }
            }
        }

        /**
         * Blends the four block rects of the current and target stages; blocks 1 and 2 use the
         * post sprite, the others the deck sprite.
         */
        public void drawTower(Canvas canvas) {
            float[][] source = SceneJsonHelper.stageRects(getStateIndex());
            float[][] target = animating ? SceneJsonHelper.stageRects(getAction(activeAction).optInt("to")) : source;
            // During a load motion the blocks stay at the source stage and only the pin moves.
            float value = animating && !getMotion().equals("load") ? drawSprite : 0f;
            for (int i = 0; i < 4; i += 1) {
                float[] current = new float[4];
                for (int j = 0; j < 4; j += 1) current[j] = SceneJsonHelper.lerp(source[i][j], target[i][j], value);
                drawSprite(canvas, i == 1 || i == 2 ? 1 : 0, current);
            }
            // A fixed row of four dots with a count label.
            for (int i = 0; i < 4; i += 1) {
                paint.setColor(0xff39825f);
                canvas.drawCircle((0.07f + i * 0.045f) * getWidth(), 0.1f * getHeight(), dpToPx(3), paint);
            }
            drawLabel(canvas, "4 块", 0.14f, 0.23f);
            // The pin appears from stage 2: at stage 2 it follows load progress from 0.09 down to
            // the seated position, and from stage 3 on it stays seated.
            if (getStateIndex() >= 2) {
                float arrived = (0.295f * getHeight() - getWidth() * 0.17f / 2f) / getHeight();
                float pinY = getStateIndex() < 3
                        ? SceneJsonHelper.lerp(0.09f, arrived, animating && getMotion().equals("load") ? drawSprite : 0f)
                        : arrived;
                drawPinMarker(canvas, pinY);
            }
        }

        /**
         * Places each board-hosted dock centered on the anchor with its top 24dp above it, kept
         * inside the board; at density 2 on a 400x220 board with anchor 0.5,0.36 the dock sits at
         * left 116 and top 31.
         */
        @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
            for (View actionView : actionViews) {
                if (actionView == null || actionView.getParent() != this) continue;
                int actionWidth = dpToPx(84);
                int actionHeight = dpToPx(78);
                float[] anchor = getAnchor();
                int left = Math.round(anchor[0] * getWidth()) - actionWidth / 2;
                int top = Math.max(0, Math.round(anchor[1] * getHeight()) - dpToPx(24));
                left = Math.max(0, Math.min(getWidth() - actionWidth, left));
                top = Math.min(getHeight() - actionHeight, top);
                // Each dock is measured to its exact size before layout.
                actionView.measure(MeasureSpec.makeMeasureSpec(actionWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(actionHeight, MeasureSpec.EXACTLY));
                actionView.layout(left, top, left + actionWidth, top + actionHeight);
            }
        }

        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The backdrop sprite sits top right for tower scenes and top left for all others.
            drawSpriteAt(canvas, 4, normalizedRect(sceneKind.equals("tower") ? 0.9f : 0.1f,
                    0.19f, 0.18f, 0.32f), false);
            if (sceneKind.equals("tower")) drawTower(canvas);
            else drawScene(canvas);
            // With one action and no animation, a dashed rounded square marks where to tap.
            if (getActionCount() == 1 && !animating) {
                float[] anchor = getAnchor();
                paint.setColor(0xff5c9576);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(1.4f));
                paint.setPathEffect(new DashPathEffect(new float[]{dpToPx(4), dpToPx(4)}, 0));
                float pathRadius = dpToPx(29);
                float targetX = anchor[0] * getWidth();
                float targetY = anchor[1] * getHeight();
                canvas.drawRoundRect(new RectF(targetX - pathRadius, targetY - pathRadius,
                        targetX + pathRadius, targetY + pathRadius), dpToPx(12), dpToPx(12), paint);
                // The path effect and style are cleared so later fills on the shared paint are
                // solid.
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * Draws the icon of one choice card, chosen by the name at index in the node's icons377 array.
     */
    public final class IconView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int index;

        public IconView(Context context, int index) {
            super(context);
            this.index = index;
            // Hidden from accessibility because the enclosing card already carries the action's
            // description.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Unlike normalizedRect, x and y here are the top-left corner, as fractions of this view.
         */
        public void drawSpriteIn(Canvas canvas, int sprite, float x, float y, float w, float h) {
            drawSpriteAt(canvas, sprite, new RectF(x * getWidth(), y * getHeight(),
                    (x + w) * getWidth(), (y + h) * getHeight()), false);
        }

        @Override public void onDraw(Canvas canvas) {
            // optString gives an empty string for a missing entry, which falls to the default
            // drawing at the end.
            String icon = sceneState.currentNode().optJSONArray("icons377").optString(index);
            if (icon.equals("clip")) drawSpriteIn(canvas, 2, 0.18f, 0.2f, 0.64f, 0.6f);
            else if (icon.equals("load")) drawSpriteIn(canvas, 3, 0.28f, 0.05f, 0.44f, 0.9f);
            else if (icon.equals("plan")) {
                drawSpriteIn(canvas, 5, 0.25f, 0f, 0.5f, 1f);
                paint.setColor(0xff488364); paint.setStrokeWidth(dpToPx(2));
                canvas.drawLine(0.39f * getWidth(), 0.7f * getHeight(), 0.39f * getWidth(), 0.47f * getHeight(), paint);
                canvas.drawLine(0.61f * getWidth(), 0.7f * getHeight(), 0.61f * getWidth(), 0.47f * getHeight(), paint);
                canvas.drawLine(0.34f * getWidth(), 0.45f * getHeight(), 0.66f * getWidth(), 0.45f * getHeight(), paint);
            } else if (icon.equals("color")) {
                paint.setColor(0xffb7679c);
                canvas.drawCircle(0.5f * getWidth(), 0.5f * getHeight(), Math.min(getWidth(), getHeight()) * 0.32f, paint);
            } else if (icon.equals("span")) {
                drawSpriteIn(canvas, 1, 0.1f, 0.1f, 0.15f, 0.8f);
                drawSpriteIn(canvas, 1, 0.75f, 0.1f, 0.15f, 0.8f);
                paint.setColor(0xff487d64); paint.setStrokeWidth(dpToPx(2));
                canvas.drawLine(0.3f * getWidth(), 0.5f * getHeight(), 0.7f * getWidth(), 0.5f * getHeight(), paint);
            } else if (icon.equals("change")) {
                drawSpriteIn(canvas, 0, 0.06f, 0.14f, 0.62f, 0.4f);
                drawSpriteIn(canvas, 3, 0.62f, 0.4f, 0.32f, 0.6f);
            } else if (icon.equals("wide")) drawSpriteIn(canvas, 0, 0.08f, 0.45f, 0.84f, 0.4f);
            else if (icon.equals("tall")) drawSpriteIn(canvas, 1, 0.38f, 0.05f, 0.24f, 0.9f);
            else if (icon.equals("budget")) {
                drawSpriteIn(canvas, 3, 0.55f, 0.08f, 0.35f, 0.84f);
                for (int i = 0; i < 4; i += 1) {
                    paint.setColor(0xff478366);
                    // A 2x2 grid: i%2 picks the column and i/2 the row, so i = 3 lands at 0.29,
                    // 0.7.
                    canvas.drawCircle((0.14f + i % 2 * 0.15f) * getWidth(),
                            (0.3f + i / 2 * 0.4f) * getHeight(), dpToPx(4), paint);
                }
            } else if (icon.equals("record")) {
                drawSpriteIn(canvas, 5, 0.1f, 0f, 0.38f, 1f);
                drawSpriteIn(canvas, 2, 0.5f, 0.1f, 0.38f, 0.4f);
                drawSpriteIn(canvas, 3, 0.55f, 0.55f, 0.28f, 0.4f);
            } else if (icon.equals("forever")) {
                // Text alignment and size change only this icon's own paint.
                paint.setColor(0xff8f673d); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(dpToPx(37));
                canvas.drawText("∞", 0.5f * getWidth(), 0.72f * getHeight(), paint);
            } else {
                // Any unrecognised icon name draws a deck and a post.
                drawSpriteIn(canvas, 0, 0.03f, 0.1f, 0.55f, 0.38f);
                drawSpriteIn(canvas, 1, 0.6f, 0.45f, 0.32f, 0.5f);
            }
        }
    }
}
