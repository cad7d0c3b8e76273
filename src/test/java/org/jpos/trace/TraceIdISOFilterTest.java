/*
 * Checks TraceIdISOFilter on a 0200 message. Incoming messages gain a trace id in 113.40 unless
 * one is already there, outgoing messages lose it, and an unknown type fails.
 */
package org.jpos.trace;

import static org.junit.jupiter.api.Assertions.*;

import org.jpos.core.SimpleConfiguration;
import org.jpos.iso.ISOMsg;
import org.junit.jupiter.api.Test;

class TraceIdISOFilterTest {

  private static ISOMsg msg(int direction) {
    ISOMsg m = new ISOMsg("0200");
    m.set(11, "000123");
    m.set(37, "412345678901");
    m.setDirection(direction);
    return m;
  }

  @Test
  void incomingGetsTraceIdOutgoingLosesIt() {
    TraceIdISOFilter filter = new TraceIdISOFilter();
    filter.setConfiguration(new SimpleConfiguration());
    // The id is digits, then fields 11 and 37, then a further part, all joined by hyphens.
    ISOMsg in = filter.filter(null, msg(ISOMsg.INCOMING), null);
    assertTrue(in.getString("113.40").matches("\\d+-000123-412345678901-.+"), in.getString("113.40"));

    ISOMsg kept = msg(ISOMsg.INCOMING);
    kept.set("113.40", "existing");
    assertEquals("existing", filter.filter(null, kept, null).getString("113.40"));

    ISOMsg out = msg(ISOMsg.OUTGOING);
    out.set("113.40", "existing");
    assertFalse(filter.filter(null, out, null).hasField("113.40"));
  }

  @Test
  void unknownTypeThrows() {
    TraceIdISOFilter filter = new TraceIdISOFilter();
    // The bad type is accepted at configuration time and fails only when filtering.
    filter.setConfiguration(new SimpleConfiguration().put("type", "unknown"));
    assertThrows(IllegalStateException.class, () -> filter.filter(null, msg(ISOMsg.INCOMING), null));
  }
}
