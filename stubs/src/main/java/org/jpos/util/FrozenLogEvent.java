// Stand-in for the host framework's frozen log event: the dump text and a copy of the payload at freeze time.
package org.jpos.util;

import java.io.PrintStream;

public class FrozenLogEvent extends LogEvent {
    private final String frozen;

    public FrozenLogEvent(LogEvent evt) {
        super(evt.getSource(), evt.getTag());
        frozen = evt.toString();
        getPayLoad().addAll(evt.getPayLoad());
    }

    @Override
    public void dump(PrintStream p, String indent) {
        p.print(frozen);
    }
}
