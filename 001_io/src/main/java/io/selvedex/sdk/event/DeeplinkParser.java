/*
 * Runnable that parses a JSON string holding deeplink and result fields. If the deeplink passes
 * the notifier's check, it hands one DeeplinkResult to every observer on that notifier, on
 * whichever thread runs it.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.data.DeeplinkResult;

import org.json.JSONException;
import org.json.JSONObject;

public class DeeplinkParser implements Runnable {
    public final DeeplinkNotifier notifier;
    public final String json;

    public DeeplinkParser(DeeplinkNotifier notifier, String json) {
        this.notifier = notifier;
        this.json = json;
    }

    @Override
    public void run() {
        String deeplink = "";
        // -255 is kept when the field is absent or the JSON fails to parse.
        int result = -255;
        try {
            JSONObject jsonObject = new JSONObject(json);
            deeplink = jsonObject.optString("deeplink");
            result = jsonObject.optInt("result", -255);
        } catch (JSONException e) {
            AbxLog.w(e, true);
        }

        // Malformed JSON leaves deeplink empty, so the check fails and no observer is called.
        if (notifier.isValidDeeplink(deeplink)) {
            DeeplinkResult deeplinkResult = new DeeplinkResult(deeplink, result);
            for (IObserver<DeeplinkResult> observer : notifier.observers) {
                observer.update(deeplinkResult);
            }
        }
    }
}
