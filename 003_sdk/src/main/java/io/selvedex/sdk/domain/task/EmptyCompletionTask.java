package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

/** Carries an engine reference and a completion callback for operations that return {@code Result<Empty>}. */
public final class EmptyCompletionTask {
    /**
     * Both fields are final and are assigned once. The constructor does no null checks on either
     * argument.
     */
    public final DomainService engine;
    public final Completion<Result<Empty>> completion;

    public EmptyCompletionTask(DomainService engine, Completion<Result<Empty>> completion) {
        this.engine = engine;
        this.completion = completion;
    }
}
