/*
 * Reads the SDK's legacy SQLite file through one handle that is opened in the constructor.
 * exists() tells whether the file holds either legacy table, and getValue reads one string from
 * string_store. convertParams and toTypedKey work without the database: they rewrite legacy event
 * JSON whose string values end in a type suffix into the type-prefixed form.
 */
package io.selvedex.sdk.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.helper.IoUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This helper never creates or migrates tables. Reads only find tables that already exist in
 * "abrix.v2.sql".
 */
public class V1Database extends SQLiteOpenHelper implements KeyValueStorage {
    /**
     * Both getValue and exists check this handle for null before they query.
     */
    public SQLiteDatabase database;

    public V1Database(Context context) {
        // Version 1 together with the empty hooks below makes the helper open the file as it is,
        // with no schema changes.
        super(context, "abrix.v2.sql", null, 1);
        try {
            // If opening fails, database stays null, and every read then returns its empty result:
            // null or false.
            this.database = getReadableDatabase();
        } catch (Exception e) {
            this.database = null;
            AbxLog.e(e, true);
        }
    }

    /**
     * When the file is missing, SQLite creates an empty one and this hook adds no tables, so
     * exists() then returns false.
     */
    public void onCreate(SQLiteDatabase db) {
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The empty override stops SQLiteOpenHelper's default exception when the file has a higher
     * version than 1.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the value for the first row matching key. It returns null when no row matches, when
     * database is null, or when the query fails. Index 1 is "value" in the projection order.
     */
    public String getValue(String key) {
        String value = null;
        String tableName = "string_store";

        if (database != null) {

            Cursor cursor = null;
            try {
                cursor = database.query(
                        tableName,
                        new String[]{"key", "value"},
                        "key = ?",
                        new String[]{key},
                        null, null, null, null);

                // moveToFirst returns false on an empty result, which leaves value null.
                if (cursor.moveToFirst())
                    value = cursor.getString(1);
            } catch (SQLiteException e) {
                AbxLog.w(String.format("getValue from %s failed: %s", tableName, e.getMessage()), true);
            } catch (StackOverflowError e) {
                AbxLog.w(String.format("getValue from %s failed: %s", tableName, e.getMessage()), true);
            } catch (RuntimeException e) {
                AbxLog.w(String.format("getValue from %s failed: %s", tableName, e.getMessage()), true);
            } finally {
                // The cursor is closed on every path, including after a caught error.
                IoUtils.closeCursor(cursor);
            }
        }
        return value;
    }

    /**
     * True when a table named string_store or one named events exists. Null cursors or any
     * exception give false.
     */
    public boolean exists() {
        if (database == null)
            return false;

        Cursor cursor_migrate = null;
        Cursor cursor_abrix = null;
        boolean result = false;

        String QUERY_MIGRATE =
                "select DISTINCT tbl_name from sqlite_master where tbl_name = 'string_store'";

        String QUERY_ABRIX =
                "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + "events" + "'";

        // Both queries run before either count is read. If either throws, result stays false even
        // when string_store exists.
        try {
            cursor_migrate = database.rawQuery(QUERY_MIGRATE, null);
            cursor_abrix = database.rawQuery(QUERY_ABRIX, null);
            if (cursor_migrate == null || cursor_abrix == null) {
                result = false;
            } else if (cursor_migrate.getCount() > 0) {
                result = true;
            } else if (cursor_abrix.getCount() > 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            AbxLog.w(e, true);
        } finally {
            IoUtils.closeCursor(cursor_migrate);
            IoUtils.closeCursor(cursor_abrix);
        }

        return result;
    }

    // Recursively rewrites suffixed values ("_s", "_l", "_d", "_b") into prefixed typed values
    public final JSONObject convertParams(JSONObject data) {
        // A new object is built and data is only read from, never written.
        JSONObject convertParamsObject = new JSONObject();

        try {

            // A JSONException stops the loop, and the keys converted so far are still returned,
            // not an empty object.
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();

                // Only these three keys are recursed into as objects. An object under any other
                // key is copied without change.
                if (key.equals("param") || key.equals("user_properties") || key.equals("location")) {

                    // A nested key whose value is not an object becomes JSON null.
                    if (data.optJSONObject(key) != null)
                        convertParamsObject.put(key, convertParams(data.optJSONObject(key)));
                    else
                        convertParamsObject.put(key, JSONObject.NULL);

                } else if (key.equals("abx:items")) {
                    // abx:items must be an array of objects, or a JSONException ends the
                    // conversion.
                    JSONArray array = data.getJSONArray(key);
                    JSONArray convertArray = new JSONArray();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        if (item != null) {
                            convertArray.put(convertParams(item));
                        }
                    }
                    convertParamsObject.put(key, convertArray);
                } else {
                    // Only string values are rewritten. Example: {"n":"price_l"} becomes
                    // {"n":"long:price"}, while numbers, booleans and objects pass through as they
                    // are.
                    Object value = data.get(key);
                    if (value instanceof String)
                        value = toTypedKey((String) value);

                    convertParamsObject.put(key, value);
                }
            }
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

        return convertParamsObject;
    }

    public final String toTypedKey(String key) {
        // Example: "price_l" becomes "long:price". A string without one of the four suffixes is
        // returned unchanged.
        if (key.length() < 2)
            return key;
        // Strings shorter than two characters returned above, so this substring never gets a
        // negative end. Example: "x_b" gives prefix "x" and becomes "boolean:x".
        String prefix = key.substring(0, key.length() - 2);
        if (key.endsWith("_s")) {
            key = "string:" + prefix;
        } else if (key.endsWith("_l")) {
            key = "long:" + prefix;
        } else if (key.endsWith("_d")) {
            key = "double:" + prefix;
        } else if (key.endsWith("_b")) {
            key = "boolean:" + prefix;
        }

        return key;
    }

}
