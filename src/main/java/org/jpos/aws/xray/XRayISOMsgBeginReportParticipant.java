/*
 * Opens a trace for the ISOMsg under the configured REQUEST key and, unless wrap-db is false, puts
 * an X-Ray-backed DB under "DB"; it doesn't join.
 */
package org.jpos.aws.xray;

import org.jpos.ee.DB;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;
import org.jpos.transaction.TxnSupport;

public class XRayISOMsgBeginReportParticipant extends TxnSupport {
    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        JPOSXRay.initTrace(ctx, cfg.get("segment_name", "jpos"), (ISOMsg) ctx.get(cfg.get("REQUEST", "REQUEST")));
        if (cfg.getBoolean("wrap-db",true)) {
            DB db = JPOSXRay.buildDB(ctx);
            ctx.put("DB", db);
        }
        return PREPARED | NO_JOIN | READONLY;
    }
}
