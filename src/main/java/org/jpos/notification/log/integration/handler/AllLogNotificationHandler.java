/*
 * Catch-all handler that wraps every log event in a LOG notification, tagged with the event's
 * realm and the code default-log.
 */
package org.jpos.notification.log.integration.handler;

import java.time.LocalDateTime;
import java.util.List;

import org.jpos.notification.core.Notification;
import org.jpos.notification.core.NotificationType;
import org.jpos.util.LogEvent;

public class AllLogNotificationHandler implements LogEventNotificationHandler {

    @Override
    public boolean process(List<Notification<LogEvent>> list, LogEvent event) {
        list.add(new Notification<LogEvent>()
                .setTimestamp(LocalDateTime.now())
                .setType(NotificationType.LOG)
                .setComponent(event.getRealm())
                .setCode("default-log")
                .setData(event)
        );
        // Returning true stops the listener's handler chain, so handlers configured after this one
        // are never consulted.
        return true;
    }
}
