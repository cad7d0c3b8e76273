// Stand-in for the host framework's deployable service: name, server, configuration, log and life cycle.
package org.jpos.q2;

import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.util.Log;
import org.jpos.util.Logger;

public class QBeanSupport implements Configurable {
    protected Configuration cfg;
    protected Log log = new Log(Logger.getLogger("Q2"), null);
    private String name;
    private Q2 server;
    private volatile boolean running;

    public void setName(String name) {
        this.name = name;
        log = new Log(Logger.getLogger("Q2"), name);
    }

    public String getName() {
        return name;
    }

    public Log getLog() {
        return log;
    }

    public void setServer(Q2 server) {
        this.server = server;
    }

    public Q2 getServer() {
        return server;
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        this.cfg = cfg;
    }

    public void init() throws Exception {
        initService();
    }

    /**
     * Runs startService on every call, with no state check, unlike jPOS's QBeanSupport, which
     * starts a bean only from a stopped or not yet started state.
     */
    public void start() throws Exception {
        running = true;
        startService();
    }

    public void stop() throws Exception {
        running = false;
        stopService();
    }

    public void destroy() throws Exception {
        destroyService();
    }

    public boolean running() {
        return running;
    }

    protected void initService() throws Exception {
    }

    protected void startService() throws Exception {
    }

    protected void stopService() throws Exception {
    }

    protected void destroyService() throws Exception {
    }
}
