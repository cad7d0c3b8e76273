/*
 * Log event that carries a fixed trace and serializes to JSON as traceId and date fields followed
 * by its payload list under "log". Each constructor mirrors a LogEvent constructor and adds the
 * trace.
 */
package org.jpos.trace;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Instant;

import org.jpos.logging.json.util.JsonLoggeable;
import org.jpos.util.LogEvent;
import org.jpos.util.LogSource;

public class TraceableLogEvent extends LogEvent implements Traceable, JsonLoggeable {

  /**
   * Held by reference, so the id and instant are read from this object on every call.
   */
  private final Traceable trace;


  public TraceableLogEvent(final String tag, final Traceable trace) {
    super(tag);
    this.trace = trace;
  }


  public TraceableLogEvent(final Traceable trace) {
    this.trace = trace;
  }


  public TraceableLogEvent(final String tag, final Object msg, final Traceable trace) {
    super(tag, msg);
    this.trace = trace;
  }


  public TraceableLogEvent(final LogSource source, final String tag, final Traceable trace) {
    super(source, tag);
    this.trace = trace;
  }


  public TraceableLogEvent(final LogSource source, final String tag, final Object msg, final Traceable trace) {
    super(source, tag, msg);
    this.trace = trace;
  }


  @Override
  public String getTraceId() {
    return trace.getTraceId();
  }


  @Override
  public Instant createdAt() {
    return trace.createdAt();
  }


  @Override
  public void serialize(final JsonGenerator gen, final SerializerProvider serializers) throws IOException {
    // Snapshots the current id and instant into a SimpleTraceable to reuse its field formatting.
    new Traceable.SimpleTraceable(getTraceId(), createdAt()).serialize(gen, serializers);
    gen.writeObjectField("log", getPayLoad());
  }
}
