// Stand-in for the host framework's participant base: configuration and a prepare that logs a
// throw on the context and aborts.
package org.jpos.transaction;

import java.io.Serializable;

import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;

public class TxnSupport implements TransactionParticipant, Configurable {
    protected Configuration cfg;

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        this.cfg = cfg;
    }

    @Override
    public int prepare(long id, Serializable context) {
        Context ctx = (Context) context;
        try {
            return doPrepare(id, ctx);
        } catch (Exception e) {
            ctx.log(e);
            return ABORTED;
        }
    }

    protected int doPrepare(long id, Context ctx) throws Exception {
        return PREPARED | READONLY;
    }
}
