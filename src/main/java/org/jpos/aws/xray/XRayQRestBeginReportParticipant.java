/*
 * Starts an X-Ray trace from the REST request in the context, named by segment_name (default
 * jpos-rest), and unless wrap-db is false stores a DB built for it under "DB".
 */
package org.jpos.aws.xray;

import io.netty.handler.codec.http.FullHttpRequest;

import org.jpos.ee.DB;
import org.jpos.qrest.Constants;
import org.jpos.transaction.Context;
import org.jpos.transaction.TxnSupport;

public class XRayQRestBeginReportParticipant extends TxnSupport {
    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        JPOSXRay.initTrace(ctx, cfg.get("segment_name", "jpos-rest"), (FullHttpRequest) ctx.get(Constants.REQUEST));

        if(cfg.getBoolean("wrap-db",true)){
            DB db = JPOSXRay.buildDB(ctx);
            ctx.put("DB",db);
        }
        // NO_JOIN keeps this participant out of the commit and abort phases.
        return PREPARED | READONLY | NO_JOIN;
    }
}
