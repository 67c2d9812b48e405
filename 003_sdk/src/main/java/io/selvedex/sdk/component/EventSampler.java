/*
 * Decides whether an event is dropped by sampling. The per-event probabilities come from a JSON
 * string in the preference store, which is read at construction and replaced whenever that key
 * changes. In ADID mode, the stored ADID is hashed, reduced modulo 100 and compared with the
 * event's probability. A fixed set of SDK events is never blocked.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.core.data.ConfigKeys;
import io.selvedex.sdk.core.data.DataUnit;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.EventSamplingData;
import io.selvedex.sdk.domain.model.SamplingType;
import io.selvedex.sdk.utils.SdkUtils;

import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventSampler {
    private final DataRegistry preferenceStore;

    private EventSamplingData samplingData;
    private final HashSet<String> exemptEvents;

    public EventSampler(final DataRegistry preferenceStore) {
        this.preferenceStore = preferenceStore;
        String samplingDataStr = this.preferenceStore.getString(ConfigKeys.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, "");
        JSONObject samplingDataJson;
        try {
            // An empty or malformed stored string falls back to an empty JSON object, so
            // construction does not fail on bad data.
            samplingDataJson = new JSONObject(samplingDataStr);
        } catch (JSONException ignored) {
            samplingDataJson = new JSONObject();
        }

        this.samplingData = EventSamplingData.fromJson(samplingDataJson);
        preferenceStore.addListener(ConfigKeys.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, (oldValue, newValue) -> {
            try {
                String oldV = null == oldValue ? "" : oldValue.getValue();
                String newV = newValue.getValue();
                // Skips unchanged values; a null new value or a parse failure leaves the previous
                // sampling data in place.
                if (null != newV && !newV.equals(oldV)) {
                    this.samplingData = EventSamplingData.fromJson(new JSONObject(newV));
                }
            } catch (DataUnit.DataTypeException | JSONException e) {
                e.printStackTrace();
            }
        });

        this.exemptEvents = new HashSet<>();
        this.exemptEvents.add("abx:first_open");
        this.exemptEvents.add("abx:deeplink_open");
        this.exemptEvents.add("abx:daily_first_open");
        this.exemptEvents.add("abx:set_push");
        this.exemptEvents.add("abx:login");
        this.exemptEvents.add("abx:user_property_changed");
    }

    public boolean isBlocked(final String eventName) {
        if (exemptEvents.contains(eventName)) {
            AbxLog.d(eventName + " should not be blocked by sampling filter!", true);
            return false;
        }

        // A missing entry yields -1, which means the event is not sampled and always passes.
        int probability = samplingData.probabilities.optInt(eventName, -1);
        if (-1 == probability) {
            return false;
        }

        if (samplingData.samplingType == SamplingType.ADID) {
            String adid = preferenceStore.getString(ConfigKeys.STRING_ADID, null);
            if (null != adid) {
                int remainder  = SdkUtils.hashToSevenDigits(adid) % 100;
                // The same ADID always gives the same remainder, so a device consistently keeps or
                // drops a given event. For example, probability 30 blocks remainders of 30 and
                // above and keeps those below 30.
                if (probability <= remainder) {
                    AbxLog.d(String.format(Locale.US,
                            "%s is blocked by sampling filter! (remainder = %d%%, probability = %d%%)",
                            eventName, remainder, probability), true);
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isEventBlocked(final Event event) {
        // start_session is sampled under its open type: group abx with param abx:open_type
        // "string:first_open" gives "abx:first_open". Without params or that key, the name becomes
        // empty. All other events use group:name.
        String eventName = event.name.equals("start_session")
                ? OptionalValue.ofNullable(event.params)
                .map(params -> params.get("abx:open_type"))
                .map(it -> it.replace("string:", ""))
                .map(it -> event.group + ":" +it)
                .orElse("")
                : event.group + ":" +event.name;
        return isBlocked(eventName);
    }
}
