/*
 * Transaction manager that, besides its trace-id handling, publishes each frozen log event as an
 * EVENT notification to a sender named in configuration. The notification carries the event's
 * source, its payload, the transaction context and the profiler. It uses the manager's name as
 * component and the event tag as code.
 */
package org.jpos.notification.txnmgr.integration;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.BLException;
import org.jpos.notification.core.Notification;
import org.jpos.notification.core.NotificationSender;
import org.jpos.notification.core.NotificationType;
import org.jpos.trace.TransactionManagerWithTraceId;
import org.jpos.util.FrozenLogEvent;
import org.jpos.util.LogEvent;
import org.jpos.util.Profiler;

public class TransactionManagerWithNotification extends TransactionManagerWithTraceId {

    private String notificationSenderName;

    @Override
    protected FrozenLogEvent freeze(Serializable ctx, LogEvent evt, Profiler prof) {
        // The notification goes out before the parent freezes the event, so any message added on a
        // sending problem is already on evt when it reaches super.freeze.
        sendNotification(evt, new TxnMgrNotificationData(evt.getSource(), evt.getPayLoad(), ctx, prof));
        return super.freeze(ctx, evt, prof);
    }

    private void sendNotification(LogEvent evt, TxnMgrNotificationData freeze) {
        if (StringUtils.isBlank(notificationSenderName)) {
            // Without a configured sender the event is only annotated and nothing is sent.
            evt.addMessage("notification", "Sender not configure");
            return;
        }
        try {
            NotificationSender.send(notificationSenderName, new Notification<TxnMgrNotificationData>()
                    .setComponent(this.getName())
                    .setCode(evt.getTag())
                    .setType(NotificationType.EVENT)
                    .setData(freeze)
                    .setTimestamp(LocalDateTime.now())
            );
        } catch (BLException e) {
            // Send failures are recorded on the event rather than thrown, so transaction
            // processing carries on.
            evt.addMessage("notification", e.getDetailedMessage());
        }
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        notificationSenderName = cfg.get("notification-sender", null);
    }
}
