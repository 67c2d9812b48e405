package io.selvedex.sdk.component;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.domain.event.EventBatch;
import io.selvedex.sdk.domain.event.EventModel;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로컬 SQLite 데이터베이스에 저장된 이벤트와 문자열 값을 조회하는 클래스입니다.
 */
public final class EventDatabase extends SQLiteOpenHelper {

    // 이벤트 데이터베이스 이름
    private static final String EVENT_DATABASE_NAME = "abrix.v2.sql";

    // 이벤트 데이터베이스 버전
    private static final int EVENT_DATABASE_VERSION = 1;

    // 이벤트 테이블 이름
    private static final String EVENT_TABLE_NAME = "events";

    // 문자열 저장소 테이블 이름
    private static final String MISC_TABLE_NAME = "string_store";

    // SQLite 데이터베이스 인스턴스
    public SQLiteDatabase db;

    /**
     * EventDatabase 생성자
     * 애플리케이션 컨텍스트와 데이터베이스 이름으로 데이터베이스를 엽니다.
     * 열지 못하면 db는 null이 됩니다.
     *
     * @param context 애플리케이션 컨텍스트
     * @param db 데이터베이스 이름
     */
    private EventDatabase(Context context, String db) {
        // Version 1 with empty onCreate and onUpgrade means this helper never creates or migrates
        // tables. It only reads tables already in the file.
        super(context, db, null, EVENT_DATABASE_VERSION);

        try {
            // The helper creates an empty database file when none exists. On failure db stays
            // null, and every reader checks for that and returns empty, null or false.
            this.db = getReadableDatabase();
        } catch (Exception e) {
            this.db = null;
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * 새 EventDatabase 인스턴스를 생성합니다.
     *
     * @param context 애플리케이션 컨텍스트
     * @return 새 EventDatabase 인스턴스
     */
    public static EventDatabase create(Context context) {
        return new EventDatabase(context, EVENT_DATABASE_NAME);
    }

    /**
     * 데이터베이스가 생성될 때 호출됩니다.
     *
     * @param db 데이터베이스 인스턴스
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
    }

    /**
     * 데이터베이스가 업그레이드될 때 호출됩니다.
     *
     * @param db 데이터베이스 인스턴스
     * @param oldVersion 이전 버전
     * @param newVersion 새 버전
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 데이터베이스가 다운그레이드될 때 호출됩니다.
     *
     * @param db 데이터베이스 인스턴스
     * @param oldVersion 이전 버전
     * @param newVersion 새 버전
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 문자열 값을 조회합니다.
     *
     * @param key 조회할 키
     * @return 저장된 문자열 값,  없으면 null
     */
    public final String getStringValue(String key) {
        return (String)this.queryValue(MISC_TABLE_NAME, key);
    }

    /**
     * 모든 이벤트를 조회합니다.
     *
     * @return 이벤트 배치
     */
    public final EventBatch loadEvents() {
        // The returned batch is never null. Rows parsed before a failure are kept, and the rest
        // are skipped.
        Queue<EventModel> events = new ConcurrentLinkedQueue<>();

        if (db == null) {
            return new EventBatch(events);
        }

        try {
            // Ordering by id keeps the stored insertion order of events.
            try (Cursor cursor = queryTable(db, EVENT_TABLE_NAME,
                    new String[]{"id", "data"}, null, null, "id ASC")) {
                while (cursor.moveToNext()) {
                    String data = cursor.getString(1);

                    if (!CommonUtils.isNullOrEmpty(data)) {
                        // A malformed row throws JSONException, which ends the whole loop rather
                        // than skipping just that row.
                        events.offer(EventModel.fromJson(convertParams(new JSONObject(data))));
                    }
                }
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        } catch (SQLiteException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", EVENT_TABLE_NAME, e.getMessage()), true);
        } catch (StackOverflowError e) {
            // StackOverflowError is an Error, not an Exception. Catching it keeps deeply nested
            // stored JSON, which convertParams recurses through, from crashing the caller.
            AbxLog.w(String.format("getValue from %s failed: %s", EVENT_TABLE_NAME, e.getMessage()), true);
        } catch (RuntimeException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", EVENT_TABLE_NAME, e.getMessage()), true);
        }

        return new EventBatch(events);
    }

    /**
     * JSON 객체의 매개변수를 변환합니다.
     *
     * @param jObj 변환할 JSON 객체
     * @return 변환된 JSON 객체
     */
    private JSONObject convertParams(JSONObject jObj) {
        // This recurses into "param", "user_properties", "location" and each element of
        // "abx:items". Other string values get a type prefix taken from their two-character
        // suffix.
        JSONObject resultObj = new JSONObject();
        Iterator keys;
        String key;
        Object value;

        try {
            keys = jObj.keys();

            while (keys.hasNext()) {
                key = (String) keys.next();
                if (key.equals("param") || key.equals("user_properties") || key.equals("location")) {
                    if (jObj.optJSONObject(key) != null) {
                        JSONObject obj = jObj.optJSONObject(key);
                        JSONObject convertedObj = convertParams(obj);
                        resultObj.put(key, convertedObj);
                    } else {
                        // A value under these keys that is not an object is replaced by JSON null,
                        // and its original value is dropped.
                        resultObj.put(key, JSONObject.NULL);
                    }
                } else if (key.equals("abx:items")) {
                    // getJSONArray and getJSONObject throw when the shape differs. The catch below
                    // then returns only the keys converted so far.
                    JSONArray items = jObj.getJSONArray(key);
                    JSONArray convertItems = new JSONArray();

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject obj = items.getJSONObject(i);
                        if (obj != null) {
                            JSONObject convertedObj = convertParams(obj);
                            convertItems.put(convertedObj);
                        }
                    }

                    resultObj.put(key, convertItems);
                } else {
                    value = jObj.get(key);
                    if (value instanceof String && value.toString().length() >= 2) {
                        value = value.toString();

                        // This is computed before the suffix test; a string shorter than two
                        // characters has no suffix and is kept as it is. For example, "100_l"
                        // becomes "long:100", while "abc" stays unchanged.
                        String tempStr = value.toString().substring(0, value.toString().length() - 2);
                        if (value.toString().endsWith("_s")) {
                            value = "string:" + tempStr;
                        } else if (value.toString().endsWith("_l")) {
                            value = "long:" + tempStr;
                        } else if (value.toString().endsWith("_d")) {
                            value = "double:" + tempStr;
                        } else if (value.toString().endsWith("_b")) {
                            value = "boolean:" + tempStr;
                        }
                    }

                    resultObj.put(key, value);
                }
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        return resultObj;
    }

    /**
     * 데이터베이스 테이블에서 값을 조회합니다.
     *
     * @param table 테이블 이름
     * @param key 키
     * @return 조회된 값
     */
    private Object queryValue(String table, String key) {
        // Returns the first matching row's value. A missing key, a missing table or any caught
        // failure yields null.
        String value = null;

        if (db == null) {
            return null;
        }

        try {
            try (Cursor cursor = queryTable(db, table, new String[]{"key", "value"},
                    "key = ?", new String[]{key}, null)) {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(1);
                }
            }
        } catch (SQLiteException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", table, e.getMessage()), true);
        } catch (StackOverflowError e) {
            AbxLog.w(String.format("getValue from %s failed: %s", table, e.getMessage()), true);
        } catch (RuntimeException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", table, e.getMessage()), true);
        }

        return value;
    }

    /**
     * 테이블에서 데이터를 조회합니다.
     *
     * @param db 데이터베이스 인스턴스
     * @param table 테이블 이름
     * @param columns 조회할 컬럼
     * @param selection WHERE 절
     * @param selectionArgs WHERE 절의 인자값
     * @param orderBy ORDER BY 절
     * @return 조회된 커서
     */
    private static Cursor queryTable(SQLiteDatabase db, String table, String[] columns,
                                    String selection, String[] selectionArgs, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, null, null, orderBy, null);
    }

    /**
     * 문자열 저장소 테이블이나 이벤트 테이블 중 하나라도 존재하는지 확인합니다.
     *
     * @return 테이블 존재 여부
     */
    public final boolean hasTables() {
        // True when either table exists, so a freshly created empty file reports false.
        String query1 = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + MISC_TABLE_NAME + "'";
        String query2 = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + EVENT_TABLE_NAME + "'";
        
        if (db == null) {
            return false;
        }

        // Unlike queryValue and loadEvents, exceptions from rawQuery are not caught here and reach
        // the caller.
        try (Cursor c1 = db.rawQuery(query1, null)) {
            try (Cursor c2 = db.rawQuery(query2, null)) {
                return c1 != null && c2 != null && (c1.getCount() > 0 || c2.getCount() > 0);
            }
        }
    }
}
