/*
 * Holds one alert as a plain bean and writes it as JSON through a static mapper shared by all
 * instances. Jackson finds the properties through the getter and setter pairs, so each pair
 * becomes one JSON field.
 */
package org.jpos.notification.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;

public class NocAlert {

    /**
     * An ObjectMapper that is not reconfigured after creation can be shared across threads and
     * instances.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String description;
    private Priority priority;
    private String origin;
    private String traceId;
    private String code;
    /**
     * The default mapper writes this Date as a number of epoch milliseconds.
     */
    private Date timestamp;
    private String issuer;
    private String exceptionMessage;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    /**
     * Unset fields are written as null, and a property that cannot be serialized surfaces as a
     * JsonProcessingException.
     */
    public String toJsonString() throws JsonProcessingException {
        return MAPPER.writeValueAsString(this);
    }
}
