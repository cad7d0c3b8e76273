/*
 * A transaction Context that keeps its own trace id and creation instant under the TRACE_ID and
 * CREATED_AT keys. It lazily builds one traceable log event per context that reuses those two
 * values.
 */
package org.jpos.trace;

import java.time.Instant;

import org.jpos.transaction.Context;
import org.jpos.transaction.ContextConstants;
import org.jpos.util.LogEvent;

public class ContextTraceIdAware extends Context implements Traceable {

  public ContextTraceIdAware () {
    super();
  }

  /**
   * Copies the id and instant from the given trace into the context map. The no-arg super
   * constructor runs implicitly.
   */
  public ContextTraceIdAware (final Traceable trace) {
    put("TRACE_ID", trace.getTraceId());
    put("CREATED_AT", trace.createdAt());
  }

  @Override
  public String getTraceId() {
    return getString("TRACE_ID");
  }

  @Override
  public Instant createdAt () {
    return get("CREATED_AT");
  }

  /**
   * Synchronized so concurrent callers share the single event stored under LOGEVT. The event is
   * built on first use with setNoArmor(true).
   */
  public synchronized LogEvent getLogEvent() {
    TraceableLogEvent evt = get(ContextConstants.LOGEVT.toString());
    if (evt == null) {
      final Traceable.SimpleTraceable trace = new Traceable.SimpleTraceable(getTraceId(), createdAt());
      evt = new TraceableLogEvent(trace);
      evt.setNoArmor(true);
      put(ContextConstants.LOGEVT.toString(), evt);
    }
    return evt;
  }
}
