/*
 * Static helpers that shape event data: UTC timestamp strings, length and count limits on JSON
 * properties, type-tagging of values, Map and JSONObject conversion, and splitting lists into
 * chunks. The three truncate overloads call one another recursively, so nested objects and arrays
 * are trimmed in place. The JSONObject version also drops long keys and stops at the RemoteConfig
 * property count. The Map overload of parseValueWithDataType goes from Map to JSONObject, tags
 * each value, then converts back to a Map.
 */
package io.selvedex.sdk.utils;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.state.RemoteConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private CommonUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    //DB저장용 포맷
    public static String getUTC_DBFormat(long timestamp) {
        // A new formatter is built on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared between threads. With the zone at GMT+0, a timestamp of 0 formats as
        // 1970-01-01T00:00:00.000Z.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.KOREA);
        utc.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        Date date = new Date(timestamp);
        String tmpStr = utc.format(date);
        return tmpStr;
    }

    public static String convertNullStringToNull(String string) {
        // Only the exact four-letter text "null" maps to a Java null; an empty string or "NULL"
        // passes through unchanged.
        if ("null".equals(string)) return null;
        return string;
    }

    public static String randomUUIDWithCurrentTime() {
        // Prefixes a random UUID with the epoch milliseconds, giving "123:" followed by the
        // 36-character UUID for a clock value of 123.
        return System.currentTimeMillis() +":"+ UUID.randomUUID().toString();
    }

    public static String getCurrentUTCInDBFormat() {
        // Uses the same pattern and GMT+0 zone as getUTC_DBFormat, built through
        // SdkHelpers.newUtcDateFormat and fed the current clock time.
        SimpleDateFormat sdf = SdkHelpers.newUtcDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date date = new Date(System.currentTimeMillis());
        return sdf.format(date);
    }

    public static JSONObject truncate(JSONObject jsonObject) {
        // A null input becomes a new empty JSONObject, so callers get a non-null result.
        if (jsonObject == null) {
            return new JSONObject();
        }

        for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            // Keys over 50 characters are removed through the iterator, and the log shows only
            // their first 50 characters; a 60-character key is dropped, while a 50-character key
            // is kept.
            if (key.length() > 50) {
                AbxLog.w(String.format("Validation CHECK :: Invalid key >> Maximum length is %s. Key %s is too long.", "50", key.substring(0, 50)), true);
                iterator.remove();
                continue;
            }
            try {
                Object value = jsonObject.get(key);

                // These three keys are written back unchanged, so their values are not trimmed and
                // may exceed the 1024-character cap.
                if (key.equals("SPECIAL_KEY") || key.equals("abx:deeplink_payload") || key.equals("COMMERCE_KEY")) {
                    jsonObject.put(key, value);
                } else if (!isNullOrEmpty(key)) {
                    // The exact class comparison means only String, JSONObject and JSONArray
                    // values are trimmed; numbers and booleans are left as they are.
                    if (value.getClass().equals(String.class)) {
                        jsonObject.put(key, truncate((String) value));
                    } else if (value.getClass().equals(JSONObject.class)) {
                        jsonObject.put(key, truncate((JSONObject) value));
                    } else if (value.getClass().equals(JSONArray.class)) {
                        jsonObject.put(key, truncate((JSONArray) value));
                    }
                }

                // The count covers every key in the object and is checked after each key is
                // handled. With a limit of 100 and 120 keys, the loop breaks after the first key,
                // and the rest stay in the object untrimmed.
                int objectCount = jsonObject.length();

                if (objectCount > RemoteConfig.propertyMaxSize) {
                    AbxLog.w("Validation CHECK :: Warning: properties over the limit " + RemoteConfig.propertyMaxSize + ", exceeded objects be ignored", true);
                    break;
                }
            } catch (JSONException jsonException) {
                AbxLog.e(jsonException.toString(), true);
            }
        }

        return jsonObject;
    }

    public static String truncate(String value) {
        // Keeps the first 1024 characters: a 1500-character value comes back as 1024 characters,
        // and shorter ones come back as is.
        if (value.length() > 1024) {
            value = value.substring(0, 1024);
        }

        return value;
    }

    /**
     * Each element is replaced in place by its index, recursing into nested objects and arrays, so
     * the array length does not change. Unlike the object version, this overload declares
     * JSONException instead of catching it.
     */
    public static JSONArray truncate(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return new JSONArray();
        }

        for(int i=0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            // Type check
            if(value.getClass().equals(String.class)) {
                jsonArray.put(i, truncate((String) value));
            } else if (value.getClass().equals(JSONObject.class)) {
                jsonArray.put(i, truncate((JSONObject) value));
            } else if (value.getClass().equals(JSONArray.class)) {
                jsonArray.put(i, truncate((JSONArray) value));
            }
        }

        return jsonArray;
    }

    // 데이터 타입 표시를 값의 앞(PREFIX) 또는 뒤(SUFFIX)에 붙일지 지정
    public enum FIX_TYPE{PREFIX, SUFFIX}

    /**
     * With PREFIX, the returned Map holds tagged strings such as "string:abc". Null and empty
     * values are left out.
     */
    public static Map<String, Object> parseValueWithDataType(Map<String, Object> sourceMap, FIX_TYPE fix_type) {
        JSONObject jsonObject = getJSONObjectFromMap(sourceMap);
        return getMapFromJSONObject(parseValueWithDataType(jsonObject, fix_type));
    }

    public static JSONObject getJSONObjectFromMap(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        try {
            // A failing put ends the copy, so the returned object holds only the entries added
            // before the exception.
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        return jsonObject;
    }

    public static Map<String, Object> getMapFromJSONObject(JSONObject jsonObj) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = jsonObj.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                Object value  = jsonObj.get(key);
                // Only nested JSONObjects become Maps; JSONArray values stay as JSONArray.
                if (value instanceof JSONObject) {
                    value = getMapFromJSONObject((JSONObject) value);
                }
                map.put(key, value);
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        return map;
    }

    public static JSONObject parseValueWithDataType(JSONObject properties, FIX_TYPE fix_type) {
        JSONObject resultJson = new JSONObject();
        try {
            if (properties == null) {
                return resultJson;
            }
            Iterator<String> keys = properties.keys();
            while( keys.hasNext() ){
                String key = (String)keys.next();
                Object value = properties.get(key);
                // Null, JSONObject.NULL and empty-string values are skipped, so their keys are
                // absent from the result.
                if (value != null && value != JSONObject.NULL&& !"".equals(value)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    if (value instanceof String) {
                        stringBuilder.append("string");
                    } else if (value instanceof Boolean) {
                        stringBuilder.append("boolean");
                    } else if (value instanceof Integer) {
                        stringBuilder.append("long");
                    } else if (value instanceof Long) {
                        stringBuilder.append("long");
                    }   else if (value instanceof Double) {
                        stringBuilder.append("double");
                    }   else if (value instanceof Float) {
                        stringBuilder.append("double");
                    } else {
                        stringBuilder.append("string");
                    }

                    // PREFIX turns the value 5 into "long:5". SUFFIX inserts ":" and then the
                    // value at index 0, giving "5:long".
                    if (FIX_TYPE.PREFIX == fix_type) {
                        stringBuilder.append(":").append(value);
                    } else {
                        stringBuilder.insert(0, ":").insert(0, value);
                    }
                    resultJson.put(key, stringBuilder.toString());
                }
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        return resultJson;
    }

    /**
     * A null becomes JSONObject.NULL, so a later JSONObject put keeps the key instead of removing
     * it.
     */
    public static Object replaceWithJSONNull(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        } else {
            return value;
        }
    }

    /**
     * The chunks are subList views, so they share storage with the input list. With 7 items and a
     * limit of 3, the recursion gives chunks of 3, 3 and 1. A list no larger than the limit,
     * including an empty one, comes back as a single chunk that is the list itself.
     */
    public static <T> List<List<T>> split(List<T> list, int limit) {
        List<List<T>> listOfList = new ArrayList<>();

        if (list.size() <= limit) {
            // basecase
            listOfList.add(list);
            return listOfList;
        }

        // recursive
        List<T> firstItemList = list.subList(0, limit);
        List<T> restItemList = list.subList(limit, list.size());

        listOfList.add(firstItemList);
        listOfList.addAll(split(restItemList, limit));
        return listOfList;
    }
}
