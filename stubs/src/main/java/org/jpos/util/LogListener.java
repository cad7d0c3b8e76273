// Stand-in for the host framework's log listener: returns the event for the next one, or null to stop.
package org.jpos.util;

public interface LogListener {
    LogEvent log(LogEvent ev);
}
