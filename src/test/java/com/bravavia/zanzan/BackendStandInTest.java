/*
 * Checks the stub server's rules for login, search, the feed, babies and favourites through the
 * app's own client and LoginManager. Each request is answered through the base class's Reply, and
 * await runs the main looper until that answer arrives. Before each test the base class starts a
 * fresh server and logs out.
 */
package com.bravavia.zanzan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravavia.zanzan.data.ApiResponse;
import com.bravavia.zanzan.data.BabyListResponse;
import com.bravavia.zanzan.data.RecommendationPage;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.tormevex.base.UserConfig;
import java.util.List;
import java.util.Map;
import login.LoginManager;
import org.junit.Test;
import server.ZanzanStubServer;

/** The stand-in's rules that the app's screens rest on, reached through the app's own client classes. */
public class BackendStandInTest extends BackendTestBase {
  private static final String PHONE = "13800138000";
  private final ZanzanApiClient api = ZanzanApiClient.getInstance();

  @Test
  public void smsCodeLogsIn() throws Exception {
    String userId = login(PHONE);
    assertTrue(Long.parseLong(userId) > 0);
    assertTrue(LoginManager.getInstance().isLoggedIn());
    // A code login leaves the login type "tata" and a non-empty openId in UserConfig.
    assertEquals("tata", UserConfig.loginType);
    assertFalse(UserConfig.openId.isEmpty());
  }

  @Test
  public void wrongSmsCodeIsRefused() throws Exception {
    Reply sent = new Reply();
    LoginManager.getInstance().sendValidCode(PHONE, sent);
    assertEquals("ok", await(sent).data);
    String code = ZanzanStubServer.smsCode(PHONE);
    Reply in = new Reply();
    // Sends a code certain to differ from the one the server issued: if it issued 000000, then
    // 000001 is sent.
    LoginManager.getInstance().loginByValidCode(PHONE, code.equals("000000") ? "000001" : "000000", in);
    assertEquals("验证码错误或已过期", await(in).data);
    assertFalse(LoginManager.getInstance().isLoggedIn());
  }

  @Test
  public void searchPagesBySize() throws Exception {
    Reply first = new Reply();
    // The arguments are page index then page size. Page 0 holding 3 items and page 1 holding 1
    // means the query matches four items.
    api.search("赞赞", 0, 3, first);
    Reply second = new Reply();
    api.search("赞赞", 1, 3, second);
    List<?> a = (List<?>) await(first).data;
    List<?> b = (List<?>) await(second).data;
    assertEquals(3, a.size());
    assertEquals(1, b.size());
    // The two pages share no item.
    assertFalse(a.contains(b.get(0)));
  }

  @Test
  public void feedPagesFromOffsetAndRefusesAStaleSnapshot() throws Exception {
    Reply whole = new Reply();
    // The first request, at offset 0 with no snapshot, yields the snapshot id that later pages
    // send.
    api.fetchRecommendationFeed("library.all", "all", "all", 0, "", whole);
    RecommendationPage all = (RecommendationPage) await(whole).data;
    Reply rest = new Reply();
    api.fetchRecommendationFeed("library.all", "all", "all", 2, all.snapshot, rest);
    RecommendationPage page = (RecommendationPage) await(rest).data;
    // From offset 2 the rest of the feed comes back. With a total of 5, the page holds 3 items,
    // starts with the first reply's third item, and has nextOffset 5 with hasMore false.
    assertEquals(all.total - 2, page.datas.size());
    assertEquals(all.datas.get(2).id, page.datas.get(0).id);
    assertEquals(all.total, page.nextOffset);
    assertFalse(page.hasMore);
    Reply stale = new Reply();
    // A snapshot other than the current one gets code 409 in the page.
    api.fetchRecommendationFeed("library.all", "all", "all", 2, "s-old", stale);
    assertEquals(409, ((RecommendationPage) await(stale).data).code);
  }

  @Test
  public void savedBabyIsListedAndSwitchMakesItCurrent() throws Exception {
    String userId = login(PHONE);
    Reply first = new Reply();
    // Each save's reply carries the id of the saved baby.
    api.saveBaby("", userId, "小米", 1, "2021-05-01", "4-6", "", first);
    String firstId = ((ApiResponse) await(first).data).babyId;
    Reply second = new Reply();
    api.saveBaby("", userId, "小豆", 0, "2023-02-01", "2-3", "", second);
    String secondId = ((ApiResponse) await(second).data).babyId;
    Reply switched = new Reply();
    api.switchBaby(userId, secondId, switched);
    await(switched);
    Reply list = new Reply();
    api.fetchBabyList(userId, list);
    BabyListResponse babies = (BabyListResponse) await(list).data;
    // The list keeps save order, with the first baby first, while curBabyId follows the switch to
    // the second.
    assertEquals(2, babies.datas.size());
    assertEquals("小米", babies.datas.get(0).name);
    assertEquals(firstId, babies.datas.get(0).babyId);
    assertEquals(secondId, babies.curBabyId);
  }

  @Test
  public void favouriteSetIsListedAndUnsetRemovesIt() throws Exception {
    String userId = login(PHONE);
    Reply saved = new Reply();
    api.saveBaby("", userId, "小米", 1, "2021-05-01", "4-6", "", saved);
    String babyId = ((ApiResponse) await(saved).data).babyId;
    Reply set = new Reply();
    api.setFavorite(babyId, "audio", "a1002", true, set);
    // Setting a favourite replies faved 1. The list then holds one entry with the contentId that
    // was set, and unsetting empties it.
    assertEquals(1, ((ApiResponse) await(set).data).faved);
    Reply list = new Reply();
    api.fetchFavorites(babyId, 50, list);
    List<?> favs = (List<?>) await(list).data;
    assertEquals(1, favs.size());
    assertEquals("a1002", ((Map<?, ?>) favs.get(0)).get("contentId"));
    Reply unset = new Reply();
    api.setFavorite(babyId, "audio", "a1002", false, unset);
    // Awaited so the removal is done before the list is fetched again.
    await(unset);
    Reply after = new Reply();
    api.fetchFavorites(babyId, 50, after);
    assertTrue(((List<?>) await(after).data).isEmpty());
  }
}
