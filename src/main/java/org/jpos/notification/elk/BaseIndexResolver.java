/*
 * Shared base for index resolvers; it reads the index-name property, which is null when absent.
 */
package org.jpos.notification.elk;

import org.jpos.notification.core.Notification;

public class BaseIndexResolver implements
  org.jpos.notification.elk.NotificationIndexResolver<Object>,org.jpos.core.Configurable {
    protected String indexName;

    /**
     * Returns null for every notification, so used directly it never matches and buildIndex moves
     * on to the next resolver.
     */
    @Override
    public String index(Notification<Object> notification) {
        return null;
    }


    @Override
    public void setConfiguration(org.jpos.core.Configuration cfg)
      throws org.jpos.core.ConfigurationException {
        indexName = cfg.get("index-name", null);
    }
}
