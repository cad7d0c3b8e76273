// Stand-in for the host framework's participant that is also prepared once the transaction aborts.
package org.jpos.transaction;

import java.io.Serializable;

public interface AbortParticipant extends TransactionParticipant {
    int prepareForAbort(long id, Serializable context);
}
