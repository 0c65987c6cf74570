package server;

/** Test code alone: pays an order on the backend stand-in, which itself leaves every order unpaid. */
public final class StandInPayments {
    private StandInPayments() {}

    /** Marks an order paid and extends its owner's membership. */
    public static boolean markPaid(String orderId) {
        synchronized (ZanzanStubServer.LOCK) {
            ZanzanStubServer.Order o = ZanzanStubServer.orders.get(orderId);
            ZanzanStubServer.User u = o == null ? null : ZanzanStubServer.users.get(o.userId);
            if (u == null || o.status == 2) return false;
            o.status = 2;
            o.paidAt = ZanzanStubServer.now();
            u.vipUntil = Math.max(u.vipUntil, ZanzanStubServer.now())
                    + ZanzanStubServer.lng(o.plan.get("expireTime")) * o.buyCount * 86_400_000L;
            return true;
        }
    }
}
