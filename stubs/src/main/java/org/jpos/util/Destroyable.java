// Stand-in for the host framework's interface of components released on shutdown.
package org.jpos.util;

public interface Destroyable {
    void destroy();
}
