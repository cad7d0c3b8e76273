// Stand-in for the host framework's server: its instance id, and the deployment of a service from its element.
package org.jpos.q2;

import java.util.UUID;

import org.jdom2.Element;
import org.jpos.core.XmlConfigurable;

public class Q2 {
    private final UUID instanceId = UUID.randomUUID();

    public UUID getInstanceId() {
        return instanceId;
    }

    /** Names the service after the element, configures it from the element's properties and the element, starts it. */
    public <T extends QBeanSupport> T deploy(T bean, Element e) throws Exception {
        bean.setName(e.getAttributeValue("name"));
        bean.setServer(this);
        bean.setConfiguration(new SimpleConfigurationFactory().getConfiguration(e));
        if (bean instanceof XmlConfigurable) {
            ((XmlConfigurable) bean).setConfiguration(e);
        }
        bean.init();
        bean.start();
        return bean;
    }
}
