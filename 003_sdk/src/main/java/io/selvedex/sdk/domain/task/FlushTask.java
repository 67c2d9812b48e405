package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;

/** Carries an engine reference to flush the event queue on {@link #execute()}. */
public final class FlushTask {
    private DomainService engine;

    public FlushTask(DomainService engine) {
        this.engine = engine;
    }

    /**
     * This always returns null, since Void carries no value.
     */
    public final Void execute() {
        engine.flushQueue();
        return null;
    }
}
