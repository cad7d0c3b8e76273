/*
 * Holder of the values a transaction manager notification carries: the log source, the log event
 * payload, the transaction context and the profiler. TxnMgrNotificationDataSerializer turns it
 * into JSON.
 */
package org.jpos.notification.txnmgr.integration;

import java.io.Serializable;
import java.util.List;

import org.jpos.util.LogSource;
import org.jpos.util.Profiler;

public class TxnMgrNotificationData {

    private final LogSource source;
    private final List<Object> logs;
    private final Serializable context;
    private final Profiler profiler;

    public TxnMgrNotificationData(LogSource source, List<Object> logs, Serializable context, Profiler profiler) {
        this.source = source;
        // The payload list is stored as given, not copied, so later changes to it show through.
        this.logs = logs;
        this.context = context;
        this.profiler = profiler;
    }

    public List<Object> getLogs() {
        return logs;
    }

    public Serializable getContext() {
        return context;
    }

    public Profiler getProfiler() {
        return profiler;
    }

    public LogSource getSource() {
        return source;
    }
}
