/*
 * Holds a registry, a deeplink validator and a public observer list, and forwards each Event to
 * the observers.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.event.DeeplinkValidator;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.event.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * 이벤트 상태 Update 통보
 * Observable 객체
 */
public final class EventNotifier {
    public DeeplinkValidator config;
    public DataRegistry prefs;
    public List<IObserver<Event>> observers;

    public EventNotifier(DataRegistry prefs, DeeplinkValidator config) {
        this.prefs = prefs;
        this.config = config;
        this.observers = new ArrayList<IObserver<Event>>();
    }

    /**
     * Calls update on each observer synchronously, on the caller's thread, in list order.
     */
    public final void notifyObservers(Event event) {
        for (IObserver<Event> o : this.observers) {
            o.update(event);
        }
    }
}
