/*
 * SQLite storage for scheduled push notifications in a single push_store table, with one database
 * file per SDK key. getEvents reads all rows in id order and turns each one into a JSON object.
 * Version changes are handled by dropping and recreating the table, so stored rows do not survive
 * a schema change. A SQLite error or a stack overflow while reading deletes the database file
 * itself.
 */
package io.selvedex.sdk.push;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.helper.IoUtils;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that handles SQLiteDB to store scheduled push notifications.
 */
public class PushStore extends SQLiteOpenHelper implements PushStorage {

    /**
     * Moving the database to a higher version makes onUpgrade recreate the table and discard all
     * scheduled pushes.
     */
    private static final int DB_VERSION = 2;
    private static String DATABASE_NAME = "abrix.v2.sql";
    public static PushStore instance;
    public File databaseFile;

    public PushStore(Context context, String sdkKey) {
        super(context, databaseName(sdkKey), null, DB_VERSION);
        // Path of the same file the helper opens, kept so deleteDatabase can remove it directly.
        databaseFile = context.getDatabasePath(databaseName(sdkKey));
    }

    /**
     * Example: key "k1" gives "abrix.v2.sql_k1"; a null or empty key and "default_instance" share
     * the base name.
     */
    public static String databaseName(String sdkKey) {
        if (CommonUtils.isNullOrEmpty(sdkKey) || sdkKey.equals("default_instance")) {
            return DATABASE_NAME;
        } else {
            return DATABASE_NAME + "_" + sdkKey;
        }
    }

    public synchronized JSONArray getEvents() throws JSONException {

        String tableName = "push_store";
        JSONArray events = new JSONArray();
        Cursor cursor = null;

        try {
            String[] colName = {"id", "event_id", "reserved_time", "title", "content", "is_stacked"};
            cursor = this.getReadableDatabase().query(
                    tableName,
                    colName,
                    null,
                    null,
                    null,
                    null,
                    "id ASC",
                    null);

            // Columns are read by their position in colName. The JSON keys differ from the column
            // names: event_id becomes eventId and reserved_time becomes notification_time.
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                int event_id = cursor.getInt(1);
                long reserved_time = cursor.getLong(2);
                String title = cursor.getString(3);
                String content = cursor.getString(4);
                int is_stacked = cursor.getInt(5);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", id);
                jsonObject.put("eventId", event_id);
                jsonObject.put("notification_time", reserved_time);
                jsonObject.put("title", title);
                jsonObject.put("content", content);
                events.put(jsonObject);
            }
        } catch (SQLiteException e) {
            // A SQLite failure removes the whole database file so that the next open starts over
            // through onCreate; rows read before the failure are still returned.
            AbxLog.w(String.format("getEvents from %s failed: %s", tableName, e.getMessage()), true);
            deleteDatabase();
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("getEvents from %s failed: %s", tableName, e.getMessage()), true);
            deleteDatabase();
        } catch (Exception e) {
            // Other exceptions are only logged and leave the database in place.
            AbxLog.w(e, true);
        } finally {
            IoUtils.closeCursor(cursor);
        }

        return events;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS push_store (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,event_id INTEGER,reserved_time INTEGER,is_stacked INTEGER,title TEXT,content TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The early return below applies only to a target version of 1 or lower; every upgrade to
        // DB_VERSION 2 recreates the table.
        if (oldVersion > newVersion) {
            AbxLog.e("onUpgrade() with invalid oldVersion and newVersion", true);
            recreateTable(db);
            return;
        }

        if (newVersion <= 1) {
            return;
        }
        recreateTable(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database found at a higher version, e.g. 3, is also rebuilt and set back to
        // DB_VERSION; a failure is only logged.
        try {
            recreateTable(db);
            db.setVersion(DB_VERSION);
        } catch (Exception e) {
            AbxLog.e(e, true);
            return;
        }
    }

    public final void recreateTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS push_store");
        db.execSQL("CREATE TABLE IF NOT EXISTS push_store (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,event_id INTEGER,reserved_time INTEGER,is_stacked INTEGER,title TEXT,content TEXT);");
    }

    /**
     * Removes the file behind this helper through java.io.File; any exception thrown is logged.
     */
    public final void deleteDatabase() {
        try {
            databaseFile.delete();
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }
}
