/*
 * Renders a card from a JSON description and the live values and selection states supplied by a
 * PanelHost, drawing in a square space of 100 units. The data's "kind" picks the layout:
 * "perspective", "cooperate" or any other value. In person mode the card shows the person's
 * picture, a bottom panel of fact tiles, task pictures or unit slots, and a check mark once that
 * person has agreed. In item mode it shows one picture, a number badge and, when an owner is
 * assigned, the owner's picture. A single Paint is restyled as drawing goes on, so later steps
 * inherit settings such as the bold typeface that drawNumberBadge sets.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

// Draws a guided-activity card for a person or for a single item, laid out in a 100x100 space.
public final class GuidedCardDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Context context;
    public final JSONObject data;
    public final int index;
    public final boolean showPerson;
    /**
     * Provides the values array, which holds one entry per index, along with the per-index
     * selected and agreed states.
     */
    public final SocialPanel.PanelHost progress;

    public GuidedCardDrawable(Context context, JSONObject data, int index, boolean showPerson, SocialPanel.PanelHost progress) {
        this.context = context;
        this.data = data;
        this.index = index;
        this.showPerson = showPerson;
        this.progress = progress;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int save = canvas.save();
        // Fits the largest centred square into the bounds and scales it to 100 units: bounds of
        // 200x300 give size 200, a translation to (0, 50) and a scale of 2.
        float size = Math.min(bounds.width(), bounds.height());
        float half = size / 2f;
        canvas.translate(bounds.exactCenterX() - half, bounds.exactCenterY() - half);
        float scale = size / 100f;
        canvas.scale(scale, scale);
        String kind = data.optString("kind");
        JSONArray values = progress.values();
        if (showPerson) {
            JSONObject person = data.optJSONArray("people").optJSONObject(index);
            // The picture name gets the "-wait" suffix when this person is not selected.
            drawPictureRect(canvas, person.optString("picture194") + (progress.isSelected(index) ? "" : "-wait"),
                    15, 0, 85, 68);
            paint.setColor(color(R.color.zz_guided_paper));
            canvas.drawRoundRect(3, 67, 97, 99, 8, 8, paint);
            if (kind.equals("perspective")) {
                JSONArray facts = data.optJSONArray("facts");
                JSONArray known = person.optJSONArray("known");
                for (int fact = 0; fact < facts.length(); fact++) {
                    // Tiles are 38 units wide and start every 46 units: fact 0 spans 9 to 47 and
                    // fact 1 spans 55 to 93.
                    float x = 9 + fact * 46;
                    // A fact is revealed if the person's "known" list contains it, or if this
                    // person's value equals it; the default of -1 never matches a fact index.
                    boolean revealed = TranslationValidator.containsInt(known, fact) || values.optInt(index, -1) == fact;
                    paint.setColor(color(revealed ? R.color.zz_joy_tile : R.color.zz_sl_card));
                    canvas.drawRoundRect(x, 69, x + 38, 96, 4, 4, paint);
                    if (revealed) {
                        drawPictureRect(canvas, facts.optJSONObject(fact).optString("picture194"),
                                x + 1, 69, x + 29, 96);
                        drawNumberBadge(canvas, facts.optJSONObject(fact).optInt("slot194"), x + 31, 76, 6);
                    } else {
                        paint.setColor(color(R.color.zz_guided_ink));
                        paint.setTextSize(18);
                        paint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText("?", x + 19, 89, paint);
                    }
                }
            } else if (kind.equals("cooperate")) {
                JSONArray can = person.optJSONArray("can");
                for (int task = 0; task < can.length(); task++) {
                    // Centres the tasks on x = 50, spaced 38 apart: two tasks sit at 31 and 69,
                    // and three sit at 12, 50 and 88.
                    float x = 50 + (task - (can.length() - 1) / 2f) * 38;
                    drawPictureRect(canvas, data.optJSONArray("tasks").optJSONObject(can.optInt(task)).optString("picture194"),
                            x - 17, 67, x + 17, 99);
                }
            } else {
                int count = 0;
                // Counts how many value entries name this person, which gives the number of units
                // assigned to them.
                for (int i = 0; i < values.length(); i++) count += values.optInt(i) == index ? 1 : 0;
                for (int slot = 0; slot < person.optInt("maximum"); slot++) {
                    float x = 33 + slot * 34;
                    paint.setColor(color(R.color.zz_guided_gold));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.4f);
                    canvas.drawCircle(x, 83, 13, paint);
                    paint.setStyle(Paint.Style.FILL);
                    // Assigned slots show the unit picture, and any empty slot below "minimum"
                    // gets a small gold dot.
                    if (slot < count) drawPictureRect(canvas, data.optString("unitPicture194"), x - 12, 71, x + 12, 95);
                    else if (slot < person.optInt("minimum")) {
                        paint.setColor(color(R.color.zz_guided_gold));
                        canvas.drawCircle(x, 83, 3, paint);
                    }
                }
                // Only when more units are assigned than "maximum" does a badge show the full
                // count.
                if (count > person.optInt("maximum")) drawNumberBadge(canvas, count, 83, 80, 10);
            }
            if (progress.hasAgreed(index)) {
                // Check mark
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(color(R.color.zz_form_primary));
                canvas.drawLine(74, 52, 80, 58, paint);
                canvas.drawLine(80, 58, 92, 42, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        } else {
            drawPictureRect(canvas, GuidedCardDrawable.pictureNameFor(data, index), 10, 6, 90, 83);
            boolean perspective = kind.equals("perspective");
            // Outside perspective, values[index] holds the index of the owning person; -1 means no
            // owner picture is drawn.
            int owner = !perspective ? values.optInt(index, -1) : -1;
            // The badge shows the fact's "slot194" in perspective mode, and the 1-based index
            // otherwise.
            drawNumberBadge(canvas, perspective ? data.optJSONArray("facts").optJSONObject(index).optInt("slot194") : index + 1, 16, 15, 12);
            if (owner >= 0) drawPictureRect(canvas, data.optJSONArray("people").optJSONObject(owner).optString("picture194"), 57, 50, 98, 99);
        }
        canvas.restoreToCount(save);
    }

    public final void drawPictureRect(Canvas canvas, String picture, float left, float top, float right, float bottom) {
        drawNamedPicture(context, canvas, picture, new RectF(left, top, right, bottom));
    }

    /**
     * Builds a new ResourceDrawable on every call and rounds the float bounds to whole pixels.
     */
    public static void drawNamedPicture(Context context, Canvas canvas, String name, RectF bounds) {
        ResourceDrawable sprite = new ResourceDrawable(context, name);
        sprite.setBounds(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
        sprite.draw(canvas);
    }

    /**
     * Uses the same kind rules as draw: a fact picture, a task picture, or the shared unit picture
     * for any other kind.
     */
    public static String pictureNameFor(JSONObject data, int index) {
        String kind = data.optString("kind");
        if (kind.equals("perspective")) return data.optJSONArray("facts").optJSONObject(index).optString("picture194");
        if (kind.equals("cooperate")) return data.optJSONArray("tasks").optJSONObject(index).optString("picture194");
        return data.optString("unitPicture194");
    }

    public final void drawNumberBadge(Canvas canvas, int number, float x, float y, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color(R.color.zz_guided_paper));
        canvas.drawCircle(x, y, radius, paint);
        paint.setColor(color(R.color.zz_guided_ink));
        paint.setTextSize(radius * 1.4f);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // Subtracting half of (ascent + descent) from y centres the digits vertically on the
        // circle, because ascent is negative.
        canvas.drawText(Integer.toString(number), x, y - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    private int color(int id) { return context.getColor(id); }

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
