package com.bravavia.zanzan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bravavia.zanzan.BackendTestBase;
import org.junit.Test;

/** Typed replies reach the listener only with code 200; another code completes with null, not a failure. */
public class ZanzanApiClientTest extends BackendTestBase {

  @Test
  public void typedReplyIsDeliveredOnlyWithCode200() throws Exception {
    String userId = login("13800138000");
    Reply ok = new Reply();
    ZanzanApiClient.getInstance().fetchCurrentBaby(userId, ok);
    assertEquals(200, ((ApiResponse) await(ok).data).code);
    Reply unknown = new Reply();
    ZanzanApiClient.getInstance().fetchCurrentBaby("999999", unknown);
    await(unknown);
    assertNull(unknown.data);
    assertNull(unknown.error);
  }
}
