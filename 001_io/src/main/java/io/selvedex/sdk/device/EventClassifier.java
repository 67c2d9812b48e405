/*
 * Flags a small fixed set of SDK events for immediate sending.
 */
package io.selvedex.sdk.device;

import io.selvedex.sdk.domain.model.EventModel;

/**
 * Decides which events are sent at once instead of waiting for the upload timer: the session
 * start and end, and login and logout, whose callers wait for the server's answer.
 */
public class EventClassifier {

    public boolean isPriorityEvent(EventModel eventModel) {
        // A null model or any group other than exactly "abx" never counts, even when the name
        // matches: group "custom" with name "login" returns false.
        if (eventModel == null || !"abx".equals(eventModel.group)) {
            return false;
        }
        String eventName = eventModel.eventName;
        return "start_session".equals(eventName)
                || "end_session".equals(eventName)
                || "login".equals(eventName)
                || "logout".equals(eventName);
    }
}
