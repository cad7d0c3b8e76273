/*
 * Starts an X-Ray trace keyed by the context's transaction name under segment_name (default jpos),
 * and unless wrap-db is false stores a DB built for it under "DB" for later participants.
 */
package org.jpos.aws.xray;

import org.jpos.ee.DB;
import org.jpos.transaction.Context;
import org.jpos.transaction.ContextConstants;
import org.jpos.transaction.TxnSupport;

public class XRayTxNameBeginReportParticipant extends TxnSupport {
    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        JPOSXRay.initTrace(ctx, cfg.get("segment_name", "jpos"), (String) ctx.get(ContextConstants.TXNNAME.name()));

        if(cfg.getBoolean("wrap-db",true)){
            DB db = JPOSXRay.buildDB(ctx);
            ctx.put("DB",db);
        }
        return PREPARED | READONLY | NO_JOIN;
    }
}
