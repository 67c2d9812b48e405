/*
 * Decides whether an event is dropped by sampling, using per-event probabilities from a JSON
 * config kept in storage. The constructor parses the stored config and observes its key, so later
 * changes replace samplingConfig. isBlocked lets through exempt events, events without a
 * probability, and any event when the id type is not ADID or no ADID is stored. Otherwise it
 * compares a bucket derived from the ADID's hash against the probability.
 * buildEventKeyWithOptionalParams builds a category:name style key for an event record.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.EventRecord;
import io.selvedex.sdk.data.SamplingConfig;
import io.selvedex.sdk.domain.function.Mapper;
import io.selvedex.sdk.domain.model.IdType;
import io.selvedex.sdk.registry.StorageCommand;
import io.selvedex.sdk.registry.StorageKey;
import io.selvedex.sdk.storage.Storage;
import io.selvedex.sdk.util.StateUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SamplingFilter {

    public SamplingConfig samplingConfig;
    public final Storage storage;
    public final HashSet<String> exemptEvents;

    public SamplingFilter(Storage storage) {
        this.storage = storage;

        // The empty default is not valid JSON, so with no stored config the catch supplies an
        // empty object.
        String configString = storage.getString(StorageKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, "");
        JSONObject configJson;
        try {
            configJson = new JSONObject(configString);
        } catch (JSONException e) {
            configJson = new JSONObject();
        }
        this.samplingConfig = SamplingConfig.from(configJson);

        storage.observe(StorageKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, (oldValue, newValue) -> {
            try {
                // A missing old value counts as an empty string, and a null new value is ignored,
                // leaving the current config in place.
                String oldConfig = (oldValue != null) ? oldValue.getStringValue() : "";
                String newConfig = newValue.getStringValue();
                // compare if two configs are equal
                if (newConfig == null || newConfig.equals(oldConfig)) {
                    return;
                }
                SamplingConfig config = SamplingConfig.from(new JSONObject(newConfig));
                this.samplingConfig = config;
            } catch (StorageCommand.StorageException | JSONException e) {
                // A bad new config is only printed, and the previous samplingConfig stays in use.
                e.printStackTrace();
            }
        });

        // events that are never blocked by sampling
        exemptEvents = new HashSet<>();
        exemptEvents.add("abx:first_open");
        exemptEvents.add("abx:deeplink_open");
        exemptEvents.add("abx:daily_first_open");
        exemptEvents.add("abx:set_push");
        exemptEvents.add("abx:login");
        exemptEvents.add("abx:user_property_changed");
    }

    /**
     * Checks if the given event should be blocked according to defined sampling probability
     *
     * @param eventName example) navigation:main_page_open
     * @return true/false
     */
    public boolean isBlocked(String eventName) {

        if (exemptEvents.contains(eventName)) {
            AbxLog.d(eventName + " should not be blocked by sampling filter!", true);
            return false;
        }

        // A name missing from the probabilities map reads as -1, and such an event is never
        // blocked.
        int probability = samplingConfig.probabilities.optInt(eventName, -1);

        if (probability == -1) {
            return false;
        }

        if (samplingConfig.idType == IdType.ADID) {
            String advertiser_id = storage.getString(StorageKey.STRING_ADID, null);
            if (advertiser_id != null) {
                int intValue = -1;
                if (!advertiser_id.isEmpty()) {

                    MessageDigest mDigest;
                    byte[] bytes = null;
                    try {
                        // Hashing the ADID with SHA-256 puts the same id in the same bucket every
                        // time, so each device gets a stable sampling decision.
                        mDigest = MessageDigest.getInstance("SHA-256");
                        mDigest.update(advertiser_id.getBytes(Charset.forName("UTF-8")));
                        bytes = mDigest.digest();
                    } catch (NoSuchAlgorithmException e) {
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }
                    if (bytes != null) {
                        // The first four digest bytes are combined with bytes[0] as the lowest,
                        // reduced modulo 10^7 as a double and cast back to int; the last two
                        // decimal digits of the result then form the bucket.
                        intValue = (int) ((StateUtils.toUnsignedInt(bytes[0])
                                | StateUtils.toUnsignedInt(bytes[1]) << 8
                                | StateUtils.toUnsignedInt(bytes[2]) << 16
                                | StateUtils.toUnsignedInt(bytes[3]) << 24) % (Math.pow(10, 7)));
                    }

                }

                // An empty ADID leaves intValue at -1, so remainder is -1 and no probability of 0
                // or more blocks the event. Otherwise, a remainder of 42 is blocked by probability
                // 30 but passes with probability 50.
                int remainder = intValue % 100;
                if (probability <= remainder) {
                    AbxLog.d(String.format(Locale.US, "%s is blocked by sampling filter! (remainder = %d%%, probability = %d%%)", eventName, remainder, probability), true);
                    return true;
                }
            }
        }

        return false;
    }

    public final String buildEventKeyWithOptionalParams(EventRecord eventRecord) {

        String eventKey = "";

        // For start_session the key comes from the abx:open_type parameter with its "string:"
        // prefix removed. Params {abx:open_type: "string:push"} with category "abx" give
        // "abx:push", while missing params or a missing parameter give an empty key.
        if ("start_session".equals(eventRecord.name)) {
            Maybe<String> mapped = Maybe.of(eventRecord.params)
                    .map((Mapper<Map, String>) params -> (String) params.get("abx:open_type"))
                    .map((Mapper<String, String>) param -> param.replace("string:", ""))
                    .map((Mapper<String, String>) param -> eventRecord.category + ":" + param);
            eventKey = mapped.orElse("");

        } else {
            eventKey = eventRecord.category + ":" + eventRecord.name;
        }

        return eventKey;
    }
}
