/*
 * An immutable trigger record. toString prints all three fields and quotes the two strings, for
 * example DfnIAMTrigger{type='event', eventName='purchase', priority=1}.
 */
package io.selvedex.sdk.domain.model;

/**
 * One trigger of an in-app message campaign: its type, the event name that fires it and its
 * priority.
 */
public class DfnIAMTrigger {
    public final String type;
    public final String eventName;
    public final int priority;

    public DfnIAMTrigger(String type, String eventName, int priority) {
        this.type = type;
        this.eventName = eventName;
        this.priority = priority;
    }

    @Override
    public String toString() {
        return "DfnIAMTrigger{" +
                "type='" + type + '\'' +
                ", eventName='" + eventName + '\'' +
                ", priority=" + priority +
                '}';
    }
}
