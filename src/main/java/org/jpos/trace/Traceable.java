/*
 * Contract for objects that carry a trace id and a creation instant. It also provides an
 * immutable, serializable holder that writes both as the JSON string fields traceId and date.
 */
package org.jpos.trace;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.jpos.logging.json.util.JsonLoggeable;

public interface Traceable {

  String getTraceId();

  Instant createdAt();

  public static class SimpleTraceable implements Traceable, Serializable, JsonLoggeable {

    /**
     * Formats the instant in UTC at millisecond precision, padded with six zeros to nanoseconds,
     * suffixed 'Z'.
     */
    private static final DateTimeFormatter INSTANT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss,SSS000000'Z'")
        .withZone(ZoneOffset.UTC);
    private final String traceId;
    private final Instant createdAt;

    /**
     * Either argument may be null; with a null instant, serialize writes a null date.
     */
    public SimpleTraceable(final String traceId, final Instant createdAt) {
      this.traceId = traceId;
      this.createdAt = createdAt;
    }

    @Override
    public String getTraceId() {
      return traceId;
    }

    @Override
    public Instant createdAt() {
      return createdAt;
    }

    @Override
    public void serialize(final JsonGenerator gen, final SerializerProvider serializers) throws IOException {
      // Writes two fields into the JSON object the caller has already opened. For example,
      // 12:30:45.123 UTC renders with the time part 12:30:45,123000000Z.
      gen.writeStringField("traceId", getTraceId());
      gen.writeStringField("date", createdAt != null ? INSTANT_FORMATTER.format(createdAt) : null);
    }

  }
}
