/*
 * Holds an event id and the time of a notification. The constructor turns the epoch-millisecond
 * long into a Date, the getters return the public fields, and toString prints both values.
 */
package io.selvedex.sdk.ui.push.models;

import java.util.Date;

public class PushEvent {
    public int eventId;
    public Date notificationTime;

    public PushEvent(int eventId, long time) {
        this.eventId = eventId;
        notificationTime = new Date(time);
    }

    public int getEventId() {
        return eventId;
    }

    public Date getNotificationTime() {
        return notificationTime;
    }

    @Override
    public String toString() {
        return "PushEvent{" +
                "eventId=" + eventId +
                ", notificationTime=" + notificationTime +
                '}';
    }
}
