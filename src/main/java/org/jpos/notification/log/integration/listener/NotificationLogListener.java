/*
 * Log listener that separates logging from notification sending through a space queue. log only
 * enqueues the event, and a background thread started by the XML configuration drains the queue.
 * That thread runs each event through the configured handlers and sends the resulting
 * notifications to the named sender. The running flag is shared between that thread and destroy,
 * which ends the loop.
 */
package org.jpos.notification.log.integration.listener;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jline.utils.Log;
import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.core.XmlConfigurable;
import org.jpos.ee.BLException;
import org.jpos.iso.ISOUtil;
import org.jpos.notification.core.ConfigurationUtils;
import org.jpos.notification.core.Notification;
import org.jpos.notification.core.NotificationSender;
import org.jpos.notification.log.integration.handler.LogEventNotificationHandler;
import org.jpos.space.Space;
import org.jpos.space.SpaceFactory;
import org.jpos.util.Destroyable;
import org.jpos.util.LogEvent;
import org.jpos.util.LogListener;

public class NotificationLogListener implements LogListener, Configurable, XmlConfigurable, Destroyable {

    private String internalQueue;
    private Space<String, LogEvent> internalSpace;
    private String notificationSender;
    private List<LogEventNotificationHandler> handlers;
    private volatile boolean running = false;
    private int delayStart;

    @Override
    public LogEvent log(LogEvent ev) {
        // Returning the event unchanged lets later listeners still receive it, and sending happens
        // off the logging thread.
        internalSpace.out(internalQueue, ev);
        return ev;
    }

    private void producerTask() {
        // Waits delayStart milliseconds, 2000 by default, before the first poll.
        ISOUtil.sleep(delayStart);
        while (running) {
            try {
                // inp does not block, so an empty queue is handled by the 100 ms sleep below.
                LogEvent obj = internalSpace.inp(internalQueue);
                if (obj != null) {
                    createNotifications(obj);
                } else {
                    ISOUtil.sleep(100);
                }
            } catch (Exception e) {
                // A failure on one event is logged and the loop moves on to the next.
                Log.error(e);
            }
        }
    }

    private void createNotifications(LogEvent ev) throws BLException {
        List<Notification<LogEvent>> list = new ArrayList<>();
        // Handlers run in configuration order and share one list; the first to return true ends
        // the chain, so order decides which handlers see the event.
        for (LogEventNotificationHandler handler : handlers) {
            if (handler.process(list, ev)) {
                break;
            }
        }
        for (Notification<LogEvent> n : list) {
            NotificationSender.send(notificationSender, n);
        }
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        notificationSender = cfg.get("notification-sender");
        if (notificationSender == null) {
            throw new ConfigurationException("notification-sender is required");
        }
        internalSpace = SpaceFactory.getSpace(cfg.get("internal-space"));
        internalQueue = cfg.get("internal-queue", "le-notification-producer-queue");
        delayStart = cfg.getInt("delay-start", 2_000);
    }

    @Override
    public void setConfiguration(Element e) throws ConfigurationException {
        handlers = new ArrayList<>();
        List<Element> handlerElements = e.getChildren("handler");
        for (Element handlerElement : handlerElements) {
            LogEventNotificationHandler handler = ConfigurationUtils.createClassByConfig(handlerElement);
            handlers.add(handler);
        }
        // Setting running before starting the thread keeps the loop from exiting at once.
        running = true;
        new Thread(this::producerTask).start();
    }

    @Override
    public void destroy() {
        running = false;
    }
}
