/*
 * Starts, enriches and closes AWS X-Ray segments for jPOS transactions, and keeps the segment, the
 * recorder and the response trace header string in the transaction Context between the begin and
 * end calls. Each initTrace overload (plain URL, ISOMsg or Netty HTTP request) takes the sampling
 * decision from an incoming trace header or the recorder's sampling strategy, then opens a
 * sampled, forced-unsampled or no-op segment. Either finishTrace overload must run later on the
 * same Context: it maps the outcome to an HTTP-style status, turns profiler events into
 * back-to-back subsegments, then ends and sends the segment.
 */
package org.jpos.aws.xray;

import com.amazonaws.xray.AWSXRay;
import com.amazonaws.xray.AWSXRayRecorder;
import com.amazonaws.xray.entities.Segment;
import com.amazonaws.xray.entities.Subsegment;
import com.amazonaws.xray.entities.SubsegmentImpl;
import com.amazonaws.xray.entities.TraceHeader;
import com.amazonaws.xray.entities.TraceID;
import com.amazonaws.xray.strategy.sampling.SamplingRequest;
import com.amazonaws.xray.strategy.sampling.SamplingResponse;
import com.amazonaws.xray.strategy.sampling.SamplingStrategy;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.util.AsciiString;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jpos.ee.DB;
import org.jpos.ee.XRayDB;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.rc.CMF;
import org.jpos.rc.Result;
import org.jpos.transaction.Context;
import org.jpos.transaction.ContextConstants;
import org.jpos.util.Profiler;
import org.jpos.util.ProfilerHelper;

public class JPOSXRay {
    /**
     * Begins a segment for a caller that supplies only a URL; the sampling rule is matched against
     * the context's TXNNAME, or the URL when TXNNAME is absent.
     */
    public static Context initTrace(Context context, String segmentName, String url) throws ISOException {
        AWSXRayRecorder recorder = AWSXRay.getGlobalRecorder();
        // No header is read in this overload, so the decision always comes from the sampling
        // strategy and the recorder starts a new trace id.
        Optional<TraceHeader> incomingHeader = Optional.empty();
        SamplingStrategy samplingStrategy = recorder.getSamplingStrategy();
        SamplingResponse samplingResponse = fromSamplingStrategy(recorder, segmentName, context.getString("TXNNAME", url));
        TraceHeader.SampleDecision sampleDecision = incomingHeader.map(TraceHeader::getSampled) //
                .orElseGet(() -> getSampleDecision(samplingResponse));
        // REQUESTED and UNKNOWN carry no final answer, so they fall back to the strategy's
        // verdict; only SAMPLED or NOT_SAMPLED goes on past this point.
        if (TraceHeader.SampleDecision.REQUESTED.equals(sampleDecision) || TraceHeader.SampleDecision.UNKNOWN.equals(sampleDecision)) {
            sampleDecision = getSampleDecision(samplingResponse);
        }
        TraceID traceId = null;
        String parentId = null;
        if (incomingHeader.isPresent()) {
            TraceHeader header = incomingHeader.get();
            traceId = header.getRootTraceId();
            parentId = header.getParentId();
        }
        Segment created;
        if (TraceHeader.SampleDecision.SAMPLED.equals(sampleDecision)) {
            created = null != traceId ? recorder.beginSegment(segmentName, traceId, parentId) :
                    recorder.beginSegment(segmentName);
            // The matched sampling rule name is copied only onto sampled segments.
            if (samplingResponse.getRuleName().isPresent()) {
                created.setRuleName(samplingResponse.getRuleName().get());
            }
        } else {
            // When the strategy supports forced sampling, a real segment is still created but
            // marked unsampled, so later code can still work with a full segment.
            if (samplingStrategy.isForcedSamplingSupported()) {
                created = null != traceId ? recorder.beginSegment(segmentName, traceId, parentId) :
                        recorder.beginSegment(segmentName);
                created.setSampled(false);
            } else {
                // Otherwise a no-op segment keeps the trace id without recording anything.
                created = null != traceId ? recorder.beginNoOpSegment(traceId) : recorder.beginNoOpSegment();
            }
        }

        Map<String, Object> requestAttributes = new HashMap<>();
        requestAttributes.put("url", url);
        requestAttributes.put("method", "POST");
        created.putHttp("request", requestAttributes);
        TraceHeader responseHeader;
        // A sampled flag is echoed back only when the caller asked with REQUESTED; in every other
        // case the response header carries just the trace id.
        if (incomingHeader.isPresent()) {
            responseHeader = new TraceHeader(created.getTraceId());
            if (TraceHeader.SampleDecision.REQUESTED == incomingHeader.get().getSampled()) {
                responseHeader.setSampled(created.isSampled() ? TraceHeader.SampleDecision.SAMPLED : TraceHeader.SampleDecision.NOT_SAMPLED);
            }
        } else {

            responseHeader = new TraceHeader(created.getTraceId());
        }
        // finishTrace, buildDB and setTraceToISOMsg read these three keys, so they work only after
        // an initTrace has run on this Context.
        context.put(XRayContextConstant.XRAY_SEGMENT, created);
        context.put(XRayContextConstant.XRAY_RECORDER, recorder);
        context.put(XRayContextConstant.XRAY_TRACE_ID, responseHeader.toString());
        return context;
    }
    /**
     * ISOMsg variant: the request's trace header is read from the message, and the URL is built by
     * mapToURL from the MTI and field 3.
     */
    public static Context initTrace(Context context, String segmentName, ISOMsg source) throws ISOException {
        AWSXRayRecorder recorder = AWSXRay.getGlobalRecorder();
        Optional<TraceHeader> incomingHeader = getTraceHeader(source);
        SamplingStrategy samplingStrategy = recorder.getSamplingStrategy();
        SamplingResponse samplingResponse = fromSamplingStrategy(recorder, segmentName, context.getString("TXNNAME", mapToURL(source)));
        TraceHeader.SampleDecision sampleDecision = incomingHeader.map(TraceHeader::getSampled) //
                .orElseGet(() -> getSampleDecision(samplingResponse));
        if (TraceHeader.SampleDecision.REQUESTED.equals(sampleDecision) || TraceHeader.SampleDecision.UNKNOWN.equals(sampleDecision)) {
            sampleDecision = getSampleDecision(samplingResponse);
        }
        TraceID traceId = null;
        String parentId = null;
        if (incomingHeader.isPresent()) {
            TraceHeader header = incomingHeader.get();
            traceId = header.getRootTraceId();
            parentId = header.getParentId();
        }
        Segment created;
        if (TraceHeader.SampleDecision.SAMPLED.equals(sampleDecision)) {
            created = null != traceId ? recorder.beginSegment(segmentName, traceId, parentId) :
                    recorder.beginSegment(segmentName);
            if (samplingResponse.getRuleName().isPresent()) {
                created.setRuleName(samplingResponse.getRuleName().get());
            }
        } else {
            if (samplingStrategy.isForcedSamplingSupported()) {
                created = null != traceId ? recorder.beginSegment(segmentName, traceId, parentId) :
                        recorder.beginSegment(segmentName);
                created.setSampled(false);
            } else {
                created = null != traceId ? recorder.beginNoOpSegment(traceId) : recorder.beginNoOpSegment();
            }
        }

        Map<String, Object> requestAttributes = new HashMap<>();
        requestAttributes.put("url", mapToURL(source));
        requestAttributes.put("method", "POST");
        created.putHttp("request", requestAttributes);
        TraceHeader responseHeader;
        if (incomingHeader.isPresent()) {
            responseHeader = new TraceHeader(created.getTraceId());
            if (TraceHeader.SampleDecision.REQUESTED == incomingHeader.get().getSampled()) {
                responseHeader.setSampled(created.isSampled() ? TraceHeader.SampleDecision.SAMPLED : TraceHeader.SampleDecision.NOT_SAMPLED);
            }
        } else {

            responseHeader = new TraceHeader(created.getTraceId());
        }
        // Writes the response trace header back into the source message, so the same message
        // carries the trace downstream.
        XRayUtils.persistTrace(source, responseHeader.toString());
        context.put(XRayContextConstant.XRAY_SEGMENT, created);
        context.put(XRayContextConstant.XRAY_RECORDER, recorder);
        context.put(XRayContextConstant.XRAY_TRACE_ID, responseHeader.toString());
        return context;
    }
    /**
     * Closes a segment that an initTrace opened. The status comes from field 39 of the response,
     * and the transaction Result can add error or fault flags on top of it. If no segment is
     * stored, it returns without doing anything.
     */
    public static void finishTrace(Context context, ISOMsg response, Profiler prof) {
        AWSXRayRecorder recorder = context.get(XRayContextConstant.XRAY_RECORDER);
        Segment segment = context.get(XRayContextConstant.XRAY_SEGMENT);
        if (null == segment) return;
        Map<String, Object> responseAttributes = new HashMap<>();
        String rc = response.getString(39);
        int httpResultCode = mapToHttpCode(rc);
        // Only the hundreds digit matters: 4xx sets error and 5xx sets fault. For example 500 /
        // 100 = 5, which gives fault, and 200 / 100 = 2 falls to default.
        switch (httpResultCode / 100) {
            case 4:
                segment.setError(true);
                break;
            default:
                break;
            case 5:
                segment.setFault(true);
        }
        Result result = context.getResult();
        // Failures and inhibit are checked separately from the status, so a 200 can still be
        // flagged as an error or a fault.
        if (result.hasFailures()) {
            segment.setError(true);
        }
        if (result.hasInhibit()) {
            segment.setFault(true);
        }
        responseAttributes.put("status", httpResultCode);
        mapProfilerToSegments(context, recorder, segment, prof);
        segment.putHttp("response", responseAttributes);
        segment.putMetadata("rc", response.getString(39));
        segment.putMetadata("result", context.getResult());
        // The segment is sent only while it is recording and only when end() reports true;
        // unsampled and no-op segments are dropped here.
        if (segment.isRecording() && segment.end()) {
            recorder.sendSegment(segment);
        }
    }
    /**
     * Maps an ISO response code to an HTTP-style status. A code that resolves to a CMF value never
     * yields 200: internal, system, transaction and database errors, and codes whose CMF value
     * inhibits, give 500, and every other CMF value gives 400. A code with no CMF value gives 200
     * only for "00", "10" or "85", and 400 otherwise.
     */
    public static int mapToHttpCode(String rc) {
        final CMF cmfResult = CMF.fromIsoString(rc);
        if (cmfResult != null) {
            if (Arrays.asList(CMF.INTERNAL_ERROR,
                    CMF.SYSTEM_ERROR_DB,
                    CMF.SYSTEM_ERROR,
                    CMF.SYSTEM_ERROR_TXN,
                    CMF.DATABASE_ERROR).contains(cmfResult)) {
                return 500;
            }
            if (cmfResult.inhibit()) {
                return 500;
            }
            return 400;
        } else {
            if (Arrays.asList("00", "10", "85").contains(rc)) {
                return 200;
            } else {
                return 400;
            }
        }
    }
    /**
     * Stamps the segment's trace id into the target message; a Context without a segment makes
     * segment.getTraceId() throw.
     */
    public static void setTraceToISOMsg(Context context, ISOMsg target) {
        Segment segment = context.get(XRayContextConstant.XRAY_SEGMENT);
        XRayUtils.persistTrace(target, new TraceHeader(segment.getTraceId()).toString());
    }
    /**
     * HTTP variant: it also records the user agent and the forwarded client address, and the
     * sampling request uses the Host header, the URI and the real method.
     */
    public static Context initTrace(Context context, String segmentName, FullHttpRequest request) {
        AWSXRayRecorder recorder = AWSXRay.getGlobalRecorder();
        // With a null request nothing is stored, so a later finishTrace finds no segment and
        // returns without effect.
        if (request == null) {
            return context;
        }
        Optional<TraceHeader> incomingHeader = getTraceHeader(request);
        SamplingStrategy samplingStrategy = recorder.getSamplingStrategy();
        SamplingResponse samplingResponse = fromSamplingStrategy(request, segmentName, recorder);
        TraceHeader.SampleDecision sampleDecision = incomingHeader.isPresent() ?
                incomingHeader.get().getSampled() :
                getSampleDecision(samplingResponse);
        if (TraceHeader.SampleDecision.REQUESTED.equals(sampleDecision) ||
                TraceHeader.SampleDecision.UNKNOWN.equals(sampleDecision)) {
            sampleDecision = getSampleDecision(samplingResponse);
        }

        TraceID traceId = null;
        String parentId = null;
        if (incomingHeader.isPresent()) {
            TraceHeader header = incomingHeader.get();
            traceId = header.getRootTraceId();
            parentId = header.getParentId();
        }
        Segment created;
        if (TraceHeader.SampleDecision.SAMPLED.equals(sampleDecision)) {
            created = null != traceId ? recorder.beginSegment(segmentName, traceId, parentId) :
                    recorder.beginSegment(segmentName);
            if (samplingResponse.getRuleName().isPresent()) {
                created.setRuleName(samplingResponse.getRuleName().get());
            }
        } else {
            if (samplingStrategy.isForcedSamplingSupported()) {
                created = null != traceId ? recorder.beginSegment(segmentName, traceId, parentId) :
                        recorder.beginSegment(segmentName);
                created.setSampled(false);
            } else {
                created = null != traceId ? recorder.beginNoOpSegment(traceId) : recorder.beginNoOpSegment();
            }
        }

        Map<String, Object> requestAttributes = new HashMap<>();
        requestAttributes.put("url", request.uri());
        requestAttributes.put("method", request.method().toString());
        Optional<String> userAgent = getHeader(request, HttpHeaderNames.USER_AGENT);
        if (userAgent.isPresent()) {
            requestAttributes.put("user_agent", userAgent.get());
        }
        // The raw X-Forwarded-For value is stored as the client IP, and the x_forwarded_for flag
        // marks that it came from that header.
        Optional<String> xForwardedFor = getHeader(request, AsciiString.cached("X-Forwarded-For"));
        if (xForwardedFor.isPresent()) {
            requestAttributes.put("client_ip", xForwardedFor.get());
            requestAttributes.put("x_forwarded_for", true);
        }
        created.putHttp("request", requestAttributes);
        TraceHeader responseHeader;
        if (incomingHeader.isPresent()) {
            responseHeader = new TraceHeader(created.getTraceId());
            if (TraceHeader.SampleDecision.REQUESTED == incomingHeader.get().getSampled()) {
                responseHeader.setSampled(created.isSampled() ? TraceHeader.SampleDecision.SAMPLED : TraceHeader.SampleDecision.NOT_SAMPLED);
            }
        } else {

            responseHeader = new TraceHeader(created.getTraceId());
        }
        context.put(XRayContextConstant.XRAY_SEGMENT, created);
        context.put(XRayContextConstant.XRAY_RECORDER, recorder);
        context.put(XRayContextConstant.XRAY_TRACE_ID, responseHeader.toString());
        return context;
    }

    /**
     * Closes a segment using an HTTP status chosen by the caller. For example 429 sets both error
     * and throttle, 404 sets only error and 503 sets fault.
     */
    public static void finishTrace(Context context, int httpStatus, Profiler prof){
        AWSXRayRecorder recorder = context.get(XRayContextConstant.XRAY_RECORDER);
        Segment segment = context.get(XRayContextConstant.XRAY_SEGMENT);
        if (null == segment) return;
        HashMap<String, Object> responseAttributes = new HashMap<>();
        switch (httpStatus / 100) {
            case 4:
                segment.setError(true);
                if (httpStatus == 429) {
                    segment.setThrottle(true);
                }
                break;
            case 5:
                segment.setFault(true);
                break;
            default:
                break;
        }
        responseAttributes.put("status", httpStatus);
        mapProfilerToSegments(context, recorder, segment, prof);
        segment.putHttp("response", responseAttributes);
        if (segment.isRecording() && segment.end()) {
            recorder.sendSegment(segment);
        }
    }

    /**
     * Turns each profiler event into a subsegment, laid end to end from one start time. It uses
     * the given profiler, or the context's profiler when null.
     */
    private static void mapProfilerToSegments(Context context, AWSXRayRecorder recorder, Segment segment, Profiler prof) {
        Profiler profiler = prof == null ? context.getProfiler() : prof;
        double start;
        // X-Ray times are epoch seconds, so the context timestamp in milliseconds is divided by
        // 1000.0.
        if (context.hasKey(ContextConstants.TIMESTAMP)) {
            Date ctxTimestamp = context.get(ContextConstants.TIMESTAMP);
            start = ctxTimestamp.getTime() / 1000.0;
        } else {
            // This is the nanoseconds elapsed since the profiler started, despite its name.
            // Subtracting it from the wall clock gives the start time; for example, 2,000,000,000
            // ns elapsed at 5000 ms wall clock gives (5000 - 2000) / 1000 = 3.0 s.
            long profilerStarted = System.nanoTime() - ProfilerHelper.getStart(profiler);
            start = (double) (System.currentTimeMillis() - TimeUnit.NANOSECONDS.toMillis(profilerStarted)) / 1000;
        }
        for (Profiler.Entry event : profiler.getEvents().values()) {
            Subsegment profSegment = new SubsegmentImpl(recorder, event.getEventName(), segment);
            profSegment.setParent(segment);
            profSegment.setStartTime(start);
            // Durations are divided by 1000.0 into seconds, and each event starts where the
            // previous one ended. For example, from 3.0 s with events of 250 and 100, the
            // subsegments span 3.0 to 3.25 and 3.25 to 3.35.
            double endTime = start + event.getDuration() / 1000.0;
            // end the subsegment first, then overwrite its end time with the profiled one
            profSegment.end();
            profSegment.setEndTime(endTime);
            segment.addSubsegment(profSegment);
            start = endTime;
        }
    }

    /**
     * Builds a DB bound to this Context's recorder and segment, so initTrace has to run first.
     */
    public static DB buildDB(Context context) {
        AWSXRayRecorder recorder = context.get(XRayContextConstant.XRAY_RECORDER);
        Segment segment = context.get(XRayContextConstant.XRAY_SEGMENT);
        return new XRayDB(recorder, segment);
    }
    private static Optional<TraceHeader> getTraceHeader(ISOMsg request) {
        return XRayUtils.getTraceId(request).map(TraceHeader::fromString);
    }

    /**
     * ISO sampling request: the host is null, the method is always "POST" and the transaction name
     * stands in as the URL.
     */
    private static SamplingResponse fromSamplingStrategy(AWSXRayRecorder recorder, String segment, String txName) {
        SamplingRequest samplingRequest = new SamplingRequest(segment, null, txName, "POST", recorder.getOrigin());
        return recorder.getSamplingStrategy().shouldTrace(samplingRequest);
    }
    private static SamplingResponse fromSamplingStrategy(FullHttpRequest request, String segment, AWSXRayRecorder recorder) {
        SamplingRequest samplingRequest = new SamplingRequest(segment, getHeader(request, HttpHeaderNames.HOST).orElse(null), request.uri(), request.method().toString(), recorder.getOrigin());
        return recorder.getSamplingStrategy().shouldTrace(samplingRequest);
    }

    /**
     * Joins the MTI and field 3 with a slash; for example, MTI "0200" with field 3 "000000" gives
     * "0200/000000".
     */
    public static String mapToURL(ISOMsg message) throws ISOException {
        return String.join("/", Arrays.asList(message.getMTI(), message.getString(3)));
    }

    /**
     * Reduces the strategy's boolean verdict to one of the two final decisions.
     */
    private static TraceHeader.SampleDecision getSampleDecision(SamplingResponse sample) {
        if (sample.isSampled()) {
            return TraceHeader.SampleDecision.SAMPLED;
        }
        return TraceHeader.SampleDecision.NOT_SAMPLED;
    }

    /**
     * Parses the X-Amzn-Trace-Id header, and returns empty when the header is absent.
     */
    private static Optional<TraceHeader> getTraceHeader(FullHttpRequest request) {
        String traceHeaderString = request.headers().get("X-Amzn-Trace-Id");
        if (null != traceHeaderString) {
            return Optional.of(TraceHeader.fromString(traceHeaderString));
        }
        return Optional.empty();
    }
    private static Optional<String> getHeader(FullHttpRequest request, AsciiString headerName) {
        return Optional.ofNullable(request.headers().get(headerName));
    }
}
