/*
 * Holds one raw event: its name, group, parameters, session figures and identifiers, plus a
 * creation time taken from the current UTC clock when the object is built.
 */
package io.selvedex.sdk.domain.event;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

public final class Event {
    public final String createdAt = CommonUtils.getCurrentUTCInDBFormat();
    public final String parentId;
    public final String eventName;
    public final String group;
    public final Map<String, Object> params;
    public final long sessionInterval;
    public final long sessionLength;
    /**
     * logId and sessionId stay mutable; every other field is fixed at construction.
     */
    public String logId;
    public String sessionId;

    /**
     * Generates a fresh logId and leaves both sessionId and parentId null.
     */
    public Event(String eventName,
                 String group,
                 Map<String, Object> params,
                 long sessionInterval,
                 long sessionLength) {
        this.parentId = null;
        this.logId = CommonUtils.randomUUIDWithCurrentTime();
        this.eventName = eventName;
        this.group = group;
        this.params = params;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        this.sessionId = null;
    }

    /**
     * Carries a session id and length, with no params and an interval of 0.
     */
    public Event(String eventName,
                 String group,
                 long sessionLength,
                 String sessionId) {
        this.parentId = null;
        this.logId = CommonUtils.randomUUIDWithCurrentTime();
        this.eventName = eventName;
        this.group = group;
        this.params = null;
        this.sessionInterval = 0;
        this.sessionLength = sessionLength;
        this.sessionId = sessionId;
    }

    /**
     * Restores an event with a known logId and parentId; both session numbers are set to 0.
     */
    public Event(String logId,
                 String parentId,
                 String eventName,
                 String group,
                 Map<String, Object> params,
                 String sessionId) {
        this.parentId = parentId;
        this.logId = logId;
        this.eventName = eventName;
        this.group = group;
        this.params = params;
        this.sessionInterval = 0;
        this.sessionLength = 0;
        this.sessionId = sessionId;
    }
}
