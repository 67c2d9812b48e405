/*
 * Decides whether an event is dropped by sampling. Per-event probabilities come from an
 * EventConfig parsed from the stored sampling JSON, and a store listener refreshes that config
 * when the JSON changes. A device falls into a bucket from 0 to 99, derived from a SHA-256 hash of
 * its stored ADID, and an event is blocked when its probability is at or below that bucket. A
 * fixed set of lifecycle events is never blocked. isEventBlocked turns a TrackedEvent into the
 * namespace:name key used for the lookup.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.EventType;
import io.selvedex.sdk.data.EventConfig;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SamplingFilter {

    public final HashSet<String> unblockedEvents;
    public final DataRegistry preferences;
    public final EventConfig samplingConfig;

    public SamplingFilter(DataRegistry preferences) {
        this.preferences = preferences;

        // A missing or malformed stored value falls back to an empty JSON object for the config.
        String samplingData = preferences.getString(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, "");
        JSONObject json;
        try {
            json = new JSONObject(samplingData);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        samplingConfig = new EventConfig(json);

        preferences.addListener(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, (oldValue, newValue) -> {
            try {
                String oldData = oldValue != null ? oldValue.getStringValue() : "";
                String parsedValue = newValue.getStringValue();
                // Only a changed, non-null value rebuilds the config; bad JSON is logged and the
                // previous config is kept.
                if (parsedValue != null && !parsedValue.equals(oldData)) {
                    samplingConfig.updateFrom(new JSONObject(parsedValue));
                }
            } catch (TypedParam.TypeMismatchException | JSONException e) {
                AbxLog.e(e, true);
            }
        });

        unblockedEvents = new HashSet<>();
        unblockedEvents.add("abx:first_open");
        unblockedEvents.add("abx:deeplink_open");
        unblockedEvents.add("abx:daily_first_open");
        unblockedEvents.add("abx:set_push");
        unblockedEvents.add("abx:login");
        unblockedEvents.add("abx:user_property_changed");
    }

    public boolean isBlockedBySampling(String eventName) {
        if (unblockedEvents.contains(eventName)) {
            AbxLog.d(eventName + " should not be blocked by sampling filter!", true);
            return false;
        }
        // -1 means the event has no configured probability, so it is not sampled.
        int probability = samplingConfig.eventProbabilities.optInt(eventName, -1);
        if (probability == -1) {
            return false;
        }
        String criteria = null;
        if (samplingConfig.type == EventType.ADID) {
            criteria = preferences.getString(DataKey.STRING_ADID, (String) null);
        }

        // Only ADID-type configs supply a criterion; any other type, or a missing stored ADID,
        // blocks nothing.
        if (criteria == null) {
            return false;
        }

        int remainder = -1;
        if (!criteria.isEmpty()) {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                AbxLog.e(e, true);
                digest = null;
            }
            if (digest != null) {
                digest.update(criteria.getBytes(Charset.forName("UTF-8")));
                byte[] hash = digest.digest();

                //처음 4개 바이트로 int를 만듭니다. 이 int에 관찰할 범위 ("%" 연산자를 써서 몇%까지 관찰할것인지) 100에 따라서 100분위로 만듭니다.
                int result = (int) ((
                                MiscUtils.toUnsignedLong(hash[0]) |
                                (MiscUtils.toUnsignedLong(hash[1]) << 8) |
                                (MiscUtils.toUnsignedLong(hash[2]) << 16) |
                                (MiscUtils.toUnsignedLong(hash[3]) << 24)
                        ) %  Math.pow(10, 7));
                // Example: if the four bytes combine to 123456789, the value modulo 10^7 is
                // 3456789 and the bucket is 89.
                remainder = result % 100;
            }
        }
        // The probability acts as the share of buckets kept. With 30, buckets 0 to 29 pass and
        // buckets 30 to 99 are blocked; with 100, every bucket passes. An empty ADID leaves the
        // bucket at -1, so no probability of 0 or more blocks.
        if (probability <= remainder) {
            AbxLog.d(String.format(Locale.US, "%s is blocked by sampling filter! (remainder = %d%%, probability = %d%%)", eventName, remainder, probability), true);
            return true;
        }
        return false;
    }

    public boolean isEventBlocked(TrackedEvent event) {
        String eventName = "";
        try {
            // A session start is keyed by its open type, e.g. namespace "abx" with abx:open_type
            // "string:first_open" becomes "abx:first_open", which is an unblocked event. Without
            // that parameter, or on an exception, the empty name is looked up.
            if ("start_session".equals(event.action)) {
                if (event.params.containsKey("abx:open_type")) {
                    String actionParam = (String) event.params.get("abx:open_type");
                    actionParam = actionParam.replace("string:", "");
                    eventName = event.namespace + ":" + actionParam;
                }
            } else {
                eventName = event.namespace + ":" + event.action;
            }
        } catch (Exception e) {
            AbxLog.w(e, true);
        }
        return isBlockedBySampling(eventName);
    }
}
