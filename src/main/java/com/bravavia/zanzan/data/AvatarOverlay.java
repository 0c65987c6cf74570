/*
 * Holds an avatar's optional overlay, from a resource id or URL, with normalized placement and
 * expiry.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

/**
 * Avatar with optional overlay.
 * Normalized rect coords (0..1).
 */
public class AvatarOverlay implements Serializable {
    public int overlayResId;
    public String overlayUrl;
    public String assetVersion;
    public long expiresAt;
    public float avatarLeft = 0f;
    public float avatarTop = 0f;
    public float avatarRight = 1f;
    public float avatarBottom = 1f;
    public boolean overlayOnTop = true;

    public String frameId;
    public String name;

    public boolean hasOverlay() {
        // A nonzero resource id or any non-empty URL counts as an overlay.
        return overlayResId != 0 || overlayUrl != null && overlayUrl.length() > 0;
    }

    public boolean isExpired(long now) {
        // Zero or negative means it never expires; expiresAt equal to now already counts as
        // expired.
        return expiresAt > 0 && expiresAt <= now;
    }
}
