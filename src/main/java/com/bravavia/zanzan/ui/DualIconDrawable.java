/*
 * Draws two piece icons side by side, each filling half of the bounds. With colorChoice the pieces
 * differ by color 0 and 1 at shape 0; otherwise they differ by shape 0 and 1 at color 2. Both have
 * size 1. Alpha and color filter changes are forwarded to both pieces.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.json.JSONObject;

public final class DualIconDrawable extends Drawable {
    public final GameSaver.PieceDrawable[] icons = new GameSaver.PieceDrawable[2];

    public DualIconDrawable(Context context, boolean colorChoice) {
        for (int choice = 0; choice < 2; choice++) {
            JSONObject pieceSpec = new JSONObject();
            try { pieceSpec.put("color", colorChoice ? choice : 2);
                pieceSpec.put("shape", colorChoice ? 0 : choice);
                // JSONObject.put declares a checked JSONException, rethrown unchecked here.
                pieceSpec.put("size", 1); } catch (Exception error) {
                throw new IllegalStateException(error); }
            icons[choice] = new GameSaver.PieceDrawable(context, pieceSpec);
        }
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        for (int side = 0; side < 2; side++) {
            // Integer halves: with a bounds width of 101 the left icon gets 50 px and the right
            // icon 51 px, so the two halves always meet without a gap.
            icons[side].setBounds(bounds.left + bounds.width() * side / 2, bounds.top,
                    bounds.left + bounds.width() * (side + 1) / 2, bounds.bottom); icons[side].draw(canvas);
        }
    }
    @Override public void setAlpha(int alpha) { for (GameSaver.PieceDrawable d : icons) d.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { for (GameSaver.PieceDrawable d : icons) d.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
