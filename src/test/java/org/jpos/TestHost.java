/*
 * Sets up process-wide test state once, in the static initializer: a global X-Ray recorder whose
 * emitter parses each sent segment into SEGMENTS, and a listener on logger "Q2" that appends each
 * event to LOGGED. The recorder is installed the first time TestHost is touched, which is why
 * tests call reset() before processing. Both lists are static and shared by every test class, so
 * reset() also keeps cases apart.
 */
package org.jpos;

import com.amazonaws.xray.AWSXRay;
import com.amazonaws.xray.AWSXRayRecorderBuilder;
import com.amazonaws.xray.emitters.Emitter;
import com.amazonaws.xray.entities.Segment;
import com.amazonaws.xray.entities.Subsegment;
import com.amazonaws.xray.strategy.sampling.AllSamplingStrategy;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import java.io.StringReader;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jpos.core.Configurable;
import org.jpos.core.SimpleConfiguration;
import org.jpos.transaction.Context;
import org.jpos.transaction.TxnSupport;
import org.jpos.util.LogEvent;
import org.jpos.util.Logger;

/** What the host does for the tests: an X-Ray recorder keeping what it sends, configuration, and logger "Q2" captured. */
public final class TestHost {
  /**
   * These are thread-safe lists, so the emitter can add from whichever thread ends a segment while
   * a test reads.
   */
  public static final List<JsonNode> SEGMENTS = new CopyOnWriteArrayList<>();
  public static final List<LogEvent> LOGGED = new CopyOnWriteArrayList<>();

  static {
    AWSXRay.setGlobalRecorder(AWSXRayRecorderBuilder.standard()
        .withSamplingStrategy(new AllSamplingStrategy())
        .withEmitter(new Emitter() {
          @Override
          public boolean sendSegment(Segment segment) {
            try {
              // Tests read subsegments from inside the parent segment's JSON, which is why
              // sendSubsegment below only reports success.
              SEGMENTS.add(new ObjectMapper().readTree(segment.serialize()));
            } catch (Exception e) {
              // A segment that cannot be parsed surfaces as an unchecked exception from the
              // emitter.
              throw new IllegalStateException(e);
            }
            return true;
          }

          @Override
          public boolean sendSubsegment(Subsegment subsegment) {
            return true;
          }
        }).build());
    // The listener returns the event unchanged, so any listener after it still receives it.
    Logger.getLogger("Q2").addListener(ev -> {
      LOGGED.add(ev);
      return ev;
    });
  }

  private TestHost() {
  }

  public static void reset() {
    SEGMENTS.clear();
    LOGGED.clear();
  }

  /** Configures with name/value pairs. */
  public static <T extends Configurable> T configure(T target, String... nameValues) throws Exception {
    SimpleConfiguration cfg = new SimpleConfiguration();
    // Arguments are taken as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
    // on the last name.
    for (int i = 0; i < nameValues.length; i += 2) {
      cfg.put(nameValues[i], nameValues[i + 1]);
    }
    target.setConfiguration(cfg);
    return target;
  }

  public static Element xml(String xml) throws Exception {
    return new SAXBuilder().build(new StringReader(xml)).getRootElement();
  }

  /** A participant of the application: puts a value in the context. */
  public static TxnSupport putting(Object key, Object value) {
    return new TxnSupport() {
      @Override
      protected int doPrepare(long id, Context ctx) {
        ctx.put(key, value);
        // NO_JOIN keeps this participant out of the commit and abort phases.
        return PREPARED | READONLY | NO_JOIN;
      }
    };
  }
}
