// Stand-in for the host framework's factory of configurations from <property name="" value=""/> children.
package org.jpos.q2;

import org.jdom2.Element;
import org.jpos.core.Configuration;
import org.jpos.core.SimpleConfiguration;

public class SimpleConfigurationFactory {
    public Configuration getConfiguration(Element e) {
        SimpleConfiguration cfg = new SimpleConfiguration();
        for (Element p : e.getChildren("property")) {
            cfg.put(p.getAttributeValue("name"), p.getAttributeValue("value"));
        }
        return cfg;
    }
}
