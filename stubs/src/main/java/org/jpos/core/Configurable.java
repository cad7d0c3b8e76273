// Stand-in for the host framework's interface of components configured from named values.
package org.jpos.core;

public interface Configurable {
    void setConfiguration(Configuration cfg) throws ConfigurationException;
}
