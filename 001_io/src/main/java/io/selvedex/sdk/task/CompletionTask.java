package io.selvedex.sdk.task;

import io.selvedex.sdk.repository.AppComponents;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.registry.RepositoryImpl;

/**
 * Sends the stored unsent events through the repository's event handler, with a completion that
 * ignores its result.
 */
public class CompletionTask {
    public AppComponents owner;
    public Completion<Result<Empty>> completion;

    public CompletionTask(AppComponents owner) {
        this.owner = owner;
        completion = new Completion<Result<Empty>>() {
            @Override
            public void handle(Result<Empty> result) {
                // no-op
            }
        };
    }

    /**
     * owner must be a RepositoryImpl, or the cast throws ClassCastException. The null return only
     * satisfies the Void signature.
     */
    public Void execute() {
        ((RepositoryImpl)owner).eventLogger.sendUnsentEvents(completion);
        return null;
    }
}
