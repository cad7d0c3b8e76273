/*
 * Kinds of notification; the JSON converter writes the chosen name as its type field.
 */
package org.jpos.notification.core;

public enum NotificationType {
    LOG,
    EVENT,
    ALERT,
    ALARM
}
