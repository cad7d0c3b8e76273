// Stand-in for the host framework's participant that sends the context's request to a remote host
// through the MUX "mux." + destination, waiting for the answer or, with continuations, pausing.
package org.jpos.transaction.participant;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOResponseListener;
import org.jpos.iso.MUX;
import org.jpos.rc.CMF;
import org.jpos.transaction.Context;
import org.jpos.transaction.TxnSupport;
import org.jpos.util.Caller;
import org.jpos.util.NameRegistrar;

public class QueryHost extends TxnSupport implements ISOResponseListener {
    private String request;
    private String response;
    private String destination;
    private long timeout;
    private boolean continuations;

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        MUX mux;
        try {
            // Only looks the MUX up by name here; jPOS's QueryHost also checks that the MUX is
            // connected before it sends.
            mux = (MUX) NameRegistrar.get("mux." + ctx.getString(destination));
        } catch (NameRegistrar.NotFoundException e) {
            return ctx.getResult().fail(CMF.SYSTEM_ERROR, Caller.info(), "MUX not found: " + e.getMessage()).FAIL();
        }
        ISOMsg m = ctx.get(request);
        if (continuations) {
            mux.request(m, timeout, this, ctx);
            return PREPARED | PAUSE | READONLY;
        }
        ISOMsg resp = mux.request(m, timeout);
        if (resp == null) {
            return ctx.getResult().fail(CMF.SYSTEM_ERROR, Caller.info(), "no answer").FAIL();
        }
        ctx.put(response, resp);
        return PREPARED | READONLY;
    }

    @Override
    public void responseReceived(ISOMsg resp, Object handBack) {
        Context ctx = (Context) handBack;
        ctx.put(response, resp);
        ctx.resume();
    }

    @Override
    public void expired(Object handBack) {
        Context ctx = (Context) handBack;
        ctx.getResult().fail(CMF.SYSTEM_ERROR, Caller.info(), "expired");
        ctx.resume();
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        request = cfg.get("request", "REQUEST");
        response = cfg.get("response", "RESPONSE");
        destination = cfg.get("destination", "DESTINATION");
        timeout = cfg.getLong("timeout", 30000);
        continuations = cfg.getBoolean("continuations", true);
    }
}
