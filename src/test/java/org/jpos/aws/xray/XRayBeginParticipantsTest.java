/*
 * Checks the three begin participants against the segment each one produces. run() processes a
 * context through a fresh trace-id manager, insists that exactly one segment was sent, and resets
 * before returning it, so one test can run several transactions. runIso() places the ISO begin
 * participant ahead of a participant that puts a response cloned from the request with a given
 * field 39, optionally carrying an incoming trace header in 113.51.
 */
package org.jpos.aws.xray;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import org.jpos.TestHost;
import org.jpos.ee.XRayDB;
import org.jpos.iso.ISOMsg;
import org.jpos.qrest.Constants;
import org.jpos.rc.CMF;
import org.jpos.qrest.Response;
import org.jpos.trace.TransactionManagerWithTraceId;
import org.jpos.transaction.Context;
import org.jpos.transaction.TransactionParticipant;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class XRayBeginParticipantsTest {

  @BeforeEach
  void reset() {
    TestHost.reset();
  }

  private static JsonNode run(Context ctx, TransactionParticipant... participants) throws Exception {
    TransactionManagerWithTraceId tm = TestHost.configure(new TransactionManagerWithTraceId());
    tm.setConfiguration((org.jdom2.Element) null);
    for (TransactionParticipant p : participants) {
      tm.addParticipant(p);
    }
    tm.process(ctx);
    // Exactly one segment per transaction is expected; a second would mean it was ended twice.
    assertEquals(1, TestHost.SEGMENTS.size());
    JsonNode seg = TestHost.SEGMENTS.get(0);
    // Resetting here means each later run in the same test starts from empty lists.
    TestHost.reset();
    return seg;
  }

  private static JsonNode runIso(Context ctx, String rc, String incomingTrace) throws Exception {
    ISOMsg request = new ISOMsg("0200");
    request.set(3, "000000");
    if (incomingTrace != null) {
      request.set("113.51", incomingTrace);
    }
    ctx.put("REQUEST", request);
    // The response copies the request, so it keeps MTI 0200 and field 3, with only field 39 added.
    ISOMsg response = (ISOMsg) request.clone();
    response.set(39, rc);
    return run(ctx, TestHost.configure(new XRayISOMsgBeginReportParticipant()), TestHost.putting("RESPONSE", response));
  }

  @Test
  void isoSegmentClosedFromField39() throws Exception {
    Context ctx = new Context();
    JsonNode seg = runIso(ctx, "00", null);
    assertEquals("jpos", seg.get("name").asText());
    assertEquals("0200/000000", seg.at("/http/request/url").asText());
    // An ISO request is reported with method POST and a URL made of the MTI and field 3.
    assertEquals("POST", seg.at("/http/request/method").asText());
    assertEquals(200, seg.at("/http/response/status").asInt());
    assertFalse(seg.path("error").asBoolean() || seg.path("fault").asBoolean());
    // The begin participant also puts an XRay-aware DB into the context, and writes its trace
    // header back into the request's 113.51.
    assertTrue(ctx.get("DB") instanceof XRayDB);
    assertEquals(ctx.getString(XRayContextConstant.XRAY_TRACE_ID), ((ISOMsg) ctx.get("REQUEST")).getString("113.51"));
    // The participant's own prepare call appears as a subsegment named by result, class and phase.
    assertTrue(seg.get("subsegments").toString().contains("\"name\":\"PREPARED:XRayISOMsgBeginReportParticipant:prepare\""));

    seg = runIso(new Context(), "05", null);
    // rc 05 maps to 400, which sets error but not fault.
    assertEquals(400, seg.at("/http/response/status").asInt());
    assertTrue(seg.path("error").asBoolean());
    assertFalse(seg.path("fault").asBoolean());

    Context failed = new Context();
    // This context already carries a failure before processing and also gets rc 96; the expected
    // outcome is 500 with fault.
    failed.getResult().fail(CMF.SYSTEM_ERROR, "test", "host down");
    seg = runIso(failed, "96", null); // run() asserts the segment is sent once
    assertEquals(500, seg.at("/http/response/status").asInt());
    assertTrue(seg.path("fault").asBoolean());
  }

  @Test
  void isoSegmentContinuesIncomingTrace() throws Exception {
    // The root follows the X-Ray trace id form of 1, eight hex digits and 24 hex digits.
    String root = "1-5759e988-bd862e3fe1be46a994272793";
    Context ctx = new Context();
    JsonNode seg = runIso(ctx, "00", "Root=" + root + ";Parent=53995c3f42cd8ad8;Sampled=1");
    assertEquals(root, seg.get("trace_id").asText());
    assertEquals("53995c3f42cd8ad8", seg.get("parent_id").asText());
    // After continuing the trace, 113.51 is rewritten to hold only the root, so Parent and Sampled
    // are dropped.
    assertEquals("Root=" + root + ";", ((ISOMsg) ctx.get("REQUEST")).getString("113.51"));
  }

  @Test
  void httpSegmentFromRequestAndResponse() throws Exception {
    FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/balance");
    request.headers().set("X-Amzn-Trace-Id", "Root=1-5759e988-bd862e3fe1be46a994272793;Sampled=1");
    request.headers().set("User-Agent", "curl/8");
    // X-Forwarded-For supplies client_ip and sets x_forwarded_for to true.
    request.headers().set("X-Forwarded-For", "10.0.0.7");
    Context ctx = new Context();
    ctx.put(Constants.REQUEST, request);
    JsonNode seg = run(ctx, TestHost.configure(new XRayQRestBeginReportParticipant()),
        TestHost.putting(Constants.RESPONSE, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK)));
    assertEquals("jpos-rest", seg.get("name").asText());
    assertEquals("1-5759e988-bd862e3fe1be46a994272793", seg.get("trace_id").asText());
    assertEquals("/balance", seg.at("/http/request/url").asText());
    assertEquals("GET", seg.at("/http/request/method").asText());
    assertEquals("curl/8", seg.at("/http/request/user_agent").asText());
    assertEquals("10.0.0.7", seg.at("/http/request/client_ip").asText());
    assertTrue(seg.at("/http/request/x_forwarded_for").asBoolean());
    assertEquals(200, seg.at("/http/response/status").asInt());

    ctx = new Context();
    ctx.put(Constants.REQUEST, new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/pay"));
    seg = run(ctx, TestHost.configure(new XRayQRestBeginReportParticipant()),
        TestHost.putting(Constants.RESPONSE, new Response(HttpResponseStatus.TOO_MANY_REQUESTS, "slow down")));
    assertEquals(429, seg.at("/http/response/status").asInt());
    assertTrue(seg.path("error").asBoolean() && seg.path("throttle").asBoolean());
  }

  @Test
  void txNameSegmentAndTraceSetToMessage() throws Exception {
    Context ctx = new Context();
    ctx.put("TXNNAME", "balance-inquiry");
    ctx.put("OUT", new ISOMsg("0800"));
    // segment_name overrides the segment name, and the transaction name becomes the URL.
    // SetTraceToMessage writes "Root=<trace id>;" into field 113.51 of the message stored under
    // OUT.
    JsonNode seg = run(ctx, TestHost.configure(new XRayTxNameBeginReportParticipant(), "segment_name", "switch"),
        TestHost.configure(new SetTraceToMessage(), "message", "OUT"),
        TestHost.putting(Constants.RESPONSE, new Response(HttpResponseStatus.SERVICE_UNAVAILABLE, null)));
    assertEquals("switch", seg.get("name").asText());
    assertEquals("balance-inquiry", seg.at("/http/request/url").asText());
    // 503 maps to a fault.
    assertTrue(seg.path("fault").asBoolean());
    assertEquals("Root=" + seg.get("trace_id").asText() + ";", ((ISOMsg) ctx.get("OUT")).getString("113.51"));
  }
}
