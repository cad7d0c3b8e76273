/*
 * Suppresses log events from configured realms. It adds no notification but returns true, which
 * ends the handler chain, so later handlers never see those events.
 */
package org.jpos.notification.log.integration.handler;

import java.util.Arrays;
import java.util.List;

import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.notification.core.Notification;
import org.jpos.util.LogEvent;

public class IgnoreComponentNotificationHandler implements LogEventNotificationHandler, Configurable {

    private List<String> componentsRealm;

    @Override
    public boolean process(List<Notification<LogEvent>> list, LogEvent event) {
        return componentsRealm.contains(event.getRealm());
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        // Every realm property is read, and with none configuration fails rather than leaving a
        // handler that matches nothing.
        componentsRealm = Arrays.asList(cfg.getAll("realm"));
        if (componentsRealm.isEmpty()) {
            throw new ConfigurationException("component is required");
        }
    }
}
