/*
 * Contract for one step in a handler chain: process may add notifications to the list and returns
 * true to stop the chain.
 */
package org.jpos.notification.log.integration.handler;

import java.util.List;

import org.jpos.notification.core.Notification;
import org.jpos.util.LogEvent;

public interface LogEventNotificationHandler {

    boolean process(List<Notification<LogEvent>> list, LogEvent event);
}
