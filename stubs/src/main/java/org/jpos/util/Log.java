// Stand-in for the host framework's log: a log source that creates and logs events.
package org.jpos.util;

public class Log implements LogSource {
    private Logger logger;
    private String realm;

    public Log(Logger logger, String realm) {
        setLogger(logger, realm);
    }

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

    public LogEvent createLogEvent(String tag, Object msg) {
        return new LogEvent(this, tag, msg);
    }

    public void error(Object detail) {
        Logger.log(createLogEvent("error", detail));
    }
}
