/*
 * Holds the app-wide singleton for deeplink delivery: a public list of string observers and a
 * Handler bound to the main looper. DeeplinkNotifier$1 reads the observer list when it runs.
 */
package io.selvedex.sdk.component;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class DeeplinkNotifier {

    public List<IObserver<String>> observers = new ArrayList<>();
    /**
     * Built once with the singleton on the main looper, whichever thread first loads the class.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    private DeeplinkNotifier() {

    }

    public static final class InstanceHolder {
        private static final DeeplinkNotifier INSTANCE = new DeeplinkNotifier();

        public static DeeplinkNotifier getInstance() {
            return INSTANCE;
        }
    }

}
