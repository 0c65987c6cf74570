package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravavia.zanzan.BackendTestBase;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.tormevex.base.UserConfig;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.ebase.data.OrderBean;
import org.junit.Test;
import server.StandInPayments;

/** VIP state comes only from the backend (login and QueryVipUser), and logout clears it. */
public class VipStateTest extends BackendTestBase {

  private Object queryVip() throws InterruptedException {
    Reply reply = new Reply();
    LoginManager.getInstance().queryVipStatus(UserConfig.openId, reply);
    return await(reply).data;
  }

  @Test
  public void vipFollowsTheBackendAndLogoutClearsIt() throws Exception {
    login("13800138000");
    assertFalse(UserConfig.VIP_FLAG);
    // Set locally to show that the next query overwrites it with the backend's false, both in
    // memory and in preferences.
    UserConfig.VIP_FLAG = true;
    assertEquals(false, queryVip());
    assertFalse(UserConfig.VIP_FLAG);
    assertFalse(SuperDataMan.getPref("VIP_FLAG", true));

    Reply order = new Reply();
    ZanzanApiClient.getInstance().createVipOrder(UserConfig.openId, UserConfig.loginType, 101, "ali", order);
    String orderId = ((OrderBean) await(order).data).getDatas().getOrderId();
    assertEquals(false, queryVip());
    assertTrue(StandInPayments.markPaid(orderId));
    assertEquals(true, queryVip());
    assertTrue(UserConfig.VIP_FLAG);
    assertTrue(UserConfig.VIP_EXPIRE_DAY > 30);

    LoginManager.getInstance().logout();
    assertFalse(UserConfig.VIP_FLAG);
    assertFalse(SuperDataMan.getPref("VIP_FLAG", true));
    assertEquals(0, SuperDataMan.getPref("VIP_EXPIRE_DAY", -1));
  }
}
