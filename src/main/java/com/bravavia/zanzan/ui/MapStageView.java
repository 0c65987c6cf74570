/*
 * Builds one interactive map stage: a top row with a hint label and hear, read and stop buttons, a
 * painted board, a full-task text and a row for option cards, all driven by the current node of
 * model.config and the session values. refreshState rebuilds every action view from the current
 * node's actions; it runs after construction, on focus changes and after each action.
 * performAction either hands a choice straight to the model or, when the action has a non-negative
 * "to", runs a timed animation whose frames set progress and repaint BoardView before the model
 * applies the action. frameToken, animating, pendingAction and progress are shared by the
 * scheduler callbacks and the drawing code in IconView and BoardView, and resetAnimation cancels a
 * run.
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
 * Children are added in this order with LinearLayout.LayoutParams: top row, board, status text,
 * action row; canInteract, createLabel, createActionButton, dpToPx, clearPress and
 * buildStateBackground are inherited from ActionPanelLayout.
 */
public final class MapStageView extends ActionPanelLayout {
    /**
     * Duration passed to timer.schedule for every animated action.
     */
    private static final int ANIMATION_MS = 1200;

    /**
     * Created once in the constructor with keys "v378:0" to "v378:5"; drawIcon indexes this array
     * directly, so every icon index used by the drawing code must stay within 0..5.
     */
    public final Drawable[] iconDrawables = new Drawable[6];
    /**
     * Slot i holds the view for action i, or null when the current node has fewer actions;
     * BoardView.onLayout reads it to position the overlay.
     */
    public final View[] actionViews = new View[2];
    public final SceneLayout model;
    public final String sceneKind;
    public final BoardView boardView;
    public final ImageButton hearButton;
    public final ImageButton readButton;
    public final ImageButton stopButton;
    public final TextView statusText;
    public final LinearLayout actionRow;
    public final TextView hintText;

    /**
     * Replaceable scheduler; resetAnimation stops it, but the callbacks also guard themselves
     * through frameToken.
     */
    public GameExperienceView.Scheduler timer = new GameExperienceView.AnimatorScheduler();
    /**
     * Incremented whenever an animation starts, finishes or is reset; each scheduled callback
     * captures the value at start and does nothing once it differs.
     */
    public int frameToken;
    public boolean animating;
    public float progress;
    /**
     * Action index being animated, or -1 when idle; getMotion reads it while animating.
     */
    public int pendingAction = -1;
    public boolean fullTaskShown;
    /**
     * Snapshot used by refreshState to tell a new stage or changed session values from a plain
     * redraw.
     */
    public int lastStageIndex = -1;
    public String lastSceneText = "";

    public MapStageView(Context context, SceneLayout model) {
        super(context);
        this.model = model;
        // Read once; it selects the BoardView scene branch ("detour", "view" or the default) and
        // the focus point.
        sceneKind = model.config.optString("sceneKind378");
        setTag("map378-stage");
        for (int i = 0; i < iconDrawables.length; i++) {
            iconDrawables[i] = new ResourceDrawable(context, "v378:" + i);
        }

        LinearLayout topRow = new LinearLayout(context);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        hintText = createLabel("点图来试试", 12);
        topRow.addView(hintText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        hearButton = createActionButton(ForestActionIcon.ForestAction.HEAR, "听当前任务", "s378-hear", model::speakPrompt);
        // The lambda only flips the flag; swapping the board for the status text happens in the
        // next refreshState.
        readButton = createActionButton(ForestActionIcon.ForestAction.READ, "查看完整任务", "s378-read",
                () -> fullTaskShown = !fullTaskShown);
        // Stopping goes through resetAnimation, so the pending action is dropped and never applied
        // to the model.
        stopButton = createActionButton(ForestActionIcon.ForestAction.STOP, "停止当前操作", "s378-stop", this::resetAnimation);
        for (ImageButton button : new ImageButton[]{hearButton, readButton, stopButton}) {
            topRow.addView(button, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        }
        addView(topRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        boardView = new BoardView(context);
        boardView.setTag("s378-board");
        addView(boardView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(220)));

        statusText = createLabel("", 15);
        addView(statusText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        actionRow = new LinearLayout(context);
        addView(actionRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Must run last, because it touches every view created above.
        refreshState();
    }

    /**
     * Recomputed from config and session values on every call, so drawing and layout code always
     * see the current stage.
     */
    public int getStageIndex() {
        return SceneLayout.endNodeIndex(model.config, model.session.values());
    }

    /**
     * optJSONObject yields null for an index outside the nodes array.
     */
    public JSONObject getNode(int index) {
        return model.config.optJSONArray("nodes").optJSONObject(index);
    }

    /**
     * Centres the drawable on (cx, cy) with the given size, rounding each edge; for cx 100 and
     * width 50 the bounds run from 75 to 125.
     */
    public void drawIcon(Canvas canvas, int index, float cx, float cy, float width, float height) {
        Drawable drawable = iconDrawables[index];
        drawable.setBounds(Math.round(cx - width / 2), Math.round(cy - height / 2),
                Math.round(cx + width / 2), Math.round(cy + height / 2));
        drawable.draw(canvas);
    }

    @Override
    public boolean isActionable() {
        // Needs a model, an interactive session and window focus all at once.
        return model != null && model.session.isInteractive() && model.windowFocused;
    }

    @Override
    public View getResizableView() {
        return boardView;
    }

    @Override
    public Object currentState() {
        // Returns the session's values object itself; performAction compares this reference and
        // its toString text to notice a scene change during an animation.
        return model.session.values();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancels the animation so a late completion cannot apply an action to a detached view.
        resetAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus drops any pending action; regaining focus does not restart it.
        if (!hasFocus) {
            resetAnimation();
        }
        // Runs on both gain and loss of focus so enabled states are recomputed.
        refreshState();
    }

    @Override
    public void refreshState() {
        int stageIndex = getStageIndex();
        String sceneText = currentState().toString();
        // A changed stage or changed session text counts as a new scene: cancel the animation,
        // store the snapshot and collapse the full-task text. performAction relies on an unchanged
        // scene here so its own refreshState call does not cancel the run it just started.
        if (stageIndex != lastStageIndex || !sceneText.equals(lastSceneText)) {
            resetAnimation();
            lastStageIndex = stageIndex;
            lastSceneText = sceneText;
            fullTaskShown = false;
        }
        // Inputs stay disabled while animating or while the model is playing.
        boolean enabled = canInteract() && !animating && !model.isPlaying();
        int actionCount = getActionCount();
        // Hint choice: a fixed prompt while animating, another when there are no actions, the
        // node's first labels378 entry for one action, and a choose prompt for two or more.
        hintText.setText(animating ? "观察变化" : actionCount == 0 ? "点做好了" : actionCount == 1
                ? model.currentNode().optJSONArray("labels378").optString(0) : "点图选择");
        hearButton.setEnabled(enabled);
        readButton.setEnabled(enabled);
        // INVISIBLE rather than GONE keeps the stop button's 48dp slot, so the hint label keeps
        // its width.
        stopButton.setVisibility(animating ? View.VISIBLE : View.INVISIBLE);
        stopButton.setEnabled(canInteract() && animating);
        statusText.setText(model.getShortPrompt());
        statusText.setVisibility(fullTaskShown ? View.VISIBLE : View.GONE);
        boardView.setVisibility(fullTaskShown ? View.GONE : View.VISIBLE);
        // With two actions the board shrinks from 220dp to 145dp to make room for the action row;
        // the mutated height takes effect through the requestLayout below.
        boardView.getLayoutParams().height = dpToPx(actionCount == 2 ? 145 : 220);
        actionRow.setVisibility(!fullTaskShown && actionCount == 2 ? View.VISIBLE : View.GONE);
        // Both containers are emptied each time, so views from the previous node are discarded
        // before the rebuild.
        actionRow.removeAllViews();
        boardView.removeAllViews();

        // Only two slots exist, so a node with more actions gets views for the first two only;
        // unused slots are set to null.
        for (int i = 0; i < actionViews.length; i++) {
            actionViews[i] = null;
            if (i >= actionCount) {
                continue;
            }
            String label = model.currentNode().optJSONArray("labels378").optString(i);
            View view;
            // Two actions become cards in the action row, each with an IconView preview; a single
            // action becomes a text-free overlay inside the board that onLayout places on the
            // focus point.
            if (actionCount == 2) {
                LinearLayout option = new LinearLayout(getContext());
                option.setOrientation(LinearLayout.VERTICAL);
                option.setGravity(Gravity.CENTER);
                option.setBackground(buildStateBackground());
                option.addView(new IconView(getContext(), i), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(76)));
                TextView text = createLabel(label, 14);
                text.setMinHeight(dpToPx(48));
                option.addView(text, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(dpToPx(4), dpToPx(3), dpToPx(4), dpToPx(3));
                actionRow.addView(option, params);
                view = option;
            } else {
                TextView overlay = createLabel("", 13);
                overlay.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                overlay.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), 0);
                boardView.addView(overlay, new FrameLayout.LayoutParams(dpToPx(84), dpToPx(78)));
                view = overlay;
            }
            view.setTag("s378-action:" + i);
            // The spoken description comes from the action's "label", while the visible text comes
            // from the node's labels378.
            view.setContentDescription(getAction(i).optString("label"));
            view.setFocusable(true);
            view.setEnabled(enabled);
            // Copied into an effectively final local for the click lambda.
            int index = i;
            view.setOnClickListener(current -> {
                // Rechecked at click time, since state can change after the views were built.
                if (canInteract() && current.isEnabled()) {
                    performAction(index);
                }
            });
            actionViews[i] = view;
        }
        // The board's description carries the short prompt, since its painting is not readable by
        // accessibility services.
        boardView.setContentDescription(model.getShortPrompt());
        boardView.requestLayout();
        boardView.invalidate();
    }

    public JSONObject getAction(int index) {
        return model.currentNode().optJSONArray("actions").optJSONObject(index);
    }

    public void resetAnimation() {
        // Bumping the token makes pending frame and completion callbacks of the running schedule
        // ignore themselves, whatever timer.stop does.
        frameToken++;
        animating = false;
        pendingAction = -1;
        progress = 0;
        timer.stop();
        clearPress();
    }

    public void performAction(int actionIndex) {
        // Ignored during another animation, while the model plays, or on a terminal node.
        if (!canInteract() || animating || model.isPlaying()
                || model.currentNode().optBoolean("terminal")) {
            return;
        }
        // A missing or negative "to" applies the action at once without any animation.
        if (getAction(actionIndex).optInt("to", -1) < 0) {
            model.performAction(actionIndex);
            refreshState();
            return;
        }
        animating = true;
        pendingAction = actionIndex;
        progress = 0;
        // The token, the values object and its text are captured so the callbacks can detect a
        // reset or a scene change.
        int token = ++frameToken;
        Object dataState = currentState();
        String sceneSnapshot = dataState.toString();
        // Shows the animating state (hint, disabled buttons, visible stop button); the scene is
        // unchanged, so this does not reset the animation.
        refreshState();
        // Frames and completion are ignored once the animation was superseded or the scene changed.
        timer.schedule(ANIMATION_MS, value -> {
            // A frame is applied only while the token is current, input is allowed and the values
            // object and its text are unchanged.
            if (token == frameToken && canInteract()
                    && dataState == currentState() && sceneSnapshot.equals(currentState().toString())) {
                progress = value;
                boardView.invalidate();
            }
        }, () -> {
            // A reset or newer animation already owns the state, so a stale completion does
            // nothing.
            if (token != frameToken) {
                return;
            }
            // Bumping the token drops any frame callback that arrives after completion.
            frameToken++;
            animating = false;
            // If the scene changed or input is no longer allowed, the action is dropped without
            // being applied.
            if (!canInteract() || dataState != currentState()
                    || !sceneSnapshot.equals(currentState().toString())) {
                pendingAction = -1;
                progress = 0;
                refreshState();
                return;
            }
            // The model applies the action first; clearing and refreshing then pick up the new
            // node.
            model.performAction(actionIndex);
            pendingAction = -1;
            progress = 0;
            refreshState();
        });
    }

    public int getActionCount() {
        // A node without an actions array counts as zero actions.
        JSONArray actions = model.currentNode().optJSONArray("actions");
        return actions == null ? 0 : actions.length();
    }

    /**
     * Icons 0 and 1 sit left and right, swapped by reverse, in a row at 35% or, with bottomTree,
     * 67% of the height; compact adds icon 2 at the top right with bottomTree or at the bottom
     * centre otherwise. For width 200 and no reverse, icon 0 centres at x 46.
     */
    public void drawStageIcons(Canvas canvas, float width, float height, boolean reverse, boolean compact, boolean bottomTree) {
        drawIcon(canvas, 0, width * (reverse ? .76f : .23f), height * (bottomTree ? .67f : .35f), width * .22f, height * .37f);
        drawIcon(canvas, 1, width * (reverse ? .23f : .76f), height * (bottomTree ? .67f : .35f), width * .25f, height * .35f);
        if (compact) {
            drawIcon(canvas, 2, width * (bottomTree ? .76f : .5f), height * (bottomTree ? .16f : .75f), width * .29f, height * .25f);
        }
    }

    /**
     * Motion of the pending action while animating, of the only action when idle with one action,
     * and "choose" otherwise, including when there are no actions.
     */
    public String getMotion() {
        int actionIndex;
        if (animating) {
            actionIndex = pendingAction;
        } else if (getActionCount() == 1) {
            actionIndex = 0;
        } else {
            return "choose";
        }
        return getAction(actionIndex).optString("motion378");
    }

    /**
     * Paints the preview for one option card from the node's icons378 entry at iconIndex; any name
     * not listed falls back to icon 3 centred.
     */
    public final class IconView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int iconIndex;

        public IconView(Context context, int iconIndex) {
            super(context);
            this.iconIndex = iconIndex;
            // Kept out of accessibility so the card's description and label carry the meaning.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        public void onDraw(Canvas canvas) {
            String icon = model.currentNode().optJSONArray("icons378").optString(iconIndex);
            float width = getWidth();
            float height = getHeight();
            if (icon.equals("pair") || icon.equals("pair-reverse")) {
                // Only "pair-reverse" ends with "reverse" here, so plain "pair" keeps icon 0 on
                // the left.
                boolean reverse = icon.endsWith("reverse");
                drawIcon(canvas, 0, width * (reverse ? .75f : .25f), height * .5f, width * .38f, height * .9f);
                drawIcon(canvas, 1, width * (reverse ? .25f : .75f), height * .5f, width * .42f, height * .86f);
            } else if (icon.equals("map") || icon.equals("reverse") || icon.equals("above") || icon.equals("below")) {
                // Always compact; "reverse" both mirrors and lowers the row, "above" only lowers
                // it, "map" and "below" do neither.
                drawStageIcons(canvas, width, height, icon.equals("reverse"), true, icon.equals("reverse") || icon.equals("above"));
            } else if (icon.equals("diagonal") || icon.equals("other")) {
                // A centred square of side min(75% width, 90% height) holds the card grid.
                float side = Math.min(width * .75f, height * .9f);
                boardView.drawCard(canvas, new RectF((width - side) / 2, (height - side) / 2,
                        (width + side) / 2, (height + side) / 2), icon.equals("other"));
            } else if (icon.equals("top")) {
                // Square whose side is min(55% width, 57% height), starting at 37% of the height.
                float side = Math.min(width * .55f, height * .57f);
                paint.setColor(0xFFC8D9D5);
                canvas.drawRect((width - side) / 2, height * .37f, (width + side) / 2, height * .37f + side, paint);
                drawSymbol(canvas, "↓");
            } else if (icon.equals("front")) {
                float side = height * .42f;
                drawIcon(canvas, 5, width * .5f - side * .6f, height * .56f, side, side);
                drawIcon(canvas, 5, width * .5f + side * .6f, height * .56f, side, side);
            } else if (icon.equals("bridge") || icon.equals("question")) {
                drawIcon(canvas, 2, width * .5f, height * .63f, width * .65f, height * .53f);
                if (icon.equals("question")) {
                    drawSymbol(canvas, "？");
                }
            } else if (icon.equals("detour")) {
                paint.setColor(0xFF839D77);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(4));
                Path route = new Path();
                route.moveTo(width * .17f, height * .17f);
                route.lineTo(width * .17f, height * .8f);
                route.lineTo(width * .83f, height * .8f);
                route.lineTo(width * .83f, height * .17f);
                canvas.drawPath(route, paint);
                // The paint is shared with drawSymbol, so the style goes back to FILL after the
                // stroked route.
                paint.setStyle(Paint.Style.FILL);
                drawIcon(canvas, 1, width * .83f, height * .16f, width * .23f, height * .32f);
            } else if (icon.equals("names")) {
                // Icons 0, 1 and 2 centred at 20%, 50% and 80% of the width.
                for (int i = 0; i < 3; i++) {
                    drawIcon(canvas, i, width * (.2f + i * .3f), height * .48f, width * .24f, height * .65f);
                }
            } else if (icon.equals("relation")) {
                drawIcon(canvas, 0, width * .23f, height * .48f, width * .29f, height * .75f);
                drawIcon(canvas, 1, width * .77f, height * .48f, width * .29f, height * .75f);
                drawSymbol(canvas, "↔");
            } else if (icon.equals("retry")) {
                drawIcon(canvas, 4, width * .28f, height * .5f, width * .35f, height * .75f);
                drawIcon(canvas, 4, width * .68f, height * .5f, width * .35f, height * .75f);
                drawSymbol(canvas, "↻");
            } else {
                drawIcon(canvas, 3, width * .5f, height * .5f, width * .5f, height * .95f);
            }
        }

        public void drawSymbol(Canvas canvas, String value) {
            // Text is centred horizontally with its baseline at 58% of the height.
            paint.setColor(0xFF82734C);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dpToPx(26));
            canvas.drawText(value, getWidth() * .5f, getHeight() * .58f, paint);
        }
    }

    /**
     * Paints the scene behind its children and positions the single-action overlay itself.
     */
    public final class BoardView extends FrameLayout {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final Drawable figure = new MoodDrawable(getContext(), false);

        public BoardView(Context context) {
            super(context);
            // FrameLayout skips onDraw by default; this enables the scene painting.
            setWillNotDraw(false);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Paints the background, then the scene chosen by sceneKind, then a dashed focus frame
            // when exactly one action exists and nothing is animating, at the point where onLayout
            // places the overlay.
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            paint.setColor(0xFFEEF2D8);
            canvas.drawRoundRect(new RectF(width * .02f, height * .01f, width * .98f, height * .97f),
                    dpToPx(16), dpToPx(16), paint);
            if (sceneKind.equals("detour")) {
                drawDetourScene(canvas);
            } else if (sceneKind.equals("view")) {
                drawViewScene(canvas);
            } else {
                drawDefaultScene(canvas);
            }
            if (getActionCount() == 1 && !animating) {
                float[] anchor = getFocusPoint();
                paint.setColor(0xFF5C9576);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(1.4f));
                paint.setPathEffect(new DashPathEffect(new float[]{dpToPx(4), dpToPx(4)}, 0));
                // Half sizes of 29dp give a 58dp square frame.
                float halfWidth = dpToPx(29);
                float halfHeight = dpToPx(29);
                canvas.drawRoundRect(new RectF(anchor[0] * width - halfWidth, anchor[1] * height - halfHeight,
                        anchor[0] * width + halfWidth, anchor[1] * height + halfHeight), dpToPx(12), dpToPx(12), paint);
                // The paint is shared with every other drawing helper, so the dash effect and
                // stroke style are cleared right after use.
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Only action views whose parent is this board are placed, each centred on the focus
            // point and clamped inside the board. With a 200px wide board, an 84px button and
            // anchor .85: left = 170 - 42 = 128, clamped to 200 - 84 = 116.
            for (View action : actionViews) {
                if (action == null || action.getParent() != this) {
                    continue;
                }
                int buttonWidth = dpToPx(84);
                int buttonHeight = dpToPx(78);
                float[] anchor = getFocusPoint();
                int buttonLeft = Math.round(anchor[0] * getWidth()) - buttonWidth / 2;
                int buttonTop = Math.round(anchor[1] * getHeight()) - buttonHeight / 2;
                buttonLeft = Math.max(0, Math.min(getWidth() - buttonWidth, buttonLeft));
                buttonTop = Math.max(0, Math.min(getHeight() - buttonHeight, buttonTop));
                action.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
                action.layout(buttonLeft, buttonTop, buttonLeft + buttonWidth, buttonTop + buttonHeight);
            }
        }

        /**
         * Fractions of board size: detour stage 4 is bottom right, stage 5 is right and higher,
         * other detour stages are top centre; all other scene kinds sit just above the middle.
         */
        public float[] getFocusPoint() {
            if (sceneKind.equals("detour")) {
                if (getStageIndex() == 4) {
                    return new float[]{.85f, .8f};
                }
                if (getStageIndex() == 5) {
                    return new float[]{.85f, .3f};
                }
                return new float[]{.5f, .16f};
            }
            return new float[]{.5f, .48f};
        }

        public void drawLabel(Canvas canvas, String text, float xRatio, float yRatio) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF665031);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(dpToPx(12));
            // yRatio sets the text baseline, not its centre.
            canvas.drawText(text, xRatio * getWidth(), yRatio * getHeight(), paint);
        }

        /**
         * Two-column grid: padding is 7% of the card width and cell = (width - 3 * padding) / 2;
         * for width 100, padding 7 and cell 39.5, so grid column 1 centres at left + 7 + 19.75 +
         * 46.5 = left + 73.25.
         */
        public void drawCard(Canvas canvas, RectF bounds, boolean isOther) {
            paint.setColor(0xFFF9F3DF);
            canvas.drawRoundRect(bounds, dpToPx(6), dpToPx(6), paint);
            float padding = bounds.width() * .07f;
            float cell = (bounds.width() - padding * 3) / 2;
            for (float[] item : EarlySortMath.getBoardLayout(isOther)) {
                drawIcon(canvas, 5, bounds.left + padding + cell / 2 + item[0] * (cell + padding),
                        bounds.top + padding + cell / 2 + item[1] * (cell + padding), cell, cell);
            }
        }

        /**
         * Points are fractions of board size and width is in dp; a caller sets a path effect
         * beforehand to get a dashed line.
         */
        public void drawPolyline(Canvas canvas, float[][] points, int color, float width) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color);
            paint.setStrokeWidth(dpToPx(width));
            Path path = new Path();
            for (int i = 0; i < points.length; i++) {
                float px = points[i][0] * getWidth();
                float py = points[i][1] * getHeight();
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Three cases: an active mode during a "pair" or "map" motion fades the stage icons in, an
         * active mode otherwise shows icon 4 with a label, and the rest draws the stage icons with
         * per-kind extras.
         */
        public void drawDefaultScene(Canvas canvas) {
            int stage = getStageIndex();
            float width = getWidth();
            float height = getHeight();
            if (EarlySortMath.isModeActive(sceneKind, stage) && animating
                    && (getMotion().equals("pair") || getMotion().equals("map"))) {
                // Layer alpha is round(progress * 255); progress .5 gives 128.
                int save = canvas.saveLayerAlpha(0, 0, width, height, Math.round(progress * 255));
                drawStageIcons(canvas, width, height, false, getMotion().equals("map"), false);
                canvas.restoreToCount(save);
            } else if (EarlySortMath.isModeActive(sceneKind, stage)) {
                drawIcon(canvas, 4, width * .5f, height * .48f, width * .35f, height * .55f);
                drawLabel(canvas, "原图已收起", .5f, .90f);
            } else {
                canvas.save();
                if (animating && getMotion().equals("hide")) {
                    // The "hide" motion shrinks the scene about its centre; progress 1 gives scale
                    // .12.
                    float scale = 1 - progress * .88f;
                    canvas.scale(scale, scale, width * .5f, height * .5f);
                }
                // Icon 2 is drawn everywhere except memory stage 2.
                drawStageIcons(canvas, width, height, false, !sceneKind.equals("memory") || stage != 2, false);
                if (sceneKind.equals("compare") && stage == 0) {
                    drawLabel(canvas, "树", .23f, .58f);
                    drawLabel(canvas, "房子", .76f, .58f);
                    drawLabel(canvas, "桥", .5f, .95f);
                }
                if (sceneKind.equals("compare") && stage == 2) {
                    drawPolyline(canvas, new float[][]{{.35f, .34f}, {.60f, .34f}}, 0xFF739871, 2);
                    drawPolyline(canvas, new float[][]{{.5f, .38f}, {.5f, .58f}}, 0xFF739871, 2);
                }
                if ((sceneKind.equals("memory") && stage == 4)
                        || (animating && getMotion().equals("overlay"))) {
                    // The circles slide left into place as value rises: at value 0 each is shifted
                    // 20% of the width right; idle memory stage 4 uses 1, so no shift.
                    float value = animating ? progress : 1;
                    paint.setColor(0xFF478667);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(2));
                    float[][] points = {{.23f, .35f}, {.76f, .35f}, {.5f, .75f}};
                    for (int i = 0; i < points.length; i++) {
                        canvas.drawCircle(points[i][0] * width + width * .2f * (1 - value),
                                points[i][1] * height, dpToPx(20), paint);
                    }
                    paint.setStyle(Paint.Style.FILL);
                }
                // Restored before the single-action marker so the hide scaling does not shrink it.
                canvas.restore();
                if (getActionCount() == 1) {
                    if (getMotion().equals("overlay")) {
                        drawIcon(canvas, 4, width * .5f, height * .48f, width * .17f, height * .19f);
                    } else if (!animating) {
                        drawLabel(canvas, "点图收起", .5f, .51f);
                    }
                }
            }
        }

        /**
         * Two icon-5 squares whose centres are 1.1 widths apart.
         */
        public void drawPair(Canvas canvas, float cx, float cy, float width) {
            drawIcon(canvas, 5, cx - width * .55f, cy, width, width);
            drawIcon(canvas, 5, cx + width * .55f, cy, width, width);
        }

        public void drawViewScene(Canvas canvas) {
            int stage = getStageIndex();
            float width = getWidth();
            float height = getHeight();
            // Stage 0 shows front and side pairs until the animation passes halfway, then switches
            // to the top-down card.
            if (stage == 0 && (!animating || progress <= .5f)) {
                float cell = Math.min(width * .16f, height * .28f);
                drawPair(canvas, width * .25f, height * .45f, cell);
                drawPair(canvas, width * .75f, height * .45f, cell);
                drawLabel(canvas, "前面", .25f, .90f);
                drawLabel(canvas, "侧面", .75f, .90f);
                drawIcon(canvas, 3, width * .93f, height * .24f, width * .12f, height * .38f);
            } else {
                float side = Math.min(width * .45f, height * .75f);
                drawCard(canvas, new RectF((width - side) / 2, height * .12f,
                        (width + side) / 2, height * .12f + side), false);
                drawLabel(canvas, "从上面看", .5f, .98f);
                drawIcon(canvas, 3, width * .93f, height * .24f, width * .12f, height * .38f);
            }
        }

        public void drawDetourScene(Canvas canvas) {
            int stage = getStageIndex();
            float width = getWidth();
            float height = getHeight();
            // A straight road and a U-shaped detour are always drawn; the thin dashed route is
            // added from stage 2, or while stage 1 animates.
            drawPolyline(canvas, new float[][]{{.15f, .5f}, {.85f, .5f}}, 0xFFC9B486, 10);
            drawPolyline(canvas, new float[][]{{.15f, .5f}, {.15f, .86f}, {.85f, .86f}, {.85f, .3f}}, 0xFFC9B486, 10);
            if (stage >= 2 || (animating && stage == 1)) {
                paint.setPathEffect(new DashPathEffect(new float[]{dpToPx(5), dpToPx(7)}, 0));
                drawPolyline(canvas, new float[][]{{.15f, .5f}, {.15f, .86f}, {.85f, .86f}, {.85f, .3f}}, 0xFF628C72, 2);
                paint.setPathEffect(null);
            }
            drawIcon(canvas, 2, width * .5f, height * .5f, width * .3f, height * .24f);
            drawIcon(canvas, 1, width * .85f, height * .22f, width * .2f, height * .29f);
            // Advanced stages mark the bridge as blocked; stage 2 shows icon 4 with a ring that
            // grows with progress; earlier stages show a question mark, plus a waiting label at
            // stage 1.
            if (EarlySortMath.isAdvanced(stage)) {
                drawPolyline(canvas, new float[][]{{.42f, .44f}, {.58f, .59f}}, 0xFFBF7048, 4);
                drawPolyline(canvas, new float[][]{{.58f, .44f}, {.42f, .59f}}, 0xFFBF7048, 4);
                drawLabel(canvas, "暂时封闭", .5f, .31f);
            } else if (stage == 2) {
                drawIcon(canvas, 4, width * .5f, height * .16f, width * .23f, height * .22f);
                if (animating) {
                    paint.setColor(0xFFD6BB80);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(2));
                    canvas.drawCircle(width * .5f, height * .16f, dpToPx(21 + progress * 10), paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            } else {
                drawLabel(canvas, "？", .5f, .31f);
                if (stage == 1) {
                    drawLabel(canvas, "等待答复", .5f, .13f);
                }
            }
            // The figure follows EarlySortMath.getStagePoint during a "walk" motion or any
            // animation at stage 3, and otherwise rests at the stage anchor.
            float[] position = animating && (getMotion().equals("walk") || stage == 3)
                    ? EarlySortMath.getStagePoint(stage, progress) : EarlySortMath.getStageAnchor(stage);
            float iconSize = Math.min(width * .18f, height * .31f);
            // Centred horizontally on the position, with its bottom edge on the position's y.
            figure.setBounds(Math.round(position[0] * width - iconSize / 2),
                    Math.round(position[1] * height - iconSize), Math.round(position[0] * width + iconSize / 2),
                    Math.round(position[1] * height));
            figure.draw(canvas);
        }
    }
}
