package com.tormevex.base.http;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The one setting that points the app's *.example backend hosts at this machine. */
public class ApiHostTest {
  private static final String API = "https://api.kidsapp.example/gdnserver/api.s?h=BabyListHandler&userId=1";

  @After
  public void unset() {
    // The property is process-wide, so leaving it set would redirect every later test.
    System.clearProperty(ApiHost.PROPERTY);
  }

  @Test
  public void setBaseReplacesSchemeAndHostOfExampleHostsOnly() {
    System.setProperty(ApiHost.PROPERTY, "http://127.0.0.1:8080/");
    assertEquals("http://127.0.0.1:8080/gdnserver/api.s?h=BabyListHandler&userId=1", ApiHost.resolve(API));
    assertEquals("http://127.0.0.1:8080/stat/api.s?h=UKeepHandler", ApiHost.resolve("https://stats.example:8443/stat/api.s?h=UKeepHandler"));
    assertEquals("https://api.weixin.qq.com/sns/userinfo", ApiHost.resolve("https://api.weixin.qq.com/sns/userinfo"));
    assertEquals("https://cdn.example.com/a.png", ApiHost.resolve("https://cdn.example.com/a.png"));
  }

  @Test
  public void unsetKeepsTheHostsTheCodeNames() {
    assertEquals(API, ApiHost.resolve(API));
  }
}
