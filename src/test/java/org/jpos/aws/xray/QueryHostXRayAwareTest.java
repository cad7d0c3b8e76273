/*
 * Checks how QueryHostXRayAware reports a remote-host call. Each test runs a fresh trace-id
 * transaction manager, with an optional ISO begin participant in front, then inspects the alert
 * left in the context and the "remote" subsegment of the first recorded segment. Destinations
 * resolve to MUXes registered once before all tests: two RemoteHostMux instances and two that echo
 * the request with a fixed field 39.
 */
package org.jpos.aws.xray;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;

import org.jpos.TestHost;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOResponseListener;
import org.jpos.iso.MUX;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.trace.TransactionManagerWithTraceId;
import org.jpos.transaction.Context;
import org.jpos.util.NameRegistrar;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.RemoteHostMux;

class QueryHostXRayAwareTest {

  @BeforeAll
  static void remoteHosts() {
    NameRegistrar.register("mux.issuer", new RemoteHostMux(20));
    NameRegistrar.register("mux.slow", new RemoteHostMux(1000));
    // Each echo MUX answers synchronously with a clone of the request carrying the given field 39.
    // The listener form calls the listener on the caller's thread before returning.
    for (String rc : new String[] { "05", "96" }) {
      NameRegistrar.register("mux.rc" + rc, new MUX() {
        @Override
        public ISOMsg request(ISOMsg m, long timeout) {
          ISOMsg r = (ISOMsg) m.clone();
          r.set(39, rc);
          return r;
        }

        @Override
        public void request(ISOMsg m, long timeout, ISOResponseListener l, Object handBack) {
          l.responseReceived(request(m, timeout), handBack);
        }
      });
    }
  }

  @BeforeEach
  void reset() {
    TestHost.reset();
  }

  /**
   * The null cast selects the XML overload of setConfiguration. Without the begin participant no
   * segment is opened, and queryHostConfig is passed through as name, value pairs.
   */
  private static Context run(String destination, boolean traced, String... queryHostConfig) throws Exception {
    TransactionManagerWithTraceId tm = TestHost.configure(new TransactionManagerWithTraceId());
    tm.setConfiguration((org.jdom2.Element) null);
    if (traced) {
      tm.addParticipant(TestHost.configure(new XRayISOMsgBeginReportParticipant(), "wrap-db", "false"));
    }
    tm.addParticipant(TestHost.configure(new QueryHostXRayAware(), queryHostConfig));
    Context ctx = new Context();
    ISOMsg request = new ISOMsg("0200");
    request.set(3, "000000");
    ctx.put("REQUEST", request);
    ctx.put("DESTINATION", destination);
    tm.process(ctx);
    return ctx;
  }

  /**
   * Only the first recorded segment is searched, and a missing "remote" subsegment fails with the
   * segments listed.
   */
  private static JsonNode remoteCall() {
    for (JsonNode sub : TestHost.SEGMENTS.get(0).get("subsegments")) {
      if ("remote".equals(sub.path("namespace").asText())) {
        return sub;
      }
    }
    throw new AssertionError("no remote subsegment in " + TestHost.SEGMENTS);
  }

  private static AlertCode alert(Context ctx) {
    return ((Alert) ctx.get(QueryHostXRayAware.ALERT)).getAlertCode();
  }

  @Test
  void pausedCallClosedByResponse() throws Exception {
    Context ctx = run("issuer", true, "timeout", "500");
    ISOMsg response = ctx.get("RESPONSE");
    assertEquals("0210", response.getMTI());
    JsonNode call = remoteCall();
    assertEquals("issuer", call.get("name").asText());
    // The URL is the MTI, a slash and field 3: 0200/000000.
    assertEquals("0200/000000", call.at("/http/request/url").asText());
    assertEquals(200, call.at("/http/response/status").asInt());
    // The trace header in the response's 113.51 must name the remote subsegment as its parent.
    assertTrue(response.getString("113.51").contains("Parent=" + call.get("id").asText()), response.getString("113.51"));
    assertEquals(200, TestHost.SEGMENTS.get(0).at("/http/response/status").asInt());
    assertNull(ctx.get(QueryHostXRayAware.ALERT));
  }

  @Test
  void pausedCallClosedByExpiry() throws Exception {
    // A 100 timeout against the slow host expires, giving J09002, a fault, a failed result and a
    // 500 segment.
    Context ctx = run("slow", true, "timeout", "100");
    assertEquals(AlertCode.J09002, alert(ctx));
    assertTrue(remoteCall().get("fault").asBoolean());
    assertTrue(ctx.getResult().hasFailures());
    assertEquals(500, TestHost.SEGMENTS.get(0).at("/http/response/status").asInt());
  }

  @Test
  void answersWith4xxAnd5xxRaiseAlerts() throws Exception {
    // With continuations off, rc05 gives J09003 with error and 400. rc96, run with default
    // configuration after a reset so remoteCall reads the new segment, gives J09004 with fault.
    Context ctx = run("rc05", true, "continuations", "false");
    assertEquals(AlertCode.J09003, alert(ctx));
    assertTrue(remoteCall().get("error").asBoolean());
    assertEquals(400, remoteCall().at("/http/response/status").asInt());

    TestHost.reset();
    ctx = run("rc96", true);
    assertEquals(AlertCode.J09004, alert(ctx));
    assertTrue(remoteCall().get("fault").asBoolean());
  }

  @Test
  void failuresRaiseAlerts() throws Exception {
    // Even with a host that answers, leaving out the begin participant yields J09001 and a failed
    // result.
    Context untraced = run("issuer", false);
    assertEquals(AlertCode.J09001, alert(untraced));
    assertTrue(untraced.getResult().hasFailures());

    TestHost.reset();
    TransactionManagerWithTraceId tm = TestHost.configure(new TransactionManagerWithTraceId());
    tm.setConfiguration((org.jdom2.Element) null);
    tm.addParticipant(TestHost.configure(new XRayTxNameBeginReportParticipant(), "wrap-db", "false"));
    tm.addParticipant(TestHost.configure(new QueryHostXRayAware()));
    Context noMti = new Context();
    noMti.put("TXNNAME", "no-mti");
    // The request has no MTI, and the resulting exception message must appear both in the alert
    // and in the remote subsegment's cause.
    noMti.put("REQUEST", new ISOMsg());
    noMti.put("DESTINATION", "issuer");
    tm.process(noMti);
    Alert alert = noMti.get(QueryHostXRayAware.ALERT);
    assertTrue(alert.getExceptionMessage().contains("MTI"), alert.getExceptionMessage());
    assertTrue(remoteCall().at("/cause/exceptions/0/message").asText().contains("MTI"), remoteCall().toString());
  }
}
