/*
 * Builds a drawable from one JSON picture choice and draws the picture count times in a vertical
 * stack. The picture is centered in the bounds, which are split into slots equal-height cells. The
 * constructor clamps the inputs: count to at least 1, slots to at least count, and scale to
 * 0.1–1.0. The static helpers read a visual JSON object, its "pictureChoices242" array and its
 * "pictureSlots242" setting. hasMatchingChoices accepts the object only when its flag is set and
 * the picture array matches "choices" in length.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.json.JSONArray;
import org.json.JSONObject;

// Draws a picture "count" times stacked vertically, each in one of "slots" equal cells.
public final class PictureChoiceDrawable extends Drawable {
    public final Drawable picture; public final int count; public final int slots; public final float scale;
    public PictureChoiceDrawable(Context c, JSONObject choice, int requestedSlots) {
        picture = new ResourceDrawable(c, choice.optString("picture"));
        count = Math.max(1, choice.optInt("count", 1));
        // slots never drops below count, so every copy gets a whole cell even when fewer slots are
        // requested.
        slots = Math.max(count, requestedSlots); scale = (float) Math.max(0.1, Math.min(1.0, choice.optDouble("scale", 1.0)));
    }
    public static boolean hasMatchingChoices(JSONObject visual) {
        JSONArray pictures = visual.optJSONArray("pictureChoices242"), choices = visual.optJSONArray("choices");
        return visual.optBoolean("visualObjective242") && pictures != null && choices != null && pictures.length() == choices.length();
    }
    public static String getChoiceLabel(JSONObject visual, int idx) { JSONObject c = visual.optJSONArray("pictureChoices242").optJSONObject(idx); return c == null ? "" : c.optString("label"); }
    public static Drawable createChoice(Context c, JSONObject visual, int idx) {
        JSONObject choice = visual.optJSONArray("pictureChoices242").optJSONObject(idx);
        // A missing entry becomes an empty object, so the constructor falls back to its defaults.
        if (choice == null) choice = new JSONObject();
        return new PictureChoiceDrawable(c, choice, visual.optInt("pictureSlots242", 1));
    }
    @Override public void draw(Canvas canvas) {
        // Example: height 300, width 200, 3 slots and 2 copies. Cell is 100 and the side is
        // min(176, 90) = 90. Copies center 50 px above and below the middle.
        Rect b = getBounds(); float cell = b.height() / (float) slots;
        // The group of count cells is centered vertically, so unused slots leave equal space above
        // and below.
        float s = Math.min(b.width() * 0.88f, cell * 0.90f) * scale, top = b.exactCenterY() - count * cell / 2f;
        for (int i = 0; i < count; i++) {
            float cy = top + cell * (i + .5f);
            picture.setBounds(Math.round(b.exactCenterX()-s/2), Math.round(cy-s/2), Math.round(b.exactCenterX()+s/2), Math.round(cy+s/2));
            picture.draw(canvas);
        }
    }
    /**
     * Alpha and color filter are passed to the wrapped picture, and this drawable then redraws.
     */
    @Override public void setAlpha(int alpha) { picture.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { picture.setColorFilter(cf); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
