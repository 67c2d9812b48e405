/*
 * Binds an engine to one user ID and runs DomainService.deleteUser with it when execute is called.
 */
package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

/** Carries an engine reference and userId for {@code engine.deleteUser(...)}. */
public final class DeleteUserTask {
    private final DomainService engine;
    private final String userId;

    public DeleteUserTask(DomainService engine, String userId) {
        this.engine = engine;
        this.userId = userId;
    }

    /**
     * Runs on the caller's thread and returns the engine's Result unchanged, with no wrapping or
     * catching.
     */
    public final Result<Empty> execute() {
        return engine.deleteUser(userId);
    }
}
