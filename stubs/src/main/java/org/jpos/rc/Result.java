// Stand-in for the host framework's transaction result: the failures recorded on a context.
package org.jpos.rc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jpos.transaction.TransactionParticipant;

public class Result implements Serializable {
    private final List<CMF> failures = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    public synchronized Result fail(CMF cmf, String source, String message) {
        failures.add(cmf);
        messages.add(cmf + " " + source + " " + message);
        return this;
    }

    public synchronized boolean hasFailures() {
        return !failures.isEmpty();
    }

    public synchronized boolean hasInhibit() {
        return failures.stream().anyMatch(CMF::inhibit);
    }

    /**
     * Gives plain ABORTED here, so a failing participant still joins for abort; jPOS's FAIL also
     * sets NO_JOIN and READONLY.
     */
    public int FAIL() {
        return TransactionParticipant.ABORTED;
    }

    public synchronized List<String> getFailures() {
        return new ArrayList<>(messages);
    }

    @Override
    public String toString() {
        return getFailures().toString();
    }
}
