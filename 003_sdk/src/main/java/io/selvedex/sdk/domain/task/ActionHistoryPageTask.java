/*
 * Holds an engine, paging values, a key filter and a completion, matching
 * DomainService.fetchActionHistoryPage. All fields are final and public. The key list is stored by
 * reference, so caller changes show through.
 */
package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.Result;

import java.util.List;

/** Carries an engine reference, pagination params, keys filter and a completion callback. */
public final class ActionHistoryPageTask {
    public final DomainService engine;
    /**
     * Offset is declared and passed before limit, the reverse of the interface's order (limit,
     * offset); swapping them silently pages wrongly.
     */
    public final int offset;
    public final int limit;
    public final List<String> keys;
    public final Completion<Result<List<ActionHistory>>> completion;

    /**
     * Constructor order is offset then limit; check call sites against this, since both are int
     * and the compiler cannot catch a swap.
     */
    public ActionHistoryPageTask(
            DomainService engine,
            int offset,
            int limit,
            List<String> keys,
            Completion<Result<List<ActionHistory>>> completion) {
        this.engine = engine;
        this.offset = offset;
        this.limit = limit;
        this.keys = keys;
        this.completion = completion;
    }
}
