/*
 * Describes one owned avatar decoration: its timing, equip state and the rectangle where the
 * avatar sits inside it.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

/**
 * 宝宝已拥有、可装备的头像装饰.
 */
public class AvatarFrame implements Serializable {
    public long id;
    public long inventoryId;
    public String itemId;
    public String itemName;
    public String itemType;
    public String previewUrl;
    public String overlayUrl;
    public String assetVersion;
    public long startedAt;
    public long expiresAt;
    public long durationSeconds;
    public int status;
    public boolean equipped;
    public float avatarLeft;
    public float avatarTop;
    public float avatarRight;
    public float avatarBottom;
    public boolean overlayOnTop = true;

    /**
     * Uses inventoryId when it is positive and otherwise falls back to id, so inventoryId 0 with
     * id 7 gives 7.
     */
    public long getInventoryKey() {
        return inventoryId > 0 ? inventoryId : id;
    }

    /**
     * An expiresAt of 0 or less means no expiry; the bound is inclusive, so expiresAt equal to
     * nowMillis counts as expired.
     */
    public boolean isExpiredAt(long nowMillis) {
        return expiresAt > 0 && expiresAt <= nowMillis;
    }

    public boolean isFrame() {
        return "frame".equals(itemType);
    }
}
