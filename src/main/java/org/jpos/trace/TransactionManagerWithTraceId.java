/*
 * Transaction manager that, when freezing a transaction's log event, first finishes the X-Ray
 * trace with a status taken from the context. For traced contexts it then returns a
 * FrozenTraceableLog holding the trace, an optionally pre-serialized payload, and the context map
 * plus profiler as extra data. Untraced contexts use the default freeze. The JSON writer comes
 * from the XML configuration and the freeze-payload flag from the property configuration, so both
 * must run before freeze.
 */
package org.jpos.trace;

import com.fasterxml.jackson.databind.JsonSerializable;

import io.netty.handler.codec.http.FullHttpResponse;

import java.io.Serializable;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;
import org.jpos.aws.xray.JPOSXRay;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.core.XmlConfigurable;
import org.jpos.iso.ISOMsg;
import org.jpos.logging.json.JsonLogEventWriter;
import org.jpos.qrest.Constants;
import org.jpos.qrest.Response;
import org.jpos.transaction.Context;
import org.jpos.transaction.TransactionManager;
import org.jpos.util.FrozenLogEvent;
import org.jpos.util.LogEvent;
import org.jpos.util.Profiler;

public class TransactionManagerWithTraceId extends TransactionManager implements XmlConfigurable {

  /**
   * Built in the XML setConfiguration; freeze uses it for every traced context.
   */
  private JsonLogEventWriter logWriter;
  /**
   * Defaults to true; when it is false the frozen log has no "log" field.
   */
  private boolean freezePayload;

  @Override
  protected FrozenLogEvent freeze(final Serializable ctx, final LogEvent evt, final Profiler prof) {
    Context context = (Context) ctx;
    final Object response = context.get("RESPONSE");
    final Object httpResponse = context.get(Constants.RESPONSE);
    // The trace is finished once: from the ISOMsg response first, then FullHttpResponse, then the
    // qrest Response, then 500 for a failed context that has an X-Ray trace.
    if (response instanceof ISOMsg) {
      JPOSXRay.finishTrace(context, (ISOMsg)response, prof);
    } else if (httpResponse instanceof FullHttpResponse) {
      JPOSXRay.finishTrace(context, ((FullHttpResponse) httpResponse).status().code(), prof);
    } else if (httpResponse instanceof  Response) {
      JPOSXRay.finishTrace(context, ((Response) httpResponse).status().code(), prof);
    } else if (context.getResult().hasFailures() && context.hasKey("XRAY_TRACE_ID")) {
      final int httpCode = context.getResult().hasFailures() ? 500 : 404;
      JPOSXRay.finishTrace(context, httpCode, prof);
    }
    // A Traceable context supplies its own id and instant. Otherwise the TRACE_ID key is used,
    // with the freeze time as the instant.
    if (ctx instanceof Traceable) {
      final Traceable trace = (Traceable)ctx;
      final JsonSerializable frozen = freezePayload ? logWriter.writeObject(evt.getPayLoad()) : null;
      final Map<String, Object> extra = new HashMap<>();
      extra.put("ctx", context.getMap());
      extra.put("prof", prof);
      return new FrozenTraceableLog(evt, frozen,
                                    new Traceable.SimpleTraceable(trace.getTraceId(), trace.createdAt()),
                                    logWriter.writeObject(extra));
    } else if (context.hasKey("TRACE_ID")) {
      final JsonSerializable frozen = freezePayload ? logWriter.writeObject(evt.getPayLoad()) : null;
      final Map<String, Object> extra = new HashMap<>();
      extra.put("ctx", context.getMap());
      extra.put("prof", prof);
      return new FrozenTraceableLog(evt, frozen,
              new Traceable.SimpleTraceable(context.get("TRACE_ID"), Instant.now()),
              logWriter.writeObject(extra));
    }
    return super.freeze(ctx, evt, prof);
  }


  @Override
  public void setConfiguration (Configuration cfg) throws ConfigurationException {
    super.setConfiguration (cfg);
    freezePayload = cfg.getBoolean("freeze-payload", true);
  }


  @Override
  public void setConfiguration(final Element e) throws ConfigurationException {
    logWriter = new JsonLogEventWriter();
    // Reads the frozen-handler child element. A null element configures the writer from an empty
    // element named default.
    if (e != null) {
      logWriter.setConfiguration(e.getChild("frozen-handler"));
    } else {
      logWriter.setConfiguration(new Element("default"));
    }
  }
}
