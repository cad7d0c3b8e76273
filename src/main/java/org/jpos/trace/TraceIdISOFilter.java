/*
 * Channel filter that stamps each incoming message with a trace id in field 113.40 and strips that
 * field from outgoing messages. New ids are built using the configured type, default CMF.
 */
package org.jpos.trace;

import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.iso.ISOChannel;
import org.jpos.iso.ISOFilter;
import org.jpos.iso.ISOMsg;
import org.jpos.util.LogEvent;

public class TraceIdISOFilter implements ISOFilter, Configurable {

  private String type;

  @Override
  public void setConfiguration(final Configuration cfg) {
    type = cfg.get("type", "CMF");
  }

  @Override
  public ISOMsg filter(final ISOChannel channel, final ISOMsg m, final LogEvent evt) {
    if (m.getDirection() == ISOMsg.INCOMING) {
      // An existing 113.40 value is kept, because generate returns it and store writes the same
      // value back.
      final String traceId = TraceIdGenerator.generate(m, type);
      TraceIdGenerator.store(m, traceId);
    }
    if (m.getDirection() == ISOMsg.OUTGOING) {
      TraceIdGenerator.cleanTraceId(m);
    }
    return m;
  }

}
