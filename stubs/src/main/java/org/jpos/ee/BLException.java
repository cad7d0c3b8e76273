// Stand-in for the host framework's business-logic error.
package org.jpos.ee;

public class BLException extends Exception {
    public BLException(String message) {
        super(message);
    }

    public String getDetailedMessage() {
        return getMessage();
    }
}
