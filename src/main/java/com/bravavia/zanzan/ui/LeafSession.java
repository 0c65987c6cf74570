/*
 * Hosts one leaf-comparison step: the child inspects two leaves, chooses the lens that shows the
 * compared trait, answers same or different, then confirms. The step's state is the host game's
 * four-number values array. Each action takes copyValues, edits it and passes it to
 * game.tryCommit, returning that call's result. refresh either hands off to one of three
 * specialised child views chosen by config flags, or rebuilds its own text, canvas and button
 * board when the values or interactivity change. isValidAnswer holds the ordering rules: an answer
 * needs both leaves inspected under the matching lens, and confirming needs the correct answer.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LeafSession extends LinearLayout {
    public final JSONObject config;
    public final EarlySortView.EarlySortHost game;
    /**
     * Snapshot of the values plus interactivity from the last fallback rebuild; an identical
     * snapshot makes refresh skip rebuilding.
     */
    public String lastBoardState = "";
    public MediaView natureView;
    public LeafPanel leaf224View;
    public LeafBoardView leaf247View;
    /**
     * True while off-window, which makes isInteractive false and disables controls.
     */
    public boolean detached;

    public LeafSession(Context context, JSONObject config, EarlySortView.EarlySortHost game) {
        super(context);
        this.config = config;
        this.game = game;
        setOrientation(VERTICAL);
        // Builds content right away, before attachment; onAttachedToWindow refreshes again.
        refresh();
    }

    public static boolean isConfirmed(JSONObject config, JSONArray values) {
        return isValidAnswer(config, values) && values.optInt(3) == 1;
    }

    /**
     * True only when both leaf bits are set (mask 3) and the chosen lens is the one axisKind
     * assigns to the config's axis.
     */
    public static boolean matchesAxis(JSONObject config, JSONArray values) {
        return values.optInt(0) == 3 && values.optInt(1) == axisKind(config);
    }

    /**
     * Expects "leaves" to hold two objects and compares their values for the axis key as strings:
     * 0 when equal, 1 when different. Example: for a color axis where both leaves have the same
     * color it returns 0, so the correct answer is "same".
     */
    public static int computeAxisDiff(JSONObject config) {
        JSONArray leaves = config.optJSONArray("leaves");
        JSONObject leftLeaf = leaves.optJSONObject(0);
        JSONObject rightLeaf = leaves.optJSONObject(1);
        String axis = config.optString("axis");
        return leftLeaf.optString(axis).equals(rightLeaf.optString(axis)) ? 0 : 1;
    }

    /**
     * Lens required per axis: edge uses lens 2, color and scale use lens 0, and any other axis
     * uses lens 1, matching the original, outline and edge lens labels.
     */
    public static int axisKind(JSONObject config) {
        String axis = config.optString("axis");
        return axis.equals("edge") ? 2 : axis.equals("color") || axis.equals("scale") ? 0 : 1;
    }

    // values: [0] 已查看叶子的位掩码, [1] 镜头, [2] 答案（-1 为未答）, [3] 是否已确认
    public static boolean isValidAnswer(JSONObject config, JSONArray values) {
        // Only a four-entry array is accepted.
        if (values == null || values.length() != 4) return false;
        int[] min = {0, 0, -1, 0};
        int[] max = {3, 2, 1, 1};
        for (int index = 0; index < 4; index++) {
            Object raw = values.opt(index);
            // Each entry must be a Number with a whole value inside its range, so 1.5, a string or
            // a lens of 3 all fail.
            if (!(raw instanceof Number) || ((Number) raw).doubleValue() != values.optInt(index) || values.optInt(index) < min[index] || values.optInt(index) > max[index]) {
                return false;
            }
        }
        // A chosen answer requires the matching axis state, and confirmation also requires that
        // answer to equal computeAxisDiff. Example: [3,0,1,1] passes for a color axis whose leaf
        // colors differ; [1,0,1,0] fails because leaf 1 was never inspected.
        if (values.optInt(2) >= 0 && !matchesAxis(config, values)) return false;
        return values.optInt(3) == 0 || matchesAxis(config, values) && values.optInt(2) == computeAxisDiff(config);
    }

    public boolean isInteractive() {
        return !this.detached && this.game.isInteractive();
    }

    public void updateVisualConfirm(TextView confirm) {
        // Applies only in visualLeaf247 mode, and leaves the button as it is once the answer is
        // confirmed.
        if (confirm == null || !this.config.optBoolean("visualLeaf247") || isConfirmed(this.config, this.game.values())) {
            return;
        }
        confirm.setText(this.config.optString("visualConfirm247"));
        confirm.setContentDescription(this.config.optString("visualConfirm247"));
        // Enabled only when interactive, with both leaves seen under the right lens and an answer
        // chosen.
        confirm.setEnabled(isInteractive() && matchesAxis(this.config, this.game.values()) && this.game.values().optInt(2) >= 0);
        ActionButtonStyler.applyPrimaryStyle(confirm);
    }

    public TextView addButton(String label, String tag, Runnable action) {
        TextView button = createTextView(label);
        button.setTag(tag);
        button.setMinHeight(dimenPx(R.dimen.zz_lf62_touch));
        button.setFocusable(true);
        // Enabled state is fixed at creation; the fallback board still stays current because
        // lastBoardState includes interactivity and triggers a rebuild.
        button.setEnabled(isInteractive());
        button.setBackground(new ButtonBackground(button, false));
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Half the game gap on each side, so neighbouring buttons end up a full gap apart.
        int margin = dimenPx(R.dimen.zz_game_gap) / 2;
        params.setMargins(margin, margin, margin, margin);
        addView(button, params);
        return button;
    }

    public boolean setLens(int lens) {
        if (!isInteractive() || lens < 0 || lens > 2) return false;
        JSONArray next = copyValues();
        // Reselecting the current lens commits nothing and returns false.
        if (next.optInt(1) == lens) return false;
        setValue(next, 1, lens);
        // Changing lens clears the answer to -1 and clears confirmation; an answer kept under a
        // non-matching lens would fail isValidAnswer.
        setValue(next, 2, -1);
        setValue(next, 3, 0);
        boolean accepted = game.tryCommit(next);
        if (accepted) scrollToTagWhenLaidOut("lf-board");
        return accepted;
    }

    public void scrollToTagWhenLaidOut(String tag) {
        // No scrolling in the three specialised modes, and none while off-window.
        if (config.has("visualNature369") || config.optBoolean("visualLeaf224") || config.optBoolean("visualLeaf247")) return;
        if (!isAttachedToWindow()) return;
        ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ScrollOnLayoutListener(this, observer, tag));
        // Forces a layout pass so the listener fires even if nothing else changes the layout.
        requestLayout();
    }

    /**
     * Draws both leaves side by side on a paper background through InquiryRenderer, using the
     * current lens.
     */
    public final class BoardCanvas extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public BoardCanvas() {
            super(LeafSession.this.getContext());
            setContentDescription(config.optString("question"));
        }
        @Override public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, width, height, 18, 18, paint);
            for (int index = 0; index < 2; index++) {
                int save = canvas.save();
                double scale = config.optJSONArray("leaves").optJSONObject(index).optDouble("scale", 1);
                // Base size is the smaller of 47% of the width and 88% of the height, times the
                // leaf's scale (default 1). Example: a 1000x400 view with scale 0.5 gives min(470,
                // 352)=352, size 176, and zoom 1.76 onto the renderer's 100-unit box.
                float size = Math.min(width * 0.47f, height * 0.88f) * (float) scale;
                float centerX = index == 0 ? width * 0.25f : width * 0.75f;
                canvas.translate(centerX - size / 2f, height * 0.5f - size / 2f);
                float zoom = size / 100f;
                canvas.scale(zoom, zoom);
                InquiryRenderer.drawShape(canvas, paint, config.optJSONArray("leaves").optJSONObject(index), game.values().optInt(1));
                // Restoring before the ruler draws it in view pixels, unaffected by the leaf's
                // scale, so both rulers are the same size.
                canvas.restoreToCount(save);
                if (config.optString("axis").equals("scale")) {
                    paint.setColor(getContext().getColor(R.color.zz_game_ink));
                    paint.setStrokeWidth(getResources().getDisplayMetrics().density);
                    float rulerLeft = index == 0 ? width * 0.05f : width * 0.55f;
                    float rulerRight = rulerLeft + width * 0.40f;
                    float rulerY = height * 0.91f;
                    canvas.drawLine(rulerLeft, rulerY, rulerRight, rulerY, paint);
                    // Nine ticks split 40% of the width into eight steps; even ticks are 5% of the
                    // height, odd ones 2.5%.
                    for (int mark = 0; mark <= 8; mark++) {
                        float x = rulerLeft + (rulerRight - rulerLeft) * mark / 8f;
                        float tickHeight = height * (mark % 2 == 0 ? 0.05f : 0.025f);
                        canvas.drawLine(x, rulerY, x, rulerY - tickHeight, paint);
                    }
                }
            }
        }
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears detached before refreshing so isInteractive can be true again for rebuilt
        // controls.
        detached = false;
        refresh();
    }

    @Override public void onDetachedFromWindow() {
        detached = true;
        super.onDetachedFromWindow();
    }

    public TextView createTextView(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_lf62_text));
        view.setTextColor(getContext().getColor(R.color.zz_game_ink));
        int padding = dimenPx(R.dimen.zz_game_gap);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    public void refresh() {
        // The specialised modes are checked in this order, so visualNature369 takes priority over
        // the leaf flags. Each mode creates its child view once and afterwards only forwards
        // refresh to it.
        if (config.has("visualNature369")) {
            if (natureView == null) {
                // Nature mode removes this layout's padding and background.
                setPadding(0, 0, 0, 0);
                setBackground(null);
                removeAllViews();
                natureView = new MediaView(getContext(), this);
                addView(natureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            natureView.refresh();
            return;
        }
        if (config.optBoolean("visualLeaf247")) {
            if (leaf247View == null) {
                removeAllViews();
                leaf247View = new LeafBoardView(getContext(), this);
                addView(leaf247View, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            leaf247View.refresh();
            // Finds the confirm button by id from the root view, since it may sit outside this
            // layout; updateVisualConfirm ignores a null result.
            updateVisualConfirm(getRootView().findViewById(R.id.workshop_check));
            return;
        }
        if (config.optBoolean("visualLeaf224")) {
            if (leaf224View == null) {
                removeAllViews();
                leaf224View = new LeafPanel(getContext(), this);
                addView(leaf224View, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            leaf224View.refresh();
            return;
        }
        String boardState = game.values() + ":" + isInteractive();
        // The fallback board is rebuilt from scratch, but only when values or interactivity differ
        // from the last build.
        if (boardState.equals(lastBoardState)) return;
        lastBoardState = boardState;
        removeAllViews();
        JSONArray values = game.values();
        addView(createTextView(config.optString("sourceNote")));
        BoardCanvas board = new BoardCanvas();
        board.setTag("lf-board");
        addView(board, new LayoutParams(LayoutParams.MATCH_PARENT, dimenPx(R.dimen.zz_lf62_board)));
        for (int index = 0; index < 2; index++) {
            int inspectedIndex = index;
            // Bit index of the mask marks leaf index as inspected; for example, mask 2 selects
            // only the second leaf's button.
            boolean inspected = (values.optInt(0) & 1 << index) != 0;
            TextView button = addButton(config.optJSONArray("leaves").optJSONObject(index).optString("label"), "lf-inspect:" + index, () -> inspectLeaf(inspectedIndex));
            button.setSelected(inspected);
        }
        int[] labels = {R.string.zz_lf62_original, R.string.zz_lf62_outline, R.string.zz_lf62_edge};
        for (int lens = 0; lens < labels.length; lens++) {
            // compactObservation shows only the lens that axisKind requires.
            if (config.optBoolean("compactObservation") && lens != axisKind(config)) continue;
            int lensIndex = lens;
            TextView lensButton = addButton(getContext().getString(labels[lens]), "lf-lens:" + lens, () -> setLens(lensIndex));
            lensButton.setSelected(values.optInt(1) == lens);
        }
        TextView question = createTextView(config.optString("question"));
        addView(question);
        TextView same = addButton(getContext().getString(R.string.zz_lf62_same), "lf-answer:0", () -> submitAnswer(0));
        same.setSelected(values.optInt(2) == 0);
        TextView different = addButton(getContext().getString(R.string.zz_lf62_different), "lf-answer:1", () -> submitAnswer(1));
        different.setSelected(values.optInt(2) == 1);
        addButton(getContext().getString(R.string.zz_lf62_confirm), "lf-confirm", this::confirmAnswer);
    }

    public boolean inspectLeaf(int leafIndex) {
        if (!isInteractive() || leafIndex < 0 || leafIndex > 1) return false;
        JSONArray next = copyValues();
        setValue(next, 0, next.optInt(0) | 1 << leafIndex);
        // Re-inspecting a leaf already seen leaves the array unchanged, so it counts as accepted
        // without a commit and the description is spoken again. Example: mask 1 with leaf 1 gives
        // 3, which is committed.
        boolean accepted = next.toString().equals(game.values().toString()) || game.tryCommit(next);
        if (accepted) game.speak(config.optJSONArray("leaves").optJSONObject(leafIndex).optString("description"));
        return accepted;
    }

    public boolean submitAnswer(int activeColumn) {
        if (!isInteractive() || activeColumn < 0 || activeColumn > 1) return false;
        // Answering before both leaves are seen under the right lens plays the repair line instead
        // of committing.
        if (!matchesAxis(config, game.values())) {
            showRepair();
            return false;
        }
        JSONArray next = copyValues();
        setValue(next, 2, activeColumn);
        // A new answer always resets confirmation.
        setValue(next, 3, 0);
        return game.tryCommit(next);
    }

    public boolean confirmAnswer() {
        if (!isInteractive()) return false;
        // A wrong answer cannot be confirmed; the repair line plays and nothing is committed.
        if (!matchesAxis(config, game.values()) || game.values().optInt(2) != computeAxisDiff(config)) {
            showRepair();
            return false;
        }
        JSONArray next = copyValues();
        setValue(next, 3, 1);
        return game.tryCommit(next);
    }

    public String getDisplayPrompt() { return config.optString("displayPrompt"); }
    public int dimenPx(int resource) { return getResources().getDimensionPixelSize(resource); }
    public JSONArray copyValues() { return PlayLabWorkshopView.copyArray(game.values()); }
    public void setValue(JSONArray values, int index, int value) { EarlySortView.putValue(values, index, value); }
    public void showRepair() {
        game.speakFlush(config.optString("repair"), false);
        game.speak(config.optString("repair"));
    }
}
