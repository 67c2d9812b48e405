/*
 * Holds the state that its timer task FirstOpenTracker$1 reads and writes: the pending
 * daily-first-open flag, the last open date, the registry and the SdkController. It keeps
 * observers for the daily_first_open event and registers itself with LifecycleRegistry when
 * constructed.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.SessionApi;
import io.selvedex.sdk.component.LifecycleRegistry;
import io.selvedex.sdk.domain.SdkController;
import io.selvedex.sdk.domain.event.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Daily First Open 이벤트 처리
 */
public final class FirstOpenTracker implements SessionApi {
    /**
     * Null means the flag has not yet been loaded from prefs; the timer task loads it on its first
     * full run.
     */
    Boolean sendDailyFirstOpenEvent = null;
    DataRegistry prefs;
    String lastOpenDate = null;
    SdkController sessionManager;

    //Observable
    public List<IObserver<Event>> observers;

    public Timer timer;

    public FirstOpenTracker(DataRegistry prefs, SdkController sessionManager) {
        this.prefs = prefs;
        this.sessionManager = sessionManager;
        this.observers = new ArrayList<IObserver<Event>>();
        LifecycleRegistry.LifecycleRegistryHolder.getInstance().register(this);  // [OBSERVER] register
    }

    public final void notifyObservers(Event event) {
        for (IObserver<Event> o : this.observers) {
            o.update(event);
        }
    }

    /**
     * Cancels and clears the timer; a second call does nothing because of the null check.
     */
    @Override
    public final void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
