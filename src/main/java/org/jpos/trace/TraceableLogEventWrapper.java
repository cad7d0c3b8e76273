/*
 * Log event that decorates another event with a trace and an optional source override without
 * copying its payload. Payload reads, text dumps and, where possible, JSON output delegate to the
 * wrapped event. The text dump nests the original's output inside an elk element that carries the
 * trace id. Adding messages to the wrapper throws, so writers must log to the original.
 */
package org.jpos.trace;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.io.PrintStream;
import java.time.Instant;
import java.util.List;

import org.jpos.logging.json.util.JsonLoggeable;
import org.jpos.util.LogEvent;
import org.jpos.util.LogSource;

public class TraceableLogEventWrapper extends LogEvent implements Traceable, JsonLoggeable {

  private final LogEvent original;
  private final Traceable trace;
  private final LogSource source;


  public TraceableLogEventWrapper(final LogEvent original, final Traceable trace) {
    // Passes the original's source as the override, so getSource falls back to the original only
    // when that source is null.
    this(original, trace, original.getSource());
  }


  public TraceableLogEventWrapper(final LogEvent original, final Traceable trace, final LogSource source) {
    // Wrapping a wrapper unwraps it. Since every wrapper stores a non-wrapper, one level of
    // unwrapping always reaches the innermost event.
    if (original instanceof TraceableLogEventWrapper) {
      this.original = ((TraceableLogEventWrapper) original).getOriginal();
    } else {
      this.original = original;
    }
    // Copies the id and instant by value into a new holder.
    this.trace = new Traceable.SimpleTraceable(trace.getTraceId(), trace.createdAt());
    this.source = source;
  }


  @Override
  public LogSource getSource() {
    if (source == null) {
      return original.getSource();
    }
    return source;
  }


  /**
   * Returns the indent for nested output, two spaces deeper. For example, outer "" with id abc
   * prints <elk traceId="abc"> and the original then dumps at "  ".
   */
  protected String dumpHeader(PrintStream p, String indent) {
    StringBuilder sb = new StringBuilder(indent);
    if (getTraceId() != null) {
      sb.append ("<elk traceId=\"").append(getTraceId()).append("\">");
    } else {
      sb.append ("<elk>");
    }
    p.println(sb.toString());
    return indent + "  ";
  }


  @Override
  public void dump(PrintStream p, String outer) {
    String indent = dumpHeader(p, outer);
    original.dump(p, indent);
    dumpTrailer(p, outer);
  }


  protected void dumpTrailer(PrintStream p, String indent) {
    p.println(indent + "</elk>");
  }


  @Override
  public Instant createdAt() {
    return trace.createdAt();
  }


  @Override
  public String getTraceId() {
    return trace.getTraceId();
  }


  public void addMessage(Object msg) {
    throw new UnsupportedOperationException("Don't add to the wrapped, add to the original");
  }


  @Override
  public void addMessage(String tag, String message) {
    throw new UnsupportedOperationException("Don't add to the wrapped, add to the original");
  }


  @Override
  public List<Object> getPayLoad() {
    return original.getPayLoad();
  }


  public LogEvent getOriginal() {
    return original;
  }


  @Override
  public void serialize(JsonGenerator gen, SerializerProvider serializers) throws IOException {
    // A JsonLoggeable original writes itself, so this wrapper's own trace fields are written only
    // for other kinds of originals.
    if (original instanceof JsonLoggeable) {
      ((JsonLoggeable) original).serialize(gen, serializers);
    } else {
      new Traceable.SimpleTraceable(getTraceId(), createdAt()).serialize(gen, serializers);
      gen.writeObjectField("log", getPayLoad());
    }
  }
}
