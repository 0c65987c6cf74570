/*
 * Builds an unmodifiable catalog of five avatar frames and two VIP coupons once, in the static
 * initializer, and uses it to fill gaps in server data. findItem is the shared lookup used by the
 * other methods. parseItems turns raw Map rows into StoreItem objects and backfills local
 * drawables and layout. resolveFrame patches an AvatarOverlay in place, toAvatarFrame converts an
 * AvatarFrame into a new overlay, and the remaining helpers coerce loosely typed payload values.
 */
package com.bravavia.zanzan.data;

import com.bravavia.zanzan.R;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StoreCatalog {
  public static final String FRAME_CATEGORY = "frame";
  public static final String PROP_CATEGORY = "prop";
  public static final String ALL_CHANNEL = "all";

  /**
   * The list cannot grow or shrink, but entry fields stay assignable, so writing to a returned
   * item changes the shared catalog.
   */
  public static final List<StoreItem> ITEMS;

  static {
    // Entry order matters because findItem returns the first entry that matches.
    List<StoreItem> items = new ArrayList<>();
    items.add(
        createFrameItem(
            "frame_rainbow",
            "彩虹头像框",
            R.drawable.zz_store_frame_rainbow_preview,
            R.drawable.zz_avatar_frame_rainbow_overlay));
    items.add(
        createFrameItem(
            "frame_star",
            "星星守护框",
            R.drawable.zz_store_frame_star_preview,
            R.drawable.zz_avatar_frame_star_overlay));
    items.add(
        createFrameItem(
            "frame_fox",
            "森林小狐狸",
            R.drawable.zz_store_frame_fox_preview,
            R.drawable.zz_avatar_frame_fox_overlay));
    items.add(
        createFrameItem(
            "frame_panda",
            "竹林大熊猫",
            R.drawable.zz_store_frame_panda_preview,
            R.drawable.zz_avatar_frame_panda_overlay));
    items.add(
        createFrameItem(
            "frame_bubble",
            "梦幻泡泡",
            R.drawable.zz_store_frame_bubble_preview,
            R.drawable.zz_avatar_frame_bubble_overlay));
    items.add(createCouponItem("vip_1d", "1日VIP体验卡", 1));
    items.add(createCouponItem("vip_3d", "3日VIP体验卡", 3));
    ITEMS = Collections.unmodifiableList(items);
  }

  public static List<StoreItem> getItems() {
    return ITEMS;
  }

  /**
   * Entries are tested in list order for either match, so an earlier name match beats a later id
   * match. Null or empty requested values never match, and no match returns null.
   */
  public static StoreItem findItem(String itemId, String itemName) {
    // Matches a catalog entry by item id, or else by item name.
    for (StoreItem item : ITEMS) {
      if (idsMatch(item.itemId, itemId) || idsMatch(item.itemName, itemName)) return item;
    }
    return null;
  }

  /**
   * Mutates and returns the given frame. A catalog match overwrites the overlay resource and
   * layout but keeps a non-empty assetVersion; the result is null when the frame still has no
   * overlay.
   */
  public static AvatarOverlay resolveFrame(AvatarOverlay frame) {
    if (frame == null) return null;
    StoreItem catalog = findItem(frame.frameId, frame.name);
    if (catalog != null) {
      frame.overlayResId = catalog.overlayResId;
      frame.assetVersion = firstNonEmpty(frame.assetVersion, catalog.assetVersion);
      copyAvatarLayout(frame, catalog);
    }
    return frame.hasOverlay() ? frame : null;
  }

  /**
   * Returns 0, meaning no drawable, when the frame is null or matches no entry.
   */
  public static int getPreviewResId(AvatarFrame frame) {
    StoreItem item = frame == null ? null : findItem(frame.itemId, frame.itemName);
    return item == null ? 0 : item.previewResId;
  }

  public static AvatarOverlay toAvatarFrame(AvatarFrame frame) {
    // Null and non-frame input give null; otherwise a new overlay is built and the input is only
    // read.
    if (frame == null || !frame.isFrame()) return null;
    StoreItem item = findItem(frame.itemId, frame.itemName);
    AvatarOverlay overlay = new AvatarOverlay();
    // Payload values win and catalog values fill blanks. With no catalog entry, an empty
    // assetVersion becomes v1 and the overlay resource stays 0.
    overlay.frameId = firstNonEmpty(frame.itemId, item == null ? "" : item.itemId);
    overlay.name = firstNonEmpty(frame.itemName, item == null ? "" : item.itemName);
    overlay.overlayUrl = frame.overlayUrl;
    overlay.assetVersion = firstNonEmpty(frame.assetVersion, item == null ? "v1" : item.assetVersion);
    overlay.overlayResId = item == null ? 0 : item.overlayResId;
    overlay.expiresAt = normalizeEpochMillis(frame.expiresAt);
    // A catalog layout always wins. Otherwise the payload rectangle is copied only when
    // isValidAvatarRect accepts it; if not, the layout fields keep their defaults.
    if (item != null) {
      copyAvatarLayout(overlay, item);
    } else if (isValidAvatarRect(
        frame.avatarLeft, frame.avatarTop, frame.avatarRight, frame.avatarBottom)) {
      overlay.avatarLeft = frame.avatarLeft;
      overlay.avatarTop = frame.avatarTop;
      overlay.avatarRight = frame.avatarRight;
      overlay.avatarBottom = frame.avatarBottom;
      overlay.overlayOnTop = frame.overlayOnTop;
    }
    return overlay.hasOverlay() ? overlay : null;
  }

  /**
   * Null input yields an empty list and non-Map entries are skipped, so the result never holds
   * null items.
   */
  public static List<StoreItem> parseItems(List<?> data) {
    List<StoreItem> items = new ArrayList<>();
    if (data == null) return items;
    for (Object value : data) {
      if (!(value instanceof Map)) continue;
      Map map = (Map) value;
      StoreItem item = new StoreItem();
      // Missing keys become empty strings and 0, since toText maps null to an empty string and
      // toInt fails to parse the text null.
      item.itemId = toText(map.get("itemId"));
      item.itemType = toText(map.get("itemType"));
      item.itemName = toText(map.get("itemName"));
      item.cost = toInt(map.get("cost"));
      item.durationDays = toInt(map.get("durationDays"));
      // Bundled catalog values fill in below only where the payload leaves a value blank.
      item.previewUrl = toText(map.get("previewUrl"));
      item.overlayUrl = toText(map.get("overlayUrl"));
      item.assetVersion = toText(map.get("assetVersion"));
      item.avatarLeft = toFloat(map.get("avatarLeft"));
      item.avatarTop = toFloat(map.get("avatarTop"));
      item.avatarRight = toFloat(map.get("avatarRight"));
      item.avatarBottom = toFloat(map.get("avatarBottom"));
      Object onTop = map.get("overlayOnTop");
      // A missing flag means true and a Boolean is used as is. Anything else is true only for true
      // in any case or 1; for example, 0 or yes give false.
      item.overlayOnTop = onTop == null || onTop instanceof Boolean ? onTop == null ? true : (Boolean) onTop
          : "true".equalsIgnoreCase(String.valueOf(onTop)) || "1".equals(String.valueOf(onTop));
      // Blank ids and names never match, so a row with both blank gets no local backfill.
      StoreItem local = findItem(item.itemId, item.itemName);
      if (local != null) {
        if (isBlank(item.previewUrl)) item.previewResId = local.previewResId;
        if (isBlank(item.overlayUrl)) item.overlayResId = local.overlayResId;
        if (isBlank(item.assetVersion)) item.assetVersion = local.assetVersion;
        // An all-zero rectangle counts as absent; the catalog then supplies the whole layout,
        // including overlayOnTop, overriding the parsed flag.
        if (item.avatarLeft == 0f && item.avatarTop == 0f
            && item.avatarRight == 0f && item.avatarBottom == 0f) {
          item.avatarLeft = local.avatarLeft;
          item.avatarTop = local.avatarTop;
          item.avatarRight = local.avatarRight;
          item.avatarBottom = local.avatarBottom;
          item.overlayOnTop = local.overlayOnTop;
        }
      }
      items.add(item);
    }
    return items;
  }

  public static StoreItem createFrameItem(String id, String name, int previewResId,
                                              int overlayResId) {
    // The fourth argument is durationDays, so frames get durationDays 30, and createItem sets
    // their cost to 300.
    StoreItem item = createItem(id, FRAME_CATEGORY, name, 30, previewResId);
    item.overlayResId = overlayResId;
    item.assetVersion = "figma_545_4594_v3_transparent";
    // Avatar bounds are fractions; applied to a 160-pixel square they span pixels 30 to 130.
    item.avatarLeft = 0.1875f;
    item.avatarTop = 0.1875f;
    item.avatarRight = 0.8125f;
    item.avatarBottom = 0.8125f;
    item.overlayOnTop = true;
    return item;
  }

  public static StoreItem createCouponItem(String id, String name, int durationDays) {
    // Coupons share one preview drawable and get no overlay resource, layout or assetVersion.
    return createItem(id, "coupon", name, durationDays, R.drawable.zz_store_vip_preview);
  }

  public static StoreItem createItem(String id, String type, String name, int durationDays,
                                         int previewResId) {
    StoreItem item = new StoreItem();
    item.itemId = id;
    item.itemType = type;
    item.itemName = name;
    item.cost = 300;
    item.durationDays = durationDays;
    item.previewResId = previewResId;
    return item;
  }

  public static void copyAvatarLayout(AvatarOverlay overlay, StoreItem item) {
    overlay.avatarLeft = item.avatarLeft;
    overlay.avatarTop = item.avatarTop;
    overlay.avatarRight = item.avatarRight;
    overlay.avatarBottom = item.avatarBottom;
    overlay.overlayOnTop = item.overlayOnTop;
  }

  /**
   * Requires the rectangle inside the unit square with positive width and height. For example,
   * 0.2, 0.2, 0.8, 0.8 passes, while equal left and right fails.
   */
  public static boolean isValidAvatarRect(float left, float top, float right, float bottom) {
    return left >= 0f && top >= 0f && right <= 1f && bottom <= 1f
        && right > left && bottom > top;
  }

  /**
   * Numbers are truncated, so 12.9 gives 12; text is trimmed and parsed, and null, 12.5 or any
   * other unparsable text gives 0.
   */
  public static int toInt(Object value) {
    if (value instanceof Number) return ((Number) value).intValue();
    try { return Integer.parseInt(String.valueOf(value).trim()); }
    catch (Exception ignored) { return 0; }
  }

  /**
   * Same coercion as toInt for floats; null or unparsable text gives 0f.
   */
  public static float toFloat(Object value) {
    if (value instanceof Number) return ((Number) value).floatValue();
    try { return Float.parseFloat(String.valueOf(value).trim()); }
    catch (Exception ignored) { return 0f; }
  }

  public static String toText(Object value) {
    return value == null ? "" : String.valueOf(value);
  }

  public static boolean isBlank(String value) { return value == null || value.length() == 0; }

  public static String firstNonEmpty(String first, String fallback) {
    return first == null || first.length() == 0 ? fallback : first;
  }

  /**
   * Requires a non-empty catalog value, so two empty strings never count as a match.
   */
  public static boolean idsMatch(String catalogValue, String requestedValue) {
    return catalogValue != null && requestedValue != null && catalogValue.length() > 0
        && catalogValue.equals(requestedValue);
  }

  /**
   * For example, 1,234,567,890 becomes 1,234,567,890,000; 0, negatives and values from
   * 100,000,000,000 up pass through unchanged.
   */
  public static long normalizeEpochMillis(long value) {
    // Converts second-precision timestamps to milliseconds.
    return value > 0 && value < 100_000_000_000L ? value * 1000L : value;
  }
}
