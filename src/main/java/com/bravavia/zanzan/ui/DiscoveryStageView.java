/*
 * Builds and animates one interactive discovery stage: a top row with a title and hear, read and
 * stop buttons, a drawn board, an optional full-task text, and a row of choice panels. Every
 * visible part is rebuilt from the current node of the shared SceneLayout in refreshState. The
 * sceneKind read from config picks one drawing routine and one chip-placement rule, both keyed on
 * stageIndex. A choice whose action has a "to" value runs a 1200 ms animation through the
 * scheduler, and the action is applied to the session only when the animation ends and the state
 * has not changed meanwhile. The generation counter is shared by cancelAction, performAction and
 * the scheduler callbacks, and it invalidates callbacks from an animation that was cancelled or
 * replaced.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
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

public final class DiscoveryStageView extends ActionPanelLayout {
    public final SceneLayout state;
    public final String sceneKind;
    public final TextView title;
    public final BoardView board;
    public final TextView taskText;
    public final ImageButton hearButton;
    public final ImageButton readButton;
    public final ImageButton stopButton;
    public final LinearLayout actionRow;
    /**
     * One slot per action view built by refreshState, holding at most two. Slots are nulled on
     * each refresh, and BoardView.onLayout reads them to place the chips that sit on the board.
     */
    public final View[] actionViews = new View[2];
    /**
     * Twelve sprite drawables indexed 0 to 11; drawSprite indexes straight into this array, so any
     * asset number outside that range throws.
     */
    public final Drawable[] sprites = new Drawable[12];
    /**
     * Drives the action animation with progress ticks and a completion callback; the field is
     * public and not final, so the scheduler can be replaced.
     */
    public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();
    /**
     * Bumped by every cancel and every start or end of an animation; callbacks compare it with the
     * token they captured.
     */
    public int generation;
    public boolean busy;
    public boolean showFull;
    /**
     * Index of the action being animated, or -1 when no animation is running.
     */
    public int pendingAction = -1;
    /**
     * lastStage and lastKey hold what refreshState last saw, so it can detect a stage or session
     * change and drop a running animation.
     */
    public int lastStage = -1;
    public String lastKey = "";
    /**
     * Animation position, set from scheduler ticks and reset to 0; the drawing code uses it as a
     * 0-to-1 fraction through lerpProgress.
     */
    public float progress;

    public DiscoveryStageView(Context context, SceneLayout state) {
        super(context);
        this.state = state;
        // An absent key gives an empty string, which matches no scene case, so the board only
        // paints its background and chips sit at the centre.
        sceneKind = state.config.optString("sceneKind381");
        setTag("discovery381-stage");
        // Sprite i is loaded from key "v381:" plus i, so its position in the array is the asset
        // number used by drawSprite.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new ResourceDrawable(context, "v381:" + i);
        }

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        title = createLabel("点图来试试", 12);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        hearButton = createActionButton(ForestActionIcon.ForestAction.HEAR, "听当前任务", "s381-hear", state::speakPrompt);
        readButton = createActionButton(ForestActionIcon.ForestAction.READ, "查看完整任务", "s381-read", () -> showFull = !showFull);
        stopButton = createActionButton(ForestActionIcon.ForestAction.STOP, "停止当前操作", "s381-stop", this::cancelAction);
        for (View button : new View[]{hearButton, readButton, stopButton}) {
            top.addView(button, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        }
        addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        board = new BoardView(context);
        board.setTag("s381-board");
        addView(board, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(220)));
        taskText = createLabel("", 15);
        addView(taskText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        actionRow = new LinearLayout(context);
        addView(actionRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Must run last, because it reads and fills every view created above.
        refreshState();
    }

    @Override
    public boolean isActionable() {
        // Needs an interactive session and window focus at the same time; losing focus makes the
        // stage non-actionable.
        return state != null && state.session.isInteractive() && state.windowFocused;
    }

    @Override
    public View getResizableView() {
        return board;
    }

    @Override
    public Object currentState() {
        return state.session.values();
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancelling stops the scheduler and moves the generation on, so a pending completion
        // cannot apply an action after the view has left the window.
        cancelAction();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // An animation in flight is dropped when focus is lost, so its action is never applied; it
        // has to be chosen again.
        if (!hasWindowFocus) {
            cancelAction();
        }
        refreshState();
    }

    @Override
    public void refreshState() {
        int stage = stageIndex();
        String key = currentState().toString();
        // A new stage, or any change in the string form of the session values, cancels the running
        // animation and returns to the board view.
        if (stage != lastStage || !key.equals(lastKey)) {
            cancelAction();
            lastStage = stage;
            lastKey = key;
            showFull = false;
        }
        // Buttons and action views are enabled only when interaction is allowed, no animation runs
        // and the shared state is not playing.
        boolean active = canInteract() && !busy && !state.isPlaying();
        int count = actionCount();
        // The title shows a fixed text while busy, a fixed text when there are no actions, the
        // single action's first label when there is one, and a fixed choosing text for two or
        // more.
        title.setText(busy ? "观察变化" : count == 0
                ? "点做好了" : count == 1
                ? state.currentNode().optJSONArray("labels381").optString(0) : "点图选择");
        hearButton.setEnabled(active);
        readButton.setEnabled(active);
        stopButton.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        // The stop button keeps its space while hidden (INVISIBLE), so the top row does not shift
        // when an animation starts.
        stopButton.setEnabled(canInteract() && busy);
        taskText.setText(state.getShortPrompt());
        // showFull swaps the board for the task text; the choice row also hides in that mode.
        taskText.setVisibility(showFull ? View.VISIBLE : View.GONE);
        board.setVisibility(showFull ? View.GONE : View.VISIBLE);
        // With two actions the choices move into the row below, so the board shrinks from 220 dp
        // to 145 dp to make room.
        board.getLayoutParams().height = dpToPx(count == 2 ? 145 : 220);
        actionRow.setVisibility(!showFull && count == 2 ? View.VISIBLE : View.GONE);
        // All action views are rebuilt from scratch each refresh, so click listeners always refer
        // to the current node's action indices.
        actionRow.removeAllViews();
        board.removeAllViews();
        for (int i = 0; i < actionViews.length; i++) actionViews[i] = null;
        // At most actionViews.length views are made, so with three or more actions only the first
        // two get a view.
        for (int i = 0; i < count && i < actionViews.length; i++) {
            String label = state.currentNode().optJSONArray("labels381").optString(i);
            View view;
            // Exactly two actions become side-by-side panels, each with an IconView and its label;
            // any other count becomes chips on the board.
            if (count == 2) {
                LinearLayout panel = new LinearLayout(getContext());
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setGravity(Gravity.CENTER);
                panel.setBackground(buildStateBackground());
                panel.addView(new IconView(getContext(), i),
                        new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(76)));
                TextView option = createLabel(label, 14);
                option.setMinHeight(dpToPx(48));
                panel.addView(option, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                params.setMargins(dpToPx(4), dpToPx(3), dpToPx(4), dpToPx(3));
                actionRow.addView(panel, params);
                view = panel;
            } else {
                TextView chip = createLabel("", 13);
                chip.setGravity(Gravity.CENTER | Gravity.BOTTOM);
                chip.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), 0);
                board.addView(chip, new FrameLayout.LayoutParams(
                        dpToPx(84), dpToPx(78)));
                view = chip;
            }
            view.setTag("s381-action:" + i);
            // The spoken description comes from the action's own "label", while the visible panel
            // text comes from the node's "labels381" array.
            view.setContentDescription(actionAt(i).optString("label"));
            view.setFocusable(true);
            view.setEnabled(active);
            int option = i;
            // The check is repeated at click time, because the view's state may have changed since
            // this refresh enabled it.
            view.setOnClickListener(clicked -> {
                if (canInteract() && clicked.isEnabled()) performAction(option);
            });
            actionViews[i] = view;
        }
        board.setContentDescription(state.getShortPrompt());
        board.requestLayout();
        board.invalidate();
    }

    public JSONObject actionAt(int index) {
        // Throws if the current node has no "actions" array; the result is null when index is past
        // its end.
        return state.currentNode().optJSONArray("actions").optJSONObject(index);
    }

    public void cancelAction() {
        // Moving generation on makes both scheduled callbacks of the current animation ignore
        // themselves even if the scheduler still delivers them.
        generation++;
        busy = false;
        pendingAction = -1;
        progress = 0f;
        scheduler.stop();
        clearPress();
    }

    public void performAction(int index) {
        // Terminal nodes take no more actions, and a second tap while busy is ignored.
        if (!canInteract() || busy || state.isPlaying() || state.currentNode().optBoolean("terminal")) return;
        int to = actionAt(index).optInt("to", -1);
        // An action without "to" (read as -1) is applied at once with no animation; for example
        // {"label":"x"} skips straight to state.performAction.
        if (to < 0) {
            state.performAction(index);
            refreshState();
            return;
        }
        busy = true;
        pendingAction = index;
        progress = 0f;
        // The token lets callbacks of an earlier, cancelled animation be ignored.
        int token = ++generation;
        // The snapshot and its string form let the callbacks detect that the session changed while
        // the animation ran.
        Object snapshot = currentState();
        String key = snapshot.toString();
        // Refreshing now, with busy set, disables the choices, shows the stop button and makes
        // currentMotion report this action's motion.
        refreshState();
        scheduler.schedule(1200,
                value -> {
                    // A tick counts only if it belongs to the current animation, interaction is
                    // still allowed, the session values are the same object and still print the
                    // same string.
                    if (token == generation && canInteract() && snapshot == currentState()
                            && key.equals(currentState().toString())) {
                        progress = value;
                        board.invalidate();
                    }
                },
                () -> {
                    // A completion from a cancelled or replaced animation does nothing at all,
                    // leaving busy and pendingAction to the newer owner.
                    if (token != generation) return;
                    // Moving generation on here makes any late tick from this animation stale.
                    generation++;
                    busy = false;
                    // The action is applied only if nothing changed during the 1200 ms; otherwise
                    // the animation just ends and the choice is lost.
                    if (canInteract() && snapshot == currentState()
                            && key.equals(currentState().toString())) {
                        state.performAction(index);
                    }
                    pendingAction = -1;
                    progress = 0f;
                    refreshState();
                });
    }

    /** A progress tick of a running action; dropped once the action is stale. */
    public static void updateProgress(DiscoveryStageView view, int token, Object snapshot, String key, Float value) {
        // Uses the same four checks as the tick callback in performAction before storing the value
        // and redrawing.
        if (token == view.generation && view.canInteract() && snapshot == view.currentState()
                && key.equals(view.currentState().toString())) {
            view.progress = value;
            view.board.invalidate();
        }
    }

    public int actionCount() {
        // A node without an "actions" array counts as zero actions.
        JSONArray actions = state.currentNode().optJSONArray("actions");
        return actions == null ? 0 : actions.length();
    }

    public int stageIndex() {
        // The stage is derived from the config and the session values; every draw routine and
        // anchor rule switches on it.
        return SceneLayout.endNodeIndex(state.config, state.session.values());
    }

    public String currentMotion() {
        // With no animation and zero or several actions the motion is "choose"; otherwise it is
        // the "motion381" of the pending action, or of the only action.
        if (!busy && actionCount() != 1) return "choose";
        return actionAt(busy ? pendingAction : 0).optString("motion381");
    }

    public float lerpProgress(float from, float to) {
        // For example, with progress 0.5, lerpProgress(0.15f, 0.78f) gives 0.15 + 0.63 × 0.5 =
        // 0.465.
        return from + (to - from) * progress;
    }

    public JSONObject nodeAt(int index) {
        return state.config.optJSONArray("nodes").optJSONObject(index);
    }

    public void drawSprite(Canvas canvas, int asset, float cx, float cy,
                           float width, float height) {
        // cx, cy, width and height are in pixels here; the bounds are centred on (cx, cy) and
        // rounded to whole pixels.
        Drawable drawable = sprites[asset];
        drawable.setBounds(Math.round(cx - width / 2),
                Math.round(cy - height / 2),
                Math.round(cx + width / 2),
                Math.round(cy + height / 2));
        drawable.draw(canvas);
    }

    public final class BoardView extends FrameLayout {
        public BoardView(Context context) {
            super(context);
            // FrameLayout skips onDraw by default; clearing this flag lets the board paint its
            // scene.
            setWillNotDraw(false);
        }

        @Override
        public void onLayout(boolean changed, int left, int top,
                             int right, int bottom) {
            // Only chips whose parent is this board are placed; the panels in actionRow are
            // skipped. This replaces the normal FrameLayout child placement.
            for (View view : actionViews) {
                if (view == null || view.getParent() != BoardView.this) continue;
                int width = dpToPx(84), height = dpToPx(78);
                float[] point = anchorPoints();
                // The chip is centred on the anchor and clamped inside the board. For example, a
                // 600 px board with anchor x 0.15 and a 200 px chip gives 90 − 100 = −10, clamped
                // to 0.
                int x = Math.max(0, Math.min(getWidth() - width,
                        Math.round(point[0] * getWidth()) - width / 2));
                int y = Math.max(0, Math.min(getHeight() - height,
                        Math.round(point[1] * getHeight()) - height / 2));
                // Each chip is measured to exactly 84 × 78 dp before layout, whatever its own size
                // wish.
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                view.layout(x, y, x + width, y + height);
            }
        }

        // Relative board position on which the action chip is centred.
        public float[] anchorPoints() {
            int stage = stageIndex();
            // Anchors are fractions of the board's width and height; "seed" has no case and uses
            // the centre.
            switch (sceneKind) {
                case "paper": return stage == 1 ? new float[]{0.26f, 0.52f}
                        : stage == 2 ? new float[]{0.74f, 0.52f}
                        : new float[]{0.50f, 0.49f};
                case "photo": return new float[]{0.73f, 0.50f};
                case "distance": return stage == 0 ? new float[]{0.68f, 0.65f}
                        : new float[]{0.43f, 0.34f};
                // For the map kinds the anchor follows the motion of the single action, and falls
                // back to a stage-based corner when the motion is unknown.
                case "map": case "clearMap": return currentMotion().equals("walkRight") ? new float[]{0.15f, 0.76f}
                        : currentMotion().equals("walkUp") ? new float[]{0.78f, 0.76f}
                        : currentMotion().equals("rightArrow") ? new float[]{0.48f, 0.80f}
                        : currentMotion().equals("moveFlower") ? new float[]{0.78f, 0.53f}
                        : new float[]{stage >= 3 ? 0.78f : 0.15f, stage >= 4 ? 0.34f : 0.76f};
                // Stages 0–3 use the narrow layout and stages 4 and up the wide one, with index
                // stage mod 4; for example, stage 5 anchors at wide slot 1.
                case "composition": return pointsFor(stage % 4, stage >= 4);
                default: return new float[]{0.50f, 0.50f};
            }
        }

        public float[] pointsFor(int index, boolean wide) {
            // Wide slots give x 0.20, 0.50, 0.80 with the middle one lower (y 0.65); narrow slots
            // give x 0.35, 0.50, 0.65 on the centre line.
            return wide ? new float[]{0.20f + 0.30f * index, index == 1 ? 0.65f : 0.35f}
                    : new float[]{0.35f + 0.15f * index, 0.50f};
        }

        public void drawSeed(Painter p) {
            int stage = stageIndex();
            // Stage 0 shows the two seed groups; later stages show the two containers side by
            // side.
            if (stage == 0) {
                p.drawSeeds(false);
                p.drawText("甲", 0.25f, 0.90f);
                p.drawText("乙", 0.75f, 0.90f);
                return;
            }
            // Left container (i 0) at x 0.25 and right one at 0.75; the left gets one sprout and
            // the right two.
            for (int i = 0; i < 2; i++) {
                float x = 0.25f + 0.5f * i;
                p.drawDots(x, 0.15f, false);
                p.drawSprite(1, x, 0.53f, 0.29f, 0.52f);
                for (int j = 0; j < 3; j++) p.drawSprite(0, x + (j - 1) * 0.060f, 0.44f, 0.040f, 0.075f);
                p.drawSprite(6, x - 0.10f, 0.82f, 0.100f, 0.150f);
                int sprouts = i == 0 ? 1 : 2;
                for (int j = 0; j < sprouts; j++) p.drawSprite(5, x + 0.010f + j * 0.055f, 0.82f, 0.032f, 0.110f);
            }
            p.drawText(stage >= 2 ? "同一时刻记发芽数量" : "同种种子 · 同样容器", 0.50f, stage >= 2 ? 0.96f : 0.97f);
        }

        public void drawPhoto(Painter p) {
            int stage = stageIndex();
            // Before stage 2 the left picture is drawn at scale 0.30 and the right at 0.48; from
            // stage 2 they are 0.40 and 0.30.
            float left = stage >= 2 ? 0.40f : 0.30f;
            float right = stage >= 2 ? 0.30f : 0.48f;
            // During a "scale" animation both scales slide from their early values to their
            // stage-2 values.
            if (busy && currentMotion().equals("scale")) {
                left = lerpProgress(0.30f, 0.40f);
                right = lerpProgress(0.48f, 0.30f);
            }
            for (int i = 0; i < 2; i++) {
                float cx = i == 0 ? 0.27f : 0.73f;
                p.fillRoundRect(cx - 0.225f, 0.06f, cx + 0.225f, 0.94f, 0xfffffbec);
                float scale = i == 0 ? left : right;
                // The width is scaled by height/width so the drawn sprite keeps a 172:320 pixel
                // aspect ratio on a board of any shape.
                p.drawSprite(3, cx, 0.50f, 1.45f * scale * p.height / p.width * 172f / 320f, 1.45f * scale);
                p.drawText(i == 0 ? "左片" : "右片", cx, 0.14f);
                if (stage >= 1) {
                    // The ruler spans 0.5 ± 0.725 × scale, exactly the sprite's drawn height of
                    // 1.45 × scale.
                    float top = 0.50f - 0.725f * scale, bottom = 0.50f + 0.725f * scale;
                    p.drawLine(cx + 0.14f, top, cx + 0.14f, bottom, 0xff816b47);
                    // Left ruler has 4 divisions and right has 3, so 5 and 4 tick marks, labelled
                    // "4 cm" and "3 cm".
                    int divisions = i == 0 ? 4 : 3;
                    for (int j = 0; j <= divisions; j++) {
                        float y = top + (bottom - top) * j / divisions;
                        p.drawLine(cx + 0.13f, y, cx + 0.15f, y, 0xff816b47);
                    }
                    p.drawText(divisions + " cm", cx, 0.98f);
                }
            }
            if (stage == 0) p.drawText("放大倍数不同", 0.50f, 0.98f);
        }

        public void drawPaper(Painter p) {
            int stage = stageIndex();
            for (int i = 0; i < 2; i++) {
                float cx = 0.26f + 0.48f * i;
                p.drawSprite(4, cx, 0.50f, 0.39f, 0.73f);
                p.drawText(i == 0 ? "甲纸" : "乙纸", cx, 0.14f);
                // Paper 0 gets its blob from stage 2 and paper 1 from stage 3.
                if (stage >= i + 2) {
                    // The blob is full from stage 4, grows with progress during a "wait"
                    // animation, and otherwise starts at its base size; paper 1 grows twice as
                    // much as paper 0.
                    float t = stage >= 4 ? 1f : busy && currentMotion().equals("wait") ? progress : 0f;
                    p.drawBlob(cx, 0.50f, 0.04f + t * (i == 0 ? 0.05f : 0.10f),
                            0.05f + t * (i == 0 ? 0.075f : 0.15f));
                }
                // While busy at stage i + 1, a drop falls onto paper i, from y 0.18 to 0.48; at
                // progress 0.5 it is at 0.33.
                if (stage == i + 1 && busy) p.drawSprite(5, cx, lerpProgress(0.18f, 0.48f), 0.060f, 0.130f);
            }
            if (stage == 0) p.drawText("一样大 · 同样时间", 0.50f, 0.96f);
            if (stage == 3) p.drawText("同一时刻", 0.50f, 0.96f);
            if (stage >= 4) p.drawText(stage >= 7 ? "水印范围 ≠ 吸水总量" : "示例记录 · 都是一滴", 0.50f, 0.96f);
        }

        public void drawDistance(Painter p) {
            int stage = stageIndex();
            // hear is 0 before any change, follows progress while animating at stage 0, and is 1
            // from stage 1 on.
            float hear = stage > 0 ? 1f : busy ? progress : 0f;
            p.fillRoundRect(0.04f, 0.07f, 0.96f, 0.95f, 0xffe2ead0);
            p.drawLine(0.07f, 0.38f, 0.94f, 0.38f, 0xffc4d8b9);
            // As hear goes to 1 the far sprite shrinks to 0.20 × 0.32 and the near one grows to
            // 0.42 × 0.68.
            p.drawSprite(9, 0.30f, 0.35f, 0.28f - 0.08f * hear, 0.40f - 0.08f * hear);
            p.drawSprite(9, 0.68f, 0.64f, 0.28f + 0.14f * hear, 0.40f + 0.28f * hear);
            // The animal's height grows with progress during the stage-1 animation and stays at
            // 0.25 at stage 2.
            if (stage == 2 || stage == 1 && busy) {
                p.drawAnimal(1, 0.43f, 0.34f, 0.14f, stage == 1 ? 0.25f * progress : 0.25f);
            }
            p.drawText("远处", 0.15f, 0.18f);
            p.drawText("近处", 0.84f, 0.94f);
        }

        public void drawComposition(Painter p) {
            int stage = stageIndex();
            boolean quiet = stage >= 4;
            // Animals placed is stage mod 4, except stage 8 which shows all three; stage 5, for
            // example, shows one in the wide layout.
            int count = stage == 8 ? 3 : stage % 4;
            p.fillRoundRect(0.04f, 0.84f, 0.96f, 0.92f, 0xffcda568);
            for (int i = 0; i < count; i++) {
                float[] point = pointsFor(i, quiet);
                p.drawAnimal(i, point[0], point[1], 0.21f, 0.40f);
            }
            // The next animal rises into its slot from 0.35 below as progress goes from 0 to 1.
            if (busy && count < 3) {
                float[] point = pointsFor(count, quiet);
                p.drawAnimal(count, point[0], point[1] + 0.35f * (1f - progress), 0.21f, 0.40f);
            }
            p.drawText(quiet ? "安静的一版" : "热闹的一版", 0.50f, 0.13f);
        }

        public void drawMap(Painter p) {
            int stage = stageIndex();
            boolean clear = sceneKind.equals("clearMap");
            // clearMap has the extra flower step, so the walking animal appears one stage later
            // than on "map".
            int finalStage = clear ? 3 : 2;
            p.fillRoundRect(0.04f, 0.04f, 0.96f, 0.96f, 0xffe1d3b3);
            p.drawSprite(10, 0.14f, 0.78f, 0.16f, 0.32f);
            p.drawImage("v380:9", 0.78f, 0.23f, 0.25f, 0.27f);
            p.drawImage("v380:1", 0.30f, 0.24f, 0.16f, 0.22f);
            // The right arrow is drawn growing during a "rightArrow" animation at stage 0, and
            // full from stage 1.
            if (stage >= 1 || busy && stage < 1 && currentMotion().equals("rightArrow")) {
                p.drawArrow(0.25f, 0.80f, 0.73f, 0.80f, stage == 0 ? progress : 1f);
            }
            if (stage >= 2 || busy && stage < 2 && currentMotion().equals("up")) {
                p.drawArrow(0.78f, 0.70f, 0.78f, 0.37f, stage == 1 ? progress : 1f);
            }
            if (clear && stage >= 2) {
                // In clearMap the flower slides left and shrinks while a "moveFlower" animation
                // runs at stage 2, and stays moved from stage 3.
                float move = stage >= 3 ? 1f : busy && currentMotion().equals("moveFlower") ? progress : 0f;
                p.drawSprite(11, 0.78f - 0.60f * move, 0.53f - 0.03f * move,
                        0.30f - 0.10f * move, 0.46f - 0.16f * move);
            }
            if (stage >= finalStage) {
                // The resting spot moves right one stage after finalStage and up two stages after
                // it.
                float mapX = stage >= finalStage + 1 ? 0.78f : 0.15f;
                float mapY = stage >= finalStage + 2 ? 0.30f : 0.76f;
                // A walk animation overrides the resting coordinate with a point interpolated
                // along that axis.
                float x = busy && currentMotion().equals("walkRight") ? lerpProgress(0.15f, 0.78f) : mapX;
                float y = busy && currentMotion().equals("walkUp") ? lerpProgress(0.76f, 0.30f) : mapY;
                p.drawAnimal(1, x, y, 0.13f, 0.23f);
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Painter p = new Painter(canvas, getWidth(), getHeight());
            // The background is painted before the scene so scene drawings sit on top.
            p.fillRoundRect(0.01f, 0.01f, 0.99f, 0.99f, 0xfff0efdb);
            switch (sceneKind) {
                case "seed": drawSeed(p); break;
                case "composition": drawComposition(p); break;
                case "map": case "clearMap": drawMap(p); break;
                case "photo": drawPhoto(p); break;
                case "distance": drawDistance(p); break;
                case "paper": drawPaper(p); break;
            }
            // With one action and no animation, a dashed 58 dp square with rounded corners marks
            // the chip's anchor as the tap target.
            if (actionCount() == 1 && !busy) {
                float[] point = anchorPoints();
                p.paint.setColor(0xff70997a);
                p.paint.setStyle(Paint.Style.STROKE);
                p.paint.setStrokeWidth(dpToPx(1.5f));
                p.paint.setPathEffect(new DashPathEffect(
                        new float[]{dpToPx(4), dpToPx(4)}, 0));
                canvas.drawRoundRect(new RectF(
                        point[0] * p.width - dpToPx(29), point[1] * p.height - dpToPx(29),
                        point[0] * p.width + dpToPx(29), point[1] * p.height + dpToPx(29)),
                        dpToPx(12), dpToPx(12), p.paint);
                p.paint.setPathEffect(null);
                p.paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    public final class IconView extends View {
        public final int index;
        public IconView(Context context, int index) {
            super(context);
            this.index = index;
            // Hidden from accessibility; the enclosing panel carries the action's description.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        public void onDraw(Canvas canvas) {
            Painter p = new Painter(canvas, getWidth(), getHeight());
            // The icon name comes from the node's "icons381" array at this panel's index; unknown
            // names draw nothing.
            String icon = state.currentNode().optJSONArray("icons381").optString(index);
            switch (icon) {
                case "spacing": p.drawAnimal(0, 0.20f, 0.48f, 0.28f, 0.85f);
                    p.drawAnimal(1, 0.80f, 0.48f, 0.28f, 0.85f);
                    p.drawLine(0.39f, 0.58f, 0.61f, 0.58f, 0xff61876b); break;
                case "uncertain": case "more": p.drawSprite(4, 0.29f, 0.50f, 0.42f, 0.85f);
                    p.drawBlob(0.29f, 0.50f, 0.13f, 0.23f);
                    p.drawSprite(7, 0.77f, 0.50f, 0.33f, 0.86f);
                    p.drawText(icon.equals("uncertain") ? "？" : "＝", 0.52f, 0.60f); break;
                case "oneEach": case "unequal": for (int i = 0; i < 2; i++) {
                    float x = 0.25f + 0.5f * i;
                    p.drawSprite(4, x, 0.62f, 0.40f, 0.65f);
                    // For "unequal" the right pot gets three sprouts at offsets −0.12, 0 and
                    // +0.12; every other pot gets one, centred.
                    int n = i == 1 && icon.equals("unequal") ? 3 : 1;
                    for (int j = 0; j < n; j++) p.drawSprite(5, x + (j - (i == 1 && icon.equals("unequal") ? 1 : 0)) * 0.120f, 0.25f, 0.075f, 0.230f);
                } break;
                case "paperA": case "paperB": p.drawSprite(4, 0.50f, 0.50f, 0.70f, 0.90f);
                    p.drawBlob(0.50f, 0.50f, icon.equals("paperA") ? 0.10f : 0.17f,
                            icon.equals("paperA") ? 0.15f : 0.24f); break;
                case "papers": p.drawSprite(4, 0.25f, 0.50f, 0.42f, 0.86f);
                    p.drawSprite(4, 0.75f, 0.50f, 0.42f, 0.86f);
                    p.drawText("甲", 0.25f, 0.63f); p.drawText("乙", 0.75f, 0.63f); break;
                case "record": p.drawImage("v380:5", 0.50f, 0.50f, 0.45f, 0.87f);
                    p.drawText("同一时刻", 0.50f, 0.70f); break;
                case "up": p.drawArrow(0.50f, 0.84f, 0.50f, 0.13f, 1f); break;
                case "add": for (int i = 0; i < 4; i++) {
                    p.drawAnimal(i % 3, 0.125f + 0.25f * i, 0.50f, 0.22f, 0.77f);
                } break;
                case "left": case "right": p.drawSprite(3, 0.50f, 0.50f, icon.equals("left") ? 0.38f : 0.285f,
                            icon.equals("left") ? 0.93f : 0.70f); break;
                case "drops": p.drawSprite(5, 0.50f, 0.50f, 0.40f, 0.86f); break;
                case "guess": p.drawSprite(2, 0.50f, 0.46f, 0.62f, 0.68f);
                    p.drawText("？", 0.80f, 0.64f); break;
                case "large": p.drawSprite(3, 0.50f, 0.46f, 0.30f, 0.90f); break;
                case "ruler": p.drawLine(0.13f, 0.58f, 0.86f, 0.58f, 0xff856548);
                    // Five ticks 0.1825 apart span 0.13 to 0.86, the ends of the ruler line.
                    for (int i = 0; i <= 4; i++) p.drawLine(0.13f + 0.1825f * i, 0.42f,
                            0.13f + 0.1825f * i, 0.63f, 0xff856548); break;
                case "mixedLight": case "sameLight": for (int i = 0; i < 2; i++) {
                    float x = 0.25f + 0.5f * i;
                    p.drawSprite(1, x, 0.65f, 0.35f, 0.58f);
                    p.drawDots(x, 0.21f, icon.equals("mixedLight") && i == 1);
                } break;
                case "mixedSeeds": case "sameSeeds": p.drawSeeds(icon.equals("mixedSeeds")); break;
                case "leftArrow": p.drawArrow(0.84f, 0.50f, 0.16f, 0.50f, 1f); break;
            }
        }
    }

    public final class Painter {
        public final Canvas canvas;
        public final float width, height;
        /**
         * Shared by every draw call of one Painter; each method sets the style and colour it needs
         * before drawing.
         */
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public Painter(Canvas canvas, float width, float height) {
            this.canvas = canvas;
            this.width = width;
            this.height = height;
        }

        /**
         * Coordinates are fractions of the Painter's width and height; only the corner radius is
         * in dp.
         */
        public void fillRoundRect(float left, float top, float right, float bottom, int color) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawRoundRect(new RectF(left * width, top * height, right * width, bottom * height),
                    dpToPx(7), dpToPx(7), paint);
        }

        public void drawImage(String key, float cx, float cy, float w, float h) {
            // A new drawable is built on every call, keyed by the given string.
            Drawable drawable = new ResourceDrawable(getContext(), key);
            drawable.setBounds(Math.round((cx - w / 2) * width), Math.round((cy - h / 2) * height), Math.round((cx + w / 2) * width), Math.round((cy + h / 2) * height));
            drawable.draw(canvas);
        }

        public void drawAnimal(int index, float cx, float cy, float w, float h) {
            // index must be 0, 1 or 2; anything else throws.
            String[] names = {"小兔", "小熊", "小猫"};
            Drawable drawable = new CastMemberDrawable(getContext(), names[index]);
            drawable.setBounds(Math.round((cx - w / 2) * width), Math.round((cy - h / 2) * height), Math.round((cx + w / 2) * width), Math.round((cy + h / 2) * height));
            drawable.draw(canvas);
        }

        /**
         * Converts fractions to pixels and defers to the outer drawSprite.
         */
        public void drawSprite(int sprite, float cx, float cy, float w, float h) {
            DiscoveryStageView.this.drawSprite(canvas, sprite, cx * width, cy * height,
                    w * width, h * height);
        }

        public void drawLine(float x1, float y1, float x2, float y2, int color) {
            // Style goes back to FILL after the line, because the fill helpers and text rely on
            // it.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(dpToPx(2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(x1 * width, y1 * height, x2 * width, y2 * height, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        public void drawDots(float cx, float cy, boolean water) {
            paint.setColor(water ? 0xff697985 : 0xffedc458);
            // Radius is the smaller of 5% of width and 12% of height, so the dot stays round on a
            // wide, short board.
            canvas.drawCircle(cx * width, cy * height, Math.min(width * 0.05f, height * 0.12f), paint);
            // Unless water, eight short rays at 45° steps are drawn from 1.2 to 1.5 radii out.
            for (int i = 0; !water && i < 8; i++) {
                double angle = Math.PI * i / 4;
                float r1 = Math.min(width * 0.05f, height * 0.12f);
                paint.setStrokeWidth(dpToPx(1.5f));
                canvas.drawLine(cx * width + (float) Math.cos(angle) * r1 * 1.2f,
                        cy * height + (float) Math.sin(angle) * r1 * 1.2f,
                        cx * width + (float) Math.cos(angle) * r1 * 1.5f,
                        cy * height + (float) Math.sin(angle) * r1 * 1.5f, paint);
            }
        }

        public void drawSeeds(boolean sprouts) {
            for (int i = 0; i < 2; i++) {
                // With sprouts on, the right group has two filled ovals; every other group has
                // three seed sprites.
                int seeds = sprouts && i == 1 ? 2 : 3;
                float x = i == 0 ? 0.25f : 0.75f;
                for (int j = 0; j < seeds; j++) {
                    // Seeds are centred on x; with three seeds the offsets are −0.095, 0 and
                    // +0.095.
                    float sx = x + (j - (seeds - 1) / 2f) * 0.095f;
                    if (sprouts && i == 1) {
                        paint.setColor(0xffe8b23d);
                        canvas.drawOval(new RectF((sx - 0.035f) * width, 0.35f * height,
                                (sx + 0.035f) * width, 0.68f * height), paint);
                    } else {
                        drawSprite(0, sx, 0.51f, 0.082f, 0.43f);
                    }
                }
            }
        }

        public void drawText(String value, float cx, float cy) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff5d472c);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(dpToPx(11));
            // cy is the text baseline, not its centre.
            canvas.drawText(value, cx * width, cy * height, paint);
        }

        public void drawBlob(float cx, float cy, float rx, float ry) {
            // Semi-transparent fill, so the paper underneath shows through the blob.
            paint.setColor(0x88588da2);
            canvas.drawOval(new RectF((cx - rx) * width, (cy - ry) * height,
                    (cx + rx) * width, (cy + ry) * height), paint);
        }

        public void drawArrow(float x1, float y1, float x2, float y2, float amount) {
            // The shaft is drawn only to the point amount of the way along; at amount 0.5 the head
            // sits halfway.
            float x = x1 + (x2 - x1) * amount, y = y1 + (y2 - y1) * amount;
            drawLine(x1, y1, x, y, 0xff578b71);
            // The angle is taken in pixels, so the arrowhead stays symmetric on a board that is
            // not square.
            double angle = Math.atan2((y - y1) * height, (x - x1) * width);
            float length = dpToPx(8);
            // Each head stroke is 8 dp long at 0.55 rad either side of the shaft, turned back into
            // fractions by dividing by width and height.
            drawLine(x, y, x - (float) Math.cos(angle - 0.55) * length / width,
                    y - (float) Math.sin(angle - 0.55) * length / height, 0xff578b71);
            drawLine(x, y, x - (float) Math.cos(angle + 0.55) * length / width,
                    y - (float) Math.sin(angle + 0.55) * length / height, 0xff578b71);
        }
    }
}
