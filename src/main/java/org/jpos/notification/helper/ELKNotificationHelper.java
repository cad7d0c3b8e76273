/*
 * Turns alerts into NOC alert notifications and hands them to the notification sender registered
 * as elk-notification-sender. The Alert overload builds a NocAlert from the alert's code and
 * exception message, then passes it to the component overload. That overload may stamp the issuer,
 * serialises the alert to JSON and sends it.
 */
package org.jpos.notification.helper;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.time.LocalDateTime;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jpos.ee.BLException;
import org.jpos.notification.builder.NocAlertBuilder;
import org.jpos.notification.core.Notification;
import org.jpos.notification.core.NotificationSender;
import org.jpos.notification.core.NotificationType;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.dto.NocAlert;
import org.jpos.util.Log;
import org.jpos.util.Logger;

public class ELKNotificationHelper {

    private static final String QBEAN_SENDER_NAME = "elk-notification-sender";
    private static final Log log = new Log(Logger.getLogger("elk-notification-helper"), "elk-notification-helper");

    private ELKNotificationHelper() {
    }

    public static void send(Alert alert) {
        NocAlert nocAlert = new NocAlertBuilder().withAlertCode(alert.getAlertCode())
                .withExceptionMessage(alert.getExceptionMessage()).build();
        send(alert.getComponent(), nocAlert);
    }

    public static void send(String component, NocAlert nocAlert) {
        // A non-blank JCARD_ISSUER_NAME environment variable overrides the alert's issuer; when it
        // is unset or blank, the issuer stays as built.
        String envIssuer = System.getenv("JCARD_ISSUER_NAME");
        if (!StringUtils.isBlank(envIssuer)) {
            nocAlert.setIssuer(envIssuer);
        }
        try {
            NotificationSender.send(QBEAN_SENDER_NAME, new Notification()
                    .setComponent(component)
                    .setCode("noc-alert")
                    .setType(NotificationType.EVENT)
                    .setData(Map.of("noc_alert", nocAlert.toJsonString()))
                    .setTimestamp(LocalDateTime.now()));
        } catch (BLException | JsonProcessingException e) {
            // Send and JSON failures are only logged, so callers never see them.
            log.error(e);
        }
    }
}
