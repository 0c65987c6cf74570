/*
 * Shows a circular avatar with an optional frame image stacked over it in this FrameLayout. The
 * avatar is sized once in the constructor. loadAvatar then fetches a URL through Glide,
 * circle-cropped, with a local mood drawable for missing, loading and failed images. setFrame
 * resolves the frame through the store catalogue and either hides the overlay or loads it from a
 * URL or resource id; the two paths swap which child is raised to the front.
 */
package com.bravavia.zanzan.ui.widget;

import com.bumptech.glide.signature.ObjectKey;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.AvatarOverlay;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.StoreCatalog;
import com.bravavia.zanzan.ui.MoodDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Circular avatar image with an optional frame overlay drawn on top of it.
 */
public class ZzAvatarFrameView extends FrameLayout {
    public final ImageView avatarView;
    public final ImageView overlayView;
    public final int padding;

    public ZzAvatarFrameView(@NonNull Context context) {
        this(context, null);
    }

    public ZzAvatarFrameView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZzAvatarFrameView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.zz_view_avatar_frame, this, true);
        avatarView = findViewById(R.id.avatar_frame_avatar);
        overlayView = findViewById(R.id.avatar_frame_overlay);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ZzAvatarFrameView, defStyleAttr, 0);
        // Index 0 is the styleable's first attribute; when it is unset, the home avatar size is
        // used.
        int avatarSize = attributes.getDimensionPixelSize(
                0,
                getResources().getDimensionPixelSize(R.dimen.avatar_content_home_size)
        );
        attributes.recycle();
        // Used only around the fallback drawable: 6% of the avatar size, at least 1 px, so a 96 px
        // avatar gets 6.
        padding = Math.max(1, Math.round(avatarSize * 0.06f));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) avatarView.getLayoutParams();
        layoutParams.width = avatarSize;
        layoutParams.height = avatarSize;
        avatarView.setLayoutParams(layoutParams);
    }

    public void loadAvatar(@Nullable String ownerId, @Nullable String avatarUrl, long updatedAt) {
        boolean missingAvatar = TextUtils.isEmpty(avatarUrl);
        int safePadding = missingAvatar ? padding : 0;
        avatarView.setPadding(safePadding, safePadding, safePadding, safePadding);
        if (missingAvatar) {
            // Clearing cancels any pending load into this view, so that load cannot replace the
            // fallback afterwards.
            Glide.with(this).clear(avatarView);
            avatarView.setImageDrawable(new MoodDrawable(getContext(), false));
            return;
        }
        // The signature makes each owner and updatedAt pair a separate Glide cache entry, so a
        // changed avatar at the same URL is fetched again. A null owner counts as empty.
        Glide.with(this).load(avatarUrl)
                .signature(new ObjectKey((ownerId == null ? "" : ownerId) + ":" + updatedAt))
                .placeholder(new MoodDrawable(getContext(), false))
                .error(new MoodDrawable(getContext(), false))
                .circleCrop()
                .into(avatarView);
    }

    public void clearOverlay() {
        Glide.with(this).clear(overlayView);
        overlayView.setImageDrawable(null);
        overlayView.setVisibility(GONE);
        avatarView.bringToFront();
    }

    public void setFrame(@Nullable AvatarOverlay overlay) {
        overlay = StoreCatalog.resolveFrame(overlay);
        // A frame that is missing, expired by server time or without an asset just hides the
        // overlay.
        if (overlay == null || overlay.isExpired(SessionManager.getCurrentServerTime())
                || !overlay.hasOverlay()) {
            clearOverlay();
            return;
        }
        overlayView.setVisibility(VISIBLE);
        Object overlaySource = !TextUtils.isEmpty(overlay.overlayUrl)
                ? overlay.overlayUrl
                : Integer.valueOf(overlay.overlayResId);
        // Including assetVersion in the signature makes an updated frame asset miss the cache.
        RequestBuilder<?> request = Glide.with(this)
                .load(overlaySource)
                .signature(new ObjectKey(overlay.frameId + ":" + overlay.assetVersion))
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        // When both a URL and a resource id exist, the bundled resource covers loading and
        // failure; otherwise a failed load shows transparent.
        if (!TextUtils.isEmpty(overlay.overlayUrl) && overlay.overlayResId != 0) {
            request = request.placeholder(overlay.overlayResId).error(overlay.overlayResId);
        } else {
            request = request.error(android.R.color.transparent);
        }
        request.into(overlayView);
        overlayView.bringToFront();
    }
}
