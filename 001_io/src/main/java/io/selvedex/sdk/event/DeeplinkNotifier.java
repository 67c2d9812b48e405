/*
 * Holds a process-wide list of deeplink observers and a Handler bound to the main looper. It also
 * has a check that rejects a null, empty or literal "null" deeplink. The single instance lives in
 * the nested holder class and is created the first time that holder is used.
 */
package io.selvedex.sdk.event;

import android.os.Handler;
import android.os.Looper;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.data.DeeplinkResult;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class DeeplinkNotifier {
    public Handler mainHandler;
    public List<IObserver<DeeplinkResult>> observers;

    public DeeplinkNotifier() {
        observers = new ArrayList<>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static class InstanceHolder {
        public final static DeeplinkNotifier INSTANCE = new DeeplinkNotifier();
    }

    public final boolean isValidDeeplink(String deeplink) {
        boolean result = true;
        if(CommonUtils.isNullOrEmpty(deeplink))
            result = false;
        // The four-letter text "null" is rejected as well, so a null that was turned into text is
        // treated like a real null.
        if("null".equals(deeplink))
            result = false;

        return result;
    }
}
