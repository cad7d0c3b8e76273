// Stand-in for the host framework's base channel: a channel that is a log source.
package org.jpos.iso;

import org.jpos.util.LogSource;
import org.jpos.util.Logger;

public class BaseChannel implements ISOChannel, LogSource {
    private Logger logger;
    private String realm;

    @Override
    public void setLogger(Logger logger, String realm) {
        this.logger = logger;
        this.realm = realm;
    }

    @Override
    public String getRealm() {
        return realm;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
