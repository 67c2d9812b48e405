/*
 * Holds one process-wide list of Boolean observers, reached through the holder; the class never
 * notifies them itself, so callers add to and walk the public list.
 */
package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.List;

public final class BooleanObservable {
    public List<IObserver<Boolean>> observers = new ArrayList<>();

    private BooleanObservable() {

    }

    public static final class BooleanObservableHolder {
        private static final BooleanObservable INSTANCE = new BooleanObservable();
        public static BooleanObservable getInstance() {
            return INSTANCE;
        }
    }
}
