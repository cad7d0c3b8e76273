/*
 * Copies the current segment's trace header into the ISOMsg under the configured message key
 * (default REQUEST), without joining the transaction.
 */
package org.jpos.aws.xray;

import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;
import org.jpos.transaction.TxnSupport;

public class SetTraceToMessage extends TxnSupport {
    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        JPOSXRay.setTraceToISOMsg(ctx, ctx.get(cfg.get("message", "REQUEST")));
        return PREPARED|NO_JOIN;
    }
}
