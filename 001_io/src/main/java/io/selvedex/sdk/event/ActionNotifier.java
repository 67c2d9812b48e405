/*
 * Packs an action's id, type, argument and closed flag into a map and hands it to every registered
 * observer on the Android main thread; InstanceHolder.INSTANCE is the shared notifier, and callers
 * fill its public observers list.
 */
package io.selvedex.sdk.event;

import android.os.Handler;
import android.os.Looper;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionNotifier {
    public List<IObserver<HashMap<String, Object>>> observers = new ArrayList<>();
    public Handler handler = new Handler(Looper.getMainLooper());

    private void notifyObservers(HashMap<String, Object> map) {
        for (IObserver<HashMap<String, Object>> observer : observers) {
            observer.update(map);
        }
    }

    public void notifyAction(String actionId, String actionType, String actionArg, boolean isClosed) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("actionId", actionId);
        map.put("actionType", actionType);
        map.put("actionArg", actionArg);
        map.put("isClosed", isClosed);

        // Posting through the main-looper handler means observers run later on the main thread,
        // not on the caller's thread.
        handler.post(() -> notifyObservers(map));
    }

    public static class InstanceHolder {
        public static final ActionNotifier INSTANCE = new ActionNotifier();
    }
}
