// Stand-in for the host framework's base channel: a channel that is a log source (a Log's logger and realm).
package org.jpos.iso;

import org.jpos.util.Log;

public class BaseChannel extends Log implements ISOChannel {
    public BaseChannel() {
        super(null, null);
    }
}
