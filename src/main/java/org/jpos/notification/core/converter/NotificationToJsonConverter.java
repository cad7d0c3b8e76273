/*
 * Renders a notification as a JSON object with data, message, component, type and timestamp
 * fields. Data is the payload converted by the inherited writeObject, and message holds the
 * notification code.
 */
package org.jpos.notification.core.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.jpos.logging.json.JsonLogEventWriter;
import org.jpos.notification.core.Notification;

public class NotificationToJsonConverter
  extends JsonLogEventWriter implements NotificationConverter<Object, JsonNode> {
    private final ObjectMapper mapper = new ObjectMapper();
    private final DateTimeFormatter formatter
      = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSZ");

    @Override
    public JsonNode convert(Notification<Object> event) {
        ObjectNode object = mapper.createObjectNode();

        object.set("data", (JsonNode) writeObject(event.getData()));

        object.put("message", event.getCode());
        object.put("component", event.getComponent());
        // A null type or timestamp throws NullPointerException here, and NotificationSender then
        // handles it as a failed send and requeues the notification.
        object.put("type", event.getType().toString());
        // The timestamp is placed in the system default zone and printed with its offset, so the
        // value ends with a form such as .123+0000.
        object.put("timestamp",
          formatter.format(event.getTimestamp().atZone(ZoneId.systemDefault())));
        return object;
    }

}
