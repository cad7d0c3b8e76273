// Stand-in for the host framework's participant that cleans what a transaction leaves behind.
package org.jpos.transaction;

public abstract class ProtectDebugInfo extends TxnSupport implements AbortParticipant {
}
