/*
 * Simulates VIP membership by storing an expiry time and up to 50 fake orders as JSON in a
 * preference keyed by user id, or by guest when no user is signed in. Every read and write first
 * checks isMockToggleOn, which needs both isMockAvailable and a per-key enabled flag. When that
 * check fails, isVip reports UserConfig.VIP_FLAG and loadState returns an empty state.
 * purchasePlan extends the expiry and prepends an order, and expire and reset rewrite the stored
 * state.
 */
package com.bravavia.zanzan.data;

import com.google.gson.Gson;
import com.tormevex.base.UserConfig;
import com.tormevex.base.http.SuperDataMan;
import recharge.RechargeRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MockVipManager {
    /**
     * Milliseconds in one day, used to turn plan durations in days into expiry offsets.
     */
    public static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;
    public static final Gson GSON = new Gson();

    public static boolean isMockAvailable() {
        return false;
    }

    public static boolean isMockToggleOn() {
        // The enabled flag is stored under the state key plus "_enabled", so it is separate for
        // each user and for guest.
        return isMockAvailable() && SuperDataMan.getPref(getPrefKey() + "_enabled", false);
    }

    public static boolean isVip() {
        return isMockToggleOn() ? isActive() : UserConfig.VIP_FLAG;
    }

    public static boolean isActive() {
        // Needs a signed-in user and an expiry strictly in the future, which expire() defeats by
        // setting it one millisecond in the past.
        return isMockToggleOn() && !SessionManager.getUserId().isEmpty() && getExpires() > System.currentTimeMillis();
    }

    public static long getExpires() {
        return loadState().expires;
    }

    @SuppressWarnings("unchecked")
    public static List<Map> getPlans() {
        List<Map> data = new ArrayList<>();
        // The arrays are parallel: index 0 is 365 days at 198, index 1 is 90 days at 68, and index
        // 2 is 30 days at 28, with ids 1 to 3.
        int[] durations = new int[]{365, 90, 30};
        int[] prices = new int[]{198, 68, 28};
        String[] titles = new String[]{"模拟年卡", "模拟季卡", "模拟月卡"};
        for (int i = 0; i < durations.length; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", i + 1);
            item.put("title", titles[i]);
            item.put("expireTime", durations[i]);
            item.put("infactPrice", prices[i]);
            item.put("originPrice", prices[i]);
            item.put("status", 1);
            data.add(item);
        }
        return data;
    }

    public static List<RechargeRecord> getOrders() {
        return new ArrayList<>(loadState().orders);
    }

    public static synchronized void purchasePlan(int index) {
        if (!isMockToggleOn()) {
            throw new IllegalStateException("Mock payment is disabled");
        }
        if (SessionManager.getUserId().isEmpty()) {
            throw new IllegalStateException("Sign in before simulating membership");
        }
        List<Map> plans = getPlans();
        // An index outside 0..2 throws from List.get before anything is saved.
        Map plan = plans.get(index);
        MockVipState state = loadState();
        long now = System.currentTimeMillis();
        // Purchases stack: with 10 days left, buying the 30-day plan leaves 40 days from now,
        // while a lapsed expiry restarts from now.
        long base = Math.max(now, state.expires);
        long expireDays = ((Number) plan.get("expireTime")).longValue();
        state.expires = base + expireDays * DAY_MILLIS;
        RechargeRecord order = new RechargeRecord();
        order.setOrderId("MOCK-" + UUID.randomUUID());
        order.setTitle((String) plan.get("title"));
        order.setChannel("模拟支付（未扣款）");
        order.setPayStatus(2);
        order.setCreateTime(now);
        order.setPayTime(now);
        order.setAmount(((Number) plan.get("infactPrice")).doubleValue());
        // The newest order goes first, and once the list exceeds 50 the last and oldest entry is
        // dropped.
        state.orders.add(0, order);
        if (state.orders.size() > 50) {
            state.orders.remove(state.orders.size() - 1);
        }
        SuperDataMan.savePref(getPrefKey(), GSON.toJson(state));
    }

    public static synchronized void expire() {
        if (!isMockToggleOn() || SessionManager.getUserId().isEmpty()) {
            return;
        }
        MockVipState state = loadState();
        state.expires = System.currentTimeMillis() - 1;
        SuperDataMan.savePref(getPrefKey(), GSON.toJson(state));
    }

    public static void reset() {
        if (!isMockToggleOn()) {
            return;
        }
        SuperDataMan.savePref(getPrefKey(), GSON.toJson(new MockVipState()));
    }

    public static void setMockEnabled(boolean enabled) {
        if (!isMockAvailable()) {
            return;
        }
        SuperDataMan.savePref(getPrefKey() + "_enabled", enabled);
    }

    public static MockVipState loadState() {
        if (!isMockToggleOn()) {
            return new MockVipState();
        }
        try {
            // Unparseable JSON, a null result or a null orders list all fall back to a fresh empty
            // state.
            MockVipState state = GSON.fromJson(SuperDataMan.getPref(getPrefKey(), ""), MockVipState.class);
            if (state != null && state.orders != null) {
                return state;
            }
        } catch (Exception ignored) {
        }
        return new MockVipState();
    }

    public static String getPrefKey() {
        String userId = SessionManager.getUserId();
        return "zz_mock_vip_" + (userId.isEmpty() ? "guest" : "user_" + userId);
    }

    public static final class MockVipState {
        /**
         * Epoch milliseconds, which are zero in a fresh state, so isActive stays false until a
         * purchase.
         */
        long expires;
        List<RechargeRecord> orders = new ArrayList<>();

        private MockVipState() {}
    }
}
