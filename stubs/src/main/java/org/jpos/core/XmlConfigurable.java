// Stand-in for the host framework's interface of components configured from their XML element.
package org.jpos.core;

import org.jdom2.Element;

public interface XmlConfigurable {
    void setConfiguration(Element e) throws ConfigurationException;
}
