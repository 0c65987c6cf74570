/*
 * Shows an interactive rota board made of a tool row with a hint and hear, read and stop buttons,
 * a drawn grid of three labelled columns by three rounds, an optional full-task text, and up to
 * three action cards from the model's current node. refreshState rebuilds the buttons and cards,
 * and clears any running move once the stage index or the state's string form has changed. An
 * action with a target starts a 1200 ms move whose progress drives the figure drawn on the board.
 * When the move ends, the action is applied only if the session state is still the same object
 * with the same text. A sequence counter shared by resetAnimation, updateProgress and the
 * completion drops results from superseded moves.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RosterStageView extends ActionPanelLayout implements IndexCheck {
    private static final String[] ACTION_LABEL = {"摆作品", "发材料", "收拾"};

    public final SceneLayout model;
    public final String sceneKind;
    public final TextView statusText;
    public final TextView hintText;
    public final SceneBoardView board;
    public final LinearLayout actionRow;
    public final ImageButton hearButton;
    public final ImageButton readButton;
    public final ImageButton stopButton;
    public final View[] actionCards = new View[3];
    public final Drawable[] artDrawables = new Drawable[6];

    /**
     * Height offered through accepts; MAX_VALUE means unbounded, and anything under 450 dp puts
     * onMeasure into compact layout.
     */
    public int availableHeight = Integer.MAX_VALUE;
    public GameExperienceView.Scheduler timer = new HideSeekWorkshopView.HandlerTicker();
    public boolean animating;
    /**
     * Index of the action being animated, or -1 while no move runs.
     */
    public int pendingAction = -1;
    public float moveProgress;
    /**
     * A token bumped by each move start, finish or reset; scheduled callbacks capture it and drop
     * themselves on mismatch.
     */
    public int sequence;
    public boolean fullTaskShown;
    /**
     * The stage and state text seen by the last refreshState; a change in either resets the move
     * and hides the full task.
     */
    public int lastStage = -1;
    public String lastSnapshot = "";

    public RosterStageView(Context context, SceneLayout model) {
        super(context);
        this.model = model;
        this.sceneKind = model.config.optString("sceneKind383");
        setTag("roster383-stage");
        // The board draws the first three of these as column header art.
        for (int i = 0; i < 6; i++) artDrawables[i] = new ResourceDrawable(context, "v383:" + i);

        LinearLayout tools = new LinearLayout(context);
        tools.setGravity(Gravity.CENTER_VERTICAL);
        hintText = createLabel("点图来试试", 12);
        tools.addView(hintText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        hearButton = createActionButton(ForestActionIcon.ForestAction.HEAR, "听当前任务", "s383-hear", model::speakPrompt);
        readButton = createActionButton(ForestActionIcon.ForestAction.READ, "查看完整任务", "s383-read", () -> fullTaskShown = !fullTaskShown);
        // Resets locally before cancelling in the model, so the sequence is already bumped and a
        // pending completion cannot apply its action.
        stopButton = createActionButton(ForestActionIcon.ForestAction.STOP, "停止当前操作", "s383-stop", () -> {
            resetAnimation();
            model.cancelAndRefresh();
        });
        for (View button : new View[]{hearButton, readButton, stopButton}) {
            tools.addView(button, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        }
        addView(tools, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        board = new SceneBoardView(context);
        board.setTag("s383-board");
        addView(board, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(220)));
        statusText = createLabel("", 15);
        addView(statusText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        actionRow = new LinearLayout(context);
        addView(actionRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        refreshState();
    }

    /**
     * Takes a progress value only when it belongs to the running move: the sequence matches,
     * interaction is allowed, and the state is the same object with the same text as at the start.
     * Any other value is dropped without effect.
     */
    public static void updateProgress(RosterStageView owner, int expected, Object from, String fingerprint, Float value) {
        if (expected != owner.sequence || !owner.canInteract() || from != owner.currentState()
                || !fingerprint.equals(owner.currentState().toString())) return;
        owner.moveProgress = value.floatValue();
        owner.board.invalidate();
    }

    @Override
    public boolean accepts(int height) {
        // Zero or negative heights mean unbounded; an unchanged value returns false and requests
        // no layout, while a new one forces a layout pass up the tree so onMeasure sees it.
        int next = height > 0 ? height : Integer.MAX_VALUE;
        if (next == availableHeight) return false;
        availableHeight = next;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public boolean isActionable() {
        return model != null && model.session.isInteractive() && model.windowFocused;
    }

    @Override
    public Object currentState() {
        return model.session.values();
    }

    @Override
    public void onDetachedFromWindow() {
        // Stopping the move here means no progress or completion for it is applied after detach.
        resetAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Measures in two passes: first with the board at 190 dp, and then, in compact mode with
        // the board visible, again with the board set to the leftover height clamped to 96 to 190
        // dp. At density 1, with availableHeight 400 and the rest measuring 250, the board becomes
        // max(96, min(190, 150)) = 150.
        boolean compact = availableHeight < dpToPx(450);
        for (View card : actionCards) {
            if (!(card instanceof LinearLayout)) continue;
            LinearLayout column = (LinearLayout) card;
            // Child 0 is the art and child 1 the label, in the order refreshState adds them;
            // compact cards get 36 dp art and a 24 dp label instead of 65 and 40.
            column.getChildAt(0).getLayoutParams().height = dpToPx(compact ? 36 : 65);
            TextView label = (TextView) column.getChildAt(1);
            label.setMinHeight(dpToPx(compact ? 24 : 40));
            label.setTextSize(compact ? 11 : 12);
            label.setPadding(dpToPx(3), dpToPx(2), dpToPx(3), dpToPx(2));
        }
        board.getLayoutParams().height = dpToPx(190);
        super.onMeasure(widthSpec, heightSpec);
        if (compact && board.getVisibility() == VISIBLE) {
            int other = getMeasuredHeight() - board.getMeasuredHeight();
            board.getLayoutParams().height = Math.max(dpToPx(96), Math.min(dpToPx(190), availableHeight - other));
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) resetAnimation();
        refreshState();
    }

    @Override
    public void refreshState() {
        int stage = currentStage();
        String fingerprint = currentState().toString();
        // Resets only on a real change, so the refreshState that performAction calls right after
        // starting a move keeps that move running.
        if (stage != lastStage || !fingerprint.equals(lastSnapshot)) {
            resetAnimation();
            lastStage = stage;
            lastSnapshot = fingerprint;
            fullTaskShown = false;
        }
        boolean ready = canInteract() && !animating;
        hintText.setText(animating ? "放入轮值表" : (getActionCount() == 0 ? "点做好了" : "点伙伴来分工"));
        hearButton.setEnabled(ready);
        readButton.setEnabled(ready);
        // INVISIBLE keeps the stop button's slot, so the tool row keeps its width whether or not a
        // move runs.
        stopButton.setVisibility(animating ? VISIBLE : INVISIBLE);
        stopButton.setEnabled(canInteract() && animating);
        statusText.setText(model.getShortPrompt());
        statusText.setVisibility(fullTaskShown ? VISIBLE : GONE);
        // The full-task text and the board take turns; exactly one of them is visible.
        board.setVisibility(fullTaskShown ? GONE : VISIBLE);
        // Restores the full board height on every refresh; onMeasure shrinks it again when
        // compact.
        board.getLayoutParams().height = dpToPx(190);
        actionRow.setVisibility(!fullTaskShown && getActionCount() > 0 ? VISIBLE : GONE);
        // Cards are rebuilt from scratch each time, and slots past the action count stay null,
        // which onMeasure skips.
        actionRow.removeAllViews();
        for (int i = 0; i < 3; i++) {
            actionCards[i] = null;
            if (i >= getActionCount()) continue;
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER);
            column.setBackground(buildStateBackground());
            ImageView art = new ImageView(getContext());
            art.setImageDrawable(new CastMemberDrawable(getContext(), getAction(i).optString("art")));
            art.setScaleType(ImageView.ScaleType.FIT_CENTER);
            column.addView(art, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(65)));
            TextView label = createLabel(getAction(i).optString("label"), 12);
            label.setMinHeight(dpToPx(40));
            column.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            cardLayout.setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
            actionRow.addView(column, cardLayout);
            column.setTag("s383-action:" + i);
            column.setContentDescription(getAction(i).optString("label"));
            column.setFocusable(true);
            column.setEnabled(ready);
            final int actionIndex = i;
            column.setOnClickListener(view -> {
                // Checks again at click time, because the card's enabled flag dates from the last
                // refresh.
                if (canInteract() && view.isEnabled()) performAction(actionIndex);
            });
            actionCards[i] = column;
        }
        board.setContentDescription(model.getShortPrompt());
        board.requestLayout();
        board.invalidate();
    }

    public int currentStage() {
        return SceneLayout.endNodeIndex(model.config, model.session.values());
    }

    public JSONObject getNode(int index) {
        return model.config.optJSONArray("nodes").optJSONObject(index);
    }

    public JSONObject getAction(int index) {
        return model.currentNode().optJSONArray("actions").optJSONObject(index);
    }

    public void performAction(int index) {
        // Ignored while interaction is off, during a move, while the model plays, or on a terminal
        // node. An action whose "to" is missing or negative is applied at once without animating.
        if (!canInteract() || animating || model.isPlaying() || model.currentNode().optBoolean("terminal")) return;
        if (getAction(index).optInt("to", -1) < 0) {
            model.performAction(index);
            refreshState();
            return;
        }
        animating = true;
        pendingAction = index;
        moveProgress = 0f;
        // Captures the token, the state object and its text, so the completion can tell whether
        // anything changed during the 1200 ms.
        final int seq = ++sequence;
        final Object from = currentState();
        final String fingerprint = from.toString();
        refreshState();
        timer.schedule(1_200, new FloatCallback(this, seq, from, fingerprint), () -> {
            // A newer move, stop or reset has bumped sequence, so this completion is stale and
            // does nothing.
            if (seq != sequence) return;
            // Bumping again makes any late progress value from this move fail updateProgress's
            // check.
            sequence++;
            animating = false;
            // The action is applied only if the state is the same object with the same text;
            // otherwise the move is discarded and only its animation fields are cleared.
            if (canInteract() && from == currentState() && fingerprint.equals(currentState().toString())) {
                model.performAction(index);
                pendingAction = -1;
                moveProgress = 0f;
                refreshState();
                return;
            }
            pendingAction = -1;
            moveProgress = 0f;
            refreshState();
        });
    }

    public int getActionCount() {
        JSONArray actions = model.currentNode().optJSONArray("actions");
        return actions == null ? 0 : actions.length();
    }

    public String getMotionName() {
        // Returns "choose" when idle with zero or several actions, the single action's motion when
        // idle with exactly one, and the pending action's motion during a move.
        if (!animating && getActionCount() != 1) return "choose";
        int actionIndex = animating ? pendingAction : 0;
        return getAction(actionIndex).optString("motion383");
    }

    public void resetAnimation() {
        // The sequence is bumped first, so callbacks still queued from the timer see a mismatch
        // and do nothing.
        sequence++;
        animating = false;
        pendingAction = -1;
        moveProgress = 0f;
        timer.stop();
        clearPress();
    }

    public final class SceneBoardView extends FrameLayout {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public SceneBoardView(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        /**
         * Column centres lie at 32%, 58% and 84% of the board width.
         */
        public float columnX(int column) {
            return getWidth() * (0.32f + column * 0.26f);
        }

        /**
         * Row centres lie at 37%, 62% and 87% of the board height.
         */
        public float rowY(int row) {
            return getHeight() * (0.37f + row * 0.25f);
        }

        /**
         * The number of scene entries with art counts as filled slots, and the grid fills in
         * row-major order.
         */
        public int countArtItems() {
            JSONArray scene = model.currentNode().optJSONArray("scene");
            int count = 0;
            for (int i = 0; i < scene.length(); i++) {
                if (scene.optJSONObject(i).has("art")) count++;
            }
            return count;
        }

        public void drawCentered(Canvas canvas, Drawable drawable, float x, float y, float width, float height) {
            drawable.setBounds(Math.round(x - width / 2), Math.round(y - height / 2),
                    Math.round(x + width / 2), Math.round(y + height / 2));
            drawable.draw(canvas);
        }

        public void drawLabel(Canvas canvas, String text, float x, float y, int sp) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF5A462C);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dpToPx(sp));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(text, x, y, paint);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            paint.setColor(0xFFF0EFDB);
            canvas.drawRoundRect(new RectF(0, 0, w, h), dpToPx(8), dpToPx(8), paint);

            int placed = countArtItems();
            for (int col = 0; col < 3; col++) {
                drawCentered(canvas, artDrawables[col], columnX(col), h * 0.085f, w * 0.15f, h * 0.16f);
                drawLabel(canvas, ACTION_LABEL[col], columnX(col), h * 0.22f, 10);
            }
            for (int row = 0; row < 3; row++) {
                drawLabel(canvas, (row + 1) + "轮", w * 0.07f, rowY(row) + dpToPx(4), 11);
                for (int col = 0; col < 3; col++) {
                    float x = columnX(col);
                    float y = rowY(row);
                    paint.setStyle(Paint.Style.FILL);
                    int order = row * 3 + col;
                    // Highlights the next free slot, so placed 4 marks row 1, column 1; at 9 the
                    // grid is full and nothing is highlighted.
                    paint.setColor(order == placed && placed < 9 ? 0xFFD9E7C7 : 0xFFFFFAEA);
                    RectF box = new RectF(x - w * 0.118f, y - h * 0.115f, x + w * 0.118f, y + h * 0.115f);
                    canvas.drawRoundRect(box, dpToPx(6), dpToPx(6), paint);
                    if (order == placed && placed < 9) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(0xFF5C886E);
                        paint.setStrokeWidth(dpToPx(2));
                        canvas.drawRoundRect(box, dpToPx(6), dpToPx(6), paint);
                        paint.setStyle(Paint.Style.FILL);
                    }
                }
            }

            JSONArray scene = model.currentNode().optJSONArray("scene");
            for (int i = 0; i < scene.length(); i++) {
                JSONObject item = scene.optJSONObject(i);
                if (!item.has("art")) continue;
                // Maps scene coordinates onto grid cells: x of 0.4, 0.62 and 0.84 gives columns 0
                // to 2, and y of 0.25, 0.52 and 0.79 gives rows 0 to 2, so (0.62, 0.52) lands in
                // cell (1, 1).
                int col = Math.round((float) ((item.optDouble("x") - 0.4) / 0.22));
                int row = Math.round((float) ((item.optDouble("y") - 0.25) / 0.27));
                drawCentered(canvas, new CastMemberDrawable(getContext(), item.optString("art")),
                        columnX(col), rowY(row), w * 0.18f, h * 0.23f);
            }
            // The moving figure rises from 1.1 times the height, below the board, to the centre of
            // the next free slot. With h 200, target row 0 and progress 0.5: 220 - 0.5 * (220 -
            // 74) = 147.
            if (animating && pendingAction >= 0 && placed < 9) {
                int targetCol = placed % 3;
                int targetRow = placed / 3;
                float startY = 1.1f * h;
                float endY = rowY(targetRow);
                float y = startY - moveProgress * (startY - endY);
                drawCentered(canvas, new CastMemberDrawable(getContext(), getAction(pendingAction).optString("art")),
                        columnX(targetCol), y, w * 0.18f, h * 0.23f);
            }
        }
    }
}
