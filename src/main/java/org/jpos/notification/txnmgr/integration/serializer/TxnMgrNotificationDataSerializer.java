/*
 * Jackson serializer for TxnMgrNotificationData that writes the source, a trimmed copy of the
 * transaction context, the profiler and a summary of the log payload. Only String payload entries
 * are used. The last one is parsed into a txn-mgr object, and the rest are joined into
 * participants-result-txt.
 */
package org.jpos.notification.txnmgr.integration.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jpos.notification.txnmgr.integration.TxnMgrNotificationData;
import org.jpos.transaction.Context;

public class TxnMgrNotificationDataSerializer extends StdSerializer<TxnMgrNotificationData> {

    public TxnMgrNotificationDataSerializer() {
        super(TxnMgrNotificationData.class);
    }

    @Override
    public void serialize(TxnMgrNotificationData value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartObject();
        gen.writeObjectField("source", value.getSource());

        // Works on a clone so the replacement and removal below leave the live transaction context
        // untouched.
        Context context = ((Context) value.getContext()).clone();
        // LOGEVT is written in its string form rather than as an object.
        Optional.ofNullable(context.get("LOGEVT"))
                .map(Objects::toString)
                .ifPresent(e -> context.put("LOGEVT", e));
        context.remove("PROFILER"); // Already has other formatted data
        gen.writeObjectField("context", context);

        gen.writeObjectField("profiler", value.getProfiler());
        putLogPayloadData(value.getLogs(), gen);
        gen.writeEndObject();
    }

    private void putLogPayloadData(List<Object> payload, JsonGenerator gen) throws IOException {
        List<String> eventResults = payload.stream().filter(String.class::isInstance)
                .map(Object::toString)
                .collect(Collectors.toList());
        if (!eventResults.isEmpty()) {
            gen.writeFieldName("txn-mgr");
            // The last string entry is taken as the manager's summary; the field name is written
            // here and splitAndAddTxnInfo supplies its value.
            splitAndAddTxnInfo(gen, eventResults.get(eventResults.size() - 1));
            eventResults.remove(eventResults.size() - 1); // removing the last element that is the TxnMgr info
        }
        // With no string entries this writes an empty string and no txn-mgr field.
        gen.writeStringField("participants-result-txt", String.join("\n", eventResults));
    }

    private void splitAndAddTxnInfo(JsonGenerator gen, String info) throws IOException {
        gen.writeStartObject();
        gen.writeStringField("all", info);

        // Comma-separated key=value pairs become fields, so "id=42, total=3" gives id "42" and
        // total "3". Pieces without exactly one equals sign are dropped here but still appear in
        // the all field.
        List<String[]> infoPairs = Arrays.stream(info.split(","))
                .map(String::trim)
                .map(d -> d.split("="))
                .filter(d -> d.length == 2)
                .collect(Collectors.toList());

        for (String[] r : infoPairs) {
            gen.writeStringField(r[0], r[1]);
        }
        gen.writeEndObject();
    }

}
