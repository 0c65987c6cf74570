/*
 * Draws a panel of material test results held in a JSON array, where each entry has a name, a
 * count of water drops passed out of 10, a fold count and an optional cost. With a negative
 * focusIndex, onDraw stacks one rounded row per entry with text and symbol rows. Otherwise it
 * draws one focused entry as a compact scaled card. The constructor builds a matching spoken
 * description from the same fields, so screen readers get the text even though everything is
 * painted on the canvas.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WaterFoldView extends View {
    public final JSONArray entries;
    public final boolean showCost;
    /**
     * A negative value selects list mode; zero or more picks the single entry drawn by drawDetail
     * and described for accessibility.
     */
    public final int focusIndex;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaterFoldView(Context context, JSONArray entries, boolean showCost, int focusIndex) {
        super(context);
        this.entries = entries;
        this.showCost = showCost;
        this.focusIndex = focusIndex;
        StringBuilder description = new StringBuilder("游戏材料测试记录。");
        for (int i = 0; i < entries.length(); i++) {
            // With a focus set, every entry except the focused one is left out of the description.
            if (focusIndex >= 0 && focusIndex != i) {
                continue;
            }
            JSONObject item = entries.optJSONObject(i);
            description.append(item.optString("name"))
                    .append("：10滴中透过")
                    .append(item.optInt("water"))
                    .append("滴；折")
                    .append(item.optInt("fold"))
                    .append("次仍完整，第")
                    .append(item.optInt("fold") + 1)
                    .append("次破损。");
            if (showCost) {
                // The default of -1 separates a missing key from a real cost, and any negative
                // stored cost is also read as unknown.
                int cost = item.optInt("cost", -1);
                description.append(cost < 0 ? "费用未知。" : "费用" + item.optInt("cost") + "枚游戏币。");
            }
        }
        this.setContentDescription(description);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public float fontScale() {
        // Clamped to at least 1, so larger system fonts grow the text and heights but smaller
        // settings never shrink them below the design size.
        return Math.max(1f, getResources().getConfiguration().fontScale);
    }

    public void drawLabel(Canvas canvas, String text, float x, float y, float size, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(dp(size) * fontScale());
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        canvas.drawText(text, x, y, paint);
    }

    public int preferredHeight() {
        // For example, a list with costs at fontScale 1.3 gives 228 × 1.3 = 296.4 dp, which at
        // density 2 rounds to 593 px; detail mode stays at 76 dp whatever the font scale.
        float value = focusIndex < 0 ? (showCost ? 228 : 192) * fontScale() : 76f;
        return Math.round(dp(value));
    }

    public void drawDetail(Canvas canvas, JSONObject item) {
        if (item == null) {
            return;
        }
        // Fits a 150 × 90 design box into the view while keeping its aspect ratio; a 300 × 120
        // view gives min(2, 1.33) = 1.33, and the translate centres it with a 50 px left margin
        // and no top margin.
        float scale = Math.min(getWidth() / 150f, getHeight() / 90f);
        int bottle = 0xFF367F9B;
        int bottleDark = 0xFF355F6D;
        int cap = 0xFF4C633F;
        // The translate and scale stay between save and restore, so they do not leak into later
        // drawing on the same canvas.
        canvas.save();
        canvas.translate((getWidth() - 150f * scale) / 2f, (getHeight() - 90f * scale) / 2f);
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFE8ECD7);
        canvas.drawRoundRect(3f, 3f, 147f, 87f, 12f, 12f, paint);
        paint.setColor(bottle);
        Path bowl = new Path();
        bowl.moveTo(22f, 15f);
        bowl.cubicTo(5f, 34f, 8f, 45f, 22f, 45f);
        bowl.cubicTo(36f, 45f, 39f, 34f, 22f, 15f);
        canvas.drawPath(bowl, paint);
        paint.setColor(0xFF537F3F);
        Path clamp = new Path();
        clamp.moveTo(13f, 60f);
        clamp.lineTo(25f, 53f);
        clamp.lineTo(35f, 62f);
        clamp.lineTo(23f, 73f);
        clamp.close();
        canvas.drawPath(clamp, paint);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // Sizes here are in design units and are multiplied by the canvas scale, unlike drawLabel,
        // which converts from dp.
        paint.setTextSize(25f);
        paint.setColor(bottleDark);
        canvas.drawText(item.optInt("water") + " / 10", 46f, 38f, paint);
        paint.setColor(cap);
        canvas.drawText(String.valueOf(item.optInt("fold")), 46f, 73f, paint);
        if (showCost) {
            paint.setColor(0xFFC69A40);
            canvas.drawCircle(104f, 64f, 8f, paint);
            paint.setColor(0xFF765C31);
            paint.setTextSize(21f);
            int cost = item.optInt("cost", -1);
            canvas.drawText(cost < 0 ? "?" : String.valueOf(item.optInt("cost")), 117f, 72f, paint);
        }
        canvas.restore();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (focusIndex >= 0) {
            drawDetail(canvas, entries.optJSONObject(focusIndex));
            return;
        }
        // Each entry gets one third of the view height, and entry i starts at i × rowHeight.
        float rowHeight = getHeight() / 3f;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.optJSONObject(i);
            float top = i * rowHeight;
            paint.setColor(i % 2 == 0 ? 0xFFF2EEDC : 0xFFE6EFDF);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(dp(2f), top + dp(2f), getWidth() - dp(2f), top + rowHeight - dp(2f), dp(10f), dp(10f), paint);
            drawLabel(canvas, item.optString("name"), dp(9f), top + dp(24f) * fontScale(), 15f, 0xFF4B4530);
            float summaryLeft = dp(42f);
            float summaryRight = getWidth() / 2f + dp(12f);
            float line = top + dp(23f) * fontScale();
            drawLabel(canvas, "透过" + item.optInt("water") + "滴", summaryLeft, line, 13f, 0xFF286D85);
            drawLabel(canvas, "完整" + item.optInt("fold") + "次", summaryRight, line, 13f, 0xFF486B3B);
            // Each symbol row spans half of the width left after 62 dp of margins, and steps of
            // symbolWidth / 11 keep ten symbols inside it.
            float symbolWidth = (getWidth() - dp(62f)) / 2f;
            for (int drop = 0; drop < 10; drop++) {
                float x = summaryLeft + dp(3f) + drop * symbolWidth / 11f;
                float y = line + dp(12f) * fontScale();
                // The first `water` drops are filled and the rest outlined, so water 7 fills drops
                // 0 to 6; the squares below use `fold` the same way.
                paint.setColor(drop < item.optInt("water") ? 0xFF3B9EC7 : 0xFFA9CAD0);
                paint.setStyle(drop < item.optInt("water") ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1f));
                canvas.drawCircle(x, y, dp(2.8f), paint);
                paint.setColor(drop < item.optInt("fold") ? 0xFF79A660 : 0xFFBACDB2);
                paint.setStyle(drop < item.optInt("fold") ? Paint.Style.FILL : Paint.Style.STROKE);
                float squareX = summaryRight + drop * symbolWidth / 11f;
                canvas.drawRect(squareX, y - dp(3f), squareX + dp(4f), y + dp(3f), paint);
            }
            drawLabel(canvas, "共10滴", summaryLeft, line + dp(29f) * fontScale(), 11f, 0xFF586667);
            // The fold that breaks the material is one more than the count it survived intact.
            drawLabel(canvas, "第" + (item.optInt("fold") + 1) + "次破损", summaryRight, line + dp(29f) * fontScale(), 11f, 0xFF80614A);
            if (showCost) {
                int cost = item.optInt("cost", -1);
                drawLabel(canvas, cost < 0 ? "费用：还不知道" : "费用：" + item.optInt("cost") + "枚游戏币", summaryLeft, line + dp(46f) * fontScale(), 11f, 0xFF74613E);
            }
        }
    }
}
