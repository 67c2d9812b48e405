package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;

/** Holds a reference to the domain service. */
public final class RecordHolder {
    /**
     * This field is public and non-final, so any code can replace the engine after construction.
     */
    public DomainService engine;

    public RecordHolder(DomainService engine) {
        this.engine = engine;
    }
}
