/*
 * Performs a one-time copy of V1 data from the SQLite table string_store into the V2 client
 * properties and the user-property store. execute stops early if BOOLEAN_IS_MIGRATED is already
 * set or the table is absent. Otherwise it reads all V1 values through DatabaseHelper and copies
 * each scalar only where the V2 key is still null. It then merges the V1 user profile JSON and
 * finally sets the migrated flag. DatabaseHelper opens its database when it is constructed, so
 * creating a Migrator already opens the file.
 */
package io.selvedex.sdk.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.core.Constants;
import io.selvedex.sdk.core.data.PropertyKey;
import io.selvedex.sdk.core.repository.ClientContext;
import io.selvedex.sdk.core.repository.UserPropertyStore;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.UserPropertyBuilder;
import io.selvedex.sdk.domain.model.UserProperties;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class Migrator extends BaseCollector {

    /**
     * The helper is built in the constructor, so the database is opened whether or not execute
     * ever runs.
     */
    public DatabaseHelper dbHelper;
    private UserPropertyStore userPropertyStore;

    public Migrator(final Context context, ClientContext ClientContext, UserPropertyStore userPropertyStore) {
        super(ClientContext);
        this.dbHelper = DatabaseHelper.getInstance(context);
        this.userPropertyStore = userPropertyStore;
    }

    /**
     * This helper gives read-only access to a key/value table. onCreate and onUpgrade are empty,
     * so it never creates or changes the schema, and the version stays fixed at 1.
     */
    public static final class DatabaseHelper extends SQLiteOpenHelper {

        private final SQLiteDatabase database;

        /**
         * No instance is cached. Each call constructs a new helper and opens the database again.
         */
        public static DatabaseHelper getInstance(final Context context) {
            return new DatabaseHelper(context, "abrix.v2.sql");
        }

        private DatabaseHelper(final Context context, final String databaseName) {
            super(context, databaseName, null, 1);
            // getReadableDatabase creates an empty file if none exists. The empty onCreate then
            // adds no table, so tableExists returns false and no migration happens.
            database = getReadableDatabase();
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }

        /**
         * The value column is read with getString, so the cast only ever sees a String or null.
         */
        public final String getStringValue(final String key) {
            return (String) getValue("string_store", key);
        }

        /**
         * This returns column 1 (the "value" in the projection) of the first row whose key
         * matches. No row yields null. A missing table raises SQLiteException, which is logged as
         * a warning and also yields null; so do other runtime errors and StackOverflowError.
         */
        private Object getValue(final String table, final String key) {
            Object result = null;
            try (final Cursor cursor = database.query(table, new String[]{"key", "value"}, "key = ?", new String[]{key}, null, null, null, null)) {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(1);
                }
            } catch (final SQLiteException e) {
                AbxLog.w(String.format("getValue from %s failed: %s", table, e.getMessage()), true);
            } catch (final StackOverflowError e) {
                AbxLog.w(String.format("getValue from %s failed: %s", table, e.getMessage()), true);
            } catch (final RuntimeException e) {
                AbxLog.w(String.format("getValue from %s failed: %s", table, e.getMessage()), true);
            }
            return result;
        }

        /**
         * A row in sqlite_master for string_store means V1 data is present. Zero rows means there
         * is nothing to migrate.
         */
        private boolean hasStringStoreTable() {
            try (Cursor tableInfo = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'string_store'", null)) {
                return (tableInfo != null) && (tableInfo.getCount() > 0);
            }
        }

        public static boolean tableExists(DatabaseHelper dbHelper) {
            return dbHelper.hasStringStoreTable();
        }
    }

    @Override
    public void execute() {
        if (clientContext.getBoolean(PropertyKey.BOOLEAN_IS_MIGRATED)) {
            return;
        }

        // Migrate only if V1 available.
        if (!DatabaseHelper.tableExists(dbHelper)) {
            return;
        }

        AbxLog.d("Migration V1 to V2 is available. Start migrating!", true);

        String uuid = dbHelper.getStringValue("uuid");
        String lastFirstOpenId = dbHelper.getStringValue("last_firstopen_id");
        String lastDeepLinkId = dbHelper.getStringValue("last_deeplink_id");
        String lastOpenId = dbHelper.getStringValue("last_open_id");
        String dailyFirstOpenedFlag = dbHelper.getStringValue("daily_first_open_prev_date");
        String registrationId = dbHelper.getStringValue("registration_id");
        // Boolean.parseBoolean gives false for null or any text other than "true"
        // (case-insensitive). A missing V1 push key therefore migrates as false, not as unset.
        boolean isPushEnabled = Boolean.parseBoolean(dbHelper.getStringValue("push_enable"));
        boolean isPushEnabledOS = Boolean.parseBoolean(dbHelper.getStringValue("push_enable_os"));
        String rawUserProperties = dbHelper.getStringValue("abx:userProfile");

        // Current V2 values are read before anything is written. Each block below copies a V1
        // value only when its V2 key is null, so existing V2 data always wins. A V1 value that is
        // itself null is still written as null.
        String getUuid = getProperty(PropertyKey.STRING_UUID);
        String lastFirstOpenIdFlag = getProperty(PropertyKey.STRING_LAST_FIRSTOPEN_ID);
        String lastDeepLinkFlag = getProperty(PropertyKey.STRING_LAST_DEEPLINK_ID);
        String lastOpenIdFlag = getProperty(PropertyKey.STRING_LAST_OPEN_ID);
        String dailyFirstOpenedFlagsCheck = getProperty(PropertyKey.STRING_DAILY_FIRST_OPEN_PREV_DATE);
        String registrationIdCheck = getProperty(PropertyKey.STRING_REGISTRATION_ID);
        // The push flags are read as Boolean objects. null means unset in V2, while false counts
        // as already set and is kept.
        Boolean isPushEnableCheck = getBooleanProperty(PropertyKey.BOOLEAN_IS_PUSH_ENABLE);
        Boolean isPushEnableOSCheck = getBooleanProperty(PropertyKey.BOOLEAN_IS_PUSH_ENABLE_OS);

        if (getUuid == null) {
            setProperty(PropertyKey.STRING_UUID, uuid, true);
            AbxLog.d("Migrated uuid = " + uuid, true);
        }
        if (lastFirstOpenIdFlag == null) {
            setProperty(PropertyKey.STRING_LAST_FIRSTOPEN_ID, lastFirstOpenId, true);
            AbxLog.d("Migrated last_firstopen_id = " + lastFirstOpenId, true);
        }
        if (lastDeepLinkFlag == null) {
            setProperty(PropertyKey.STRING_LAST_DEEPLINK_ID, lastDeepLinkId, true);
            AbxLog.d("Migrated last_deeplink_id = " + lastDeepLinkId, true);
        }
        if (lastOpenIdFlag == null) {
            setProperty(PropertyKey.STRING_LAST_OPEN_ID, lastOpenId, true);
            AbxLog.d("Migrated last_open_id = " + lastOpenId, true);
        }
        if (dailyFirstOpenedFlagsCheck == null) {
            setProperty(PropertyKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, dailyFirstOpenedFlag, true);
            AbxLog.d("Migrated daily_first_open_prev_date = " + dailyFirstOpenedFlag, true);
        }
        if (registrationIdCheck == null) {
            setProperty(PropertyKey.STRING_REGISTRATION_ID, registrationId, true);
            AbxLog.d("Migrated registration_id = " + registrationId, true);
        }
        if (isPushEnableCheck == null) {
            setProperty(PropertyKey.BOOLEAN_IS_PUSH_ENABLE, isPushEnabled, true);
            AbxLog.d("Migrated is_push_enable = " + isPushEnabled, true);
        }
        if (isPushEnableOSCheck == null) {
            setProperty(PropertyKey.BOOLEAN_IS_PUSH_ENABLE_OS, isPushEnabledOS, true);
            AbxLog.d("Migrated is_push_enable = " + isPushEnabledOS, true);
        }

        // ===== USER PROFILE V1 to V2 MIGRATION =====
        if (rawUserProperties != null && !rawUserProperties.equals("")) {
            // An empty V2 store takes every V1 key plus the snapshot id. A non-empty store is
            // merged only when both sides hold the same user_id. Malformed V1 JSON throws
            // JSONException, which is logged; migration still finishes and the flag is still set.
            try {
                UserProperties userProperties = userPropertyStore.getUserProperties();
                final JSONObject fromDB = new JSONObject(rawUserProperties);
                if (userProperties.properties.isEmpty()) {
                    importUserProperties(fromDB);
                    String snapshotId = dbHelper.getStringValue("user_snapshot_id");
                    setProperty(PropertyKey.STRING_USER_SNAPSHOT_ID, snapshotId, true);
                } else {
                    String userIdUserProperty = null;
                    String userIdRawData = null;
                    if (userProperties.properties.containsKey("user_id")) {
                        userIdUserProperty = (String) userProperties.properties.get("user_id");
                    }
                    if (userIdUserProperty != null) {
                        // The V2 user_id carries a "string:" prefix that the raw V1 value lacks.
                        // For example, "string:u42" becomes "u42" and then matches V1 "u42", so
                        // the merge runs.
                        userIdUserProperty = userIdUserProperty.replace("string:", "");
                    }
                    if (fromDB.has("user_id")) {
                        userIdRawData = fromDB.getString("user_id");
                    }
                    // If either side has no user_id, or the ids differ, V1 properties are dropped
                    // and the V2 store is left unchanged.
                    if (userIdUserProperty != null && userIdUserProperty.equals(userIdRawData)) {
                        addUserProperties(fromDB);
                    }
                }
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }

            // This read is used only to log the resulting properties as indented JSON.
            UserProperties finalUserProperties = userPropertyStore.getUserProperties();
            try {
                AbxLog.d("UserProperties after migration = " + finalUserProperties.toJson().toString(4), true);
            } catch (JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
        }

        // The flag is set after every step, including a failed JSON parse, so once the V1 table is
        // found this migration runs at most once.
        setProperty(PropertyKey.BOOLEAN_IS_MIGRATED, true, true);
    }

    /**
     * This adds only the V1 keys the V2 store lacks. The counter starts at the store's current
     * size and rises with each added key. For example, a store two below MAX_PROPERTY_KEYS gains
     * at most two keys, and any further V1 keys are skipped.
     */
    private void addUserProperties(JSONObject rawJson) {
        try {
            UserPropertyBuilder appendUserProfile = new UserPropertyBuilder();
            UserProperties fromDB = userPropertyStore.getUserProperties();

            // Keys and values are taken from the object returned by truncate and then
            // parseValueWithDataType with PREFIX, not from the raw V1 JSON.
            final JSONObject truncated = CommonUtils.truncate(rawJson);
            final JSONObject jsonObject = CommonUtils.parseValueWithDataType(truncated, CommonUtils.FIX_TYPE.PREFIX);

            Iterator<String> keys = jsonObject.keys();
            int fromDBSize = fromDB.properties.size();

            while (keys.hasNext()) {
                String keyName = keys.next();
                // The limit is checked before each key, so the loop stops as soon as the counted
                // size reaches it. Keys already present do not raise the counter.
                if (fromDBSize >= Constants.MAX_PROPERTY_KEYS) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + Constants.MAX_PROPERTY_KEYS, true);
                    break;
                }
                if (!fromDB.properties.containsKey(keyName)) {
                    appendUserProfile.add(keyName, jsonObject.get(keyName));
                    fromDBSize++;
                }
            }

            // Only the collected new keys are handed to save. An empty builder is saved when
            // nothing was added.
            userPropertyStore.save(appendUserProfile);
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * This is called only when the V2 store is empty, so no containment check is done. Every key
     * is added until the counter, which starts at the store's size, reaches MAX_PROPERTY_KEYS.
     */
    private void importUserProperties(JSONObject fromDB) {
        try {
            UserPropertyBuilder appendUserProfile = new UserPropertyBuilder();
            UserProperties userProperties = userPropertyStore.getUserProperties();

            final JSONObject truncated = CommonUtils.truncate(fromDB);
            final JSONObject jsonObject = CommonUtils.parseValueWithDataType(truncated, CommonUtils.FIX_TYPE.PREFIX);
            Iterator<String> keys = jsonObject.keys();
            int userPropertiesSize = userProperties.properties.size();

            while (keys.hasNext()) {
                String keyName = keys.next();
                if (userPropertiesSize >= Constants.MAX_PROPERTY_KEYS) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + Constants.MAX_PROPERTY_KEYS, true);
                    break;
                }
                appendUserProfile.add(keyName, jsonObject.get(keyName));
                userPropertiesSize++;
            }
            userPropertyStore.save(appendUserProfile);
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * Unlike DeviceInfo, this accept never calls the visitor.
     */
    @Override
    public void accept(final Visitor visitor) {

    }
}
