/*
 * Covers the log types that carry a trace: ContextTraceIdAware, TraceableLogSource, and
 * TraceIdExtractorLogListener, which wraps untraced events with a trace found in their source or
 * payload. It also checks JsonLogEventWriter output for traced events. One logger named traced
 * feeds the extractor and then a recorder, which all tests share through OUT.
 */
package org.jpos.trace;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom2.Element;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.packager.GenericSubFieldPackager;
import org.jpos.logging.json.JsonLogEventWriter;
import org.jpos.transaction.Context;
import org.jpos.util.Log;
import org.jpos.util.LogEvent;
import org.jpos.util.Logger;
import org.junit.jupiter.api.Test;

class TracedLogTest {

  private static final Traceable TRACE = new Traceable.SimpleTraceable("t-1", Instant.now());
  private static final List<LogEvent> OUT = new CopyOnWriteArrayList<>();
  private static final Logger LOGGER = Logger.getLogger("traced");

  static {
    LOGGER.addListener(new TraceIdExtractorLogListener());
    LOGGER.addListener(ev -> {
      OUT.add(ev);
      return ev;
    });
  }

  /**
   * Clears OUT first, so the result is the event produced by this one log call.
   */
  private static LogEvent logged(LogEvent evt) {
    OUT.clear();
    Logger.log(evt);
    return OUT.get(0);
  }

  @Test
  void contextCarriesTraceIntoItsLogEvent() {
    ContextTraceIdAware ctx = new ContextTraceIdAware(TRACE);
    assertEquals("t-1", ctx.getTraceId());
    LogEvent evt = ctx.getLogEvent();
    assertEquals("t-1", ((TraceableLogEvent) evt).getTraceId());
    // The same event object is returned on each call.
    assertSame(evt, ctx.getLogEvent());

    TraceableLogSource source = new TraceableLogSource(TRACE, new Log(LOGGER, "realm-1"));
    assertEquals("realm-1", source.getRealm());
    // With no log the realm is empty; a null trace is refused.
    assertEquals("", new TraceableLogSource(TRACE, null).getRealm());
    assertThrows(NullPointerException.class, () -> new TraceableLogSource(null, null));
  }

  @Test
  void untracedEventsWrappedWithFoundTrace() {
    // The source carries the trace, so the event is wrapped. Its dump puts the content inside an
    // elk element with the trace id, and the wrapper refuses new messages.
    LogEvent fromSource = logged(new LogEvent(new TraceableLogSource(TRACE, new Log(LOGGER, "r")), "info", "hello"));
    assertEquals("t-1", ((TraceableLogEventWrapper) fromSource).getTraceId());
    String dump = fromSource.toString();
    assertTrue(dump.startsWith("<elk traceId=\"t-1\">") && dump.trim().endsWith("</elk>") && dump.contains("hello"), dump);
    assertThrows(UnsupportedOperationException.class, () -> fromSource.addMessage("more"));

    Log plain = new Log(LOGGER, "r");
    Context ctx = new Context();
    ctx.put("TRACE_ID", "t-2");
    ctx.put("TIMESTAMP", new Date());
    // A Context with TRACE_ID yields that trace; without TIMESTAMP, createdAt stays null.
    assertEquals("t-2", ((Traceable) logged(new LogEvent(plain, "txn", ctx))).getTraceId());
    ctx.remove("TIMESTAMP");
    assertNull(((Traceable) logged(new LogEvent(plain, "txn", ctx))).createdAt());

    ISOMsg m = new ISOMsg("0200");
    m.set(11, "000777");
    m.set(37, "123456789012");
    // For an ISOMsg the trace id is built around fields 11 and 37.
    assertTrue(((Traceable) logged(new LogEvent(plain, "msg", m))).getTraceId().contains("-000777-123456789012-"));

    // With a sub-field packager set, the event is passed through unchanged.
    m.setPackager(new GenericSubFieldPackager());
    LogEvent subField = new LogEvent(plain, "msg", m);
    assertSame(subField, logged(subField));
    LogEvent traced = new TraceableLogEvent(plain, "info", TRACE);
    // An event that already carries a trace is not wrapped again.
    assertSame(traced, logged(traced));
  }

  @Test
  void tracedEventsAsJson() throws Exception {
    JsonLogEventWriter writer = new JsonLogEventWriter();
    writer.setConfiguration(new Element("default"));
    ISOMsg m = new ISOMsg("0200");
    JsonNode json = (JsonNode) writer.writeObject(new TraceableLogEvent("info", m, TRACE));
    assertEquals("t-1", json.get("traceId").asText());
    assertTrue(json.get("date").asText().matches("\\d{4}-\\d\\d-\\d\\dT.*Z"));
    assertEquals(m.toString(), json.at("/log/0").asText());

    LogEvent plain = new LogEvent(new Log(LOGGER, "r"), "info", "hello");
    json = (JsonNode) writer.writeObject(new TraceableLogEventWrapper(plain, TRACE));
    assertEquals("t-1", json.get("traceId").asText());
    assertEquals("hello", json.at("/log/0").asText());
    // A ContextTraceIdAware without a trace gives a JSON null date.
    assertTrue(((JsonNode) writer.writeObject(new ContextTraceIdAware().getLogEvent())).get("date").isNull());

    json = (JsonNode) writer.writeObject(plain);
    assertEquals("info", json.get("tag").asText());
    assertEquals("r", json.get("realm").asText());

    JsonNode extra = (JsonNode) writer.writeObject(java.util.Map.of("k", 1));
    // A frozen log with extra JSON writes it under extra and has no log array.
    json = (JsonNode) writer.writeObject(new FrozenTraceableLog(plain, null, TRACE, (JsonNode) extra));
    assertEquals(1, json.at("/extra/k").asInt());
    assertFalse(json.has("log"));
    assertEquals("t-1", json.get("traceId").asText());
  }
}
