/*
 * Holds one tracked event: namespace, action, optional params, timestamp and value, plus its id,
 * session, retry count, last attempt and creation time. One constructor takes every field. A
 * second sets retries and lastAttempt to zero. The third builds a new event whose id and creation
 * time come from the current clock.
 */
package io.selvedex.sdk.data;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

import javax.annotation.Nullable;

public class TrackedEvent {
    public final String namespace;
    public final String action;

    @Nullable
    public Map<String, Object> params;
    public final long timestamp;
    public final long value;
    public String eventId;
    public final String sessionId;
    /**
     * retries, lastAttempt, eventId, params and createdAt stay mutable; the other fields are fixed
     * at construction.
     */
    public long retries;
    public long lastAttempt;
    public String createdAt;

    public TrackedEvent(String eventId, String sessionId, String namespace, String action,
                        @Nullable Map<String, Object> params, long timestamp,
                        long value, long retries, long lastAttempt,
                        String createdAt) {
        CommonUtils.getCurrentUTCInDBFormat();
        this.sessionId = sessionId;
        this.eventId = eventId;
        this.namespace = namespace;
        this.action = action;
        this.params = params;
        this.timestamp = timestamp;
        this.value = value;
        this.retries = retries;
        this.lastAttempt = lastAttempt;
        this.createdAt = createdAt;
    }

    public TrackedEvent(String eventId, String sessionId, String namespace, String action,
                        @Nullable Map<String, Object> params, long timestamp,
                        long value, String createdAt) {
        CommonUtils.getCurrentUTCInDBFormat();
        this.sessionId = sessionId;
        this.eventId = eventId;
        this.namespace = namespace;
        this.action = action;
        this.params = params;
        this.timestamp = timestamp;
        this.value = value;
        this.retries = 0;
        this.lastAttempt = 0;
        this.createdAt = createdAt;
    }

    public TrackedEvent(String namespace, String action,
                        @Nullable Map<String, Object> params, long timestamp,
                        long value) {
        // One clock reading is passed to both randomUUIDWithCurrentTime and
        // getCurrentUTCInDBFormat, so the id and createdAt are derived from the same instant.
        long now = System.currentTimeMillis();
        CommonUtils.getCurrentUTCInDBFormat(now);
        // A new event starts with no session id, and with retries and lastAttempt at zero.
        this.sessionId = null;
        this.eventId = CommonUtils.randomUUIDWithCurrentTime(now);
        this.namespace = namespace;
        this.action = action;
        this.params = params;
        this.timestamp = timestamp;
        this.value = value;
        this.retries = 0;
        this.lastAttempt = 0;
        this.createdAt = CommonUtils.getCurrentUTCInDBFormat(now);
    }
}
