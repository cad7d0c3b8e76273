/*
 * Log source that pairs a required trace with an optional wrapped source, so events logged from it
 * can be recognized as traceable through their source. Logger and realm calls go to the wrapped
 * source. With no wrapped source, setLogger does nothing, the realm is an empty string and the
 * logger is null. Its JSON form holds only traceId and date.
 */
package org.jpos.trace;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Instant;
import java.util.Objects;

import org.jpos.logging.json.util.JsonLoggeable;
import org.jpos.util.LogSource;
import org.jpos.util.Logger;

public class TraceableLogSource implements LogSource, Traceable, JsonLoggeable {

  private final Traceable trace;
  private final LogSource wrapped;


  public TraceableLogSource(final Traceable trace, final LogSource wrapped) {
    // A null trace fails here, so getTraceId and createdAt can delegate without checks.
    Objects.requireNonNull(trace, "Invalid trace");
    this.wrapped = wrapped;
    this.trace = trace;
  }


  @Override
  public void setLogger(Logger logger, String realm) {
    if (wrapped != null) {
      wrapped.setLogger(logger, realm);
    }
  }


  @Override
  public String getRealm() {
    if (wrapped == null) {
      return "";
    }
    return wrapped.getRealm();
  }


  @Override
  public Logger getLogger() {
    if (wrapped == null) {
      return null;
    }
    return wrapped.getLogger();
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
    new Traceable.SimpleTraceable(getTraceId(), createdAt()).serialize(gen,serializers);
  }
}
