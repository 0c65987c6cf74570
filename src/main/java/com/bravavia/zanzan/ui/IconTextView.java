/*
 * A centred text view that acts as a drag visual. The dragged image is its top compound drawable.
 * A pivot is supplied only when that icon is a PuzzleTiles.PieceShapeDrawable, taken from its
 * computeOffset; otherwise the pivot is null.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

// Drag visual whose icon is the top compound drawable.
public final class IconTextView extends AppCompatTextView implements DragController.DragVisual {
    public IconTextView(Context context) { super(context); setGravity(Gravity.CENTER); }
    @Override public Drawable getDragDrawable() { return getCompoundDrawables()[1]; }
    @Override public PointF getDragPivot() {
        Drawable icon = getDragDrawable();
        return icon instanceof PuzzleTiles.PieceShapeDrawable
                ? ((PuzzleTiles.PieceShapeDrawable) icon).computeOffset() : null;
    }
}
