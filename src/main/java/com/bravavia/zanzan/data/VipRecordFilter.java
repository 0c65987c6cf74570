/*
 * Returns, in input order, the original Map rows of a raw list that pass every product, category,
 * channel, status, expiry and price check; non-list input gives an empty list.
 */
package com.bravavia.zanzan.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Keeps only valid, de-duplicated VIP product rows from a raw list payload. */
public final class VipRecordFilter {
  public static final String PRODUCT_NAME = "zanzan";

  public static List<Map> filterVipRecords(Object raw) {
    List<Map> filtered = new ArrayList<>();
    Set<Long> ids = new HashSet<>();
    if (!(raw instanceof List)) return filtered;
    for (Object item : (List<?>) raw) {
      if (!(item instanceof Map)) continue;
      Map record = (Map) item;
      try {
        // Each number is read through a BigDecimal of its string form. This means 7 and 7.0 pass,
        // but 7.5, a missing key, or an expireTime beyond int range throws and drops the row.
        // ids.add runs last, so only a row that passed every other check claims its id, and later
        // rows with that id are skipped.
        long id =
            new BigDecimal(String.valueOf(record.get("id")))
                .longValueExact();
        // channel is only checked when present.
        if (PRODUCT_NAME.equals(record.get("product"))
            && "vip".equals(record.get("category"))
            && (!record.containsKey("channel") || "all".equals(record.get("channel")))
            && id > 0L
            && new BigDecimal(String.valueOf(record.get("status"))).intValueExact() == 1
            && new BigDecimal(String.valueOf(record.get("expireTime"))).intValueExact() > 0
            && new BigDecimal(String.valueOf(record.get("infactPrice"))).signum() > 0
            && ids.add(id)) filtered.add(record);
      } catch (RuntimeException ignored) {
        // Rows with malformed numeric fields are skipped.
      }
    }
    return filtered;
  }
}
