/*
 * Reads a legacy SQLite file with a fixed name that holds a key/value table, string_store, and an
 * events table. The helper declares version 1 with empty create and upgrade hooks, so it only
 * opens whatever file exists and never builds a schema. The database is opened once in the
 * constructor; if that fails the field stays null, and each reader returns an empty or null result
 * instead of querying. getEvents rewrites each stored JSON event into the prefix-typed form before
 * turning it into an EventLog.
 */
package io.selvedex.sdk.component;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.domain.model.ActionEvent;
import io.selvedex.sdk.domain.model.EventLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class V1Database extends SQLiteOpenHelper {

  /**
   * Null when opening failed, and the readers check it before use. V1Migrator also reads this
   * field directly to drop the legacy tables.
   */
  SQLiteDatabase database;

  /**
   * Private, so instances come only from create(), which fixes the file name.
   */
  private V1Database(Context context, String name) {
    super(context, name, null, 1);
    try {
      this.database = getReadableDatabase();
    } catch (Exception e) {
      this.database = null;
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    }
  }

  public static V1Database create(Context context) {
    return new V1Database(context, "abrix.v2.sql");
  }

  @Override public void onCreate(SQLiteDatabase db) {

  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  /**
   * This empty override replaces SQLiteOpenHelper's default downgrade handling, which throws, so a
   * file with a higher version number still opens.
   */
  @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  public final String getStringValue(String key) {
    return (String) getValueFromTable("string_store", key);
  }

  /**
   * Rows are read in ascending id order, and null or empty data cells are skipped. A parse or
   * database error ends the loop, but the events gathered before it are still returned because the
   * queue lives outside the try.
   */
  public final ActionEvent getEvents() {
    Queue<EventLog> logs = new ConcurrentLinkedQueue<>();
    if (database == null) {
      return new ActionEvent(logs);
    }

    try (Cursor cursor = queryTable(database, "events", new String[] { "id", "data" }, null, null, "id ASC")) {
      while (cursor.moveToNext()) {
        String currentString;
        if (!CommonUtils.isNullOrEmpty(currentString = cursor.getString(1))) {
          JSONObject legacyJson = new JSONObject(currentString);
          logs.offer(EventLog.fromJSONObject(convertLegacyJson(legacyJson)));
        }
      }
    } catch (JSONException e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    } catch (SQLiteException e) {
      AbxLog.w(String.format("getValue from %s failed: %s", "events", e.getMessage()), true);
    } catch (StackOverflowError e2) {
      AbxLog.w(String.format("getValue from %s failed: %s", "events", e2.getMessage()), true);
    } catch (RuntimeException e3) {
      AbxLog.w(String.format("getValue from %s failed: %s", "events", e3.getMessage()), true);
    }

    return new ActionEvent(logs);
  }

  // Turns V1 suffix-typed values ("x_s", "x_l", "x_d", "x_b") into prefix-typed ones ("string:x", ...).
  private JSONObject convertLegacyJson(JSONObject jsonObject) {
    String str;
    JSONObject jSONObject = new JSONObject();
    try {
      Iterator<String> keys = jsonObject.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // These three keys hold nested objects that are converted recursively. A value that is not
        // a JSON object is replaced by JSON null.
        if (key.equals("param") || key.equals("user_properties") || key.equals("location")) {
          if(jsonObject.optJSONObject(key)!=null) {
            jSONObject.put(key, convertLegacyJson(jsonObject.optJSONObject(key)));
          }else{
            jSONObject.put(key, JSONObject.NULL);
          }
        } else {
          if (key.equals("abx:items")) {
            // getJSONArray throws when abx:items is not an array. The catch below then returns
            // only the keys converted so far.
            JSONArray optJSONArray = jsonObject.getJSONArray(key);
            JSONArray jSONArray = new JSONArray();
            for (int i = 0; i < optJSONArray.length(); i++) {
              JSONObject jSONObject2 = optJSONArray.getJSONObject(i);
              if (jSONObject2 != null) {
                jSONArray.put(convertLegacyJson(jSONObject2));
              }
            }
            jSONObject.put(key, jSONArray);
          } else {
            Object obj = jsonObject.get(key);
            // Example: "42_l" becomes "long:42" and "abc_s" becomes "string:abc". Strings shorter
            // than two chars or with another suffix, and non-string values, are copied unchanged.
            if (obj instanceof String && ((String) obj).length() >= 2) {
              str = ((String) obj).substring(0, ((String) obj).length() - 2);
              if (((String) obj).endsWith("_s")) {
                obj = "string:" + str;
              } else if (((String) obj).endsWith("_l")) {
                obj = "long:" + str;
              } else if (((String) obj).endsWith("_d")) {
                obj = "double:" + str;
              } else if (((String) obj).endsWith("_b")) {
                obj = "boolean:" + str;
              }
            }
            jSONObject.put(key, obj);
          }
        }
      }
    } catch (JSONException e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    }
    // On a JSONException this returns the partly filled object, not null.
    return jSONObject;
  }

  /**
   * Returns the value column of the first row whose key column equals key. It returns null when no
   * row matches, the database is not open or the query fails.
   */
  private Object getValueFromTable(String table, String key) {
    Object obj = null;
    if (database == null) {
      return null;
    }

    try (Cursor cursor = queryTable(database, table, new String[] { "key", "value" }, "key = ?", new String[] { key }, null)) {
      if (cursor.moveToFirst()) {
        obj = cursor.getString(1);
      }
    } catch (SQLiteException e) {
      AbxLog.w(String.format("getValue from %s failed: %s", table, e.getMessage()), true);
    } catch (StackOverflowError e2) {
      AbxLog.w(String.format("getValue from %s failed: %s", table, e2.getMessage()), true);
    } catch (RuntimeException e3) {
      AbxLog.w(String.format("getValue from %s failed: %s", table, e3.getMessage()), true);
    }

    return obj;
  }

  private static Cursor queryTable(SQLiteDatabase database, String table, String[] columns, String whereClause, String[] whereArgs, String 잘될거야) {
    return database.query(table, columns, whereClause, whereArgs, null, null, 잘될거야, null);
  }

  /**
   * True when at least one of the two legacy tables is listed in sqlite_master. False when neither
   * is, or when the database is not open.
   */
  public final boolean hasLegacyTables() {
    SQLiteDatabase db;
    if ((db = database) == null) {
      return false;
    }

    String abxrm_data = "select DISTINCT tbl_name from sqlite_master where tbl_name = 'string_store'";
    String abxrm_event = "select DISTINCT tbl_name from sqlite_master where tbl_name = 'events'";
    try (Cursor data = db.rawQuery(abxrm_data, null);
      Cursor event = db.rawQuery(abxrm_event, null)) {
      if (data != null && event != null) {
          return !(data.getCount() <= 0 && event.getCount() <= 0);
      } else {
        return false;
      }
    }
  }
}
