// Stand-in for the host framework's channel filter.
package org.jpos.iso;

import org.jpos.util.LogEvent;

public interface ISOFilter {
    ISOMsg filter(ISOChannel channel, ISOMsg m, LogEvent evt);
}
