// Stand-in for the host framework's source of log events: a logger and a realm.
package org.jpos.util;

public interface LogSource {
    void setLogger(Logger logger, String realm);

    String getRealm();

    Logger getLogger();
}
