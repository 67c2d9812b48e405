/*
 * Bundles a queue of event models under a package id drawn from a random UUID at construction, so
 * two packages built from the same queue still get different ids.
 */
package io.selvedex.sdk.data;

import io.selvedex.sdk.domain.model.EventModel;

import java.util.Queue;
import java.util.UUID;

public class EventPackage {
    public final Queue<EventModel> eventModels;
    public final String packageId;

    public EventPackage(Queue<EventModel> eventModels) {
        this.eventModels = eventModels;
        this.packageId = UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        return "EventPackage{" +
                "eventModels=" + eventModels +
                ", packageId='" + packageId + '\'' +
                '}';
    }
}
