/*
 * Shows one to five plates whose filled state is a bitmask, above a supply tile. Tapping the
 * supply, or dragging it onto a plate, arms a selection. A tap on an empty plate while armed, or a
 * drop, sets that plate's bit. Tapping a filled plate clears its bit and re-arms the selection.
 * User-driven bit changes go through notifyListener, which redraws from filledMask and selected
 * before reporting the mask. PlateLayout places the plate slots in centred rows, and every handler
 * first checks isInteractive.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.function.BooleanSupplier;

/** 野餐盘的拆分组合，孩子可亲自布置和修正每个盘子。 */
public final class PicnicView extends LinearLayout {
    /**
     * Receives the whole mask after each user-driven change, not the index that changed.
     */
    public interface PicnicListener { void onMaskChanged(int filledMask); }

    public final int plateCount;
    public final boolean readOnly;
    public final PicnicListener listener;
    public final BooleanSupplier interactable;
    public final TextView[] plates;
    public final TextView supplyView;
    /**
     * Bit i set means plate i is filled; the constructor and setFilledMask clip it to the low
     * plateCount bits.
     */
    public int filledMask;
    /**
     * Armed by a supply tap, a drop, or clearing a filled plate; a successful fillPlate disarms
     * it, and the supply tile shows it.
     */
    public boolean selected;

    public PicnicView(Context context, int plateCount, int filledMask, boolean readOnly, PicnicListener listener) {
        this(context, plateCount, filledMask, readOnly, listener, () -> true);
    }

    public PicnicView(
            Context context,
            int plateCount,
            int filledMask,
            boolean readOnly,
            PicnicListener listener,
            BooleanSupplier interactable
    ) {
        super(context);
        // The upper bound also keeps i inside the five-entry sprites table below.
        if (plateCount < 1 || plateCount > 5) throw new IllegalArgumentException("picnic count");
        this.plateCount = plateCount;
        // Example: plateCount 3 gives (1 << 3) - 1 = 0b111, so a mask of 0b11010 is stored as
        // 0b010.
        this.filledMask = filledMask & ((1 << plateCount) - 1);
        this.readOnly = readOnly;
        this.listener = listener;
        this.interactable = interactable;
        setOrientation(VERTICAL);
        setTag("guided-picnic");
        PlateLayout plateLayout = new PlateLayout(context);
        addView(plateLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        plates = new TextView[plateCount];
        for (int i = 0; i < plateCount; i++) {
            final int index = i;
            LinearLayout slot = new LinearLayout(context);
            slot.setOrientation(VERTICAL);
            slot.setGravity(Gravity.CENTER);
            plateLayout.addView(slot);
            ImageView sprite = new ImageView(context);
            // The table is indexed by slot position, so each slot gets a fixed sprite whatever its
            // fill state.
            int[] sprites = {1, 0, 2, 3, 1};
            sprite.setImageDrawable(new SpriteDrawable(context, sprites[i]));
            sprite.setScaleType(ImageView.ScaleType.FIT_CENTER);
            sprite.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            slot.addView(sprite, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            TextView plate = new TextView(context);
            plate.setTag("picnic-place:" + i);
            plate.setGravity(Gravity.CENTER);
            plate.setTextColor(context.getColor(R.color.zz_guided_ink));
            plate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_guided_label));
            // Read-only plates take neither focus nor clicks, so their listeners never fire from
            // touch.
            plate.setFocusable(!readOnly);
            plate.setClickable(!readOnly);
            plate.setSoundEffectsEnabled(false);
            slot.addView(plate, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(56)));
            plates[i] = plate;
            plate.setOnClickListener(v -> {
                if (!isInteractive()) return;
                // Three cases: a filled plate is emptied and the selection armed, an empty plate
                // is filled only when armed, otherwise the user is pointed to the supply.
                if ((this.filledMask & (1 << index)) != 0) {
                    this.filledMask &= ~(1 << index);
                    selected = true;
                    notifyListener();
                } else if (selected) {
                    fillPlate(index);
                } else {
                    announceSupply();
                }
            });
            plate.setOnDragListener((v, event) -> {
                // The scale reset runs before the payload check, so the enlarged highlight is
                // undone even for a drag this plate then rejects.
                if (event.getAction() == DragEvent.ACTION_DRAG_EXITED
                        || event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                    v.setScaleX(1f);
                    v.setScaleY(1f);
                }
                Object local = event.getLocalState();
                // Only drags started from this view's own supply carry this view and mode
                // "picnic-plate"; returning false turns away any other drag.
                if (!isInteractive()
                        || !(local instanceof DragController.DragPayload drag)
                        || drag.view != PicnicView.this || !drag.mode.equals("picnic-plate")) {
                    return false;
                }
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                        v.setScaleX(1.08f); v.setScaleY(1.08f); return true;
                    case DragEvent.ACTION_DRAG_EXITED:
                        return true;
                    case DragEvent.ACTION_DROP:
                        // selected is set before fillPlate, so a drop on an already-filled plate
                        // leaves the selection armed instead of losing it.
                        selected = true; fillPlate(index); return true;
                    default: return true;
                }
            });
        }
        supplyView = new TextView(context);
        supplyView.setTag("picnic-supply");
        supplyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_guided_label));
        supplyView.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(context, R.font.zz_misans_demibold));
        supplyView.setTextColor(context.getColor(R.color.zz_guided_ink));
        supplyView.setGravity(Gravity.CENTER);
        supplyView.setPadding(dpToPx(30), dpToPx(16), dpToPx(30), dpToPx(24));
        supplyView.setBackground(new GridBackground(context, GridBackground.MODE_GRID_SMALL));
        Drawable apple = new GamePieceDrawable(context, 5);
        apple.setBounds(0, 0, dpToPx(80), dpToPx(44));
        supplyView.setCompoundDrawables(null, apple, null, null);
        supplyView.setMinHeight(dpToPx(76));
        supplyView.setFocusable(!readOnly);
        supplyView.setSoundEffectsEnabled(false);
        LayoutParams supplyParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        supplyParams.setMargins(0, dpToPx(12), 0, dpToPx(8));
        addView(supplyView, supplyParams);
        supplyView.setVisibility(readOnly ? GONE : VISIBLE);
        // Only the selection changes here, so the views are redrawn but the listener is not
        // called.
        supplyView.setOnClickListener(v -> {
            if (!isInteractive()) return;
            selected = true;
            refreshViews();
            AttachTracker.play(context, 0);
        });
        // The payload names this view, which is what the plates' drag check compares against.
        DragController.enableDrag(supplyView,
                () -> new DragController.DragPayload(this, 0, 0, "picnic-plate"),
                this::isInteractive);
        refreshViews();
    }

    public final void notifyListener() {
        // Views are redrawn before the callback, so a listener reading the views sees the new
        // mask.
        refreshViews();
        if (listener != null) listener.onMaskChanged(filledMask);
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the release in onDetachedFromWindow.
        AttachTracker.acquire(getContext(), this);
    }

    @Override public void onDetachedFromWindow() {
        // Cancelling stops any running press bounce, so its end action does not start a second
        // animation on a detached view.
        for (TextView plate : plates) plate.animate().cancel();
        AttachTracker.release(this);
        super.onDetachedFromWindow();
    }

    /**
     * Rounds rather than truncates: at density 2.75, 10 dp is 27.5 px, which becomes 28.
     */
    public final int dpToPx(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    public final class PlateLayout extends ViewGroup {
        public int columns; public int plateWidth; public int plateHeight;

        public PlateLayout(Context context) { super(context); }

        /**
         * Example: 1080 px wide at density 3 gives 3 columns (330 dp is 990 px) and plateWidth
         * (1080 - 60) / 3 = 340. Height is 340 + 144 = 484, inside the 405–660 clamp. Five plates
         * need (5 + 2) / 3 = 2 rows, asking 2 × (484 + 30) = 1028 px.
         */
        @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int available = MeasureSpec.getSize(widthMeasureSpec);
            int gap = dpToPx(10);
            columns = Math.min(plateCount, available >= dpToPx(330) ? 3 : 2);
            plateWidth = (available - gap * (columns - 1)) / columns;
            plateHeight = Math.max(dpToPx(135), Math.min(dpToPx(220), plateWidth + dpToPx(48)));
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(
                        MeasureSpec.makeMeasureSpec(plateWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(plateHeight, MeasureSpec.EXACTLY));
            }
            int rows = (plateCount + columns - 1) / columns;
            setMeasuredDimension(
                    available,
                    resolveSize(rows * (plateHeight + gap), heightMeasureSpec));
        }

        /**
         * Uses columns and plate sizes stored by onMeasure, and assumes child i is plate slot i,
         * which holds because slots are added in order.
         */
        @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int gap = dpToPx(10);
            for (int i = 0; i < plateCount; i++) {
                int row = i / columns;
                // A short last row is centred on its own: with 5 plates in 3 columns, row 1 holds
                // 2 plates, 710 px wide, starting at (1080 - 710) / 2 = 185.
                int plateCountInRow = Math.min(columns, plateCount - row * columns);
                int contentWidth = plateCountInRow * plateWidth + gap * (plateCountInRow - 1);
                int x = (getWidth() - contentWidth) / 2 + (i % columns) * (plateWidth + gap);
                int rows = (plateCount + columns - 1) / columns;
                int contentHeight = rows * (plateHeight + gap);
                // Spare height is split 65% above the grid; max(0) pins the grid to the top when
                // it is taller than the view.
                int y = Math.max(0, Math.round((getHeight() - contentHeight) * 0.65f)) + row * (plateHeight + gap);
                getChildAt(i).layout(x, y, x + plateWidth, y + plateHeight);
            }
        }
    }

    /**
     * The supplier is re-read on every call, so outside state can block input at any moment
     * without rebuilding the view.
     */
    public final boolean isInteractive() { return !readOnly && isEnabled() && interactable.getAsBoolean(); }

    /**
     * Example: with 3 plates the view is full only when the mask is 7.
     */
    public boolean isFull() { return filledMask == (1 << plateCount) - 1; }
    public int getFilledMask() { return filledMask; }

    /**
     * Redraws without calling the listener, so a mask set from outside is not reported back, and
     * selected is left as it was.
     */
    public void setFilledMask(int mask) {
        filledMask = mask & ((1 << plateCount) - 1);
        refreshViews();
    }

    public final void fillPlate(int index) {
        // An out-of-range index, an already-filled plate or a blocked view returns early, leaving
        // both mask and selection untouched.
        if (index < 0 || index >= plateCount) return;
        if ((filledMask & (1 << index)) != 0 || !isInteractive()) return;
        filledMask |= 1 << index;
        selected = false;
        notifyListener();
        // The bounce shrinks the plate to 92% and back in two 90 ms steps.
        if (PanelHelper.areAnimationsEnabled()) {
            plates[index].animate().scaleX(0.92f).scaleY(0.92f).setDuration(90)
                    .withEndAction(() -> plates[index].animate().scaleX(1f).scaleY(1f)
                            .setDuration(90).start()).start();
        }
        AttachTracker.play(getContext(), 0);
    }

    public final void announceSupply() {
        // Reached by tapping an empty plate with nothing armed: focus moves to the supply and the
        // supply prompt is spoken.
        supplyView.requestFocus();
        supplyView.announceForAccessibility(getContext().getString(R.string.zz_learning_supply));
    }

    public final void refreshViews() {
        for (int i = 0; i < plateCount; i++) {
            boolean filled = (filledMask & (1 << i)) != 0;
            // New background drawables are created on every refresh, and the content description
            // numbers plates from 1.
            plates[i].setBackground(new GamePieceDrawable(getContext(), filled ? 5 : 6));
            plates[i].setText(filled ? "" : "＋");
            plates[i].setContentDescription(getContext().getString(
                    filled ? R.string.zz_learning_plate_full : R.string.zz_learning_plate_empty, i + 1));
        }
        supplyView.setSelected(selected);
        supplyView.setText(selected ? R.string.zz_learning_selected : R.string.zz_learning_supply);
    }
}
