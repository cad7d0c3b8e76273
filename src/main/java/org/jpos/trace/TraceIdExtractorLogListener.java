/*
 * Log listener that attaches a trace to events that lack one. Events that are already Traceable
 * pass through unchanged. For other events a trace is looked up from the event's source and then
 * from its payload items. If a trace is found, the event is wrapped in a TraceableLogEventWrapper
 * carrying it; otherwise the event is returned as is.
 */
package org.jpos.trace;

import java.time.Instant;
import java.util.Date;
import java.util.Iterator;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.packager.GenericSubFieldPackager;
import org.jpos.transaction.Context;
import org.jpos.util.LogEvent;
import org.jpos.util.LogListener;

public class TraceIdExtractorLogListener implements LogListener {

  @Override
  public synchronized LogEvent log(final LogEvent ev) {
    if (ev instanceof Traceable) {
      return ev;
    }
    final Traceable trace = extractTrace(ev);
    if (trace != null) {
      return new TraceableLogEventWrapper(ev, trace);
    }
    return ev;
  }

  private Traceable extractTrace(final LogEvent ev) {
    if (ev == null) {
      return null;
    }
    // Lookup order is the event itself, then its source, then the payload items in list order. The
    // first payload item that yields a non-null id wins.
    if (ev instanceof Traceable) {
      return (Traceable)ev;
    }
    if (ev.getSource() instanceof TraceableLogSource) {
      return (Traceable)ev.getSource();
    }
    String traceId = null;
    Instant ts = null;
    // Iterates while holding the payload list's own lock.
    synchronized (ev.getPayLoad()) {
      if (ev.getPayLoad() != null) {
        for (final Iterator iterator = ev.getPayLoad().iterator(); iterator.hasNext();) {
          final Object payload = iterator.next();
          if (payload instanceof Traceable) {
            traceId = ((Traceable)payload).getTraceId();
            ts = ((Traceable)payload).createdAt();
          } else if (payload instanceof Context) {
            final Context ctx = (Context)payload;
            traceId = ctx.getString("TRACE_ID");
            // A Context payload with no Date under TIMESTAMP gives a trace without a date.
            final Date timestamp = ctx.get("TIMESTAMP");
            ts = timestamp != null ? timestamp.toInstant() : null;
          } else if (payload instanceof ISOMsg) {
            final ISOMsg msg = (ISOMsg)payload;
            if (!(msg.getPackager() instanceof GenericSubFieldPackager)) {
              traceId = TraceIdGenerator.generate(msg, "CMF");
              ts = Instant.now();
            }
          }
          // A Traceable or Context item with no id leaves traceId null, so the scan moves on to
          // later items.
          if (traceId != null) {
            break;
          }
        }
      }
    }
    if (traceId != null) {
      return new Traceable.SimpleTraceable(traceId, ts);
    }
    return null;
  }

}
