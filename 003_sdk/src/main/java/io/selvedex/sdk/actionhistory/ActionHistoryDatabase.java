/*
 * Stores action history records in one SQLite table and reads them back as ActionHistory objects.
 * insertActionHistory writes one row at a time, keyed by the unique HistoryId. The query methods
 * read rows by a list of action types, with or without LIMIT/OFFSET paging, or read the latest
 * timestamp among server-synced rows. Each method opens the database through the SQLiteOpenHelper
 * getters, so the table is created by onCreate on first use and rebuilt empty by onUpgrade when
 * VERSION increases.
 */
package io.selvedex.sdk.actionhistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public final class ActionHistoryDatabase extends SQLiteOpenHelper {
    /**
     * SQLite DB 설정값
     */
    private static final String DATABASE_NAME = "ActionHistory.db";
    private static final String TABLE_NAME = "ActionHistory";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops every stored row.
     */
    private static final int VERSION = 1;

    public ActionHistoryDatabase(@Nullable Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        /* ActionHistory Table */
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (HistoryId TEXT UNIQUE, ActionType TEXT ,TimeStamp INT, StepId TEXT, CycleTime TEXT, "
                + "Contents TEXT, CampaignRevisionNO INT, CampaignId TEXT, GroupCode TEXT, IsServerSynced INT DEFAULT 0, IsRead INT DEFAULT 0)";
        // HistoryId is UNIQUE, which is what lets insertActionHistory replace an existing row with
        // the same id; IsServerSynced and IsRead hold 0 or 1 and default to 0.
        db.execSQL(CREATE_TABLE);

        AbxLog.d("ActionHistory Database onCreate", true);
    }

    /**
     * Overridden as a no-op because the SQLiteOpenHelper default throws on a version downgrade;
     * the existing table is kept as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 업그레이드 할 경우 기존 테이블 삭제 후 현재 버전 테이블 새로 생성
        String DELETE_TABLES = "DROP TABLE IF EXISTS " + TABLE_NAME;

        // Existing rows are lost: the table is dropped and recreated with the current schema
        // rather than migrated.
        db.execSQL(DELETE_TABLES);
        onCreate(db);

        AbxLog.d("ActionHistory Database onUpgrade", true);

    }

    /**
     * Writes one row. Because of CONFLICT_REPLACE, a historyId already in the table has its old
     * row replaced by this one instead of failing. The booleans are stored as 1 or 0, which the
     * query methods read back by comparing with 1.
     */
    public final void insertActionHistory(String historyId, String actionType, String contents, long timeStamp, String campaignId, int campaignRevisionNO,
                                          String stepId, String cycleTime, String groupCode, boolean isServerSynced, boolean isRead) throws Exception {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("HistoryId", historyId);
        values.put("ActionType", actionType);
        values.put("Contents", contents);
        values.put("TimeStamp", timeStamp);
        values.put("CampaignId", campaignId);
        values.put("CampaignRevisionNO", campaignRevisionNO);
        values.put("StepId", stepId);
        values.put("CycleTime", cycleTime);
        values.put("GroupCode", groupCode);
        values.put("IsServerSynced", isServerSynced);
        values.put("IsRead", isRead);

        long newRowId = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // insertWithOnConflict reports failure as -1 rather than throwing, so it is turned into an
        // exception here for the caller.
        if (newRowId == -1) {
            AbxLog.d("Insert to ActionHistoryTable fail", true);
            throw new Exception("Insert to ActionHistoryTable fail");
        } else {
            AbxLog.d("Insert Success, newRowId in ActionHistoryTable : " + newRowId, true);
        }
    }

    /**
     * Returns at most count rows whose ActionType is in actionTypes, skipping the first startIndex
     * matches; for example, startIndex 20 and count 10 yields matches 21 to 30. Only HistoryId,
     * ActionType, Contents, TimeStamp, GroupCode and the two flags are read; the step, cycle and
     * campaign columns stay in the table.
     */
    public final List<ActionHistory> queryActionHistories(int startIndex, int count, List<String> actionTypes) {
        SQLiteDatabase db = getReadableDatabase();

        StringBuilder actionTypeBuilder = new StringBuilder();

        List<ActionHistory> actionHistories = new ArrayList<>();

        for (int i = 0; i < actionTypes.size(); i++) {
            String actionType = actionTypes.get(i);
            // Each type is quoted with sqlEscapeString before being spliced into the IN list, so
            // quotes inside a value stay part of the literal; a null element becomes the text
            // null.
            actionTypeBuilder.append(DatabaseUtils.sqlEscapeString(String.valueOf(actionType)));
            if (i < actionTypes.size() - 1) {
                actionTypeBuilder.append(", ");
            }
        }

        String query = "SELECT * FROM " + TABLE_NAME + " WHERE ActionType IN (" + actionTypeBuilder.toString()+ ") LIMIT " + count + " OFFSET " + startIndex;
        AbxLog.d("getActionHistoryQuery: " + query, true);

        try (Cursor cursor = db.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                ActionHistory actionHistory = new ActionHistory(
                        cursor.getString(cursor.getColumnIndex("HistoryId")),
                        cursor.getString(cursor.getColumnIndex("ActionType")),
                        cursor.getString(cursor.getColumnIndex("Contents")),
                        cursor.getLong(cursor.getColumnIndex("TimeStamp")),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("GroupCode"))),
                        cursor.getInt(cursor.getColumnIndex("IsServerSynced")) == 1,
                        cursor.getInt(cursor.getColumnIndex("IsRead")) == 1
                );

                actionHistories.add(actionHistory);

            }
        }

        return actionHistories;
    }

    /**
     * Same filter and row mapping as queryActionHistories but with no paging, so every matching
     * row is loaded into the list.
     */
    public final List<ActionHistory> queryActionHistoriesByType(List<String> actionTypes) {
        SQLiteDatabase db = getReadableDatabase();

        StringBuilder actionTypeBuilder = new StringBuilder();

        List<ActionHistory> actionHistories = new ArrayList<>();

        for (int i = 0; i < actionTypes.size(); i++) {
            String actionType = actionTypes.get(i);
            actionTypeBuilder.append(DatabaseUtils.sqlEscapeString(String.valueOf(actionType)));
            if (i < actionTypes.size() - 1) {
                actionTypeBuilder.append(", ");
            }
        }

        String query = "SELECT * FROM " + TABLE_NAME + " WHERE ActionType IN (" + actionTypeBuilder.toString()+ ")";
        AbxLog.d("getActionHistoryQuery: " + query, true);

        try (Cursor cursor = db.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                ActionHistory actionHistory = new ActionHistory(
                        cursor.getString(cursor.getColumnIndex("HistoryId")),
                        cursor.getString(cursor.getColumnIndex("ActionType")),
                        cursor.getString(cursor.getColumnIndex("Contents")),
                        cursor.getLong(cursor.getColumnIndex("TimeStamp")),
                        CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("GroupCode"))),
                        cursor.getInt(cursor.getColumnIndex("IsServerSynced")) == 1,
                        cursor.getInt(cursor.getColumnIndex("IsRead")) == 1
                );

                actionHistories.add(actionHistory);

            }
        }

        return actionHistories;
    }

    public final long queryLastServerTimeStamp() {
        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT MAX(TimeStamp) FROM " + TABLE_NAME + " WHERE IsServerSynced = 1";

        AbxLog.d("getLastServerTimeStampQuery: " + query, true);

        try (Cursor cursor = db.rawQuery(query, null)) {
            if(cursor == null) {
                return 0;
            }
            // An aggregate without GROUP BY always yields exactly one row, so moveToFirst lands on
            // it; when no synced rows exist, that row holds NULL.
            cursor.moveToFirst();
            int index = 0;

            return cursor.getLong(index);
        }
    }

    /**
     * Its constructor is private, so instances can be created only from code inside
     * ActionHistoryDatabase, as the token field below does.
     */
    public static final class ConstructorToken {
        private ConstructorToken() {}
    }

    private ConstructorToken token = new ConstructorToken();
}
