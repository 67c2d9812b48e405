/*
 * Broadcasts user actions to observers through one process-wide instance. dispatchAction packs the
 * four action fields into a map and posts a task to the main looper. That task passes the same map
 * to every observer in the public list, which callers fill directly.
 */
package io.selvedex.sdk.component;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ActionNotifier {
    public List<IObserver<HashMap<String, Object>>> observers = new ArrayList<>();
    private Handler handler;

    private ActionNotifier() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final void dispatchAction(final String actionId, final String actionType, final String actionArg, final boolean isClosed) {
        final HashMap<String, Object> map = new HashMap<>();
        map.put("actionId", actionId);
        map.put("actionType", actionType);
        map.put("actionArg", actionArg);
        map.put("isClosed", isClosed);
        // Observers are notified on the main thread
        handler.post(() -> {
            HashMap<String, Object> map2 = map;
            // The list is read when the posted task runs, not when dispatchAction is called, so an
            // observer added in between still receives the map.
            for (IObserver observer : observers) {
                observer.update(map2);
            }
        });
    }

    public static final class ActionNotifierHolder {
        private static final ActionNotifier INSTANCE = new ActionNotifier();
        public static ActionNotifier getInstance() {
            return INSTANCE;
        }
    }
}
