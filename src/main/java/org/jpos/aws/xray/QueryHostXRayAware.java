/*
 * Runs a QueryHost exchange inside an X-Ray subsegment that hangs off the segment initTrace stored
 * in the Context. The subsegment is named after the value found under the configured destination
 * key. The outgoing ISOMsg receives a trace header pointing at this subsegment, and the response's
 * field 39 sets the subsegment's status plus error or fault flags. With continuations on, a paused
 * prepare leaves the subsegment stored in the Context under "__<target>__subsegment", and
 * responseReceived or expired later closes it. Problems are reported as Alert objects under the
 * ALERT key.
 */
package org.jpos.aws.xray;

import com.amazonaws.xray.AWSXRayRecorder;
import com.amazonaws.xray.entities.Namespace;
import com.amazonaws.xray.entities.Segment;
import com.amazonaws.xray.entities.Subsegment;
import com.amazonaws.xray.entities.SubsegmentImpl;
import com.amazonaws.xray.entities.TraceHeader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.BLException;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.rc.CMF;
import org.jpos.transaction.Context;
import org.jpos.transaction.ContextConstants;
import org.jpos.transaction.participant.QueryHost;
import org.jpos.util.Caller;

public class QueryHostXRayAware extends QueryHost {
    public static final String ALERT = "ALERT";
    private String requestName;
    private String responseName;
    private String destination;
    private boolean continuations;

    @Override
    public int prepare(long id, Serializable ser) {
        Context ctx = (Context) ser;
        try {
            Segment segment = ctx.get(XRayContextConstant.XRAY_SEGMENT);
            AWSXRayRecorder recorder = ctx.get(XRayContextConstant.XRAY_RECORDER);
            String target = ctx.get(destination, "query-host");
            // When the parent segment is not recording, a no-op subsegment keeps the rest of the
            // flow uniform.
            Subsegment subsegment = segment.isRecording() ? new SubsegmentImpl(recorder, target, segment)
                    : Subsegment.noOp(segment, recorder);
            subsegment.setParent(segment);
            segment.addSubsegment(subsegment);
            // The subsegment is stored only with continuations on, because only then can a paused
            // exchange finish in responseReceived or expired.
            if (continuations) {
                ctx.put("__" + target + "__subsegment", subsegment);
            }
            // The request header is written before super.prepare sends the message, and the
            // response is read after it returns; without continuations ctx.get(responseName) may
            // already hold the reply.
            return wrapHttpSupplier(ctx, subsegment, recorder,
                    () -> {
                        addRequestInformation(subsegment, ctx.get(requestName));
                        int response = super.prepare(id, ser);
                        addResponseInformation(ctx, subsegment, ctx.get(responseName));
                        return response;
                    });
        } catch (Exception e) {
            ctx.log(e);
            ctx.put(ALERT, new Alert(this.getClass().getName(), AlertCode.J09001, e.toString()));
            return ctx.getResult().fail(CMF.SYSTEM_ERROR, Caller.info(), e.getMessage()).FAIL();
        }
    }

    @Override
    public void responseReceived(ISOMsg resp, Object handBack) {
        Context ctx = (Context) handBack;
        AWSXRayRecorder recorder = ctx.get(XRayContextConstant.XRAY_RECORDER);
        String target = ctx.get(destination, "query-host");
        Subsegment subsegment = ctx.get("__" + target + "__subsegment");
        ctx.remove("__" + target + "__subsegment");
        addResponseInformation(ctx, subsegment, resp);
        recorder.endSubsegment(subsegment);
        super.responseReceived(resp, handBack);
    }
    @Override
    public void expired(Object handBack) {
        Context ctx = (Context) handBack;
        AWSXRayRecorder recorder = ctx.get(XRayContextConstant.XRAY_RECORDER);
        String target = ctx.get(destination, "query-host");
        Subsegment subsegment = ctx.get("__" + target + "__subsegment");
        ctx.remove("__" + target + "__subsegment");
        subsegment.setFault(true);
        recorder.endSubsegment(subsegment);
        ctx.put(ALERT, new Alert(this.getClass().getName(), AlertCode.J09002));
        super.expired(handBack);
    }
    /**
     * Marks the call as remote. When the subsegment should propagate, it writes a header into the
     * request whose parent id is this subsegment only when sampled, so a downstream service can
     * attach under it.
     */
    public static void addRequestInformation(Subsegment subsegment, ISOMsg request) throws ISOException {
        subsegment.setNamespace(Namespace.REMOTE.toString());
        Segment parentSegment = subsegment.getParentSegment();
        if (subsegment.shouldPropagate()) {
            TraceHeader header = new TraceHeader(parentSegment.getTraceId(),
                    parentSegment.isSampled() ? subsegment.getId() : null,
                    parentSegment.isSampled() ? TraceHeader.SampleDecision.SAMPLED
                            : TraceHeader.SampleDecision.NOT_SAMPLED);
            XRayUtils.persistTrace(request, header.toString());
        }
        Map<String, Object> requestInformation = new HashMap<>();
        requestInformation.put("url", JPOSXRay.mapToURL(request));
        requestInformation.put("method", "POST");
        subsegment.putHttp("request", requestInformation);
    }
    /**
     * A null response leaves the subsegment without a response status. Otherwise 4xx sets error
     * and alert J09003, and 5xx sets fault and alert J09004.
     */
    private void addResponseInformation(Context ctx, Subsegment subsegment, ISOMsg response) {
        if (response == null) {
            return;
        }
        int responseCode = JPOSXRay.mapToHttpCode(response.getString(39));
        Map<String, Object> responseAttributes = new HashMap<>();
        responseAttributes.put("status", responseCode);
        subsegment.putHttp("response", responseAttributes);
        if (responseCode / 100 == 4) {
            subsegment.setError(true);
            ctx.put(ALERT, new Alert(this.getClass().getName(), AlertCode.J09003));
        }
        if (responseCode / 100 == 5) {
            subsegment.setFault(true);
            ctx.put(ALERT, new Alert(this.getClass().getName(), AlertCode.J09004));
        }
    }

    /**
     * Runs the supplier and decides whether to end the subsegment. A normal return ends it unless
     * the PAUSE bit is set, and an exception always ends it after recording the exception, adds
     * alert J09005 and is rethrown. The initial value matters only when get() throws something
     * other than an Exception.
     */
    private Integer wrapHttpSupplier(Context ctx, Subsegment subsegment, AWSXRayRecorder recorder,
            IntegerSupplier<Integer> supplier) throws Exception {
        boolean shouldEnd = !continuations;
        try {
            int response = supplier.get();
            // the subsegment stays open while the transaction is paused
            shouldEnd = (response & PAUSE) != PAUSE;
            return response;
        } catch (Exception e) {
            shouldEnd = true;
            if (null != subsegment) {
                subsegment.addException(e);
            }
            ctx.put(ALERT, new Alert(this.getClass().getName(), AlertCode.J09005, e.toString()));
            throw e;
        } finally {
            if (null != subsegment && shouldEnd) {
                recorder.endSubsegment(subsegment);
            }
        }
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        requestName = cfg.get("request", ContextConstants.REQUEST.toString());
        responseName = cfg.get("response", ContextConstants.RESPONSE.toString());
        destination = cfg.get("destination", ContextConstants.DESTINATION.toString());
        continuations = cfg.getBoolean("continuations", true);
    }

    @FunctionalInterface
    public interface IntegerSupplier<R> {
        R get() throws ISOException, BLException;
    }
}
