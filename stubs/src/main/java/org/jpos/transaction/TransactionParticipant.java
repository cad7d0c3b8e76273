// Stand-in for the host framework's transaction participant and its result bits.
package org.jpos.transaction;

import java.io.Serializable;

public interface TransactionParticipant {
    int ABORTED = 0;
    int PREPARED = 1;
    int PAUSE = 4;
    int NO_JOIN = 0x40;
    int READONLY = 0x80;

    int prepare(long id, Serializable context);

    default void commit(long id, Serializable context) {
    }

    default void abort(long id, Serializable context) {
    }
}
