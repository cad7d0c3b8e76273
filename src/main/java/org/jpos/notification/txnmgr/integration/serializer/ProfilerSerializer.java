/*
 * Jackson serializer that writes a Profiler as a JSON object holding the overall elapsed and
 * partial times. It also writes an events array with one object per profiler entry and an
 * events-txt string that summarises the same entries, one per line.
 */
package org.jpos.notification.txnmgr.integration.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jpos.util.Profiler;

public class ProfilerSerializer extends StdSerializer<Profiler> {

    public ProfilerSerializer() {
        super(Profiler.class);
    }

    @Override
    public void serialize(Profiler value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartObject();
        gen.writeNumberField("elapsed", value.getElapsed());
        gen.writeNumberField("elapsedInMillis", value.getElapsedInMillis());
        gen.writeNumberField("partial", value.getPartial());
        gen.writeNumberField("partialInMillis", value.getPartialInMillis());

        List<String> timeDebug = new ArrayList<>();
        gen.writeArrayFieldStart("events");
        for (Map.Entry<String, Profiler.Entry> e : value.getEvents().entrySet()) {
            gen.writeStartObject();
            // Event names are expected as three colon-separated parts, written as result,
            // participant and eventName. For example, "a:b:c" gives result a, participant b and
            // eventName c, while a null name or one with another number of parts yields three
            // nulls.
            String[] info = Optional.ofNullable(e.getValue().getEventName())
                    .map(s -> s.split(":"))
                    .filter(v -> v.length == 3)
                    .orElse(new String[3]);
            gen.writeStringField("result", info[0]);
            gen.writeStringField("participant", info[1]);
            gen.writeStringField("eventName", info[2]);
            gen.writeNumberField("duration", e.getValue().getDuration());
            gen.writeNumberField("totalDuration", e.getValue().getTotalDuration());
            gen.writeNumberField("durationInNanos", e.getValue().getDurationInNanos());
            gen.writeNumberField("totalDurationInNanos", e.getValue().getTotalDurationInNanos());

            // Each summary line reads like "a: b:c [5/12]" for duration 5 and total duration 12,
            // and missing parts print as null.
            timeDebug.add(String.format("%s: %s:%s [%d/%d]",
                    info[0], info[1], info[2],
                    e.getValue().getDuration(), e.getValue().getTotalDuration()
            ));

            gen.writeEndObject();
        }
        gen.writeEndArray();
        // Lines are joined with newlines, so a profiler with no entries gives an empty string.
        gen.writeStringField("events-txt", String.join("\n", timeDebug));
        gen.writeEndObject();
    }
}
