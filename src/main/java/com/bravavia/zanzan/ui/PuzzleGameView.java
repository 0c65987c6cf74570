/*
 * Builds one of three touch games inside a vertical layout, chosen from the question JSON: placing
 * story cards into numbered slots, walking a grid from a start cell to a goal, or filling a basket
 * to a target count. Progress lives in the caller's state object, which the constructor first
 * cleans of out-of-range values. Each player action writes that state through putState, then runs
 * onChange, then rebuilds or refreshes the affected views, in that order. hasProgress and isSolved
 * read the same state back. Drag and drop goes through DragController payloads marked
 * "legacy-piece" and owned by this view, so drops started from another view are refused.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Drag/tap interactive games for stories, paths, and quantities. */
public final class PuzzleGameView extends LinearLayout {
    /**
     * Read-only puzzle definition: kind, choices, answer, answerOrder, visual, id, size, start,
     * goal and blocked are read from it.
     */
    public final JSONObject question;
    /**
     * Shared mutable progress (order, cell, trail, quantity, quantityTouched, answer); the caller
     * keeps the reference and is told of each change through onChange.
     */
    public final JSONObject state;
    public final Runnable onChange;
    /**
     * One of "story_track", "trail_explorer", "quantity_workshop" or an empty string; any value
     * other than the first two builds the quantity game.
     */
    public final String kind;
    /**
     * Story mode only: slot index to choice index, with -1 for an empty slot; its size equals the
     * number of choices.
     */
    public final List<Integer> order = new ArrayList<>();
    /**
     * Choice index picked by tap or drag and waiting to be placed, or -1; it is not saved to
     * state.
     */
    public int selectedCard = -1;
    /**
     * Path-mode cell views in row-major order, so list index equals cell number.
     */
    public final List<TextView> cells = new ArrayList<>();
    /**
     * pathView, countView and basket stay null unless their mode was built.
     */
    public RouteBoardView pathView;
    public TextView countView;
    public GridLayout basket;

    public PuzzleGameView(Context context, JSONObject question, JSONObject state, Runnable onChange) {
        super(context);
        this.question = question;
        this.state = state;
        this.onChange = onChange;
        kind = resolveMode(question);
        setOrientation(VERTICAL);
        int padding = dimenPx(R.dimen.zz_game_padding);
        setPadding(padding, padding, padding, padding);
        GradientDrawable board = makeTileBackground(false);
        board.setColor(context.getColor(R.color.zz_game_paper));
        setBackground(board);
        if ("story_track".equals(kind)) {
            // Story mode needs a choices array here; without one, length() throws
            // NullPointerException.
            JSONArray saved = state.optJSONArray("order");
            int size = question.optJSONArray("choices").length();
            // Pads with -1 when the saved order is shorter than the choice list, and drops saved
            // entries past it.
            for (int i = 0; i < size; i++)
                order.add(saved != null && i < saved.length() ? saved.optInt(i, -1) : -1);
            // Second pass clears out-of-range indices and repeats of an index already seen; with 3
            // choices, saved [2,2,5] becomes [2,-1,-1].
            Set<Integer> seen = new HashSet<>();
            for (int i = 0; i < size; i++)
                if (order.get(i) < 0 || order.get(i) >= size || !seen.add(order.get(i)))
                    order.set(i, -1);
            refreshStory();
        } else if ("trail_explorer".equals(kind)) {
            // A saved cell off the grid or on a stone drops both cell and trail, so currentCell
            // falls back to the start cell.
            int cell = state.optInt("cell", question.optInt("start"));
            if (cell < 0 || cell >= gridSize() * gridSize() || isBlocked(cell)) {
                state.remove("cell");
                state.remove("trail");
            }
            buildPath();
        } else {
            // A present quantity that is not an integer in 0..20 (optInt gives -1) clears
            // quantity, its touched flag and the answer together, keeping the three consistent.
            if (state.has("quantity")
                    && (state.optInt("quantity", -1) < 0 || state.optInt("quantity", -1) > 20)) {
                state.remove("quantity");
                state.remove("quantityTouched");
                state.remove("answer");
            }
            buildQuantity();
        }
    }

    /**
     * Maps question kind "order" and "path" directly; any other question is a quantity game only
     * when computeQuantity finds a valid visual, and otherwise the mode is an empty string.
     */
    public static String resolveMode(JSONObject question) {
        String given = question.optString("kind");
        if ("order".equals(given)) return "story_track";
        if ("path".equals(given)) return "trail_explorer";
        return computeQuantity(question) >= 0 ? "quantity_workshop" : "";
    }

    /**
     * Adds title, hint, count line, a four-column basket that accepts drops, then add, reset and
     * zero buttons; refreshBasket at the end fills the count and pieces from state.
     */
    public final void buildQuantity() {
        addTitle(R.string.zz_game_quantity_name);
        addRow(makeLabel(getContext().getString(R.string.zz_game_count_hint), false));
        // With no saved quantity but a saved answer index, seeds the basket from the choice at
        // that index read as an integer, kept only if it lies in 0..20.
        if (!state.has("quantity") && state.optInt("answer", -1) >= 0) {
            int seeded = question.optJSONArray("choices").optInt(state.optInt("answer"), -1);
            if (seeded >= 0 && seeded <= 20) {
                putState("quantity", seeded);
                putState("quantityTouched", true);
            }
        }
        countView = makeLabel("", false);
        addRow(countView);
        basket = new GridLayout(getContext());
        basket.setColumnCount(4);
        basket.setMinimumHeight(dimenPx(R.dimen.zz_game_basket_min));
        int pad = dimenPx(R.dimen.zz_game_padding);
        basket.setPadding(pad, pad, pad, pad);
        basket.setBackground(new GameIconDrawable(getContext(), false));
        addRow(basket);
        // Dropping the add button's drag onto the basket adds one piece, the same as tapping add.
        setupDropTarget(basket, () -> setQuantity(basketCount() + 1));
        TextView add = makeLabel(getContext().getString(R.string.zz_game_add), true);
        add.setTag("quantity:add");
        addRow(add);
        add.setOnClickListener(v -> setQuantity(basketCount() + 1));
        // The add button is the drag source; card index 0 is only a payload value here.
        setupDragSource(add, 0);
        TextView reset = makeLabel(getContext().getString(
                R.string.zz_game_reset), true);
        addRow(reset);
        // Unlike the zero button, reset marks the game untouched and clears the answer, so
        // hasProgress turns false again.
        reset.setOnClickListener(v -> {
            putState("quantity", 0);
            putState("quantityTouched", false);
            putState("answer", -1);
            onChange.run();
            refreshBasket();
        });
        TextView zero = makeLabel(getContext().getString(
                R.string.zz_game_zero), true);
        zero.setTag("quantity:zero");
        addRow(zero);
        // Goes through setQuantity, so it counts as a touch and looks up a "0" choice as the
        // answer.
        zero.setOnClickListener(v -> setQuantity(0));
        refreshBasket();
    }

    /**
     * Clamps the saved quantity into 0..20; a missing quantity reads as 0.
     */
    public final int basketCount() {
        return Math.max(0, Math.min(20, state.optInt("quantity")));
    }

    /**
     * Rebuilds every piece from scratch on each call, so the piece count always matches
     * basketCount.
     */
    public final void refreshBasket() {
        countView.setText(getContext().getString(
                R.string.zz_game_basket, basketCount()));
        basket.removeAllViews();
        for (int i = 0; i < basketCount(); i++) {
            TextView piece = makeLabel("", true);
            piece.setPadding(0, 0, 0, 0);
            piece.setBackground(new GameIconDrawable(getContext(), true));
            piece.setContentDescription(getContext().getString(R.string.zz_game_remove, i + 1));
            piece.setTag("piece:" + i);
            // Row i/4 and column i%4 with weight 1 give four equal columns; piece 5 lands at row
            // 1, column 1.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(i / 4), GridLayout.spec(i % 4, 1f));
            params.width = 0;
            params.height = dimenPx(R.dimen.zz_game_target);
            params.setMargins(2, 2, 2, 2);
            basket.addView(piece, params);
            // Tapping any piece removes one piece from the count, not that particular piece.
            piece.setOnClickListener(v -> setQuantity(basketCount() - 1));
        }
    }

    // Expected count from a "count/sum/take/groups" visual that matches the answer choice, or -1.
    public static int computeQuantity(JSONObject question) {
        if (!"choice".equals(question.optString("kind"))) return -1;
        // Visual format is op:left[:right], for example "sum:3:4".
        String[] parts = question.optString("visual").split(":");
        try {
            // A visual without a colon makes parts[1] throw, and non-numeric operands throw
            // NumberFormatException; the catch below turns both into -1.
            int left = Integer.parseInt(parts[1]);
            if (left < 0 || left > 20
                    || parts.length > 2 && (Integer.parseInt(parts[2]) < 0
                    || Integer.parseInt(parts[2]) > 20)) return -1;
            int value;
            // The operator must come with the right number of operands: "count:7" gives 7,
            // "take:5:2" gives 3, "groups:3:4" gives 12, and "sum:3" gives -1.
            if ("count".equals(parts[0]) && parts.length == 2) value = left;
            else if ("sum".equals(parts[0]) && parts.length == 3)
                value = left + Integer.parseInt(parts[2]);
            else if ("take".equals(parts[0]) && parts.length == 3)
                value = left - Integer.parseInt(parts[2]);
            else if ("groups".equals(parts[0]) && parts.length == 3)
                value = left * Integer.parseInt(parts[2]);
            else return -1;
            JSONArray choices = question.optJSONArray("choices");
            int answer = question.optInt("answer", -1);
            // The result counts only if it lies in 0..20 and the answer choice's trimmed text
            // equals it in decimal; "take:2:5" gives -3 and is rejected, and "sum:3:4" needs
            // choices[answer] to read "7".
            return value < 0 || value > 20 || left < 0 || choices == null
                    || answer < 0 || answer >= choices.length()
                    || !String.valueOf(value).equals(choices.optString(answer).trim()) ? -1 : value;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Central write path for the quantity game: state first, then onChange, then the view refresh
     * and pulse.
     */
    public final void setQuantity(int value) {
        // Values outside 0..20 are ignored, so removing below zero or adding past twenty does
        // nothing.
        if (value < 0 || value > 20) return;
        putState("quantity", value);
        putState("quantityTouched", true);
        JSONArray choices = question.optJSONArray("choices");
        int found = -1;
        // Without a break the last matching choice wins; with no match the answer is stored as -1.
        for (int i = 0; i < choices.length(); i++)
            if (String.valueOf(value).equals(choices.optString(i).trim())) found = i;
        putState("answer", found);
        onChange.run();
        refreshBasket();
        pulse(basket);
    }

    /**
     * Builds a square grid of tappable cells plus a restart button; the cell count and column
     * count both come from gridSize.
     */
    public final void buildPath() {
        addTitle(R.string.zz_game_path_name);
        addRow(makeLabel(getContext().getString(R.string.zz_game_path_hint), false));
        pathView = new RouteBoardView(getContext(), question, state);
        pathView.setColumnCount(gridSize());
        addRow(pathView);
        ((LayoutParams) pathView.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        // Cell i sits at row i/size, column i%size; with size 4, cell 6 is row 1, column 2.
        for (int i = 0; i < gridSize() * gridSize(); i++) {
            TextView cell = makeLabel("", true);
            cell.setPadding(0, 0, 0, 0);
            cell.setTag("cell:" + i);
            cells.add(cell);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(i / gridSize()), GridLayout.spec(i % gridSize(), 1f));
            params.width = 0;
            params.height = dimenPx(R.dimen.zz_game_target);
            params.setMargins(2, 2, 2, 2);
            pathView.addView(cell, params);
            final int target = i;
            cell.setOnClickListener(v -> moveTo(target));
        }
        TextView reset = makeLabel(getContext().getString(
                R.string.zz_game_restart), true);
        reset.setTag("path:reset");
        addRow(reset);
        // Restart puts the walker back on start with a one-entry trail before notifying, then
        // redraws and clears the board's selection.
        reset.setOnClickListener(v -> {
            putState("cell", question.optInt("start"));
            putState("trail", new JSONArray().put(question.optInt("start")));
            onChange.run();
            refreshPath();
            pathView.clearSelection();
        });
        refreshPath();
    }

    /**
     * Accepts only a step to an unblocked orthogonal neighbour, measured by row and column
     * distance, so moves do not wrap across row edges.
     */
    public final void moveTo(int target) {
        int current = currentCell();
        // With size 4, from 5 (row 1, col 1) to 6 costs 1 and is allowed; to 10 costs 2 and is
        // refused; from 3 to 4 costs 1+3=4, so the row end does not wrap.
        if (isBlocked(target) || Math.abs(current / gridSize() - target / gridSize())
                + Math.abs(current % gridSize() - target % gridSize()) != 1) return;
        putState("cell", target);
        JSONArray trail = state.optJSONArray("trail");
        // A missing trail starts from the current cell so the path keeps its origin.
        if (trail == null) trail = new JSONArray().put(current);
        // A trail reaching 256 entries restarts from the current cell, which caps its length at
        // 256.
        if (trail.length() >= 256) trail = new JSONArray().put(current);
        trail.put(target);
        putState("trail", trail);
        onChange.run();
        refreshPath();
        pathView.animateMove(current, target);
    }

    public final void addTitle(int resId) {
        TextView title = makeLabel(getContext().getString(resId), false);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        addRow(title);
    }

    public final void addRow(View child) {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dimenPx(R.dimen.zz_game_gap);
        addView(child, params);
    }

    /**
     * Accent tiles use the accent colour, others the tile colour; the stroke is a sixth of the gap
     * dimension but at least one pixel.
     */
    public final GradientDrawable makeTileBackground(boolean accent) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getContext().getColor(
                accent ? R.color.zz_game_accent : R.color.zz_game_tile));
        drawable.setCornerRadius(dimenPx(R.dimen.zz_game_radius));
        drawable.setStroke(Math.max(1, dimenPx(R.dimen.zz_game_gap) / 6),
                getContext().getColor(R.color.zz_game_line));
        return drawable;
    }

    /**
     * Tile labels become centred, clickable, focusable buttons with a minimum touch height and no
     * click sound; plain labels are small text only.
     */
    public final TextView makeLabel(String text, boolean tile) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(tile ? R.dimen.zz_game_text : R.dimen.zz_game_small_text));
        view.setTextColor(getContext().getColor(R.color.zz_game_ink));
        int pad = dimenPx(R.dimen.zz_game_padding);
        view.setPadding(pad, pad, pad, pad);
        if (tile) {
            view.setGravity(Gravity.CENTER);
            view.setMinHeight(dimenPx(R.dimen.zz_game_target));
            view.setBackground(new TileDrawable(getContext(), 3));
            view.setSoundEffectsEnabled(false);
            view.setClickable(true);
            view.setFocusable(true);
        }
        return view;
    }

    /**
     * Rebuilds the whole story view on each call: slots in order, then the bank of cards not yet
     * placed.
     */
    public final void refreshStory() {
        removeAllViews();
        addTitle(R.string.zz_game_story_name);
        addRow(makeLabel(getContext().getString(R.string.zz_game_order_hint), false));
        JSONArray choices = question.optJSONArray("choices");
        for (int slot = 0; slot < order.size(); slot++) {
            final int card = order.get(slot);
            TextView view = makeLabel(getContext().getString(R.string.zz_game_slot,
                    slot + 1, card < 0 ? getContext().getString(
                            R.string.zz_game_empty_slot) : choices.optString(card)), true);
            if (card >= 0) applyArt(view, choices.optString(card));
            view.setTag("slot:" + slot);
            final int target = slot;
            addRow(view);
            // With a card selected, a tap places it here; otherwise tapping a filled slot lifts
            // its card out and selects it, and saveOrder then rebuilds.
            view.setOnClickListener(v -> {
                if (selectedCard >= 0) placeCard(target);
                else if (card >= 0) {
                    order.set(target, -1);
                    selectedCard = card;
                    saveOrder();
                }
            });
            setupDropTarget(view, () -> placeCard(target));
            if (card >= 0) setupDragSource(view, card);
        }
        List<Integer> bank = new ArrayList<>();
        for (int i = 0; i < choices.length(); i++) bank.add(i);
        // The shuffle is seeded from the question id's hash, so the bank keeps the same order
        // across rebuilds of one question.
        Collections.shuffle(bank, new Random(question.optString("id").hashCode()));
        addRow(makeLabel(getContext().getString(R.string.zz_game_story_bank), false));
        for (final int card : bank) {
            if (order.contains(card)) continue;
            TextView view = makeLabel(choices.optString(card), true);
            view.setTag("card:" + card);
            addRow(view);
            applyArt(view, choices.optString(card));
            // The selected bank card is drawn highlighted on the accent background with
            // paper-coloured text.
            if (selectedCard == card) {
                view.setBackground(makeTileBackground(true));
                view.setTextColor(getContext().getColor(R.color.zz_game_paper));
            }
            // Selecting only changes the field and rebuilds the view; it writes no state and does
            // not run onChange.
            view.setOnClickListener(v -> {
                selectedCard = card;
                refreshStory();
                announceForAccessibility(getContext().getString(R.string.zz_game_card_selected,
                        choices.optString(card)));
            });
            setupDragSource(view, card);
        }
    }

    /**
     * Adds art only for text ActionLabelDrawable recognises, drawn above the text at twice as wide
     * as tall.
     */
    public final void applyArt(TextView view, String text) {
        if (!ActionLabelDrawable.containsLabel(text)) return;
        Drawable drawable = new ActionLabelDrawable(getContext(), text);
        int size = dimenPx(R.dimen.zz_game_card_art);
        drawable.setBounds(0, 0, size * 2, size);
        view.setCompoundDrawables(null, drawable, null, null);
    }

    public final void setupDragSource(TextView view, int card) {
        // The payload is built when a drag starts, which also makes the dragged card the selected
        // one; drags are allowed only while this view is enabled.
        DragController.enableDrag(view, () -> {
            selectedCard = card;
            return new DragController.DragPayload(PuzzleGameView.this, 0, card, "legacy-piece");
        }, this::isEnabled);
    }

    public final void setupDropTarget(View view, Runnable drop) {
        // Returning false for foreign or non-"legacy-piece" payloads, or while disabled, means
        // Android stops sending this drag's later events to the target.
        view.setOnDragListener((target, event) -> {
            if (!(event.getLocalState() instanceof DragController.DragPayload)
                    || ((DragController.DragPayload) event.getLocalState()).view != PuzzleGameView.this
                    || !((DragController.DragPayload) event.getLocalState()).mode.equals("legacy-piece")
                    || !isEnabled()) return false;
            // Activation marks the hovered target while a valid drag is over it and is cleared on
            // exit, end or drop.
            if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) target.setActivated(true);
            if (event.getAction() == DragEvent.ACTION_DRAG_EXITED
                    || event.getAction() == DragEvent.ACTION_DRAG_ENDED
                    || event.getAction() == DragEvent.ACTION_DROP) target.setActivated(false);
            if (event.getAction() == DragEvent.ACTION_DROP) {
                drop.run();
                return true;
            }
            // Clears the selection when the drag ends, so a drag that was not dropped leaves no
            // card picked.
            if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) selectedCard = -1;
            return true;
        });
    }

    /**
     * Swaps rather than overwrites: with order [0,1,-1], moving card 1 to slot 0 gives [1,0,-1]; a
     * card from the bank simply replaces the slot's card, which returns to the bank.
     */
    public final void placeCard(int target) {
        // selectedCard must be a valid choice index; order.size() equals the choice count.
        if (selectedCard < 0 || selectedCard >= order.size()) return;
        int oldSlot = order.indexOf(selectedCard);
        Integer displaced = order.get(target);
        if (oldSlot >= 0) order.set(oldSlot, displaced);
        order.set(target, selectedCard);
        selectedCard = -1;
        saveOrder();
        // saveOrder has already rebuilt the views, so the lookup by tag finds the new slot view to
        // pulse.
        pulse(findViewWithTag("slot:" + target));
        announceForAccessibility(getContext().getString(R.string.zz_game_placed));
    }

    public final void refreshPath() {
        Set<Integer> visited = new HashSet<>();
        JSONArray trail = state.optJSONArray("trail");
        for (int i = 0; trail != null && i < trail.length(); i++) visited.add(trail.optInt(i));
        for (int i = 0; i < cells.size(); i++) {
            TextView view = cells.get(i);
            boolean current = i == currentCell();
            boolean blocked = isBlocked(i);
            boolean goal = i == question.optInt("goal");
            // Each cell's animation and offset are reset before restyling, so an interrupted move
            // leaves no displaced tile.
            view.animate().cancel();
            view.setTranslationX(0);
            view.setTranslationY(0);
            view.setText("");
            view.setEnabled(!blocked);
            view.setBackground(new RippleDrawable(ColorStateList.valueOf(
                    getContext().getColor(R.color.zz_joy_glow)), null, makeTileBackground(false)));
            // Row and column are 1-based; the spoken state prefers current over stone over house
            // over road.
            view.setContentDescription(getContext().getString(R.string.zz_game_path_cell,
                    i / gridSize() + 1, i % gridSize() + 1, getContext().getString(current ? R.string.zz_game_here
                            : blocked ? R.string.zz_game_stone
                            : goal ? R.string.zz_game_house : R.string.zz_game_road)));
        }
        // Asks the route board to redraw over the refreshed cells.
        if (pathView != null) pathView.invalidate();
    }

    public final int currentCell() {
        return state.optInt("cell", question.optInt("start"));
    }

    /**
     * Quantity counts as started once touched, path once a cell is saved, and story once any slot
     * is filled.
     */
    public boolean hasProgress() {
        if ("quantity_workshop".equals(kind)) return state.optBoolean("quantityTouched");
        if ("trail_explorer".equals(kind)) return state.has("cell");
        for (int card : order) if (card >= 0) return true;
        return false;
    }

    public final boolean isBlocked(int cell) {
        JSONArray blocked = question.optJSONArray("blocked");
        for (int i = 0; blocked != null && i < blocked.length(); i++)
            if (blocked.optInt(i) == cell) return true;
        return false;
    }

    /**
     * An invalid quantity visual gives -1, which basketCount can never equal, so that game cannot
     * be solved.
     */
    public boolean isSolved() {
        if ("quantity_workshop".equals(kind))
            return hasProgress() && basketCount() == computeQuantity(question);
        if ("trail_explorer".equals(kind)) return currentCell() == question.optInt("goal");
        JSONArray answer = question.optJSONArray("answerOrder");
        if (answer == null || answer.length() != order.size()) return false;
        // Story order must match answerOrder slot by slot, and an empty slot's -1 never matches a
        // choice index.
        for (int i = 0; i < order.size(); i++) if (order.get(i) != answer.optInt(i)) return false;
        return true;
    }

    /**
     * Side length of the square path grid, 4 when the question gives none.
     */
    public final int gridSize() {
        return question.optInt("size", 4);
    }

    /**
     * Stores a fresh JSONArray built from order, notifies, then rebuilds the story view.
     */
    public final void saveOrder() {
        putState("order", new JSONArray(order));
        onChange.run();
        refreshStory();
    }

    /**
     * The sound plays only while attached, and it still plays when animations are off; the scale
     * pop from 94% to full size runs for 180 ms.
     */
    public final void pulse(View view) {
        if (view == null) return;
        if (isAttachedToWindow()) AttachTracker.play(getContext(), 1);
        if (!PanelHelper.areAnimationsEnabled()) return;
        view.animate().cancel();
        view.setScaleX(.94f);
        view.setScaleY(.94f);
        view.animate().scaleX(1).scaleY(1).setDuration(180).start();
    }

    public final int dimenPx(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    /**
     * Rethrows JSONObject.put's checked JSONException unchecked so callers and lambdas need no try
     * block.
     */
    public final void putState(String key, Object value) {
        try {
            state.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the release in onDetachedFromWindow for each time the view is attached.
        AttachTracker.acquire(getContext(), this);
    }

    @Override
    public void onDetachedFromWindow() {
        AttachTracker.release(this);
        // Stops running cell and basket animations so none keep running on a detached view.
        for (TextView cell : cells) cell.animate().cancel();
        if (basket != null) basket.animate().cancel();
        super.onDetachedFromWindow();
    }
}
