/*
 * Frozen copy of a log event that also carries a trace and writes itself as JSON. It writes an
 * optional pre-serialized payload under "log", then optional extra data under "extra", then the
 * traceId and date fields from the trace. The tag and source are copied from the event being
 * frozen.
 */
package org.jpos.trace;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Instant;

import org.jpos.logging.json.util.JsonLoggeable;
import org.jpos.util.FrozenLogEvent;
import org.jpos.util.LogEvent;

public class FrozenTraceableLog extends FrozenLogEvent implements Traceable, JsonLoggeable {

  private final Traceable.SimpleTraceable trace;
  private final JsonSerializable alternative;
  private final JsonSerializable extra;


  public FrozenTraceableLog(final LogEvent toFreeze, final JsonSerializable alternativeFrozen, final Traceable trace, JsonSerializable extra) {
    super(toFreeze);
    setTag(toFreeze.getTag());
    setSource(toFreeze.getSource());
    alternative = alternativeFrozen;
    // Copies the trace's id and instant into a new SimpleTraceable, so all later reads go through
    // that snapshot rather than the object passed in.
    this.trace = new Traceable.SimpleTraceable(trace.getTraceId(), trace.createdAt());
    this.extra = extra;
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
  public void serialize(JsonGenerator gen, SerializerProvider serializers) throws IOException {
    // A null alternative or extra just omits its field. The trace fields are always written last.
    if (alternative != null) {
      gen.writeObjectField("log", alternative);
    }
    if (extra != null) {
      gen.writeObjectField("extra", extra);
    }
    trace.serialize(gen, serializers);

  }
}
