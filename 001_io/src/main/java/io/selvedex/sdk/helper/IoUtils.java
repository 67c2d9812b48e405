/*
 * Closes resources without letting close failures escape: closeQuietly discards them, closeAndLog
 * reports them through AbxLog, and all three methods accept null.
 */
package io.selvedex.sdk.helper;

import android.database.Cursor;

import io.selvedex.sdk.component.AbxLog;

import java.io.Closeable;

public final class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only a cursor that is non-null and still open gets closed, so a second call does nothing.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        if (cursor.isClosed()) {
            return;
        }
        cursor.close();
    }

    public static void closeAndLog(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }
}
