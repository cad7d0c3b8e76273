/*
 * Runs TransactionManagerWithTraceId through TestHost and inspects its last log event. With
 * freeze-payload that event is a FrozenTraceableLog holding the trace id, context and profiler.
 * RemoveTraceIDFromResponseParticipant strips 113.40 from the response whether the transaction
 * commits or aborts.
 */
package org.jpos.trace;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;

import org.jdom2.Element;
import org.jpos.TestHost;
import org.jpos.iso.ISOMsg;
import org.jpos.logging.json.JsonLogEventWriter;
import org.jpos.notification.txnmgr.integration.serializer.ProfilerSerializer;
import org.jpos.transaction.Context;
import org.jpos.transaction.TransactionParticipant;
import org.jpos.transaction.TxnSupport;
import org.jpos.util.FrozenLogEvent;
import org.jpos.util.LogEvent;
import org.junit.jupiter.api.Test;

class TransactionManagerWithTraceIdTest {

  /**
   * Resets TestHost so the last logged event belongs to this run. The frozen-handler element
   * registers ProfilerSerializer, whose output the tests read under extra/prof.
   */
  private static LogEvent run(Context ctx, String freezePayload, TransactionParticipant... participants) throws Exception {
    TestHost.reset();
    TransactionManagerWithTraceId tm = TestHost.configure(new TransactionManagerWithTraceId(), "freeze-payload", freezePayload);
    Element frozen = new Element("frozen-handler")
        .addContent(new Element("serializer").setAttribute("class", ProfilerSerializer.class.getName()));
    tm.setConfiguration(new Element("txnmgr").addContent(frozen));
    tm.setName("txnmgr");
    for (TransactionParticipant p : participants) {
      tm.addParticipant(p);
    }
    tm.process(ctx);
    return TestHost.LOGGED.get(TestHost.LOGGED.size() - 1);
  }

  /**
   * Writes the event with no configuration and reparses its text into a JSON tree.
   */
  private static JsonNode json(LogEvent evt) throws Exception {
    JsonLogEventWriter writer = new JsonLogEventWriter();
    writer.setConfiguration(null);
    return new ObjectMapper().readTree(writer.writeObject(evt).toString());
  }

  @Test
  void freezeKeepsTraceContextAndProfiler() throws Exception {
    ContextTraceIdAware ctx = new ContextTraceIdAware(new Traceable.SimpleTraceable("t-5", Instant.now()));
    ctx.put("AMOUNT", 100);
    LogEvent evt = run(ctx, "true", TestHost.putting("X", "y"));
    assertTrue(evt instanceof FrozenTraceableLog);
    assertEquals("txnmgr", evt.getRealm());
    JsonNode json = json(evt);
    assertEquals("t-5", json.get("traceId").asText());
    assertEquals(100, json.at("/extra/ctx/AMOUNT").asInt());
    assertEquals("PREPARED", json.at("/extra/prof/events/0/result").asText());
    assertTrue(json.get("log").toString().contains("status=COMMITTED"), json.toString());

    // With freeze-payload false, the JSON has no log array.
    assertFalse(json(run(new ContextTraceIdAware(new Traceable.SimpleTraceable("t-6", Instant.now())), "false")).has("log"));

    Context plain = new Context();
    // A plain Context with no trace is not frozen; adding TRACE_ID makes the event carry that
    // trace.
    assertFalse(run(plain, "true") instanceof FrozenTraceableLog);
    plain = new Context();
    plain.put("TRACE_ID", "t-7");
    assertEquals("t-7", ((Traceable) run(plain, "true")).getTraceId());
  }

  @Test
  void responseLosesTraceIdOnCommitAndAbort() throws Exception {
    for (boolean abort : new boolean[] { false, true }) {
      ISOMsg response = new ISOMsg("0210");
      response.set("113.40", "t-8");
      Context ctx = new Context();
      run(ctx, "true", TestHost.putting("RESPONSE", response), new TxnSupport() {
        @Override
        protected int doPrepare(long id, Context c) {
          // PREPARED with READONLY takes the commit path; ABORTED takes the abort path.
          return abort ? ABORTED : PREPARED | READONLY;
        }
      }, TestHost.configure(new RemoveTraceIDFromResponseParticipant(), "response", "RESPONSE"));
      assertFalse(response.hasField("113.40"), "abort=" + abort);
    }
  }
}
