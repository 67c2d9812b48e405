/*
 * Logs the in-app message fetch result and forwards it to each observer of the EmptyResultNotifier
 * singleton. The object must be a Result, or the cast throws ClassCastException.
 */
package io.selvedex.sdk.autoevent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.event.EmptyResultNotifier;

public class InAppMessageCompletion implements Completion {
    public InAppMessageCompletion(DailyFirstOpenTimer timer) {
    }

    @Override
    public void handle(Object object) {
        Result result = (Result) object;
        AbxLog.d("DailyFirstOpenAutoEventGenerator fetchInAppMessage completed: " + result, true);

        for (IObserver o : EmptyResultNotifier.InstanceHolder.INSTANCE.observers) {
            o.update(result);
        }
    }
}
