/*
 * Holds the arguments of DomainService.deleteActionHistory, namely an engine, a key, an ID type
 * and a completion. They sit in final public fields with no logic of its own.
 */
package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

import javax.annotation.Nullable;

/** Carries an engine reference, key, ID type and a completion callback. */
public final class DeleteActionHistoryTask {
    public final DomainService engine;
    /**
     * May be null, matching the nullable key parameter of deleteActionHistory.
     */
    @Nullable public final String key;
    /**
     * Not marked nullable here, although the interface method accepts a null idType; the
     * constructor does not check it.
     */
    public final ActionHistoryIdType idType;
    public final Completion<Result<Empty>> completion;

    public DeleteActionHistoryTask(
            DomainService engine,
            @Nullable String key,
            ActionHistoryIdType idType,
            Completion<Result<Empty>> completion) {
        this.engine = engine;
        this.key = key;
        this.idType = idType;
        this.completion = completion;
    }
}
