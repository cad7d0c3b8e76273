// Stand-in for the host framework's ISO error.
package org.jpos.iso;

public class ISOException extends Exception {
    public ISOException(String message) {
        super(message);
    }
}
