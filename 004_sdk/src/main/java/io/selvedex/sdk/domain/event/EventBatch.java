/*
 * Groups event models under a random batch id and converts them to and from a JSON object whose
 * eventModels array holds one entry per model.
 */
package io.selvedex.sdk.domain.event;

import io.selvedex.sdk.component.AbxLog;

import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventBatch {
    public final String batchId;
    public final Queue<EventModel> events;

    public EventBatch(Queue<EventModel> events) {
        this.events = events;
        // A new id is made on every construction and toJson never writes it, so fromJson always
        // returns a batch with a different id.
        this.batchId = UUID.randomUUID().toString();
    }

    public static EventBatch fromJson(JSONObject json) {
        Queue<EventModel> models = new ConcurrentLinkedQueue<>();

        JSONArray eventModelsArr = new JSONArray();
        try {
            // A missing or non-array eventModels value is logged and leaves the empty array in
            // place, which gives an empty batch rather than null.
            eventModelsArr = json.getJSONArray("eventModels");
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        try {
            for (int i = 0; i < eventModelsArr.length(); i++) {
                // A single malformed element makes the whole result null.
                models.add(EventModel.fromJson(eventModelsArr.getJSONObject(i)));
            }
        }catch(JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return null;
        }
        return new EventBatch(models);
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONArray eventModelsArr = new JSONArray();
        for (EventModel m : events) {
            // Null models are skipped, so the written array can be shorter than the queue.
            if (m != null)
                eventModelsArr.put(m.toJsonObject());
        }

        jsonObject.put("eventModels", eventModelsArr);

        return jsonObject;
    }
}
