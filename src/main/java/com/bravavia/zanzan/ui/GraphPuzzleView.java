/*
 * Runs a small ordering puzzle over three or four nodes. The player hears a scenario, draws
 * directed arrows between the nodes, builds an order, tests orders against the arrows and then
 * judges whether the arrows can be ordered or contain a cycle. Progress lives in a nine-slot
 * integer array held by the host. Each action copies that array, edits some slots and passes it to
 * commit, which asks the host to accept it and then re-renders. The static checks use only the
 * puzzle JSON and such an array, so they can judge any state. When the data sets the visual flag,
 * a separate stage view replaces the button list.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.ui.EarlySortView.EarlySortHost;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State array layout: [0] source heard, [1] edge bit mask, [2..5] order slots,
 * [6] mask of tested order ranks, [7] judgement (-1 none, 0 orderable, 1 cycle), [8] confirmed.
 */
public final class GraphPuzzleView extends LinearLayout {

    public final JSONObject data;
    public final EarlySortHost host;
    /**
     * Index of the node chosen as an arrow start, or -1 when none. The button list and
     * toggleSelectedEdge both use it.
     */
    public int selected = -1;
    /**
     * Key of the last state rendered, so render can skip rebuilding when nothing it shows has
     * changed.
     */
    public String lastStateKey = "";
    /**
     * Created on demand by render, and only in visual mode.
     */
    public GraphStageView visualView;

    public GraphPuzzleView(Context context, JSONObject data, EarlySortHost host) {
        super(context);
        this.data = data;
        this.host = host;
        setOrientation(VERTICAL);
        render();
    }

    public String title() {
        // Visual mode uses its own title with a built-in fallback. Otherwise the data's prompt is
        // the title.
        if (data.optBoolean("visualGraph363")) {
            return data.optString("visualTitle363", "谁先到，连一连");
        }
        return data.optString("displayPrompt");
    }

    public void render() {
        // In visual mode the stage view is built once and refreshed on every call. The key check
        // below is never reached there.
        if (data.optBoolean("visualGraph363")) {
            if (visualView == null) {
                visualView = new GraphStageView(getContext(), this);
                addView(visualView, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            visualView.refresh();
            return;
        }
        // The key joins the state text, host interactivity and the selection. A change in any of
        // them removes and rebuilds every child. Interactivity is included because addButton fixes
        // each button's enabled state when it builds it.
        String key = state() + ":" + host.isInteractive() + ":" + selected;
        if (key.equals(lastStateKey)) return;
        lastStateKey = key;
        removeAllViews();
        addButton(text(R.string.zz_gr103_source), "gr-source", this::chooseSource,
                false);
        // Until slot 0 is 1, only the source button is shown.
        if (state().optInt(0) != 1) {
            return;
        }
        TextView scenario = label(data.optString("scenario"));
        scenario.setBackgroundColor(getContext().getColor(R.color.zz_game_paper));
        addView(scenario);
        BoardView board = new BoardView();
        board.setTag("gr-board");
        addView(board, new LayoutParams(MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.zz_sc83_board)));
        addView(label(text(R.string.zz_gr103_arrows)));
        // One button per node picks the arrow start. Tapping it stores the index and re-renders,
        // which reveals the target buttons below.
        for (int i = 0; i < nodeCount(data); i++) {
            final int index = i;
            addButton(text(R.string.zz_gr103_from, nodeName(i)), "gr-from:" + i,
                    () -> {
                selected = index;
                render();
            }, selected == i);
        }
        // With a start chosen, there is one toggle for each other node. A toggle shows as selected
        // when its edge bit is set in slot 1.
        if (selected >= 0) {
            for (int i = 0; i < nodeCount(data); i++) {
                if (i == selected) continue;
                final int from = selected, to = i;
                addButton(nodeName(from) + " → " + nodeName(to), "gr-edge:" + i,
                        () -> toggleEdge(selected, to), (state().optInt(1) & edgeBit(from, to)) != 0);
            }
        }
        addView(label(text(R.string.zz_gr103_order)));
        // Builds the order text from slots 2 onward and skips -1 slots. For example, slots
        // [2,0,1,-1] with names A, B, C give "C → A → B".
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < nodeCount(data); i++) {
            if (state().optInt(i + 2) < 0) {
                continue;
            }
            if (labels.length() > 0) {
                labels.append(" → ");
            }
            labels.append(nodeName(state().optInt(i + 2)));
        }
        TextView order = label(labels.length() == 0 ? text(R.string.zz_gr103_empty) :
                labels.toString());
        order.setTag("gr-order");
        order.setBackgroundColor(getContext().getColor(R.color.zz_game_paper));
        addView(order);
        for (int i = 0; i < nodeCount(data); i++) {
            final int node = i;
            addButton(nodeName(node), "gr-node:" + node,
                    () -> placeNode(node), false);
        }
        addButton(text(R.string.zz_gr103_clear), "gr-clear",
                this::clearOrder, false);
        addButton(text(R.string.zz_gr103_test), "gr-test", this::testOrder, false);
        // Shows how many distinct orders have been tested (the set bits of slot 6) against
        // planCount, which defaults to 1.
        addView(label(text(R.string.zz_gr103_count,
                Integer.bitCount(state().optInt(6)), data.optInt("planCount", 1))));
        addButton(text(R.string.zz_gr103_can), "gr-judge:0",
                () -> setJudgement(0), state().optInt(7) == 0);
        addButton(text(R.string.zz_gr103_cycle), "gr-judge:1",
                () -> setJudgement(1), state().optInt(7) == 1);
        addButton(text(R.string.zz_gr103_confirm), "gr-confirm",
                this::confirm, false);
    }

    public boolean chooseSource() {
        if (!isInteractive()) {
            return false;
        }
        // Marks the source as heard. The scenario is spoken only if the host accepts the new
        // state.
        JSONArray values = copyState();
        putValue(values, 0, 1);
        boolean ok = commit(values);
        if (ok) {
            host.speak(data.optString("scenario"));
        }
        return ok;
    }

    public boolean toggleEdge(int from, int to) {
        if (!isInteractive() || state().optInt(0) != 1 || from < 0 || to < 0
                || from >= nodeCount(data) || to >= nodeCount(data) || from == to) {
            return false;
        }
        JSONArray values = copyState();
        // XOR flips one bit, so toggling the same arrow twice removes it.
        putValue(values, 1, values.optInt(1) ^ edgeBit(from, to));
        // Changing the arrows clears tested orders, judgement and confirmation. isWellFormed
        // rejects tested orders when the arrows differ from the puzzle's edges.
        putValue(values, 6, 0);
        putValue(values, 7, -1);
        putValue(values, 8, 0);
        return commit(values);
    }

    public boolean placeNode(int node) {
        if (!isInteractive() || state().optInt(0) != 1 || node < 0 || node >= nodeCount(data)) {
            return false;
        }
        JSONArray values = copyState();
        // Scans the order slots to find where the node already sits and how many slots are filled.
        // Filled slots are expected to be packed from slot 2.
        int position = -1;
        int count = 0;
        for (int i = 0; i < nodeCount(data); i++) {
            if (values.optInt(i + 2) == node) {
                position = i;
            }
            if (values.optInt(i + 2) >= 0) {
                count++;
            }
        }
        // A node already placed is removed by shifting later slots left and emptying slot 5. For
        // example, slots [0,2,1,-1] with a tap on node 2 give [0,1,-1,-1].
        if (position >= 0) {
            for (int i = position; i < 3; i++) {
                putValue(values, i + 2, values.optInt(i + 3));
            }
            putValue(values, 5, -1);
        } else if (count < nodeCount(data)) {
            putValue(values, count + 2, node);
        } else {
            return false;
        }
        // Editing the order clears judgement and confirmation, but the mask of tested orders is
        // kept.
        putValue(values, 7, -1);
        putValue(values, 8, 0);
        return commit(values);
    }

    public boolean clearOrder() {
        if (!isInteractive()) return false;
        JSONArray values = copyState();
        // Empties all four order slots and keeps the arrows and the tested-order mask.
        for (int i = 2; i < 6; i++) {
            putValue(values, i, -1);
        }
        putValue(values, 7, -1);
        putValue(values, 8, 0);
        return commit(values);
    }

    public boolean setJudgement(int value) {
        // Only 0 (orderable) and 1 (cycle) are accepted. Any new judgement withdraws a previous
        // confirmation.
        if (!isInteractive() || state().optInt(0) != 1 || value < 0 || value > 1) {
            return false;
        }
        JSONArray values = copyState();
        putValue(values, 7, value);
        putValue(values, 8, 0);
        return commit(values);
    }

    public boolean testOrder() {
        if (!isInteractive()) {
            return false;
        }
        // Orders can be tested only once the arrows match the puzzle's edges exactly. Otherwise
        // the repair hint is spoken.
        if (state().optInt(1) != edgeMask(data)) {
            showRepair();
            return false;
        }
        // The order must be complete and must place every edge's start before its end. Any -1 slot
        // within the node count also fails here.
        if (!isOrderConsistent(data, state())) {
            host.speakFlush(text(R.string.zz_gr103_conflict), true);
            return false;
        }
        JSONArray values = copyState();
        // Records the order's permutation rank as one bit of slot 6, so retesting the same order
        // adds nothing. For example, order [1,0,2] has rank 2 and sets the bit with value 4.
        putValue(values, 6, values.optInt(6) | (1 << permutationRank(values, nodeCount(data))));
        putValue(values, 8, 0);
        boolean ok = commit(values);
        if (ok) {
            host.speakFlush(text(R.string.zz_gr103_valid_order), false);
        }
        return ok;
    }

    public boolean confirm() {
        if (!isInteractive()) {
            return false;
        }
        // Confirmation is stored only when the full answer check passes. Otherwise the repair hint
        // is spoken.
        if (!isAnswerValid(data, state())) {
            showRepair();
            return false;
        }
        JSONArray values = copyState();
        putValue(values, 8, 1);
        return commit(values);
    }

    public boolean commit(JSONArray next) {
        // An array identical to the current state counts as success without asking the host.
        // Either way render runs, so the view shows whatever state the host now holds.
        boolean changed = next.toString().equals(state().toString()) || host.tryCommit(next);
        render();
        return changed;
    }

    public void putValue(JSONArray values, int index, int value) {
        EarlySortView.putValue(values, index, value);
    }

    public void showRepair() {
        // Visual mode picks a step-specific hint, and the list mode uses the data's repair text.
        // The hint is spoken with a flush, then the data's repair text is queued.
        String repair = data.optBoolean("visualGraph363") ? repairMessage() : data.optString("repair");
        host.speakFlush(repair, true);
        host.speak(data.optString("repair"));
    }

    public String repairMessage() {
        // The checks follow the player's progress: source heard, arrows matching, a cycle in the
        // puzzle, a consistent order, enough tested orders, then the final prompt to judge and
        // finish. A cyclic puzzle never reaches the order hints.
        if (state().optInt(0) != 1) return "先听到场通知";
        if (state().optInt(1) != edgeMask(data)) return "按通知连箭头，再连一次可取消";
        if (hasCycle(data)) return "看看箭头，能同时满足吗？";
        if (!isOrderConsistent(data, state())) return "先排队，再点试一试";
        if (Integer.bitCount(state().optInt(6)) < data.optInt("planCount", 1)) return "再试一种不同的顺序";
        return "选一个判断，再点做好了";
    }

    public int selectedNode() {
        return selected;
    }

    /** First tap selects the start node, second tap toggles the edge to the tapped node. */
    public void toggleSelectedEdge(int node) {
        if (!isInteractive() || state().optInt(0) != 1) return;
        int from = selected;
        if (from < 0) {
            selected = node;
            render();
            return;
        }
        // Selection is cleared before the toggle, so each arrow takes two taps. Tapping the start
        // node again only cancels it.
        selected = -1;
        if (from == node) {
            render();
            return;
        }
        toggleEdge(from, node);
    }

    public void clearSelection() {
        selected = -1;
    }

    public void resetVisual() {
        // The selection is cleared only when a stage view exists.
        if (visualView != null) {
            visualView.clearTouch();
            selected = -1;
        }
    }

    public TextView addButton(String label, String tag, Runnable action, boolean selected) {
        TextView button = label(label);
        button.setTag(tag);
        button.setFocusable(true);
        button.setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_reading_touch));
        // Buttons are styled TextViews. Their enabled state is taken from the host when they are
        // built, not updated later.
        button.setBackground(new SelectionCardDrawable(button, false));
        button.setSelected(selected);
        button.setEnabled(isInteractive());
        button.setOnClickListener(view -> action.run());
        LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, getGap() / 2, 0, getGap() / 2);
        addView(button, params);
        return button;
    }

    public TextView label(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(getContext().getColor(R.color.zz_game_ink));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_reading_text));
        view.setPadding(getGap(), getGap(), getGap(), getGap());
        return view;
    }

    public boolean isInteractive() {
        return host.isInteractive();
    }

    public JSONArray state() {
        return host.values();
    }

    public JSONArray copyState() {
        return PlayLabWorkshopView.copyArray(state());
    }

    public int getGap() {
        return getResources().getDimensionPixelSize(R.dimen.zz_game_gap);
    }

    public String text(int res, Object... args) {
        return getContext().getString(res, args);
    }

    public String nodeName(int index) {
        // Expects graphNodes to be present and the index to be in range.
        return data.optJSONArray("graphNodes").optJSONObject(index).optString("name");
    }

    public static int nodeCount(JSONObject data) {
        return data.optJSONArray("graphNodes").length();
    }

    public static int edgeBit(int from, int to) {
        // Each ordered pair gets bit from*4+to, a 4×4 grid within 16 bits. For example, edge 2→1
        // is bit 9, value 512. Self-pair bits exist but are never produced by toggleEdge.
        return 1 << (from * 4 + to);
    }

    public static int edgeMask(JSONObject data) {
        int mask = 0;
        JSONArray edges = data.optJSONArray("graphEdges");
        // ORs in one bit per [from, to] pair in graphEdges, so duplicate edges collapse into one
        // bit.
        for (int i = 0; i < edges.length(); i++) {
            mask |= edgeBit(edges.optJSONArray(i).optInt(0), edges.optJSONArray(i).optInt(1));
        }
        return mask;
    }

    public static boolean hasCycle(JSONObject data) {
        int count = nodeCount(data);
        // Builds reachability from the puzzle's edges, not the player's, then takes the transitive
        // closure through each intermediate node k. A node that can reach itself lies on a cycle.
        boolean[][] reach = new boolean[count][count];
        int mask = edgeMask(data);
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < count; j++) {
                reach[i][j] = (mask & edgeBit(i, j)) != 0;
            }
        }
        for (int k = 0; k < count; k++) {
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < count; j++) {
                    reach[i][j] |= reach[i][k] && reach[k][j];
                }
            }
        }
        for (int i = 0; i < count; i++) {
            if (reach[i][i]) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOrderConsistent(JSONObject data, JSONArray values) {
        int count = nodeCount(data);
        int[] positions = new int[count];
        // Maps each node to its slot position. An empty or out-of-range slot means the order is
        // incomplete, and the method returns false.
        for (int i = 0; i < count; i++) {
            int node = values.optInt(i + 2, -1);
            if (node < 0 || node >= count) {
                return false;
            }
            positions[node] = i;
        }
        JSONArray edges = data.optJSONArray("graphEdges");
        // Every puzzle edge must run from an earlier position to a later one.
        for (int i = 0; i < edges.length(); i++) {
            if (positions[edges.optJSONArray(i).optInt(0)] >= positions[edges.optJSONArray(i).optInt(1)]) {
                return false;
            }
        }
        return true;
    }

    public static int validPlanMask(JSONObject data) {
        int count = nodeCount(data), mask = 0;
        for (int a = 0; a < count; a++) {
            for (int b = 0; b < count; b++) {
                for (int c = 0; c < count; c++) {
                    // The d loop runs once for three nodes, and slot 5 is then set to -1. Each
                    // distinct 3- or 4-permutation is built as a full state array with the
                    // puzzle's edges, and those consistent with the edges set their rank bit. That
                    // gives ranks 0–5 or 0–23, which fit in an int.
                    for (int d = 0; d < (count == 4 ? count : 1); d++) {
                        if (a == b || a == c || b == c || (count == 4 && (d == a || d == b || d == c))) {
                            continue;
                        }
                        JSONArray order = new JSONArray().put(1).put(edgeMask(data))
                                .put(a).put(b).put(c).put(count == 4 ? d : -1);
                        if (isOrderConsistent(data, order)) {
                            mask |= 1 << permutationRank(order, count);
                        }
                    }
                }
            }
        }
        return mask;
    }

    /** Rank of the order held in slots 2.. among all permutations of count nodes. */
    public static int permutationRank(JSONArray order, int count) {
        // A mixed-radix Lehmer code: each slot counts later smaller nodes, weighted by the
        // remaining places. Ascending order ranks 0 and descending ranks count!−1. For [1,0,2]: 1,
        // then 1·2+0=2, then 2·1+0=2.
        int rank = 0;
        for (int i = 0; i < count; i++) {
            int smaller = 0;
            for (int j = i + 1; j < count; j++) {
                if (order.optInt(j + 2) < order.optInt(i + 2)) {
                    smaller++;
                }
            }
            rank = rank * (count - i) + smaller;
        }
        return rank;
    }

    public static boolean isWellFormed(JSONObject data, JSONArray values) {
        int count = nodeCount(data);
        // Only three or four nodes are allowed, and the array needs exactly nine entries.
        if (count < 3 || count > 4 || values == null || values.length() != 9) {
            return false;
        }
        for (int i = 0; i < 9; i++) {
            Object value = values.opt(i);
            // Each entry must be a whole number. A string or a fraction fails the comparison with
            // its integer value.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != values.optInt(i)) {
                return false;
            }
        }
        if (values.optInt(0) < 0 || values.optInt(0) > 1 || values.optInt(7) < -1
                || values.optInt(7) > 1 || values.optInt(8) < 0 || values.optInt(8) > 1) {
            return false;
        }
        // Holds every off-diagonal edge bit for this node count. The arrow mask may not use self
        // edges or nodes beyond the count.
        int valid = 0;
        for (int from = 0; from < count; from++) {
            for (int to = 0; to < count; to++) {
                if (from != to) {
                    valid |= edgeBit(from, to);
                }
            }
        }
        // Tested bits must be ranks that some valid order of the puzzle actually has.
        if (values.optInt(1) < 0 || (values.optInt(1) & ~valid) != 0 || values.optInt(6) < 0
                || (values.optInt(6) & ~validPlanMask(data)) != 0) {
            return false;
        }
        int nodeMask = 0;
        boolean gap = false;
        // Order slots must be distinct in-range nodes packed from the front, followed only by -1.
        // For three nodes, slot 5 must therefore be -1.
        for (int i = 0; i < 4; i++) {
            int node = values.optInt(i + 2);
            if (node == -1) {
                gap = true;
            } else if (gap || i >= count || node < 0 || node >= count
                    || (nodeMask & (1 << node)) != 0) {
                return false;
            } else {
                nodeMask |= 1 << node;
            }
        }
        // Before the source is heard, every other slot must still be at its empty value.
        if (values.optInt(0) == 0 && (values.optInt(1) != 0 || nodeMask != 0
                || values.optInt(6) != 0 || values.optInt(7) != -1 || values.optInt(8) != 0)) {
            return false;
        }
        // Tested orders may exist only while the arrows match the puzzle.
        if (values.optInt(1) != edgeMask(data) && values.optInt(6) != 0) {
            return false;
        }
        // A confirmed state must also hold a valid answer.
        return values.optInt(8) == 0 || isAnswerValid(data, values);
    }

    public static boolean isAnswerValid(JSONObject data, JSONArray values) {
        // The arrows must equal the puzzle's edges, and the judgement must match whether those
        // edges contain a cycle.
        if (values.optInt(0) != 1 || values.optInt(1) != edgeMask(data)
                || values.optInt(7) != (hasCycle(data) ? 1 : 0)) {
            return false;
        }
        // A correct cycle judgement needs no order.
        if (values.optInt(7) == 1) return true;
        // For an orderable puzzle, the current order must be consistent and at least planCount
        // distinct orders must have been tested. The current order itself must also be one of the
        // tested orders.
        if (!isOrderConsistent(data, values) || Integer.bitCount(values.optInt(6)) < data.optInt("planCount", 1)) {
            return false;
        }
        int rank = permutationRank(values, nodeCount(data));
        return (values.optInt(6) & (1 << rank)) != 0;
    }

    public static boolean isFinished(JSONObject data, JSONArray values) {
        return isWellFormed(data, values) && isAnswerValid(data, values) && values.optInt(8) == 1;
    }

    /**
     * Draws the player's arrows from slot 1 and a picture per node at the corners of a 2×2 layout.
     */
    public final class BoardView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final Drawable[] nodeDrawables;

        public BoardView() {
            super(GraphPuzzleView.this.getContext());
            nodeDrawables = new Drawable[nodeCount(data)];
            for (int i = 0; i < nodeDrawables.length; i++) {
                String label = data.optJSONArray("graphNodes").optJSONObject(i).optString("actor");
                // The actor label selects a cast-member picture when it names a known role, and a
                // sprite otherwise.
                nodeDrawables[i] = CastMemberDrawable.roleIndexOf(label) >= 0
                        ? new CastMemberDrawable(getContext(), label)
                        : new SpriteDrawable(getContext(), SpriteDrawable.wordToIndex(label));
            }
            setContentDescription(data.optString("scenario"));
        }

        public float columnX(int node) {
            // Even nodes sit at the left, at 22% of the width, and odd nodes at the right. Nodes 0
            // and 1 take the top row, so with three nodes the bottom-right corner stays empty.
            return getWidth() * (node % 2 == 0 ? 0.22f : 0.78f);
        }

        public float rowY(int node) {
            return getHeight() * (node < 2 ? 0.22f : 0.78f);
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), getGap(), getGap(), paint);
            paint.setStrokeWidth(getGap() * 0.35f);
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            for (int from = 0; from < nodeDrawables.length; from++) {
                for (int to = 0; to < nodeDrawables.length; to++) {
                    if ((state().optInt(1) & edgeBit(from, to)) == 0) {
                        continue;
                    }
                    // For each set edge, the unit direction is used to pull both ends in by 16% of
                    // the height, so arrows stop short of the pictures.
                    float dx = columnX(to) - columnX(from);
                    float dy = rowY(to) - rowY(from);
                    float length = (float) Math.hypot(dx, dy);
                    float ux = dx / length, uy = dy / length;
                    float inset = getHeight() * 0.16f;
                    float endX = columnX(to) - ux * inset;
                    float endY = rowY(to) - uy * inset;
                    canvas.drawLine(columnX(from) + ux * inset, rowY(from) + uy * inset,
                            endX, endY, paint);
                    // The two head strokes run back along the line and out to either side by a
                    // perpendicular offset scaled by the gap.
                    canvas.drawLine(endX, endY, endX - getGap() * ux * 1.3f - getGap() * uy * 0.7f,
                            endY - getGap() * uy * 1.3f + getGap() * ux * 0.7f, paint);
                    canvas.drawLine(endX, endY, endX - getGap() * ux * 1.3f + getGap() * uy * 0.7f,
                            endY - getGap() * uy * 1.3f - getGap() * ux * 0.7f, paint);
                }
            }
            // Pictures are drawn after the arrows so they sit on top, each with a half-size of 18%
            // of the height.
            int size = (int) (getHeight() * 0.18f);
            for (int i = 0; i < nodeDrawables.length; i++) {
                nodeDrawables[i].setBounds((int) columnX(i) - size, (int) rowY(i) - size,
                        (int) columnX(i) + size, (int) rowY(i) + size);
                nodeDrawables[i].draw(canvas);
            }
        }
    }

}
