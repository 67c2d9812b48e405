package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;

/** Carries an engine reference to end the session on {@link #execute()}. */
public final class EndSessionTask {
    private DomainService engine;

    public EndSessionTask(DomainService engine) {
        this.engine = engine;
    }

    /**
     * This always returns null, since Void carries no value.
     */
    public final Void execute() {
        engine.endSession();
        return null;
    }
}
