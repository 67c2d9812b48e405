package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;

/** Holds a reference to the domain service. */
public final class EngineRef {
    /**
     * This field is final, so the holder always refers to the engine it was built with.
     */
    public final DomainService engine;

    public EngineRef(DomainService engine) {
        this.engine = engine;
    }
}
