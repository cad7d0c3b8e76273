// Stand-in for the host framework's listener of asynchronous answers.
package org.jpos.iso;

public interface ISOResponseListener {
    void responseReceived(ISOMsg resp, Object handBack);

    void expired(Object handBack);
}
