/*
 * Loads catalog artwork into an ImageView by trying three things in turn: a center-cropped primary
 * URL, then a fallback URL read as a software bitmap, then a fit-centered image with an optional
 * faded, blurred backdrop. When a step fails or gives an unsuitable bitmap, it posts the next
 * step, and an empty URL skips a step. Each posted step first compares the target's tag with the
 * token of its own chain.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Bitmap;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bravavia.zanzan.R;

import com.bumptech.glide.load.engine.GlideException;

public final class ArtworkLoader {

    // The target is tagged with a fresh token so fallbacks of an older request are ignored.
    public static void loadArtwork(ImageView target, ImageView backdrop, String primaryUrl,
            String fallbackUrl, String blurUrl, int fallbackRes) {
        Object token = new Object();
        target.setTag(R.id.zz_catalog_artwork_request, token);
        if (backdrop != null) {
            // Hiding the backdrop keeps an earlier blurred image out of view; only
            // loadBlurredBackdrop makes it visible again.
            Glide.with(backdrop).clear(backdrop);
            backdrop.setVisibility(android.view.View.INVISIBLE);
        }
        // A null, empty or whitespace-only primary URL goes straight to the fallback URL step with
        // the same token.
        if (primaryUrl == null || primaryUrl.trim().isEmpty()) {
            loadArtworkBitmap(target, backdrop, fallbackUrl, blurUrl, fallbackRes, token);
            return;
        }
        target.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(target).asBitmap().load(primaryUrl)
                .placeholder(fallbackRes)
                .centerCrop()
                .listener(new com.bumptech.glide.request.RequestListener<android.graphics.Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException error, Object model,
                            com.bumptech.glide.request.target.Target<android.graphics.Bitmap> imageTarget,
                            boolean firstResource) {
                        // Posting starts the next load after this Glide callback has returned, and
                        // the == check drops it when a newer loadArtwork call has stored a
                        // different token.
                        target.post(() -> {
                            if (target.getTag(R.id.zz_catalog_artwork_request) == token) {
                                reloadArtwork(target, backdrop, fallbackUrl, blurUrl,
                                        fallbackRes, token);
                            }
                        });
                        // Returning true marks the failure as handled, so Glide does not put its
                        // error state on the target; the posted step sets the image instead.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(android.graphics.Bitmap resource,
                            Object model,
                            com.bumptech.glide.request.target.Target<android.graphics.Bitmap> imageTarget,
                            com.bumptech.glide.load.DataSource dataSource,
                            boolean firstResource) {
                        return false;
                    }
                })
                .into(target);
    }

    public static void reloadArtwork(ImageView target, ImageView backdrop, String url,
            String blurUrl, int fallbackRes, Object token) {
        loadArtworkBitmap(target, backdrop, url, blurUrl, fallbackRes, token);
    }

    public static void showFallbackArtwork(ImageView target, ImageView backdrop,
            String url, int fallbackRes, Object token) {
        loadBlurredBackdrop(target, backdrop, url, fallbackRes, token);
    }

    public static void loadArtworkBitmap(ImageView target, ImageView backdrop, String url,
            String blurUrl, int fallbackRes, Object token) {
        if (url == null || url.trim().isEmpty()) {
            loadBlurredBackdrop(target, backdrop, blurUrl, fallbackRes, token);
            return;
        }
        target.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // disallowHardwareConfig keeps a software bitmap so isUniformBitmap can call getPixel,
        // which hardware bitmaps reject; dontTransform keeps the source proportions for the width
        // and height test.
        Glide.with(target).asBitmap().load(url).disallowHardwareConfig().dontTransform()
                .placeholder(fallbackRes)
                .listener(new com.bumptech.glide.request.RequestListener<android.graphics.Bitmap>() {
                    private void showFallback() {
                        target.post(() -> {
                            if (target.getTag(R.id.zz_catalog_artwork_request) == token) {
                                showFallbackArtwork(target, backdrop, blurUrl,
                                        fallbackRes, token);
                            }
                        });
                    }

                    @Override
                    public boolean onLoadFailed(GlideException error, Object model,
                            com.bumptech.glide.request.target.Target<android.graphics.Bitmap> imageTarget,
                            boolean firstResource) {
                        showFallback();
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(android.graphics.Bitmap resource,
                            Object model,
                            com.bumptech.glide.request.target.Target<android.graphics.Bitmap> imageTarget,
                            com.bumptech.glide.load.DataSource dataSource,
                            boolean firstResource) {
                        // Only landscape, non-uniform bitmaps are shown as they are.
                        if (resource.getWidth() >= resource.getHeight()
                                && !isUniformBitmap(resource)) {
                            // For example, a 400 x 300 bitmap with varied pixels passes and Glide
                            // shows it; a 300 x 400 one, or a 400 x 300 one found uniform, goes to
                            // the blurred fallback.
                            return false;
                        }
                        // Returning true keeps Glide from placing the rejected bitmap in the
                        // target.
                        showFallback();
                        return true;
                    }
                })
                .into(target);
    }

    public static boolean isUniformBitmap(android.graphics.Bitmap bitmap) {
        return UniformColorCheck.isUniform(bitmap.getWidth(), bitmap.getHeight(), bitmap::getPixel);
    }

    public static void loadBlurredBackdrop(ImageView target, ImageView backdrop, String url,
            int fallbackRes, Object token) {
        // A token mismatch means a newer request owns the view, so this step loads nothing.
        if (target.getTag(R.id.zz_catalog_artwork_request) != token) {
            return;
        }
        // The fallback resource is both placeholder and error image, so a failing url still ends
        // on it, shown whole rather than cropped.
        target.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(target)
                .load(url)
                .placeholder(fallbackRes)
                .error(fallbackRes)
                .fitCenter()
                .into(target);
        if (backdrop != null) {
            backdrop.setVisibility(android.view.View.VISIBLE);
            backdrop.setAlpha(0.45f);
            // RenderEffect needs API 31, so older devices get the faded backdrop without blur.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                backdrop.setRenderEffect(RenderEffect.createBlurEffect(24f, 24f,
                        Shader.TileMode.CLAMP));
            }
            Glide.with(backdrop)
                    .load(url)
                    .placeholder(fallbackRes)
                    .error(fallbackRes)
                    .centerCrop()
                    .into(backdrop);
        }
    }
}
