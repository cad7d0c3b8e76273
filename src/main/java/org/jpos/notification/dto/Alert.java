/*
 * Holds one alert raised by a component: the component name, its AlertCode and an optional
 * exception message.
 */
package org.jpos.notification.dto;

import org.jpos.notification.enums.AlertCode;

public class Alert {

    private String component;
    private AlertCode alertCode;
    private String exceptionMessage;

    /**
     * This constructor leaves the exception message null.
     */
    public Alert(String component, AlertCode alertCode) {
        this.component = component;
        this.alertCode = alertCode;
    }

    public Alert(String component, AlertCode alertCode, String exceptionMessage) {
        this.component = component;
        this.alertCode = alertCode;
        this.exceptionMessage = exceptionMessage;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public AlertCode getAlertCode() {
        return alertCode;
    }

    public void setAlertCode(AlertCode alertCode) {
        this.alertCode = alertCode;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }
}
