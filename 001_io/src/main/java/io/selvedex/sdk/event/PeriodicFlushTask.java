/*
 * Runnable that sends the stored unsent events in one package. It loads the stored packages and
 * flattens them, keeping at most the newest 1000 events. It then flushes them through
 * UnsentEventManager and only logs the result.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.data.EventPackage;

import java.util.Queue;

public class PeriodicFlushTask implements Runnable {
    public final UnsentEventManager unsentEventManager;

    public PeriodicFlushTask(final UnsentEventManager unsentEventManager) {
        this.unsentEventManager = unsentEventManager;
    }

    @Override
    public void run() {
        final UnsentEventManager unsentEventManager = this.unsentEventManager;

        final Completion<Result<Response>> completion = new Completion<Result<Response>>() {
            @Override
            public void handle(Result<Response> object) {
                AbxLog.d("flushAtIntervals: " + object.toString(), true);
            }
        };

        final Queue<EventPackage> unsentEventPackages = unsentEventManager.loadUnsentEvents();
        final Queue<EventModel> unsentEventModels = unsentEventManager.flattenEvents(unsentEventPackages);
        // An empty store still reaches flushEvents, which answers locally with 200 and leaves the
        // store untouched; in the restart-not-synced state it reports an error instead.
        final EventPackage eventPackage = new EventPackage(unsentEventModels);
        unsentEventManager.flushEvents(eventPackage, completion);
    }
}
