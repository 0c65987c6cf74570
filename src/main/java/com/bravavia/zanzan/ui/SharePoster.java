/*
 * Renders a fixed 1080×1620 share image for an audio or video item and offers it through the
 * system share chooser. share logs a click event, then on a background thread loads the cover
 * through Glide and draws the poster with createPoster, which uses loadTypeface and loadLogo.
 * Writing the file, deleting older files and starting the chooser run back on the UI thread. A
 * failed cover load falls back to a bundled default cover, and a failed draw ends in a toast
 * instead of the chooser. The click and a successful chooser launch are both recorded through
 * trackShareEvent.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.BehaviorLogDatabase;
import com.bravavia.zanzan.data.SessionManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 内容（音频/剧场）分享图生成器 —— 原生 Canvas 绘制 + 分享。
 *
 * <p>只把一张海报写到缓存，经 FileProvider 交给系统分享面板。
 *
 * <p>分享图尺寸 1080×1620（2:3）：浅暖色渐变背景 + 圆角封面卡片 + 标题 + 副标题 + 一句话
 * + 小猪 Logo 与品牌口号。</p>
 */
public final class SharePoster {

    // 画布固定参数（像素）
    public static final int WIDTH = 1080;
    /**
     * The layout coordinates in createPoster are offsets from these two sizes; for example, the
     * card bottom is HEIGHT - 550 = 1070.
     */
    public static final int HEIGHT = 1620;

    // ===== 色板 =====
    public static final int COLOR_BG_BOTTOM = 0xFFFFF4DE;   // #FFF4DE 浅暖底
    /**
     * The card is filled in this colour behind the cover, so it shows as a 14px rim around the
     * clipped image.
     */
    private static final int COLOR_CARD = 0xFFFFFFFF;        // 卡片白
    public static final int COLOR_TEXT_STRONG = 0xFF664325; // #664325 深棕字
    public static final int COLOR_ACCENT = 0xFF53773A;      // #53773A 绿色强调
    public static final int COLOR_TEXT_SOFT = 0xFF8A6F55;   // #8A6F55 口号色

    /**
     * 后台组装「封面 + 文字」海报并交给系统分享面板。
     *
     * @param activity 当前页面
     * @param title 标题
     * @param subtitle 副标题（可选）
     * @param description 一句话简介（可选）
     * @param coverUrl 封面 URL（可为空，为空时按类型用内置默认封面）
     * @param type 内容类型（"audio"=音频故事，其它=动画短剧）
     * @param contentId 用于埋点的内容 id
     */
    public static void share(final Activity activity,
                             final String title,
                             final String subtitle,
                             final String description,
                             final String coverUrl,
                             final String type,
                             final String contentId) {
        // If the activity is finishing, no toast is shown, no event is logged and no thread
        // starts.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Toast.makeText(activity, "正在生成分享图…", Toast.LENGTH_SHORT).show();
        // The target id joins type and contentId with a colon, for example "audio:42". It is
        // logged before any drawing, so it is recorded even when generation fails.
        trackShareEvent(activity, "content_share_click", type + ":" + contentId);

        // 解码封面 / Canvas 绘制在后台线程；写缓存与打开分享面板在主线程。
        final Activity sharedActivity = activity;
        // The UI-thread block below checks isFinishing and isDestroyed again before using the
        // activity, since it may have closed while the poster was drawn.
        new Thread(() -> {
            final Activity reviewActivity = sharedActivity;

            // ====== 后台：解码封面原图 ======
            Bitmap cover = null;
            try {
                if (coverUrl != null && !coverUrl.isEmpty()) {
                    // Glide's submit(600, 800).get() blocks this background thread until the
                    // bitmap is ready. Any error or interruption falls into the catch and leaves
                    // cover null, and createPoster then draws a default cover.
                    cover = com.bumptech.glide.Glide.with(reviewActivity.getApplicationContext()).asBitmap()
                            .load(coverUrl).submit(600, 800).get();
                }
            } catch (Throwable e) {
                cover = null;
            }

            // ====== 后台：绘制海报 ======
            Bitmap poster = null;
            try {
                // Only the exact string "audio" selects the audio tag and default cover; any other
                // type, including null, is drawn as a short drama.
                poster = createPoster(reviewActivity, title, subtitle, description, cover, "audio".equals(type));
            } catch (Throwable e) {
                poster = null;
            }
            final Bitmap finalPoster = poster;
            // ====== 主线程：写缓存并打开分享面板 ======
            reviewActivity.runOnUiThread(() -> {
                if (reviewActivity.isFinishing() || reviewActivity.isDestroyed()) {
                    return;
                }
                if (finalPoster == null) {
                    Toast.makeText(reviewActivity, "生成分享图失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // 写入缓存目录，每次只留一份
                    File shareDir = new File(reviewActivity.getCacheDir(), "share");
                    if (!shareDir.exists()) {
                        shareDir.mkdirs();
                    }

                    // The timestamp gives each share a new file name. The loop below deletes every
                    // other file in the share directory, so only this one remains.
                    File poster1 = new File(shareDir, "zz_content_" + System.currentTimeMillis() + ".png");
                    try (FileOutputStream fos = new FileOutputStream(poster1)) {
                        finalPoster.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }
                    // Nothing reads the poster bitmap after compression, so it is released here.
                    finalPoster.recycle();
                    // 清掉其它旧的分享图
                    File[] olds = shareDir.listFiles();
                    if (olds != null) {
                        for (File o : olds) {
                            if (!o.equals(poster1)) {
                                o.delete();
                            }
                        }
                    }

                    // The authority must match a FileProvider that exposes this cache path.
                    // Otherwise getUriForFile throws, and the catch shows the failure toast.
                    Uri posterUri = FileProvider.getUriForFile(reviewActivity,
                            "com.bravavia.zanzan.fileprovider", poster1);
                    // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the cache file
                    // through the content URI.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND)
                            .setType("image/png")
                            .putExtra(Intent.EXTRA_STREAM, posterUri)
                            .putExtra(Intent.EXTRA_SUBJECT, "小猪赞赞故事 · " + title)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    reviewActivity.startActivity(Intent.createChooser(shareIntent, "分享《" + title + "》"));
                    // The open event is logged only when startActivity returns without throwing.
                    trackShareEvent(reviewActivity, "content_share_open", type + ":" + contentId);
                } catch (Exception e) {
                    Toast.makeText(reviewActivity, "生成分享图失败，请稍后再试", Toast.LENGTH_SHORT).show();
                }
            });
        }, "zz-content-poster").start();
    }

    /**
     * 绘制「封面 + 文字」海报图。
     * 布局：浅暖渐变底 → 上部圆角封面卡片（保持宽高比裁剪）→ 下部标题（过长截断）+ 副标题 + 简介 → 底部小猪 Logo + 品牌口号。
     *
     * @param cover 封面原图，可为 null（null 时按类型用内置默认封面）
     * @param isAudio true=音频故事，false=动画短剧
     */
    public static Bitmap createPoster(Activity activity, String title, String subtitle, String description,
                                      Bitmap cover, boolean isAudio) {
        Bitmap posterBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(posterBitmap);

        final Typeface brandFont = loadTypeface(activity, R.font.zz_misans_demibold);
        final Typeface textFont = loadTypeface(activity, R.font.zz_misans_regular);

        // 1) 底色 + 上部渐变
        canvas.drawColor(COLOR_BG_BOTTOM);
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs from y=0 to y=900 and ends at the same colour as the base fill, so its
        // lower edge blends into the plain background.
        LinearGradient bgGradient = new LinearGradient(0, 0, 0, 900, 0xFFFFD9A0, 0xFFFFF4DE, Shader.TileMode.CLAMP);
        bgPaint.setShader(bgGradient);
        canvas.drawRect(0, 0, WIDTH, 900, bgPaint);

        // 2) 白色卡片（带软阴影 + 圆角）
        final int cardLeft = 180, cardTop = 110, cardRight = WIDTH - 180, cardBottom = HEIGHT - 550;
        final int cardRadius = 40;
        // With these offsets the card spans x 180–900 and y 110–1070, a 720×960 area in a 3:4
        // ratio.
        RectF cardRect = new RectF(cardLeft, cardTop, cardRight, cardBottom);
        Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cardPaint.setColor(COLOR_CARD);
        cardPaint.setShadowLayer(30, 0, 12, 0x33664325);
        canvas.drawRoundRect(cardRect, cardRadius, cardRadius, cardPaint);

        // 3) 圆角封面（调用方给 cover；null 时用内置默认封面兜底）
        Bitmap coverBitmap = cover;
        if (coverBitmap == null) {
            int defRes = isAudio ? R.drawable.zz_cover_default_story : R.drawable.zz_cover_default_video;
            coverBitmap = BitmapFactory.decodeResource(activity.getResources(), defRes);
        }
        if (coverBitmap != null) {
            canvas.save();
            Path clip = new Path();
            // The clip is inset 14px on every side and its corner radius is 10px smaller than the
            // card's, giving a 692×932 image area inside a white rim.
            RectF clipRect = new RectF(cardLeft + 14, cardTop + 14, cardRight - 14, cardBottom - 14);
            clip.addRoundRect(clipRect, cardRadius - 10, cardRadius - 10, Path.Direction.CW);
            canvas.clipPath(clip);
            // 保持封面宽高比，居中铺满裁剪区域
            float scale = Math.max(clipRect.width() / coverBitmap.getWidth(),
                    clipRect.height() / coverBitmap.getHeight());
            // The scale takes the larger ratio so the image covers the clip in both directions and
            // the overflow is cut off. For example, a 600×600 cover gives max(692/600, 932/600) ≈
            // 1.553 and is drawn 932×932 at the centre, losing 120px on each side horizontally.
            float sw = coverBitmap.getWidth() * scale;
            float sh = coverBitmap.getHeight() * scale;
            RectF destRect = new RectF(clipRect.centerX() - sw / 2f,
                    clipRect.centerY() - sh / 2f,
                    clipRect.centerX() + sw / 2f,
                    clipRect.centerY() + sh / 2f);
            // A null source rect draws the whole bitmap into destRect, and the filter flag smooths
            // the scaling.
            canvas.drawBitmap(coverBitmap, null, destRect, new Paint(Paint.FILTER_BITMAP_FLAG));
            // Restoring removes the rounded clip, so the tag and text drawn afterwards are not cut
            // to the card.
            canvas.restore();
        }

        // 4) 左上角「音频故事 / 动画短剧」标签（品牌粗体）
        Paint tagPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        Paint tagBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tagBgPaint.setColor(COLOR_ACCENT);
        String tag = isAudio ? "音频故事" : "动画短剧";
        tagPaint.setTypeface(brandFont);
        tagPaint.setTextSize(30);
        tagPaint.setColor(0xFFFFFFFF);
        float tagW = tagPaint.measureText(tag) + 48;
        // The pill starts 100px left of and 50px above the card's top-left corner and is 56px
        // tall. The +48 adds 24px padding on each side of the text, and the baseline sits 39px
        // below the pill's top.
        RectF tagRect = new RectF(cardLeft - 100, cardTop - 50, cardLeft - 100 + tagW, cardTop - 50 + 56);
        canvas.drawRoundRect(tagRect, 28, 28, tagBgPaint);
        canvas.drawText(tag, cardLeft - 100 + 24, cardTop - 50 + 39, tagPaint);

        // 5) 标题（过长时截断加省略号）
        TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTypeface(brandFont);
        titlePaint.setTextSize(60);
        titlePaint.setColor(COLOR_TEXT_STRONG);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        String titleText = title == null ? "" : title.trim();
        // 若标题太长，截断加省略号
        if (titlePaint.measureText(titleText) > WIDTH - 2 * 80) {
            while (titleText.length() > 2 && titlePaint.measureText(titleText + "…") > WIDTH - 2 * 80) {
                titleText = titleText.substring(0, titleText.length() - 1);
            }
            titleText = titleText + "…";
        }
        // With centre alignment, x=WIDTH/2 is the midpoint of the text; the baseline is 80px below
        // the card, at y=1150.
        canvas.drawText(titleText, WIDTH / 2, cardBottom + 80, titlePaint);

        // 6) 副标题（可选）
        int afterTitleY = cardBottom + 136;
        // Without a subtitle the description starts from cardBottom + 136 (1206). With a subtitle,
        // that baseline is used by the subtitle and the description moves 40px down to 1246.
        if (subtitle != null && !subtitle.trim().isEmpty()) {
            TextPaint subPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            subPaint.setTypeface(textFont);
            subPaint.setTextSize(32);
            subPaint.setColor(COLOR_ACCENT);
            subPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(subtitle.trim(), WIDTH / 2, cardBottom + 136, subPaint);
            afterTitleY = cardBottom + 176;
        }

        // 7) 一句话简介（最多 4 行）
        String desc = (description == null || description.trim().isEmpty())
                ? "赞赞精选的好故事，快来一起看看吧！" : description.trim();
        TextPaint descPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        descPaint.setColor(COLOR_TEXT_STRONG);
        descPaint.setTypeface(textFont);
        descPaint.setTextSize(32);
        // The layout wraps at 880px (WIDTH minus 100px on each side), adds 10px between lines and
        // ends after four lines with a trailing ellipsis. A null or blank description uses the
        // built-in sentence instead.
        StaticLayout descLayout = StaticLayout.Builder.obtain(desc, 0, desc.length(), descPaint, WIDTH - 2 * 100)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(10, 1.0f)
                .setMaxLines(4)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
        canvas.save();
        // StaticLayout draws from the origin, so the canvas is shifted to x=100 and 10px below
        // afterTitleY, then restored.
        canvas.translate(100, afterTitleY + 10);
        descLayout.draw(canvas);
        canvas.restore();

        // 8) 细分隔线 + 底部小猪 Logo + 品牌口号
        Paint divPaint = new Paint();
        divPaint.setColor(0x33664325);
        // A 2px line at y 1470–1472 spans the width minus 80px margins and separates the body from
        // the brand footer.
        canvas.drawRect(80, HEIGHT - 150, WIDTH - 80, HEIGHT - 148, divPaint);

        // Logo（90×90，分隔线下方）
        Bitmap logo = loadLogo(activity, 90);
        if (logo != null) {
            // The logo fills x 80–170 and y 1495–1585; the brand text starts at x=190, to its
            // right.
            canvas.drawBitmap(logo, 80, HEIGHT - 125, null);
            // loadLogo decodes a new bitmap on each call, so it is released as soon as it has been
            // drawn.
            logo.recycle();
        }

        // 品牌名 + 口号
        TextPaint brandPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        brandPaint.setTypeface(brandFont);
        brandPaint.setTextSize(34);
        brandPaint.setColor(COLOR_TEXT_STRONG);
        brandPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("小猪赞赞故事", 190, HEIGHT - 82, brandPaint);

        // The same paint is reused, so the typeface, size and colour are reset before the slogan.
        // The store hint below inherits this soft 26px style, and only its alignment changes.
        brandPaint.setTypeface(textFont);
        brandPaint.setTextSize(26);
        brandPaint.setColor(COLOR_TEXT_SOFT);
        canvas.drawText("每个故事，都是一次小冒险", 190, HEIGHT - 44, brandPaint);

        // 右下角引导
        brandPaint.setTextAlign(Paint.Align.RIGHT);
        // With right alignment, x=WIDTH-80 is where the hint ends, which lines it up with the
        // right end of the divider.
        canvas.drawText("应用市场搜索「小猪赞赞故事」", WIDTH - 80, HEIGHT - 62, brandPaint);

        return posterBitmap;
    }

    /** 加载字体：有自定义字体文件加载，加载失败返回系统默认。 */
    public static Typeface loadTypeface(Activity activity, int resId) {
        // A thrown exception or a null font falls back to Typeface.DEFAULT, so this method never
        // returns null.
        try {
            Typeface tf = androidx.core.content.res.ResourcesCompat.getFont(activity, resId);
            if (tf != null) {
                return tf;
            }
        } catch (Throwable e) {
            // ignore
        }
        return Typeface.DEFAULT;
    }

    /** 埋点事件。 */
    public static void trackShareEvent(Activity activity, final String operateType, final String targetId) {
        // Writes a SHARE row with the session's user and baby ids. Any Exception is swallowed, so
        // a logging failure does not interrupt sharing.
        try {
            BehaviorLogDatabase
                    .getInstance(activity)
                    .insertLogWithDetails(SessionManager.getUserId(), "SHARE", operateType, targetId,
                            SessionManager.getBabyId());
        } catch (Exception e) {
            // 埋点失败不影响业务
        }
    }

    /** 加载 Logo 位图并缩放到指定尺寸（像素）。 */
    public static Bitmap loadLogo(Activity activity, int sizePx) {
        try {
            // 先读尺寸
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the bounds. The sample size then doubles while
            // width/sample is above twice sizePx; for example, a 1000px-wide logo with sizePx 90
            // goes 1000→500→250→125 and stops at sample 8.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(activity.getResources(), R.drawable.zz_brand_zanzan_logo, opts);
            int sample = 1;
            while (opts.outWidth / sample > sizePx * 2) {
                sample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            Bitmap src = BitmapFactory.decodeResource(activity.getResources(), R.drawable.zz_brand_zanzan_logo, opts);
            if (src == null) {
                return null;
            }
            // The decoded image is stretched to a sizePx square whatever its aspect ratio.
            Bitmap scaled = Bitmap.createScaledBitmap(src, sizePx, sizePx, true);
            // createScaledBitmap can return the source itself when the size already matches, so
            // src is recycled only when a separate bitmap was made.
            if (scaled != src) {
                src.recycle();
            }
            return scaled;
        } catch (Throwable e) {
            // On any failure the poster is drawn without a logo.
            return null;
        }
    }
}
