package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;

/** Carries an engine reference and a user ID. */
public final class UserIdTask {
    public final DomainService engine;
    /**
     * userId is stored as passed. A null is not rejected here.
     */
    public final String userId;

    public UserIdTask(DomainService engine, String userId) {
        this.engine = engine;
        this.userId = userId;
    }
}
