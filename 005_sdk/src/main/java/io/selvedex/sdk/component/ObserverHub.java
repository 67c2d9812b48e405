/*
 * App-wide singleton holding a list of string observers. dispatch hands a message to each observer
 * in registration order, on the calling thread.
 */
package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.List;

public final class ObserverHub {

    public List<IObserver<String>> observers = new ArrayList<>();

    private ObserverHub() {

    }

    public static final class InstanceHolder {
        private static final ObserverHub INSTANCE = new ObserverHub();

        public static ObserverHub getInstance() {
            return INSTANCE;
        }
    }


    public final void dispatch(String message) {
        for(IObserver<String> observer : observers) {
            observer.update(message);
        }
    }

}
