/*
 * Carries one notification from a caller to a sender: a code, the originating component, a
 * NotificationType, a local timestamp and a payload of type T. Each setter returns this, so a
 * notification can be built in one chained expression, as NotificationSender.send does.
 */
package org.jpos.notification.core;

import java.time.LocalDateTime;

public class Notification<T> {
    private String code;
    private String component;
    private NotificationType type;
    /**
     * LocalDateTime holds no zone; NotificationToJsonConverter attaches the system default zone
     * when it formats this value.
     */
    private LocalDateTime timestamp;
    private T data;

    public String getCode() {
        return code;
    }

    public Notification<T> setCode(String code) {
        this.code = code;
        return this;
    }

    public String getComponent() {
        return component;
    }

    public Notification<T> setComponent(String component) {
        this.component = component;
        return this;
    }

    public NotificationType getType() {
        return type;
    }

    public Notification<T> setType(NotificationType type) {
        this.type = type;
        return this;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public Notification<T> setTimestamp(LocalDateTime timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public T getData() {
        return data;
    }

    public Notification<T> setData(T data) {
        this.data = data;
        return this;
    }
}
