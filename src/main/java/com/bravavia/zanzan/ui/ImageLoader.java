/*
 * Loads images into an ImageView with Glide. A non-blank remote address is tried first, and the
 * local address serves as its error fallback. Every request shows the placeholder drawable while
 * loading and on failure, and is center-cropped, with rounded corners when a radius is given.
 */
package com.bravavia.zanzan.ui;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

public final class ImageLoader {
    // Loads the remote image and falls back to the local one when it is blank or fails.
    public static void loadImage(ImageView imageView, String cloudUrl, String localUrl, int placeholder, int radiusPx) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The fallback request is built even when the remote address is used, because Glide starts
        // an error request only if the primary one fails.
        com.bumptech.glide.RequestBuilder<Drawable> fallback = buildRequest(imageView, localUrl, placeholder, radiusPx);
        if (cloudUrl != null && !cloudUrl.trim().isEmpty()) {
            buildRequest(imageView, cloudUrl, placeholder, radiusPx).error(fallback).into(imageView);
        } else {
            fallback.into(imageView);
        }
    }

    /**
     * A null or blank url loads the placeholder resource id itself, so the view shows that
     * drawable instead of failing. Any other url is trimmed before it is loaded.
     */
    public static com.bumptech.glide.RequestBuilder<Drawable> buildRequest(ImageView imageView, String url, int placeholder, int radiusPx) {
        com.bumptech.glide.request.BaseRequestOptions<?> request = com.bumptech.glide.Glide.with(imageView)
                .load(url == null || url.trim().isEmpty() ? (Object) Integer.valueOf(placeholder) : (Object) url.trim())
                .placeholder(placeholder)
                .error(placeholder);
        // With a positive radius, the crop runs before the corners are rounded, so the order of
        // the transformation array matters. A zero or negative radius only center-crops.
        return (com.bumptech.glide.RequestBuilder<Drawable>) (radiusPx > 0
                ? request.transform(new com.bumptech.glide.load.Transformation[]{new CenterCrop(), new RoundedCorners(radiusPx)})
                : request.centerCrop());
    }
}
