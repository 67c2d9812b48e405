package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;
import io.selvedex.sdk.domain.model.Event;

/** Carries an engine reference to handle a push event on {@link #execute(Event)}. */
public final class PushHandleTask {
    private DomainService engine;

    public PushHandleTask(DomainService engine) {
        this.engine = engine;
    }

    /**
     * The event is supplied on each call, so one task can handle many events. This always returns
     * null.
     */
    public final Void execute(Event event) {
        engine.handlePush(event);
        return null;
    }
}
