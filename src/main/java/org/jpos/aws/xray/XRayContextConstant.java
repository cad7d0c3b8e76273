/*
 * Context keys under which the segment, the recorder and the response trace header string are
 * stored.
 */
package org.jpos.aws.xray;

public class XRayContextConstant {
    public static final String XRAY_SEGMENT = "XRAY_SEGMENT";
    public static final String XRAY_RECORDER = "XRAY_RECORDER";
    public static final String XRAY_TRACE_ID = "XRAY_TRACE_ID";
}
