/*
 * Keeps user properties in memory, persists them as JSON under LAST_USER_PROPERTY in shared
 * preferences, and exposes them as a snapshot tagged with an ID from the data registry. The
 * constructor restores the saved JSON. updateProperties validates keys, applies a builder's queued
 * set and remove operations, saves after each operation, and gives the snapshot a new random ID
 * when anything changed. clearProperties empties both copies and always renews the ID.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.MapDataModel;
import io.selvedex.sdk.domain.model.PropertyUpdateBuilder;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.storage2.SharedPrefsLocator;
import io.selvedex.sdk.storage2.Storage;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPropertyStore implements SnapshotProvider {
    public DataRegistry preferences;
    public HashMap<String, Object> properties = new HashMap<>();
    public Storage storage;
    public ComponentFactory logger;
    
    public UserPropertyStore(Storage storage, ComponentFactory logger, DataRegistry preferences) {
        this.storage = storage;
        this.logger = logger;
        this.preferences = preferences;

        // Restores the last saved properties; unreadable JSON is reported through the logger and
        // leaves the map empty or partly filled.
        String lastProperties = ((SharedPrefsLocator) storage).getValue("LAST_USER_PROPERTY");
        if (lastProperties != null) {
            try {
                JSONObject restored = new JSONObject(lastProperties);
                for (Iterator<String> keys = restored.keys(); keys.hasNext(); ) {
                    String nextKey = keys.next().toString();
                    Object value = restored.get(nextKey);
                    properties.put(nextKey, value);
                }
            } catch (Exception e) {
                ((DefaultComponentFactory) this.logger).logError(e.toString());
            }
        }
    }

    /**
     * Returns whether any property was added, changed or removed.
     */
    public Boolean updateProperties(PropertyUpdateBuilder builder) {
        boolean propertyChanged = false;
        PropertyUpdateBuilder.Operation commandUnit;
        boolean needToSave;

        Queue<PropertyUpdateBuilder.Operation> operations = builder.operations;
        // Polling drains the builder's queue, so the same builder applies nothing on a second
        // call.
        while (!operations.isEmpty()) {
            needToSave = true;
            commandUnit = operations.poll();
            if (commandUnit == null) {
                AbxLog.w("commandUnit is null", true);
                continue;
            }

            // Null or empty keys are skipped.
            if (CommonUtils.isNullOrEmpty(commandUnit.key)) {
                needToSave = false;
                AbxLog.d(String.format("UserProperty Key \uc5d0\ub294 \ube48\uac12\uc774\ub098 null\uc744 \uc0ac\uc6a9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ud638\ucd9c\uc740 \ubb34\uc2dc\ub429\ub2c8\ub2e4. Input key : %s", commandUnit.key), true);
            }

            if (needToSave) {
                // Hyphens are rewritten instead of rejected, e.g. "user-name" is stored as
                // "user_name".
                if (commandUnit.key.contains("-")) {
                    AbxLog.d(String.format("UserProperty Key \uc5d0\ub294 \"-\"\ub97c \uc0ac\uc6a9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \"_\"\uc73c\ub85c \ub300\uccb4\ud558\uc5ec \uc800\uc7a5\ud558\uaca0\uc2b5\ub2c8\ub2e4. Input key : %s", commandUnit.key), true);
                    commandUnit.key = commandUnit.key.replace('-', '_');
                }

                // Length is checked after the rewrite; a key of 51 characters is dropped.
                if (commandUnit.key.length() > 50) {
                    AbxLog.d(String.format("UserProperty Key \ub294 50\uc790\ub97c \ub118\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ud638\ucd9c\uc740 \ubb34\uc2dc\ub429\ub2c8\ub2e4. Input key : %s", commandUnit.key), true);
                    needToSave = false;
                }

                if (needToSave) {
                    // Only lowercase ASCII letters, digits, underscores and colons pass, so
                    // "User_Name" is dropped while "abx:level_2" is kept.
                    if (!Pattern.matches("^[a-z0-9_:]*$", commandUnit.key)) {
                        AbxLog.d(String.format("UserProperty Key \ub294 \uc18c\ubb38\uc790 \uc54c\ud30c\ubcb3\uacfc \uc22b\uc790\ub9cc \uc0ac\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4. \ud638\ucd9c\uc740 \ubb34\uc2dc\ub429\ub2c8\ub2e4. Input key : %s", commandUnit.key), true);
                        needToSave = false;
                    }
                }
            }

            if (needToSave) {
                switch (commandUnit.action.ordinal()) {
                    // Case 0 stores the value only when the key is new or the value differs by
                    // equals, so setting an identical value reports no change.
                    case 0:
                        if (!properties.containsKey(commandUnit.key) || !properties.get(commandUnit.key).equals(commandUnit.value)) {
                            properties.put(commandUnit.key, commandUnit.value);
                            propertyChanged = true;
                        }

                        break;
                    // Case 1 removes an existing key; removing an absent key is not a change.
                    case 1:
                        if (properties.containsKey(commandUnit.key)) {
                            properties.remove(commandUnit.key);
                            propertyChanged = true;
                        }

                        break;
                }
            }
            // The snapshot JSON is saved after every polled operation, including ones skipped by
            // validation; apply writes asynchronously.
            try {
                String json = getSnapshot().getJson().toString();
                ((SharedPrefsLocator) storage).sharedPreferences.edit().putString("LAST_USER_PROPERTY", json).apply();
            } catch (JSONException e) {
                AbxLog.d(e.toString(), true);
            }
        }

        // The snapshot ID is renewed once per call, not once per operation.
        if (propertyChanged) {
            refreshSnapshotId();
        }

        return propertyChanged;
    }

    public void clearProperties() {
        // Clears the in-memory map and the saved copy, then renews the ID even if nothing was
        // stored.
        properties.clear();
        SharedPrefsLocator prefsLocator = (SharedPrefsLocator) storage;
        if (prefsLocator.sharedPreferences.contains("LAST_USER_PROPERTY")) {
            prefsLocator.sharedPreferences.edit().remove("LAST_USER_PROPERTY").apply();
        }

        refreshSnapshotId();
    }

    @Override
    public MapDataModel getSnapshot() {
        HashMap<String, Object> payload = new HashMap<>();
        // Copies into a new map so callers cannot change the stored map through the snapshot; the
        // value objects themselves are shared.
        for (String key : properties.keySet()) {
            payload.put(key, properties.get(key));
        }
        // The ID is null when none has been stored yet.
        return new MapDataModel(preferences.getString(DataKey.STRING_USER_SNAPSHOT_ID, (String) null), payload);
    }

    public final void refreshSnapshotId() {
        // A random UUID marks each distinct property state; it is kept in the registry, not in
        // LAST_USER_PROPERTY.
        preferences.put(new TypedParam<String>(DataKey.STRING_USER_SNAPSHOT_ID, UUID.randomUUID().toString(), 5, UserPropertyStore.class.getName(), true));
    }
}
