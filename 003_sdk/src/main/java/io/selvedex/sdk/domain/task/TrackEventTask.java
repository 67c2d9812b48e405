/*
 * Holds a nullable key, an action string, a long timestamp, a completion and an engine. This is
 * the same shape as DomainService.sendAction, not trackEvent, which takes a name and a list of
 * JSON objects. Fields are final and public, and the class performs no call.
 */
package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

import javax.annotation.Nullable;

/** Carries an engine reference, a key, an action, a timestamp and a completion callback. */
public final class TrackEventTask {
    public final DomainService engine;
    @Nullable public final String key;
    /**
     * Corresponds to the actionId parameter of sendAction.
     */
    public final String action;
    /**
     * A long, as is the time parameter of sendAction; its unit is not fixed by the code shown.
     */
    public final long timestamp;
    public final Completion<Result<Empty>> completion;

    public TrackEventTask(
            DomainService engine,
            @Nullable String key,
            String action,
            long timestamp,
            Completion<Result<Empty>> completion) {
        this.engine = engine;
        this.key = key;
        this.action = action;
        this.timestamp = timestamp;
        this.completion = completion;
    }
}
