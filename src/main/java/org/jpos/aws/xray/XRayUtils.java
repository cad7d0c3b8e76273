/*
 * Reads and writes an X-Ray trace id in an ISO message at the field path from the
 * xray_trace_id_field property, which defaults to 113.51.
 */
package org.jpos.aws.xray;

import java.util.Optional;

import org.jpos.core.Environment;
import org.jpos.iso.ISOMsg;

public class XRayUtils {

    public static Optional<String> getTraceId(ISOMsg msg){
        String path = getTraceIdPath();
        // An absent field yields an empty Optional, not null.
        if(msg.hasField(path)){
            return Optional.of(msg.getString(path));
        }
        return Optional.empty();
    }

    private static String getTraceIdPath(){
        return Environment.get("${xray_trace_id_field:113.51}");
    }

    public static void persistTrace(ISOMsg source,String trace){
        // Overwrites any value already at that path.
        source.set(getTraceIdPath(),trace);
    }
}
