/*
 * Keeps user properties in memory and reloads them at construction from the JSON stored under
 * LAST_USER_PROPERTY. EventRepositoryImpl changes its package-private fields directly, and
 * createSnapshot pairs a copy of the map with the snapshot id held in the local store.
 */
package io.selvedex.sdk.data.local;

import io.selvedex.sdk.component.Logger;
import io.selvedex.sdk.data.entity.DataKeys;
import io.selvedex.sdk.data.local.store.KeyValueStore;
import io.selvedex.sdk.domain.model.UserPropertyModel;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public final class UserPropertyManager {
	/**
	 *  User Property 를 관리하기위한 핵심 클래스입니다.
	 */
	KeyValueStore storage;
	LocalStore eventRecorder;
	/**
	 * Changed only through EventRepositoryImpl; keys reaching it have already passed that class's
	 * key checks.
	 */
	HashMap<String, Object> properties = new HashMap<>();
	Logger logger;

	public UserPropertyManager(KeyValueStore dataStore, Logger logger,
			LocalStore eventRecorder) {
		this.storage = dataStore;
		this.logger = logger;
		this.eventRecorder = eventRecorder;

		// With nothing saved, properties stay empty; bad JSON is logged and any keys read before
		// the error stay loaded.
		String savedProperty = dataStore.get("LAST_USER_PROPERTY");
		if (savedProperty != null) {
			try {
				final JSONObject property = new JSONObject(savedProperty);
				Iterator<?> keys = property.keys();

				while( keys.hasNext() ) {
					String key = keys.next().toString();
					Object value = property.get(key);
					this.properties.put(key, value);
				}
			} catch (Exception e) {
				this.logger.error(e.toString());
			}
		}
	}

	public final UserPropertyModel createSnapshot() {
		// A copy is returned, so later changes to properties do not alter a snapshot already
		// taken.
		HashMap<String, Object> up = new HashMap<>();
		for (String key : properties.keySet()) {
			up.put(key, properties.get(key));
		}

		// The id is null until a property change has stored one.
		String snapshotId = eventRecorder.getString(DataKeys.STRING_USER_SNAPSHOT_ID, null);
		return new UserPropertyModel(snapshotId, up);
	}
}
