/*
 * Transaction participant that sends a NOC alert when the context holds an ALERT entry, whether
 * the transaction commits or aborts.
 */
package org.jpos.notification.txnmgr.integration;

import java.io.Serializable;

import org.jpos.notification.builder.NocAlertBuilder;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.dto.NocAlert;
import org.jpos.notification.helper.ELKNotificationHelper;
import org.jpos.transaction.AbortParticipant;
import org.jpos.transaction.Context;
import org.jpos.transaction.TxnSupport;

public class AlertParticipant extends TxnSupport implements AbortParticipant {

    @Override
    public int prepare(long id, Serializable context) {
        Context ctx = (Context) context;
        Alert alert = ctx.get("ALERT");
        if (alert == null) {
            // Without an alert the participant does not join, so the transaction manager skips its
            // commit and abort calls, and sendAlert never reads a missing alert.
            return PREPARED | NO_JOIN;
        }
        return PREPARED | READONLY;
    }

    @Override
    public int prepareForAbort(long id, Serializable context) {
        // Aborting transactions are joined on the same terms, so alerts are sent for them too.
        return prepare(id, context);
    }

    @Override
    public void commit(long id, Serializable context) {
        sendAlert(context);
    }

    @Override
    public void abort(long id, Serializable context) {
        sendAlert(context);
    }

    private void sendAlert(Serializable context) {
        Context ctx = (Context) context;
        Alert alert = ctx.get("ALERT");

        // Unlike the helper's Alert overload, this build also adds the context's TRACE_ID.
        NocAlert nocAlert = new NocAlertBuilder()
                .withAlertCode(alert.getAlertCode())
                .withTraceId(ctx.getString("TRACE_ID"))
                .withExceptionMessage(alert.getExceptionMessage())
                .build();

        ELKNotificationHelper.send(alert.getComponent(), nocAlert);
    }
}
