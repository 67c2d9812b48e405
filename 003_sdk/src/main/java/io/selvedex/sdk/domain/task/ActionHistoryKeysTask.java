/*
 * Stores the three arguments of DomainService.fetchActionHistoryByKeys: an engine, a key list and
 * a completion. All fields are public and final, set once by the constructor. The list reference
 * is kept as passed, not copied, so later changes by the caller are visible through keys.
 */
package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.Result;

import java.util.List;

/** Carries an engine reference, keys and a completion callback. */
public final class ActionHistoryKeysTask {
    public final DomainService engine;
    public final List<String> keys;
    public final Completion<Result<List<ActionHistory>>> completion;

    public ActionHistoryKeysTask(
            DomainService engine,
            List<String> keys,
            Completion<Result<List<ActionHistory>>> completion) {
        this.engine = engine;
        this.keys = keys;
        this.completion = completion;
    }
}
