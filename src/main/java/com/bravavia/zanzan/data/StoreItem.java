package com.bravavia.zanzan.data;

import java.io.Serializable;

/**
 * 商店可购商品——相对 {@link AvatarFrame}（已拥有的装饰）多了价格与有效天数，
 * 没有拥有态字段（inventoryId/status/expiresAt/equipped）。
 */
public class StoreItem implements Serializable {
    public String itemId;
    public String itemName;
    public String itemType;
    public String previewUrl;
    /**
     * Integer resource ids paired with the URL fields. 0 is never a valid Android resource id.
     */
    public int previewResId;
    public String overlayUrl;
    public int overlayResId;

    /** 兑换所需花费. */
    public int cost;
    /** 有效天数。 */
    public int durationDays;

    /** 素材版本号. */
    public String assetVersion;

    /** 头像在装饰内的取景区域（左 / 上 / 右 / 下）. */
    public float avatarLeft;
    public float avatarTop;
    public float avatarRight;
    public float avatarBottom;
    /** 装饰层级：true 时叠在头像之上. */
    public boolean overlayOnTop = true;

    /**
     * Same rule as AvatarFrame.isFrame(): an exact, case-sensitive match.
     */
    public boolean isFrame() {
        return "frame".equals(itemType);
    }

    /**
     * Coupons carry their itemId as couponType when redeemed; every other type is not a coupon.
     */
    public boolean isNotCoupon() {
        return !"coupon".equals(itemType);
    }
}
