/*
 * Runs the request layer against a JDK HttpServer on a free loopback port, with ApiHost's property
 * pointing every *.example URL at it, and checks the method, path and form body it receives and
 * how each outcome reaches SuperDataMan's listener. The server's handler keeps the last request
 * line and body in fields the test reads after await, and answers a fixed JSON body with whatever
 * status the status field holds. The last test checks that the preference helpers write to the
 * stores SharedPreferencesHelper exposes.
 */
package com.tormevex.base.http;

import static com.bravavia.zanzan.BackendTestBase.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravavia.zanzan.BackendTestBase.Reply;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.bravavia.zanzan.data.ZanzanDataMan;
import com.sun.net.httpserver.HttpServer;
import com.tormevex.base.UserConfig;
import com.tormevex.stat.util.SharedPreferencesHelper;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import login.LoginManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Request building, the listeners' success and error paths, and preferences of the request layer. */
@RunWith(RobolectricTestRunner.class)
public class SuperDataManTest {
  private HttpServer server;
  /**
   * Written on the server's thread and read on the test thread after await returns, hence
   * volatile; each request overwrites the previous values.
   */
  private volatile String request, body;
  private volatile int status = 200;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port, read back below to build the base URL.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> {
      request = ex.getRequestMethod() + " " + ex.getRequestURI();
      body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      byte[] out = "{\"code\":200,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
      // status is read on each request, so a test can switch it to 500 before its next call.
      ex.sendResponseHeaders(status, out.length);
      try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    });
    server.start();
    // No trailing slash here, and the asserted paths still begin with a single slash.
    System.setProperty(ApiHost.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
  }

  @After
  public void stop() {
    server.stop(0);
    System.clearProperty(ApiHost.PROPERTY);
    // Login state is static, so it is cleared to keep it from leaking into the next test.
    UserConfig.setLoginUser(null, null, null);
  }

  @Test
  public void postsToTheHandlerUrlWithLoginFieldsOnlyWhenLoggedIn() throws Exception {
    UserConfig.setLoginUser("o1", "tata", "家长");
    await(sent(r -> ZanzanApiClient.getInstance().fetchCurrentBaby("42", r)));
    assertEquals("POST /gdnserver/api.s?h=BabyCurrentHandler&userId=42", request);
    // When logged in, openId and loginType lead the body, followed by product.
    assertTrue(body, body.startsWith("openId=o1&loginType=tata&product=zanzan"));
    UserConfig.setLoginUser(null, null, null);
    await(sent(r -> ZanzanApiClient.getInstance().fetchCurrentBaby("42", r)));
    assertTrue(body, body.startsWith("product=zanzan"));
    assertFalse(body.contains("openId") || body.contains("loginType"));
  }

  @Test
  public void zanzanDataManPutsCallersIdentityLastWithFixedProductAndChannel() throws Exception {
    UserConfig.setLoginUser("o1", "tata", "家长");
    // buildLoginParams supplies the caller's identity o2, which must reach the server in place of
    // the stored o1.
    await(sent(r -> ZanzanDataMan.getInstance().requestApi("QueryVipUser", ZanzanDataMan.buildLoginParams("o2", "weixin"), r, null)));
    assertEquals("POST /gdnserver/api.s?h=QueryVipUser", request);
    List<String> fields = Arrays.asList(body.split("&"));
    // Compared as a set because the two identity fields come in no fixed order, though they must
    // be the first two.
    assertEquals(new HashSet<>(Arrays.asList("openId=o2", "loginType=weixin")), new HashSet<>(fields.subList(0, 2)));
    assertEquals(Arrays.asList("product=zanzan", "channel=all"), fields.subList(2, 4));
  }

  @Test
  public void thirdPartyLoginSendsItsOwnIdentityInsteadOfTheStoredOne() throws Exception {
    UserConfig.setLoginUser("tata_old", "tata", "家长");
    await(sent(r -> LoginManager.getInstance().loginWithThirdParty("wxo1", "wx", "", r)));
    // channel is filtered out so the comparison does not depend on its value.
    List<String> fields = Arrays.stream(body.split("&")).filter(f -> !f.startsWith("channel=")).collect(Collectors.toList());
    // loginType goes out as weixin although the call passed wx, and unionId repeats the openId
    // when an empty union id is given.
    assertEquals(Arrays.asList("method=thirdPartyLogin", "openId=wxo1", "loginType=weixin", "unionId=wxo1", "product=zanzan"), fields);
  }

  @Test
  public void listenerCompletesOn2xxAndFailsOnOtherStatusOrNoServer() throws Exception {
    SuperDataMan man = new SuperDataMan();
    String url = "https://api.example/gdnserver/api.s?h=AnyHandler";
    // The converter turns the raw response body into the reply's data; success is also expected on
    // the main thread.
    Reply ok = await(sent(r -> man.handle(url, null, r, json -> "converted " + json)));
    assertEquals("converted {\"code\":200,\"msg\":\"ok\"}", ok.data);
    assertNull(ok.error);
    assertTrue(ok.onMain);
    status = 500;
    Reply refused = await(sent(r -> man.handle(url, null, r, json -> "converted")));
    // A non-2xx status yields error text with the status code in parentheses, and data stays null.
    assertEquals("服务器错误(500)", refused.error);
    assertNull(refused.data);
    // With the server stopped, the next request cannot connect and takes the network-failure
    // message, which also arrives on the main thread.
    server.stop(0);
    Reply offline = await(sent(r -> man.handle(url, null, r, json -> "converted")));
    assertEquals("网络连接失败，请检查网络", offline.error);
    assertTrue(offline.onMain);
  }

  @Test
  public void preferencesKeepEachTypeInTheSharedStoreAndDefaultWhenUnset() {
    // Unset keys return the given default, for strings and longs alike.
    assertEquals("d", SuperDataMan.getPref("t_str", "d"));
    assertEquals(5L, SuperDataMan.getPref("t_long", 5L));
    SuperDataMan.savePref("t_str", "v");
    SuperDataMan.savePref("t_bool", true);
    SuperDataMan.savePref("t_int", 7);
    // This value exceeds the int range (2,147,483,647), so a store that narrowed longs to int
    // would fail the check below.
    SuperDataMan.savePref("t_long", 1765843200000L);
    assertEquals("v", SuperDataMan.getPref("t_str", "d"));
    assertTrue(SuperDataMan.getPref("t_bool", false));
    assertEquals(7, SuperDataMan.getPref("t_int", 0));
    assertEquals(1765843200000L, SuperDataMan.getPref("t_long", 0L));
    // The plain preference helpers write to the store that
    // SharedPreferencesHelper.getSharedPreferences returns.
    assertEquals("v", SharedPreferencesHelper.getSharedPreferences(RuntimeEnvironment.getApplication()).getString("t_str", null));
    SuperDataMan.saveAdSdkPref("t_ad", "x");
    assertEquals("x", SharedPreferencesHelper.getSharedAdSdkPreferences(RuntimeEnvironment.getApplication()).getString("t_ad", null));
    // Saving null removes the key rather than storing a value.
    SuperDataMan.saveAdSdkPref("t_ad", null);
    assertFalse(SharedPreferencesHelper.getSharedAdSdkPreferences(RuntimeEnvironment.getApplication()).contains("t_ad"));
  }

  /**
   * The call must register the given Reply as its listener; sent returns that Reply so await can
   * wait on it.
   */
  private static Reply sent(java.util.function.Consumer<Reply> call) {
    Reply reply = new Reply();
    call.accept(reply);
    return reply;
  }
}
