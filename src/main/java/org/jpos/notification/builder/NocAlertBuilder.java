/*
 * Collects a trace id, issuer, alert code and exception message through chained with* calls. build
 * then creates a NocAlert whose description, priority, origin and code are all read from the alert
 * code, and whose timestamp is the moment build runs.
 */
package org.jpos.notification.builder;

import java.time.Instant;
import java.util.Date;

import org.jpos.notification.dto.NocAlert;
import org.jpos.notification.enums.AlertCode;

public class NocAlertBuilder {
    private String traceId;
    private String issuer;
    private AlertCode alertCode;
    private String exceptionMessage;

    public NocAlertBuilder withTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public NocAlertBuilder withIssuer(String issuer) {
        this.issuer = issuer;
        return this;
    }

    public NocAlertBuilder withAlertCode(AlertCode alertCode) {
        this.alertCode = alertCode;
        return this;
    }

    public NocAlertBuilder withExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
        return this;
    }

    /**
     * withAlertCode must be called first, because a null alert code throws NullPointerException at
     * the first getter. The other three fields may stay null and are copied as they are.
     */
    public NocAlert build() {
        NocAlert nocAlert = new NocAlert();
        nocAlert.setDescription(alertCode.getMessage());
        nocAlert.setPriority(alertCode.getPriority());
        nocAlert.setOrigin(alertCode.getServiceName());
        nocAlert.setTraceId(traceId);
        nocAlert.setCode(alertCode.getCode());
        nocAlert.setTimestamp(Date.from(Instant.now()));
        nocAlert.setIssuer(issuer);
        nocAlert.setExceptionMessage(exceptionMessage);
        return nocAlert;
    }
}
