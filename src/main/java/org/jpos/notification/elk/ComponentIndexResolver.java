/*
 * Returns the configured index only for notifications from one component, compared ignoring case.
 * For example, component "iso" matches a notification from "ISO"; any other component yields null,
 * so the next resolver is tried.
 */
package org.jpos.notification.elk;

import org.jpos.notification.core.Notification;

public class ComponentIndexResolver extends BaseIndexResolver {
    private String component;

    @Override
    public String index(Notification<Object> notification) {
        if(component.equalsIgnoreCase(notification.getComponent()))
            return indexName;
        else
            return null;
    }


    @Override
    public void setConfiguration(org.jpos.core.Configuration cfg)
      throws org.jpos.core.ConfigurationException {
        super.setConfiguration(cfg);
        // Defaults to "", which matches only an empty component name.
        component = cfg.get("component", "");
    }
}
