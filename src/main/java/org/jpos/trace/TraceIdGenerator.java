/*
 * Static helpers that build trace ids and keep them in ISO field 113.40: an id is read from or
 * made for a message, stored on it, and later unset. Generated ids join the current epoch millis,
 * message or random identifiers, and a per-process name.
 */
package org.jpos.trace;

import java.util.Date;
import java.util.Random;

import org.jpos.iso.ISOMsg;

public class TraceIdGenerator {

  final static Random random = new Random(System.currentTimeMillis());
  static final String TRACE_ID_PATH = "113.40";
  /**
   * Declared after random, so random is initialized before getUniqueName uses it. The value is
   * HOSTNAME when set, otherwise a random number below 10000, and it stays fixed for the class's
   * lifetime.
   */
  static final String UNIQUE_NAME = getUniqueName();

  private TraceIdGenerator() {
  }

  public static String generate(final ISOMsg msg, final String isoType) {
    if (msg == null) {
      return "invalid_msg";
    }
    if (msg.hasField(TRACE_ID_PATH)) {
      return msg.getString(TRACE_ID_PATH);
    }
    String traceId = null;
    // Only VISA and CMF are accepted, in any letter case. Any other type throws
    // IllegalStateException, but only after the existing-field check has failed.
    switch (isoType.toUpperCase()) {
    case "VISA":
    case "CMF":
      // A missing field 37 or 11 is replaced by a random number below 10,000,000. For example,
      // stan 000123 and rrn 456789012 on host h1 give "<millis>-000123-456789012-h1".
      final String rrn = msg.hasField("37") ? msg.getString("37") : Integer.toString(random.nextInt(10_000_000));
      final String stan = msg.hasField("11") ? msg.getString("11") : Integer.toString(random.nextInt(10_000_000));
      traceId = String.format("%d-%s-%s-%s", new Date().getTime(), stan, rrn, UNIQUE_NAME);
      break;
    default:
      throw new IllegalStateException(String.format("Unknown flavour of iso %s", isoType));
    }
    return traceId;
  }

  public static String generate(final String id) {
    // A null id is replaced by a random number below 10000, giving "<millis>-<id>-<name>".
    return String.format("%d-%s-%s", new Date().getTime(), id != null ? id : Integer.toString(random.nextInt(10_000)), UNIQUE_NAME);
  }

  public static void store(final ISOMsg msg, final String trace) {
    if (msg == null) {
      return;
    }
    msg.set(TRACE_ID_PATH, trace);
  }

  public static void cleanTraceId(final ISOMsg msg) {
    if (msg == null) {
      return;
    }
    msg.unset(TRACE_ID_PATH);
  }

  private static String getUniqueName() {
    final String env = System.getenv("HOSTNAME");
    if (env != null) {
      return env;
    }
    return Integer.toString(random.nextInt(10_000));
  }
}
