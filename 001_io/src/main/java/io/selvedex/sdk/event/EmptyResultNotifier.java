/*
 * Forwards a Result<Empty> to each observer in the public list, synchronously on the calling
 * thread and in list order; InstanceHolder.INSTANCE holds the shared notifier.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

import java.util.ArrayList;
import java.util.List;

public class EmptyResultNotifier {
    public List<IObserver<Result<Empty>>> observers = new ArrayList<>();

    public void notifyResult(Result<Empty> result) {
        for (IObserver<Result<Empty>> observer : observers) {
            observer.update(result);
        }
    }

    public static class InstanceHolder {
        public static final EmptyResultNotifier INSTANCE = new EmptyResultNotifier();
    }
}
