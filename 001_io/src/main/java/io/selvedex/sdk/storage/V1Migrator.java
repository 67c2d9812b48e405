/*
 * Copies user properties from the legacy store into UserPropertyStore. Both methods take a
 * snapshot of the stored properties and truncate and type-convert the incoming JSON. They then
 * collect the keys into one PropertyUpdateBuilder, which is applied with a single updateProperties
 * call. They differ only in whether keys that are already stored are skipped or set again. The key
 * limit counts the stored keys plus the ones added.
 */
package io.selvedex.sdk.storage;

import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.MapDataModel;
import io.selvedex.sdk.domain.model.PropertyUpdateBuilder;
import io.selvedex.sdk.event.UnsentEventManager;
import io.selvedex.sdk.event.UserPropertyStore;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class V1Migrator {
    public UserPropertyStore userProperties;
    public KeyValueStorage v1Store;
    public UnsentEventManager eventQueue;
    public DataRegistry storage;
    public S3ConfigHandler config;

    public V1Migrator(DataRegistry preferences, UserPropertyStore userProperties,
                               KeyValueStorage store, UnsentEventManager eventQueue,
                               S3ConfigHandler config) {
        this.storage = preferences;
        this.userProperties = userProperties;
        this.v1Store = store;
        this.eventQueue = eventQueue;
        this.config = config;
    }

    /**
     * Adds only keys that are not present yet. Example: with a maximum of 3, 2 stored keys and new
     * keys a and b, only the first key reached is added.
     */
    public final void mergeUserProperties(JSONObject properties) {
        try {
            PropertyUpdateBuilder updateBuilder = new PropertyUpdateBuilder();

            // Current user properties
            MapDataModel model = userProperties.getSnapshot();

            JSONObject truncatedProperties = CommonUtils.truncate(properties, config.propertyMaxSize);
            // The keys checked below come from this converted object, not from the raw properties.
            final JSONObject newProperties = CommonUtils.parseValueWithDataType(truncatedProperties, CommonUtils.FixType.PREFIX);

            // Add only keys that are not set yet, up to the maximum number of keys
            Iterator<String> iter = newProperties.keys();
            // Counting starts at the stored size, so a store that is already full adds nothing.
            // Example: with a maximum of 3 and 3 stored keys, the loop breaks on its first pass.
            int propertiesSize = model.properties.size();
            while (iter.hasNext()) {
                String key = iter.next();
                // Stored keys count toward the limit, so once it is reached every remaining key is
                // skipped.
                if (propertiesSize >= config.propertyMaxSize) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + config.propertyMaxSize, true);
                    break;
                }
                if (!model.properties.containsKey(key)) {
                    updateBuilder.set(key, newProperties.get(key));
                    propertiesSize++;
                }
            }

            // All collected keys are applied in one update. A JSONException before this point
            // applies none of them.
            userProperties.updateProperties(updateBuilder);

        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

    }

    /**
     * Unlike mergeUserProperties, keys that are already present are set again. The loop stops once
     * the counter reaches config.propertyMaxSize.
     */
    public final void migrateUserProperties(JSONObject properties) {
        try {
            PropertyUpdateBuilder updateBuilder = new PropertyUpdateBuilder();
            MapDataModel model = userProperties.getSnapshot();

            JSONObject truncatedProperties = CommonUtils.truncate(properties, config.propertyMaxSize);
            final JSONObject newProperties = CommonUtils.parseValueWithDataType(truncatedProperties, CommonUtils.FixType.PREFIX);
            Iterator<String> iter = newProperties.keys();

            // The count starts at the stored size even though existing keys are overwritten.
            // Example: with a maximum of 3 and two stored keys, one incoming key is set, whether
            // or not it is already stored.
            int propertiesSize = model.properties.size();
            while (iter.hasNext()) {
                String key = iter.next();
                if (propertiesSize >= config.propertyMaxSize) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + config.propertyMaxSize, true);
                    break;
                }
                updateBuilder.set(key, newProperties.get(key));
                propertiesSize++;
            }
            // As in mergeUserProperties, nothing is applied when a JSONException ends the loop.
            userProperties.updateProperties(updateBuilder);

        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

    }
}
