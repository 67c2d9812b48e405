/*
 * TimerTask that calls update(null) on every observer in SdkState's list; the EventBatcher
 * registered by EventFilter responds by flushing its batch through flushNow.
 */
package io.selvedex.sdk.component;

import java.util.TimerTask;

public final class SdkState$1 extends TimerTask {
    final SdkState sdkState;

    public SdkState$1(SdkState sdkState) {
        super();
        this.sdkState = sdkState;
    }

    @Override
    public final void run() {
        for (IObserver observer : sdkState.observers) {
            observer.update(null);
        }
    }

}
