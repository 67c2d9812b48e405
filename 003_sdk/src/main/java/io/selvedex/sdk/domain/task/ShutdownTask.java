package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;

/** Carries an engine reference to shut the engine down on {@link #execute()}. */
public final class ShutdownTask {
    private DomainService engine;

    public ShutdownTask(DomainService engine) {
        this.engine = engine;
    }

    /**
     * This always returns null, since Void carries no value.
     */
    public final Void execute() {
        engine.shutdown();
        return null;
    }
}
