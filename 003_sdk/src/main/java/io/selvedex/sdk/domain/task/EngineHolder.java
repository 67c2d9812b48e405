package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;

/**
 * Minimal task that holds a reference to the {@link DomainService}.
 */
public final class EngineHolder {

    /**
     * This field is public and non-final, so any code can replace the engine after construction.
     */
    public DomainService engine;

    public EngineHolder(DomainService engine) {
        this.engine = engine;
    }
}
