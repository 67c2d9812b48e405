/*
 * Works through two collaborators. store, cast to PushStore, provides the SQLite database holding
 * the push_store rows. bridge.controller, cast to SdkController, provides the DataRegistry holding
 * the icon and colour keys. Every method catches and logs its own exceptions, so none throws to
 * its caller; a failure shows only as -1, a null or a log line.
 */
package io.selvedex.sdk.push;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.PushBridge;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;

/**
 * Records scheduled local pushes in the push_store table of the PushStore, and keeps the
 * notification icon and colour settings in the controller's DataRegistry, where
 * PushNotificationBuilder reads them.
 */
public class NotificationConfig {
    /**
     * bridge.controller must be an SdkController with a dataRegistry before the icon and colour
     * methods run; otherwise those methods log and give up.
     */
    public PushBridge bridge;
    public PushStorage store;

    public NotificationConfig(PushBridge bridge, PushStorage store) {
        this.bridge = bridge;
        this.store = store;
    }

    /**
     * Adds one row per scheduled push. A failed insert is logged, so the alarm stays scheduled
     * even when it is missing from the stored list.
     */
    public void recordPush(String title, String content, int eventId, long reservedTime, int isStacked) {
        try {
            SQLiteDatabase db = ((PushStore) store).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("event_id", eventId);
            values.put("reserved_time", reservedTime);
            values.put("is_stacked", isStacked);
            values.put("title", title);
            values.put("content", content);

            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so both paths are
            // covered: the check below handles -1 and the catch handles thrown errors.
            long rowId = db.insert("push_store", null, values);
            if (rowId == -1) {
                AbxLog.e("Failed to insert record into push evt table", true);
            }
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    /**
     * Deletes every row stored for the event id and returns how many were deleted, or -1 when the
     * table cannot be written.
     */
    public long deleteEvent(int eventId) {
        try {
            SQLiteDatabase db = ((PushStore) store).getWritableDatabase();
            // delete returns the number of rows removed, so 0 means no row had this event id; two
            // pushes recorded under event id 7 give 2.
            return db.delete("push_store", "event_id = ?", new String[]{String.valueOf(eventId)});
        } catch (Exception e) {
            AbxLog.e(e, true);
            // -1 can never be a row count, so callers can tell a failed write apart from no match.
            return -1;
        }
    }

    /**
     * Name of the drawable used as the large icon of every notification, or null when none is set
     * or the controller has not started yet.
     */
    public String getIconName() {
        try {
            // Reading through a missing controller or registry throws here, and the catch turns
            // that into null.
            return ((SdkController) bridge.controller).dataRegistry
                    .getString(DataKey.STRING_PUSH_DB_LARGE_ICON_NAME, null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return null;
        }
    }

    /**
     * Stores the small and large icon names and the ARGB brand colour of notifications. The
     * colour is kept as a long, and the builder casts it back to int.
     */
    public void setColor(String smallIconName, String largeIconName, int argb) {
        // Each put uses priority 5 and persistent true, with this class as the provider. They are
        // three separate puts, so if one fails, the earlier ones stay stored.
        try {
            ((SdkController) bridge.controller).dataRegistry.put(new TypedParam<>(DataKey.STRING_PUSH_DB_SMALL_ICON_NAME,
                    smallIconName, 5, NotificationConfig.class.getName(), true));
            ((SdkController) bridge.controller).dataRegistry.put(new TypedParam<>(DataKey.STRING_PUSH_DB_LARGE_ICON_NAME,
                    largeIconName, 5, NotificationConfig.class.getName(), true));
            ((SdkController) bridge.controller).dataRegistry.put(new TypedParam<>(DataKey.LONG_PUSH_DB_ARGB,
                    Long.valueOf(argb), 5, NotificationConfig.class.getName(), true));
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set push properties", true);
        }
    }
}
