/*
 * Raises an ALERT notification for log events emitted by a BaseChannel whose text mentions a
 * refused connection or a peer disconnect; other events pass on to the next handler.
 */
package org.jpos.notification.log.integration.handler;

import java.time.LocalDateTime;
import java.util.List;

import org.jpos.iso.BaseChannel;
import org.jpos.notification.core.Notification;
import org.jpos.notification.core.NotificationType;
import org.jpos.util.LogEvent;

public class ChannelNotificationHandler implements LogEventNotificationHandler {

    private static final List<String> messages = List.of(
            "Connection refused",
            "connection-refused",
            "peer-disconnect"
    );

    @Override
    public boolean process(List<Notification<LogEvent>> list, LogEvent event) {
        if (!(event.getSource() instanceof BaseChannel) || !isNotifiable(event)) {
            // False leaves the event for later handlers in the chain.
            return false;
        }
        list.add(new Notification<LogEvent>()
                .setTimestamp(LocalDateTime.now())
                .setType(NotificationType.ALERT)
                .setComponent(event.getRealm())
                .setCode("channel-log")
                .setData(event)
        );
        return true;
    }

    private boolean isNotifiable(LogEvent event) {
        // Matching runs on the whole rendered event text, so a phrase such as "peer-disconnect"
        // anywhere in it qualifies, and the match is case-sensitive.
        String row = event.toString();
        return messages.stream().anyMatch(row::contains);
    }
}
