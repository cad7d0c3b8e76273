/*
 * Returns the configured index for every notification, or null when index-name is unset.
 */
package org.jpos.notification.elk;

import org.jpos.notification.core.Notification;

public class DefaultIndexResolver extends BaseIndexResolver {
    @Override
    public String index(Notification<Object> notification) {
        return indexName;
    }
}
