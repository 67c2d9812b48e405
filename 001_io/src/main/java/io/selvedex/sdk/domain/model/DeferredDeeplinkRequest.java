/*
 * Builds the body that sends a single TrackedEvent outside the batch queue. EventModelProvider
 * turns the record into an EventModel, and CommonDataProvider builds the common block from the
 * container's store, context and referrer. Both are then wrapped as common plus an evts array of
 * at most one element. The URL is the EVENT_SYNC format, filled with the stored appkey.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.ApiUrls;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.event.Component;
import io.selvedex.sdk.event.ServiceContainer;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.provider.CommonDataProvider;
import io.selvedex.sdk.provider.EventModelProvider;
import io.selvedex.sdk.data.RequestData;
import io.selvedex.sdk.data.TrackedEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one tracked event right away, in the same common/evts shape as a batch. request must be a
 * ServiceContainer, because every method casts it.
 */
public class DeferredDeeplinkRequest implements RequestData {

	public final Component request;
	/**
	 * Held by reference, so whoever else holds this TrackedEvent sees the counter changes that
	 * getJson makes.
	 */
	public final TrackedEvent eventInfo;

	public DeferredDeeplinkRequest(Component request, TrackedEvent eventInfo) {
		this.request = request;
		this.eventInfo = eventInfo;
	}

	@Override
	public JSONObject getJson() throws JSONException {
		TrackedEvent event = eventInfo;
		// This changes the caller's TrackedEvent: lastAttempt and retries are set to 1 before the
		// model is built. Every getJson call sets them again.
		event.lastAttempt = 1L;
		event.retries = 1L;

		// The provider is created again on every call, using the container's apiClient and
		// keyValueStore.
		EventModelProvider eventModelProvider = new EventModelProvider(
				((ServiceContainer) request).apiClient, ((ServiceContainer) request).keyValueStore);
		// The provider receives the event only through this field, so it must be set before
		// buildEvent.
		eventModelProvider.eventRecord = event;
		EventModel event1 = eventModelProvider.buildEvent();

		// This local shadows the field of the same name; from here on, request means the cast
		// container.
		ServiceContainer request = (ServiceContainer) this.request;
		CommonInfo common = new CommonDataProvider(
				request.keyValueStore, request.context, request.referrer).buildCommonModel();

		// Serialization failures are logged, not thrown. A failed event leaves evts empty, and a
		// failed common block leaves commonJson null.
		JSONArray eventArray = new JSONArray();
		try {
			eventArray.put(event1.getJson());
		} catch (JSONException e) {
			AbxLog.e(e, true);
		}

		JSONObject commonJson = null;
		try {
			commonJson = common.getJson();
		} catch (JSONException e) {
			AbxLog.e(e, true);
		}

		JsonBuilder builder = new JsonBuilder();
		// put returns the builder, so the two keys are added in one chain.
		builder.put("common", commonJson).put("evts", eventArray);

		return builder;
	}

	@Override
	public String getUrlString() {
		// The appkey is read from storage on each call. If none is stored, null is passed to the
		// format.
		String appKey = ((ServiceContainer) request).keyValueStore
				.getString(DataKey.STRING_APPKEY, (String) null);
		return String.format(ApiUrls.EVENT_SYNC, appKey);
	}
}
