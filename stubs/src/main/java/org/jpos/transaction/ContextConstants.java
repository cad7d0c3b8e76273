// Stand-in for the host framework's well-known context keys.
package org.jpos.transaction;

public enum ContextConstants {
    TIMESTAMP, TXNNAME, REQUEST, RESPONSE, DESTINATION, LOGEVT, PROFILER
}
