/*
 * Holds an event type and a JSON object of event probabilities, both read from a config JSON
 * object. The constructor and updateFrom each replace both fields. After either one runs,
 * eventProbabilities is a non-null JSONObject.
 */
package io.selvedex.sdk.data;

import io.selvedex.sdk.domain.model.EventType;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONObject;

public class EventConfig {
    public EventType type;
    public JSONObject eventProbabilities;

    public EventConfig(JSONObject jsonObject) {
        this.type = EventType.fromCode(jsonObject.optInt("type", -1));
        this.eventProbabilities = jsonObject.optJSONObject("eventProbabilities");
        if (CommonUtils.isNullOrEmpty(eventProbabilities)) {
            eventProbabilities = new JSONObject();
        }
    }

    public void updateFrom(JSONObject jsonObject) {
        // A missing "type" reads as -1. Here 0 gives ADID, 1 gives LOG_ID, and any other value, -1
        // included, gives NONE.
        switch (jsonObject.optInt("type", -1)) {
            case 0:
                type = EventType.ADID;
                break;
            case 1:
                type = EventType.LOG_ID;
                break;
            default:
                type = EventType.NONE;
                break;
        }

        this.eventProbabilities = jsonObject.optJSONObject("eventProbabilities");
        if (CommonUtils.isNullOrEmpty(eventProbabilities)) {
            eventProbabilities = new JSONObject();
        }
    }
}
