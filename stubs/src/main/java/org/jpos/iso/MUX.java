// Stand-in for the host framework's multiplexer towards a remote host.
package org.jpos.iso;

public interface MUX {
    ISOMsg request(ISOMsg m, long timeout) throws ISOException;

    void request(ISOMsg m, long timeout, ISOResponseListener listener, Object handBack) throws ISOException;
}
