/*
 * Moves legacy data into the data registry, the user property store and the pending event store,
 * then drops the legacy tables. Settings and the user profile are copied once, guarded by the
 * migrated flag in the registry. Events are merged and saved, and the tables dropped, on every
 * call that still finds a legacy table; once the tables are gone, later calls return false at the
 * start. Profile properties go through addAllProperties or addNewProperties, both capped by the
 * SDK's maximum property key count.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.core.SdkConfigHolder;
import io.selvedex.sdk.core.data.ConfigKeys;
import io.selvedex.sdk.core.data.DataUnit;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.ActionEvent;
import io.selvedex.sdk.domain.model.EvaluationInput;
import io.selvedex.sdk.domain.model.UserProperties;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class V1Migrator {

  public V1Database v1Database;

  private DataRegistry storage;
  private UserPropertyManager propertyStore;
  private PendingEventStore eventSink;

  public V1Migrator(DataRegistry dataRegistry, UserPropertyManager userPropertyManager, V1Database database, PendingEventStore eventCollector) {
    storage = dataRegistry;
    propertyStore = userPropertyManager;
    v1Database = database;
    eventSink = eventCollector;
  }

  public final boolean migrate() {
    // Returns false without touching the registry when neither legacy table exists.
    if (!v1Database.hasLegacyTables()) {
      return false;
    }
    // This block runs until BOOLEAN_IS_MIGRATED is written at its end. If the process stops before
    // that write, the block runs again on the next call.
    if (!storage.isTrue(ConfigKeys.BOOLEAN_IS_MIGRATED)) {
      AbxLog.d("Migration V1 to V2 is available. Start migrating!", true);
      String uuid = v1Database.getStringValue("uuid");
      String lastFirstopenId = v1Database.getStringValue("last_firstopen_id");
      String lastDeeplinkId = v1Database.getStringValue("last_deeplink_id");
      String lastOpenId = v1Database.getStringValue("last_open_id");
      String dailyFirstOpenPrevDate = v1Database.getStringValue("daily_first_open_prev_date");
      String registrationId = v1Database.getStringValue("registration_id");
      // Boolean.parseBoolean gives false for a missing (null) value, so absent push settings
      // migrate as false.
      boolean isPushEnable = Boolean.parseBoolean(v1Database.getStringValue("push_enable"));
      boolean isPushEnableOs = Boolean.parseBoolean(v1Database.getStringValue("push_enable_os"));
      String userProfile = v1Database.getStringValue("abx:userProfile");

      storage.getString(ConfigKeys.STRING_UUID, (String)null);
      // Current registry values are read first so that each legacy value below is copied only
      // where the registry has none, keeping values already there.
      String prefs_last_fisrtopen_id = storage.getString(ConfigKeys.STRING_LAST_FIRSTOPEN_ID, (String)null);
      String prefs_deeplink_id = storage.getString(ConfigKeys.STRING_LAST_DEEPLINK_ID, (String)null);
      String prefs_last_open_id = storage.getString(ConfigKeys.STRING_LAST_OPEN_ID, (String)null);
      String prefs_daily_first_open_id = storage.getString(ConfigKeys.STRING_DAILY_FIRST_OPEN_PREV_DATE, (String)null);
      String prefs_registration_id = storage.getString(ConfigKeys.STRING_REGISTRATION_ID, (String)null);
      Boolean prefs_push_id = storage.getBoolean(ConfigKeys.BOOLEAN_IS_PUSH_ENABLE);
      Boolean prefs_push_os_id = storage.getBoolean(ConfigKeys.BOOLEAN_IS_PUSH_ENABLE_OS);

      // The uuid is the one value written unconditionally, even when the legacy value is null.
      storage.updateUnit(new DataUnit(ConfigKeys.STRING_UUID, uuid, 5, getClass().getName(), true));
      AbxLog.d("Migrated uuid = "+uuid, true);


      if(prefs_last_fisrtopen_id == null) {
        storage.updateUnit(new DataUnit(ConfigKeys.STRING_LAST_FIRSTOPEN_ID, lastFirstopenId, 5, getClass().getName(), true));
        AbxLog.d("Migrated last_firstopen_id = "+lastFirstopenId, true);
      }

      if(prefs_deeplink_id == null) {
        storage.updateUnit(new DataUnit(ConfigKeys.STRING_LAST_DEEPLINK_ID, lastDeeplinkId, 5, getClass().getName(), true));
        AbxLog.d("Migrated last_deeplink_id = "+lastDeeplinkId, true);
      }

      if(prefs_last_open_id == null) {
        storage.updateUnit(new DataUnit(ConfigKeys.STRING_LAST_OPEN_ID, lastOpenId, 5, getClass().getName(), true));
        AbxLog.d("Migrated last_open_id = "+lastOpenId, true);
      }

      if(prefs_daily_first_open_id == null) {
        storage.updateUnit(new DataUnit(ConfigKeys.STRING_DAILY_FIRST_OPEN_PREV_DATE, dailyFirstOpenPrevDate, 5, getClass().getName(), true));
        AbxLog.d("Migrated daily_first_open_prev_date = "+dailyFirstOpenPrevDate, true);
      }

      if(prefs_registration_id == null) {
        storage.updateUnit(new DataUnit(ConfigKeys.STRING_REGISTRATION_ID, registrationId, 5, getClass().getName(), true));
        AbxLog.d("Migrated registration_id = "+registrationId, true);
      }

      // Only a null result triggers the copy; a stored false is kept.
      if(prefs_push_id == null) {
        storage.updateUnit(new DataUnit(ConfigKeys.BOOLEAN_IS_PUSH_ENABLE, isPushEnable, 5, getClass().getName(), true));
        AbxLog.d("Migrated is_push_enable = "+isPushEnable, true);
      }

      if(prefs_push_os_id == null) {
        storage.updateUnit(new DataUnit(ConfigKeys.BOOLEAN_IS_PUSH_ENABLE_OS, isPushEnableOs, 5, getClass().getName(), true));
        AbxLog.d("Migrated is_push_enable_os = "+isPushEnableOs, true);
      }

      // A null or empty legacy profile skips the property merge entirely.
      if (userProfile != null && !userProfile.equals("")) {
        try {
          UserProperties userProperties = propertyStore.snapshot();
          JSONObject newUserProperty = new JSONObject(userProfile);
          if (userProperties.properties.isEmpty()) {
            //User Properties 초기값 없으면 모두 추가
            addAllProperties(newUserProperty);
            // The legacy snapshot id is copied only in this branch, that is, only when the
            // properties came wholly from the legacy profile.
            String userSnapshotId = v1Database.getStringValue("user_snapshot_id");
            storage.updateUnit(new DataUnit(ConfigKeys.STRING_USER_SNAPSHOT_ID, userSnapshotId, 5, getClass().getName(), true));

          } else {
            //uid가 같으면 새로 업데이트 된 프로파일만 addNewProperties, uid가 다르면 아무것도 하지 않음
            String prevUserId = null;
            if (userProperties.properties.containsKey("user_id")) {
              prevUserId = (String) userProperties.properties.get("user_id");
            }  if (prevUserId != null) {
              // Stored values carry a type prefix, which is removed before comparing ids. Example:
              // "string:u1" becomes "u1".
              prevUserId = prevUserId.replace("string:", ""); // 기존 uid
            }
            String newUserId = null; // 변경하려는 uid
            if (newUserProperty.has("user_id")) {
              newUserId = newUserProperty.getString("user_id");
            }

            // With existing properties but no stored user_id, nothing is merged either.
            if (prevUserId != null) {
              if (prevUserId.equals(newUserId)) {
                //ID 변경 없음, 새로 업데이트된 프로파일만 병합
                addNewProperties(newUserProperty);
              }
            }
          }
        } catch (JSONException e) {
          AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        UserProperties userProperties = propertyStore.snapshot();
        try {
          AbxLog.d("UserProperties after migration = " + userProperties.getJson().toString(4),true);
        } catch (JSONException e) {
          AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
      }

      // Written even when the profile merge failed, so the settings and profile step is not
      // retried.
      storage.updateUnit(new DataUnit(ConfigKeys.BOOLEAN_IS_MIGRATED, true, 5, getClass().getName(), true));
    }

      AbxLog.d("V1 event migration is available. Start migrating!", true);

      // Events are handed to the event store and both stores are saved before the tables are
      // dropped, so the legacy rows are removed only after those save calls return.
      ActionEvent events = v1Database.getEvents();
      eventSink.mergePackage(events);
      eventSink.saveToPreferences();
      storage.save();

        V1Database db;
        if ((db = this.v1Database).database != null) {
          db.database.execSQL("DROP TABLE IF EXISTS string_store");
          db.database.execSQL("DROP TABLE IF EXISTS events");

          // This check only logs whether the drop worked; migrate returns true either way.
          if (v1Database.hasLegacyTables()) {
            AbxLog.e("V1 Database is not deleted!", true);
          } else {
            AbxLog.d("V1 Database is deleted!", true);
          }
        }

    return true;
  }

  /**
   * Adds only keys missing from the current properties, counting from the current key count so the
   * total stays within maxPropertyKeys. Example: with a limit of 100 and 98 stored keys, the first
   * two unseen keys are added; the next key of any kind hits the limit, logs it and stops the
   * loop.
   */
  private void addNewProperties(JSONObject newUserProperty) {
    try {
      EvaluationInput ev = new EvaluationInput();

      UserProperties userProperties = propertyStore.snapshot();

      // The legacy JSON is truncated and converted to the prefix-typed form by CommonUtils before
      // keys are compared.
      JSONObject jsonObject = CommonUtils.parseValueWithDataType(CommonUtils.truncate(newUserProperty), CommonUtils.FixType.PREFIX);

      Iterator<String> iterator = jsonObject.keys();
      int key_size = userProperties.properties.size();
      while (iterator.hasNext()) {
        String key = iterator.next();
        if (key_size < SdkConfigHolder.SdkConfig.getInstance().maxPropertyKeys) {
          if (!userProperties.properties.containsKey(key)) {
            Object value = jsonObject.get(key);
            ev.put(key, value);
            key_size++;
          }
        } else{
          AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + SdkConfigHolder.SdkConfig.getInstance().maxPropertyKeys, true);
          break;
        }
      }
      // All collected keys are applied in one update after the loop.
      propertyStore.applyUpdates(ev);

    } catch (JSONException e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    }
  }

  /**
   * Uses the same cap as addNewProperties but does not skip keys already present. The count starts
   * from the snapshot size, which is zero when migrate calls this from its empty-properties
   * branch.
   */
  private void addAllProperties(JSONObject newUserProperty) {
    try {

      EvaluationInput ev = new EvaluationInput();

      UserProperties userProperties = propertyStore.snapshot();

      JSONObject jsonObject = CommonUtils.parseValueWithDataType(CommonUtils.truncate(newUserProperty), CommonUtils.FixType.PREFIX);

      Iterator<String> iterator = jsonObject.keys();
      int key_size = userProperties.properties.size();
      while (iterator.hasNext()) {
        String key = iterator.next();
        if (key_size < SdkConfigHolder.SdkConfig.getInstance().maxPropertyKeys) {
          Object value = jsonObject.get(key);
          ev.put(key, value);
          key_size++;
        } else{
          AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + SdkConfigHolder.SdkConfig.getInstance().maxPropertyKeys, true);
          break;
        }
      }
      propertyStore.applyUpdates(ev);

    } catch (JSONException e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    }
  }
}
