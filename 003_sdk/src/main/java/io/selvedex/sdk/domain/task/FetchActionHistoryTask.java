/*
 * Stores the arguments of DomainService.fetchActionHistory, namely an engine, a nullable key, an
 * ID type, a string list and a completion, in final public fields. It performs no call itself. The
 * list is kept by reference, not copied.
 */
package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Result;

import java.util.List;

import javax.annotation.Nullable;

/** Carries an engine reference, key, ID type, keys list and a completion callback. */
public final class FetchActionHistoryTask {
    public final DomainService engine;
    /**
     * Nullable, as is the key parameter of fetchActionHistory.
     */
    @Nullable public final String key;
    public final ActionHistoryIdType idType;
    /**
     * This list lines up with the properties parameter of fetchActionHistory, though it is named
     * keys here.
     */
    public final List<String> keys;
    public final Completion<Result<List<ActionHistory>>> completion;

    /**
     * Arguments are assigned one to one with no validation, so a null engine, idType or completion
     * is stored as is.
     */
    public FetchActionHistoryTask(
            DomainService engine,
            @Nullable String key,
            ActionHistoryIdType idType,
            List<String> keys,
            Completion<Result<List<ActionHistory>>> completion) {
        this.engine = engine;
        this.key = key;
        this.idType = idType;
        this.keys = keys;
        this.completion = completion;
    }
}
