package io.selvedex.sdk.task;

import io.selvedex.sdk.app.AppComponents;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.registry.RepositoryImpl;

/**
 * Passes a completion that ignores its result to the repository's request handler.
 */
public class CompletionTask {
    public AppComponents owner;
    public Completion<Result<Empty>> completion;

    public CompletionTask(AppComponents owner) {
        this.owner = owner;
        completion = new Completion<Result<Empty>>() {
            @Override
            public void run(Result<Empty> result) {
                // no-op
            }
        };
    }

    /**
     * owner must be a RepositoryImpl, or the cast throws ClassCastException. The null return only
     * satisfies the Void signature.
     */
    public Void execute() {
        ((RepositoryImpl)owner).requestHandler.handle(completion);
        return null;
    }
}
