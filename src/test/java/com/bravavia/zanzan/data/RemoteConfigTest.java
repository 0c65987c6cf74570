package com.bravavia.zanzan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravavia.zanzan.BackendTestBase;
import com.tormevex.base.http.SuperDataMan;
import org.junit.Test;
import server.ZanzanStubServer;

/** H2: remote configs fetched from ConfigHandler feed the feedback-group flags; a failed fetch keeps what was loaded. */
public class RemoteConfigTest extends BackendTestBase {

  @Test
  public void fetchLoadsFeedbackGroupConfig() throws Exception {
    SuperDataMan.savePref("isShowAgreement", false);
    ConfigDataMan.instance = null;
    ConfigDataMan configs = ConfigDataMan.getInstance();
    assertFalse(configs.isLoaded());
    Reply reply = new Reply();
    configs.fetchConfigs(reply);
    await(reply);
    assertTrue(configs.isLoaded());
    assertEquals(1, configs.getInt("home_feedback_group_enabled", 0));
    assertEquals("123456789", configs.getConfig("feedback_qq_group", ""));
    assertEquals("http://127.0.0.1:" + port + "/img/qr/feedback.png", configs.getConfig("feedback_wx_group", ""));
  }

  @Test
  public void failedFetchKeepsLoadedConfigs() throws Exception {
    ConfigDataMan configs = ConfigDataMan.getInstance();
    Reply first = new Reply();
    configs.fetchConfigs(first);
    await(first);
    ZanzanStubServer.stop();
    Reply second = new Reply();
    configs.fetchConfigs(second);
    assertNotNull(await(second).error);
    assertTrue(configs.isLoaded());
    assertTrue(configs.getBoolean("home_feedback_group_enabled", false));
  }
}
