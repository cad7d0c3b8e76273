/*
 * Turns a notification with payload S into the form T that a NotificationSender sends; the sender
 * calls it on its worker thread.
 */
package org.jpos.notification.core.converter;

import org.jpos.notification.core.Notification;

public interface NotificationConverter<S,T> {
    T convert(Notification<S> notification);
}
