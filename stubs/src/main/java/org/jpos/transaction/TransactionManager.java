// Stand-in for the host framework's transaction manager: runs a context through the participants
// handed in by the host, then logs the frozen event.
package org.jpos.transaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jpos.q2.QBeanSupport;
import org.jpos.util.FrozenLogEvent;
import org.jpos.util.LogEvent;
import org.jpos.util.Logger;
import org.jpos.util.Profiler;

public class TransactionManager extends QBeanSupport {
    private final List<TransactionParticipant> participants = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong();

    public void addParticipant(TransactionParticipant participant) {
        participants.add(participant);
    }

    /**
     * Runs the whole transaction in the calling thread and blocks that thread on PAUSE, unlike
     * jPOS's TransactionManager, which takes contexts from a queue, runs them on its own session
     * threads and resumes paused ones later.
     */
    public void process(Context ctx) throws InterruptedException {
        long id = ids.incrementAndGet();
        ctx.put(ContextConstants.TIMESTAMP.toString(), new Date());
        Profiler prof = new Profiler();
        ctx.put(ContextConstants.PROFILER.toString(), prof);
        LogEvent evt = ctx.getLogEvent();
        List<TransactionParticipant> joined = new ArrayList<>();
        boolean aborted = false;
        for (TransactionParticipant p : participants) {
            int rc;
            String method = aborted ? "prepareForAbort" : "prepare";
            if (!aborted) {
                rc = p.prepare(id, ctx);
            } else if (p instanceof AbortParticipant) {
                rc = ((AbortParticipant) p).prepareForAbort(id, ctx);
            } else {
                continue;
            }
            if ((rc & TransactionParticipant.PAUSE) != 0) {
                ctx.awaitResume();
            }
            aborted |= (rc & TransactionParticipant.PREPARED) == 0;
            record(evt, prof, p, method, (rc & TransactionParticipant.PREPARED) != 0 ? "PREPARED" : "ABORTED");
            if ((rc & TransactionParticipant.NO_JOIN) == 0) {
                joined.add(p);
            }
        }
        for (TransactionParticipant p : joined) {
            if (aborted) {
                p.abort(id, ctx);
            } else {
                p.commit(id, ctx);
            }
            record(evt, prof, p, aborted ? "abort" : "commit", aborted ? "ABORTED" : "COMMITTED");
        }
        evt.addMessage(String.format("id=%d, name=%s, status=%s, elapsed=%d",
                id, getName(), aborted ? "ABORTED" : "COMMITTED", prof.getElapsedInMillis()));
        evt.setSource(getLog());
        Logger.log(freeze(ctx, evt, prof));
    }

    private static void record(LogEvent evt, Profiler prof, TransactionParticipant p, String method, String result) {
        String name = p.getClass().getSimpleName();
        prof.checkPoint(result + ":" + name + ":" + method);
        evt.addMessage(method + ": " + name + " " + result);
    }

    protected FrozenLogEvent freeze(Serializable context, LogEvent evt, Profiler prof) {
        return new FrozenLogEvent(evt);
    }
}
