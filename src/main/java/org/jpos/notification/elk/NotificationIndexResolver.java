/*
 * Picks the index base name for a notification, or returns null when it does not apply.
 */
package org.jpos.notification.elk;

import org.jpos.notification.core.Notification;

public interface NotificationIndexResolver<T> {
    String index(Notification<T> notification);
}
