/*
 * Creates an object from an XML element's class attribute through its no-argument constructor,
 * then configures it from the same element.
 */
package org.jpos.notification.core;

import java.util.Objects;

import org.jdom2.Element;
import org.jpos.core.ConfigurationException;
import org.jpos.q2.SimpleConfigurationFactory;

public final class ConfigurationUtils {

    /**
     * T is fixed by the caller's assignment, so a class of the wrong type only fails there, with
     * ClassCastException. A missing class attribute or any reflection failure is reported as
     * ConfigurationException.
     */
    public static <T> T createClassByConfig(Element element) throws ConfigurationException {
        String clazz = element.getAttributeValue("class");
        if (Objects.isNull(clazz))
            throw new ConfigurationException("The configuration requires a class attribute");
        T instance;
        try {
            instance = (T) Class.forName(clazz).newInstance();
        } catch (Exception ex) {
            throw new ConfigurationException(ex);
        }
        if (instance == null) {
            throw new ConfigurationException("Can't create instance of class " + clazz);
        }
        // An instance that is both Configurable and XmlConfigurable gets the property-based
        // configuration first and the raw element second.
        if (instance instanceof org.jpos.core.Configurable) {
            SimpleConfigurationFactory factory = new SimpleConfigurationFactory();
            ((org.jpos.core.Configurable) instance).setConfiguration(factory.getConfiguration(element));
        }
        if (instance instanceof org.jpos.core.XmlConfigurable) {
            ((org.jpos.core.XmlConfigurable) instance).setConfiguration(element);
        }
        return instance;

    }
}
