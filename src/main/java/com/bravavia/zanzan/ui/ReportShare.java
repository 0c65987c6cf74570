/*
 * Draws a fixed-size growth-report picture from a loosely typed summary map and hands it to the
 * system share sheet as a PNG. shareReport calls renderReport, which paints the header gradient,
 * the logo from loadScaledLogo, the title, four stat cards, up to four theme bars, wrapped advice
 * and a footer, using fonts from loadFont. Map values pass through toInt, formatInt and
 * stringOrDefault, so missing or malformed entries become 0 or fallback text. The image is written
 * to a "share" cache folder, other files in that folder are deleted, and it is shared through a
 * FileProvider URI with read permission.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.bravavia.zanzan.R;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

public final class ReportShare {
    /**
     * Canvas size in pixels; every position in renderReport is an absolute pixel offset tuned to
     * these sizes, so changing them does not rescale the layout.
     */
    public static final int canvasWidth = 1080;
    public static final int canvasHeight = 1620;
    public static final int colorBackground = 0xfffff4de;
    public static final int colorTextPrimary = 0xff664325;
    public static final int colorTextAccent = 0xff53773a;
    public static final int colorTextMuted = 0xff8a6f55;
    public static final int colorWhite = 0xffffffff;

    /**
     * Decodes bounds first without allocating pixels, then decodes subsampled and stretches to a
     * target×target square, so aspect ratio is not kept. For example, a 1200 px wide logo with
     * target 300 gives sample 2, decodes about 600 px, then scales to 300. Any failure returns
     * null and the caller skips the logo.
     */
    public static Bitmap loadScaledLogo(Context ctx, int target) {
        try {
            BitmapFactory.Options bo = new BitmapFactory.Options();
            bo.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(ctx.getResources(), R.drawable.zz_brand_zanzan_logo, bo);
            // Halve the decoded size until it is at most twice the target width
            int sample = 1;
            while (bo.outWidth / sample > target * 2) sample *= 2;
            bo.inJustDecodeBounds = false;
            bo.inSampleSize = sample;
            Bitmap src = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.zz_brand_zanzan_logo, bo);
            if (src == null) return null;
            Bitmap scaled = Bitmap.createScaledBitmap(src, target, target, true);
            // createScaledBitmap can return the same instance when no scaling is needed; recycling
            // only a distinct source keeps the returned bitmap usable.
            if (scaled != src) src.recycle();
            return scaled;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads rangeLabel, watchMin, finishEp, words, checkinDay, themes and advice from s, which
     * must be non-null. The caller owns the returned bitmap and must recycle it, as shareReport
     * does.
     */
    public static Bitmap renderReport(Context ctx, String nickname, String modeLabel, Map s) {
        int w = canvasWidth, h = canvasHeight;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Typeface bold = loadFont(ctx, R.font.zz_misans_demibold);
        Typeface regular = loadFont(ctx, R.font.zz_misans_regular);

        c.drawColor(colorBackground);

        Paint rule = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Fades from light orange at the top to the background colour at y = 520, so the header
        // band blends into the plain page.
        rule.setShader(new LinearGradient(0, 0, 0, 520, 0xffffd9a0, colorBackground, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, 520, rule);

        int margin = 80;
        int logoSize = 300;
        Bitmap logo = loadScaledLogo(ctx, logoSize);
        if (logo != null) {
            // Right-aligns the logo: x = 1080 − 80 − 300 = 700, top at 70. Once drawn into bmp its
            // pixels are no longer needed, so it is recycled here.
            c.drawBitmap(logo, w - margin - logo.getWidth(), 70, null);
            logo.recycle();
        }

        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(colorTextPrimary);
        tp.setTypeface(bold);
        tp.setTextSize(64);
        // drawText positions by baseline, so 190 is where the title's baseline sits.
        c.drawText(nickname + "的成长报告", margin, 190, tp);

        tp.setTypeface(regular);
        tp.setTextSize(40);
        tp.setColor(colorTextAccent);
        c.drawText(modeLabel + " · " + stringOrDefault(s.get("rangeLabel"), "暂无记录"), margin, 262, tp);

        String[] statLabels = {"观看时长", "看完集数", "新学汉字", "坚持天数"};
        String[] statValues = {
                formatInt(s.get("watchMin")) + "分",
                formatInt(s.get("finishEp")) + "集",
                formatInt(s.get("words")) + "个",
                formatInt(s.get("checkinDay")) + "天"
        };
        // Card left edges are margin + i × 246, giving 80, 326, 572 and 818.
        int cardW = 222, cardH = 200, gap = 24, cardTop = 420;
        Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
        card.setColor(colorWhite);
        card.setShadowLayer(18, 0, 6, 0x22664325);
        for (int i = 0; i < 4; i++) {
            int x = margin + i * (cardW + gap);
            RectF r = new RectF(x, cardTop, x + cardW, cardTop + cardH);
            c.drawRoundRect(r, 32, 32, card);

            // tp is shared by every text draw, so typeface, size, colour and alignment are set
            // again before each use; alignment is reset to LEFT after the loop because later text
            // assumes it.
            tp.setTypeface(bold);
            tp.setTextSize(56);
            tp.setColor(colorTextAccent);
            tp.setTextAlign(Paint.Align.CENTER);
            c.drawText(statValues[i], r.centerX(), cardTop + 100, tp);

            tp.setTypeface(regular);
            tp.setTextSize(30);
            tp.setColor(colorTextMuted);
            c.drawText(statLabels[i], r.centerX(), cardTop + 160, tp);
        }
        tp.setTextAlign(Paint.Align.LEFT);

        // y is a running baseline that moves down the page; it starts at 420 + 200 + 100 = 720.
        int y = cardTop + cardH + 100;
        tp.setTypeface(bold);
        tp.setTextSize(42);
        tp.setColor(colorTextPrimary);
        c.drawText("最爱的题材", margin, y, tp);
        y += 40;

        Object th = s.get("themes");
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        int[] colors = {0xff53773a, 0xff4a90d9, 0xffe8788a, 0xfff0b84c};
        int themeCount = 0;
        // Only Map entries take a slot; other items are skipped without counting, and drawing
        // stops after four rows.
        if (th instanceof List) {
            for (Object o : (List<?>) th) {
                if (!(o instanceof Map)) continue;
                if (themeCount >= 4) break;
                Map<?, ?> t = (Map<?, ?>) o;
                String name = stringOrDefault(t.get("name"), "");
                // Clamped to 0–100, so 130 becomes 100 and "45.7" becomes 45.
                int pct = Math.max(0, Math.min(100, toInt(t.get("pct"))));
                tp.setTypeface(regular);
                tp.setTextSize(34);
                tp.setColor(colorTextPrimary);
                c.drawText(name, margin, y + 40, tp);
                tp.setTextAlign(Paint.Align.RIGHT);
                tp.setColor(colorTextMuted);
                c.drawText(pct + "%", w - margin, y + 40, tp);
                tp.setTextAlign(Paint.Align.LEFT);
                int barW = w - margin * 2;
                bg.setColor(0xffefe3cc);
                c.drawRoundRect(new RectF(margin, y + 60, margin + barW, y + 76), 8, 8, bg);
                bg.setColor(colors[themeCount % colors.length]);
                // With the 920 px track, pct 45 fills 414 px; each theme row then advances y by
                // 110.
                float fillW = barW * pct / 100f;
                c.drawRoundRect(new RectF(margin, y + 60, margin + fillW, y + 76), 8, 8, bg);
                y += 110;
                themeCount++;
            }
        }
        // When no valid theme entry was drawn, a placeholder line takes the same 110 px row so the
        // advice section keeps its spacing.
        if (themeCount == 0) {
            tp.setTypeface(regular);
            tp.setTextSize(34);
            tp.setColor(colorTextMuted);
            c.drawText("本期还没有观看记录", margin, y + 40, tp);
            y += 110;
        }

        y += 30;
        tp.setTypeface(bold);
        tp.setTextSize(42);
        tp.setColor(colorTextPrimary);
        c.drawText("赞赞的建议", margin, y, tp);
        y += 30;
        String advice = stringOrDefault(s.get("advice"), "继续保持每天听一个故事的好习惯吧！");
        TextPaint bodyTp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        bodyTp.setColor(colorTextPrimary);
        bodyTp.setTypeface(regular);
        bodyTp.setTextSize(34);
        // Wraps to the 920 px content width and cuts to at most six lines with an ellipsis, fewer
        // when needed to stay above the footer rule, so long advice cannot run into the footer.
        int maxLines = 6;
        StaticLayout layout;
        // Each pass rebuilds the layout with one line fewer until its height fits between y and
        // the footer rule at h − 190. If even one line does not fit, the loop ends with that
        // one-line layout.
        do {
            layout = StaticLayout.Builder
                    .obtain(advice, 0, advice.length(), bodyTp, w - margin * 2)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(10f, 1f)
                    .setMaxLines(maxLines)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .build();
        } while (layout.getHeight() > h - 190 - y && --maxLines > 0);
        // The translation lets the layout draw in its own coordinates at (margin, y); restore
        // returns the footer to page coordinates.
        c.save();
        c.translate(margin, y);
        layout.draw(c);
        c.restore();

        Paint line = new Paint();
        line.setColor(0x33664325);
        // A 2 px divider from y 1430 to 1432, the same limit the advice wrapping respects.
        c.drawRect(margin, h - 190, w - margin, h - 188, line);
        tp.setTypeface(bold);
        tp.setTextSize(38);
        tp.setColor(colorTextPrimary);
        c.drawText("小猪赞赞故事", margin, h - 120, tp);
        tp.setTypeface(regular);
        tp.setTextSize(30);
        tp.setColor(colorTextMuted);
        c.drawText("每个故事，都是一次小冒险", margin, h - 70, tp);
        tp.setTextAlign(Paint.Align.RIGHT);
        // Right-aligned with a baseline of h − 90, between the two left-hand footer lines.
        c.drawText("应用市场搜索「小猪赞赞故事」", w - margin, h - 90, tp);

        return bmp;
    }

    /**
     * Any null result or failure from ResourcesCompat falls back to Typeface.DEFAULT, so rendering
     * never stops for a font.
     */
    public static Typeface loadFont(Context ctx, int res) {
        try {
            Typeface tf = ResourcesCompat.getFont(ctx, res);
            if (tf != null) return tf;
        } catch (Throwable ignored) {
        }
        return Typeface.DEFAULT;
    }

    /**
     * Fractions are truncated toward zero and non-numeric values show as "0", via toInt.
     */
    public static String formatInt(Object v) {
        int n = toInt(v);
        return String.valueOf(n);
    }

    /**
     * Returns false on any Exception, such as a write failure or a missing share target; true
     * means the chooser was started.
     */
    public static boolean shareReport(Context ctx, String nickname, String modeLabel, Map summary) {
        try {
            Bitmap bmp = renderReport(ctx, nickname, modeLabel, summary);
            File dir = new File(ctx.getCacheDir(), "share");
            if (!dir.exists() && !dir.mkdirs()) return false;
            // A timestamped name gives each share a distinct file.
            File f = new File(dir, "zz_report_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream fos = new FileOutputStream(f)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            bmp.recycle();
            File[] olds = dir.listFiles();
            // Runs after the new file is written, so only the latest report stays in the share
            // folder.
            if (olds != null) for (File old : olds) if (!old.equals(f)) old.delete();
            // The authority string must match the FileProvider configured for the app, or
            // getUriForFile throws and false is returned.
            Uri uri = FileProvider.getUriForFile(ctx, "com.bravavia.zanzan.fileprovider", f);
            ctx.startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_SEND)
                            .setType("image/png")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .putExtra(Intent.EXTRA_SUBJECT, nickname + "的成长报告")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    "分享成长报告"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null, blank or the literal text "null" yield dflt; anything else is returned trimmed.
     */
    public static String stringOrDefault(Object v, String dflt) {
        String s = v == null ? "" : String.valueOf(v).trim();
        return s.isEmpty() || "null".equals(s) ? dflt : s;
    }

    /**
     * Parsing through double accepts "12.9" or 3.0 and truncates to 12 or 3; null and non-numeric
     * text become 0, and out-of-range values saturate as Java's double-to-int cast does.
     */
    public static int toInt(Object v) {
        try { return (int) Double.parseDouble(String.valueOf(v)); }
        catch (Exception e) { return 0; }
    }
}
