/*
 * Tests VipRecordFilter.filterVipRecords on mixed payloads. plan() builds a row in which every
 * field the filter checks is valid, and each case changes one field. The filter keeps the sellable
 * rows in input order, and a payload that is not a list yields an empty result.
 */
package com.bravavia.zanzan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** The VIP plan list of the buy screen keeps only sellable rows of this product. */
public class VipRecordFilterTest {
  private static Map<String, Object> plan(Object id, String category, Object price) {
    Map<String, Object> m = new HashMap<>();
    m.put("id", id);
    m.put("product", VipRecordFilter.PRODUCT_NAME);
    m.put("category", category);
    m.put("status", 1);
    m.put("expireTime", 30);
    m.put("infactPrice", price);
    return m;
  }

  @Test
  public void keepsValidPlansOnceAndDropsTheRest() {
    Map<String, Object> month = plan(1, "vip", "18.00");
    // The id 1L matches the month plan's id 1 numerically, so this row is dropped as a duplicate;
    // the first row seen wins even though this one is cheaper.
    Map<String, Object> repeat = plan(1L, "vip", "9.90");
    // A string id "2" and a channel of "all" still pass.
    Map<String, Object> year = plan("2", "vip", 168);
    year.put("channel", "all");
    Map<String, Object> otherChannel = plan(3, "vip", 10);
    otherChannel.put("channel", "ios");
    List<Map> kept = VipRecordFilter.filterVipRecords(Arrays.asList(
        month, repeat, year, otherChannel, plan(4, "coin", 6), plan(5, "vip", 0),
        plan(null, "vip", 6), plan(1.5, "vip", 6), "not a row"));
    // The rows dropped are the ios channel, the coin category, the zero price, the null id, the
    // fractional id 1.5 and the string that is not a row.
    assertEquals(Arrays.asList(month, year), kept);
  }

  @Test
  public void nonListPayloadGivesNoPlans() {
    // A single row that is not wrapped in a list gives nothing, and so does null.
    assertTrue(VipRecordFilter.filterVipRecords(plan(1, "vip", 6)).isEmpty());
    assertTrue(VipRecordFilter.filterVipRecords(null).isEmpty());
  }
}
