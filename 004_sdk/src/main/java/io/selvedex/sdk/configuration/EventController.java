/*
 * A singleton observer that hands each TrackedEvent to the controller of SelveDexRm.pushBridge.
 * While pushBridge is null, the event is dropped with a warning.
 */
package io.selvedex.sdk.configuration;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.data.TrackedEvent;

/**
 * Takes the events the in-app message views log (impressions and clicks) and hands each to the
 * running SDK's controller, which queues it as a LOG_EVENT command.
 */
public final class EventController implements IObserver<TrackedEvent> {

    private EventController() {
    }

    public static EventController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void update(TrackedEvent event) {
        if (SelveDexRm.pushBridge == null) {
            // Events are not buffered, so anything logged before the SDK starts is lost.
            AbxLog.w("EventController: SDK is not initialized, event " + event.action + " is dropped", true);
            return;
        }
        SelveDexRm.pushBridge.controller.dispatch(event);
    }

    static final class InstanceHolder {
        /**
         * The JVM initializes this holder once, on the first getInstance call, without explicit
         * locking.
         */
        private static final EventController INSTANCE = new EventController();
    }
}
