/*
 * Stateless static helpers for null and empty checks, conversion between JSONObject, Bundle and
 * Map, UTC timestamp strings, and in-place truncation of JSON property payloads. They also cover
 * type-tagging of values, list splitting, a locale-derived language code, timer cancellation and a
 * class-presence test. Most methods catch their own exceptions, log them through AbxLog and return
 * whatever they had built so far, or an empty result. The date helpers build a new
 * SimpleDateFormat on each call, so callers on different threads share no formatter.
 */
package io.selvedex.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data2.JsonBuilder;
import io.selvedex.sdk.helper.MiscUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
    public static boolean notNull(Object instance) {
        if (instance == null)
            return false;
        return true;
    }

    public static boolean isNull(Object instance) {
        if (instance == null)
            return true;
        return false;
    }

    /**
     * The isNullOrEmpty overloads treat null and a size or length of zero alike. For strings only
     * "" counts as empty, so " " returns false.
     */
    public static boolean isNullOrEmpty(String instance) {
        return instance == null || instance.isEmpty();
    }

    public static boolean isNullOrEmpty(Bundle instance) {
        if (instance == null) {
            return true;
        } else if (instance.size() == 0) {
            return true;
        }

        return false;
    }

    public static boolean isNullOrEmpty(List instance) {
        if (instance == null)
            return true;
        else if (instance.size() == 0)
            return true;
        return false;
    }

    public static boolean isNullOrEmpty(Queue instance) {
        if (instance == null)
            return true;
        else if (instance.size() == 0)
            return true;
        return false;
    }

    public static boolean isNullOrEmpty(Map instance) {
        if (instance == null)
            return true;
        else if (instance.isEmpty())
            return true;
        return false;
    }

    public static boolean isNullOrEmpty(Object[] instance) {
        if (instance == null)
            return true;
        else if (instance.length == 0)
            return true;
        return false;
    }

    public static boolean isNullOrEmpty(JSONObject instance) {
        if (instance == null)
            return true;
        else if (instance.length() == 0)
            return true;
        return false;
    }

    public static boolean isNullOrEmpty(JSONArray instance) {
        if (instance == null)
            return true;
        else if (instance.length() == 0)
            return true;
        return false;
    }

    public static Bundle convertToBundle(String jsonString) {
        Bundle bundle = new Bundle();

        try {
            // Malformed JSON is logged and the empty Bundle created above is returned.
            bundle = convertToBundle(new JSONObject(jsonString));
        } catch (JSONException e) {
            AbxLog.e(e, false);
        }

        return bundle;
    }

    public static Bundle convertToBundle(JSONObject jsonObject) {
        Bundle bundle = new Bundle();

        try {
            // A null object throws here and is caught, giving an empty Bundle. getString coerces
            // non-string values, so 5 becomes "5" and a nested object becomes its JSON text. An
            // exception partway through returns the keys added so far.
            Iterator jsonObjectKeys = jsonObject.keys();
            String key;

            while (jsonObjectKeys.hasNext()) {
                key = (String) jsonObjectKeys.next();
                bundle.putString(key, jsonObject.getString(key));

            }
        } catch (Exception e) {
            AbxLog.e(e, false);
        }

        return bundle;
    }

    public static Map<String, Object> convertToMap(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();

        for (String key : bundle.keySet()) {
            // Values keep their Bundle types. A null bundle is not checked and would throw.
            Object value = bundle.get(key);
            map.put(key, value);
        }

        return map;
    }

    public static Map<String, Object> convertToMap(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();

        try {
            Iterator jsonObjectKeys = jsonObject.keys();
            String key;

            while (jsonObjectKeys.hasNext()) {
                key = (String) jsonObjectKeys.next();

                // Values are stored exactly as JSONObject returns them, so nested JSONObject and
                // JSONArray values stay JSON. getMapFromJSONObject instead turns nested objects
                // into maps.
                map.put(key, jsonObject.get(key));
            }
        } catch (Exception e) {
            AbxLog.e(e, false);
        }

        return map;
    }

    public static Bundle convertToBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();

        for (String key : map.keySet()) {
            String value = map.get(key);
            bundle.putString(key, value);
        }

        return bundle;
    }

    public static String getUTCDataBaseFormat(long timestamp) {
        // Timestamp 0 formats as "1970-01-01T00:00:00.000Z". The zone is forced to GMT, so the
        // device time zone never shifts the result.
        SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.KOREA); //Date Format(for Store Database)
        dbDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        Date date = new Date(timestamp);
        return dbDateFormat.format(date);
    }

    public static String convertNullStringToNull(String attrStr) {
        String result = attrStr;

        // Only the exact lowercase text "null" becomes null. "NULL" and "Null" are returned
        // unchanged.
        if (attrStr != null && attrStr.equals("null")) {
            result = null;
        }

        return result;
    }

    public static String randomUUIDWithCurrentTime() {
        // The result has the form epoch milliseconds, a colon, then a random UUID.
        return System.currentTimeMillis() + ":" + UUID.randomUUID().toString();
    }

    public static String getCurrentUTCInDBFormat() {
        // Uses the same pattern as getUTCDataBaseFormat, with the formatter and its zone supplied
        // by MiscUtils.createGmtFormat.
        SimpleDateFormat dbDateFormat = MiscUtils.createGmtFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date date = new Date(System.currentTimeMillis());
        return dbDateFormat.format(date);
    }

    public static String randomUUIDWithCurrentTime(long timestamp) {
        return timestamp + ":" + UUID.randomUUID().toString();
    }

    public static String getCurrentUTCInDBFormat(long time) {
        SimpleDateFormat dbDateFormat = MiscUtils.createGmtFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date date = new Date(time);
        return dbDateFormat.format(date);
    }

    public static JSONObject truncate(JSONObject json, int maxSize) {
        // A null input yields a new empty object. Any other input is modified in place and the
        // same instance is returned.
        if (json == null) return new JSONObject();

        Iterator<String> iterator = json.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();

            if (key.length() > 50) {
                // A 60-character key is removed and the warning shows only its first 50
                // characters.
                String keySubStr = key.substring(0, 50);
                AbxLog.w(String.format("Validation CHECK :: Invalid key >> Maximum length is %s. Key %s is too long.", String.valueOf(50), keySubStr), true);

                // remove through the iterator so the key iteration can go on
                iterator.remove();
                continue;
            }

            try {
                Object value = json.get(key);

                // These three reserved keys are written back unchanged, so their values are never
                // truncated at any depth.
                if (key.equals("SPECIAL_KEY") || key.equals("abx:deeplink_payload") || key.equals("COMMERCE_KEY")) {
                    json.put(key, value);
                } else if (!isNullOrEmpty(key)) {
                    // Strings are cut and nested objects or arrays are handled recursively with
                    // the same maxSize. Numbers, booleans and JSONObject.NULL are left alone.
                    if (value.getClass().equals(String.class)) {
                        json.put(key, truncate((String) value));
                    } else if (value.getClass().equals(JSONObject.class)) {
                        json.put(key, truncate((JSONObject) value, maxSize));
                    } else if (value.getClass().equals(JSONArray.class)) {
                        json.put(key, truncate((JSONArray) value, maxSize));
                    }
                }

                // Keys are only removed here, never added, so the count can only fall. Once it
                // still exceeds maxSize the loop stops, and keys not yet visited keep their values
                // untruncated.
                if (json.length() > maxSize) {
                    AbxLog.w("Validation CHECK :: Warning: properties over the limit " + maxSize + ", exceeded objects be ignored", true);
                    break;
                }
            } catch (JSONException e) {
                // A JSONException for one key is logged and the loop moves on to the next key.
                AbxLog.e(e, true);
            }
        }

        return json;
    }

    public static String truncate(String string) {
        // A 1500-character value keeps its first 1024 characters. A null string would throw.
        if (string.length() > 1024) {
            string = string.substring(0, 1024);
        }

        return string;
    }

    public static JSONArray truncate(JSONArray jsonArray, int maxSize) throws JSONException {
        if (jsonArray == null) return new JSONArray();

        // Elements are replaced by index, so the array length never changes. maxSize is only
        // forwarded to nested objects.
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);

            if (value.getClass().equals(String.class)) {
                jsonArray.put(i, truncate((String) value));
            } else if (value.getClass().equals(JSONObject.class)) {
                jsonArray.put(i, truncate((JSONObject) value, maxSize));
            } else if (value.getClass().equals(JSONArray.class)) {
                jsonArray.put(i, truncate((JSONArray) value, maxSize));
            }
        }

        return jsonArray;
    }

    public static Map<String, Object> parseValueWithDataType(final Map<String, Object> map, FixType fixType) {
        // Round-trips the map through JSON. Every surviving value becomes a tagged string, so the
        // returned map is flat.
        JSONObject jsonObject = parseValueWithDataType(getJSONObjectFromMap(map), fixType);
        return getMapFromJSONObject(jsonObject);
    }

    public static JSONObject getJSONObjectFromMap(Map<String, Object> map) {
        JsonBuilder json = new JsonBuilder();

        // A null map yields an empty builder. An exception partway through returns the entries
        // copied so far.
        if (map == null)
            return json;

        try {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            AbxLog.w(e, true);
        }
        return json;
    }

    public static Map<String, Object> getMapFromJSONObject(JSONObject json) {
        Map<String, Object> map = new HashMap<>();

        if (json == null)
            return map;

        Iterator keys = json.keys();
        String key;
        Object tmpObjValue;

        try {
            while (keys.hasNext()) {
                key = (String) keys.next();
                tmpObjValue = json.get(key);

                // Only nested JSONObjects become maps. JSONArray values stay as JSONArray.
                if (tmpObjValue instanceof JSONObject) {
                    tmpObjValue = getMapFromJSONObject((JSONObject) tmpObjValue);
                }
                map.put(key, tmpObjValue);
            }
        } catch (Exception e) {
            AbxLog.w(e, true);
        }

        return map;
    }

    public static String getParseValueWithDataType(Object value, FixType fixType) {
        StringBuilder stringBuilder = new StringBuilder();

        // Integer and Long both map to "long", Float and Double to "double", and anything else
        // falls back to "string". For nested JSON, its text is appended as the value.
        if (value instanceof String) {
            stringBuilder.append("string");
        } else if (value instanceof Boolean) {
            stringBuilder.append("boolean");
        } else if (value instanceof Integer) {
            stringBuilder.append(("long"));
        } else if (value instanceof Long) {
            stringBuilder.append("long");
        } else if (value instanceof Double) {
            stringBuilder.append("double");
        } else if (value instanceof Float) {
            stringBuilder.append("double");
        } else {
            stringBuilder.append("string");
        }

        // PREFIX puts the type first, so Integer 5 gives "long:5". SUFFIX inserts ":" and then the
        // value at the start, giving "5:long".
        if (FixType.PREFIX == fixType) {
            stringBuilder.append(":");
            stringBuilder.append(value);
        } else {
            stringBuilder.insert(0, ":");
            stringBuilder.insert(0, value);
        }

        return stringBuilder.toString();
    }

    public static JSONObject parseValueWithDataType(JSONObject parameters, FixType fixType) {
        JSONObject jsonObject = new JSONObject();

        try {
            if (parameters != null) {
                Iterator keys = parameters.keys();
                String key;

                while (keys.hasNext()) {
                    key = (String) keys.next();
                    Object value = parameters.get(key);

                    // Entries whose value is null or JSONObject.NULL are dropped from the result
                    // rather than tagged.
                    if ((value != null) && (value) != (JSONObject.NULL) && (value != "")) {
                        jsonObject.put(key, getParseValueWithDataType(value, fixType));
                    }
                }
            }
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

        return jsonObject;
    }

    public static Object replaceWithJSONNull(Object object) {
        if (object == null) {
            // JSONObject.put with a null value removes the key. JSONObject.NULL keeps the key as
            // an explicit JSON null.
            object = JSONObject.NULL;
        }
        return object;
    }

    public static <T> List<List<T>> split(List<T> list, int splitSize) {
        List<List<T>> ret = new ArrayList<>();

        // Each call peels off one chunk and recurses on the rest. Five elements with size 2 give
        // [a,b], [c,d], [e]. The chunks are subList views of the caller's list, and splitSize is
        // expected to be positive.
        if (list.size() <= splitSize) {
            ret.add(list);
        } else {
            List<T> temp1 = list.subList(0, splitSize);
            List<T> temp2 = list.subList(splitSize, list.size());
            ret.add(temp1);
            ret.addAll(split(temp2, splitSize));
        }

        return ret;
    }

    /**
     * Returns the language of the current locale, upper-cased with the script appended when
     * the locale has one; "unknown" when no locale value is available.
     */
    public static String getLanguage(Context context) {
        // The default is Locale.toString form, such as "ko_KR".
        String language = Locale.getDefault().toString();


        try {
            // On API 24 and later, the first locale of the resource configuration replaces the
            // default when it is non-empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    context != null &&
                    context.getResources() != null &&
                    context.getResources().getConfiguration() != null &&
                    context.getResources().getConfiguration().getLocales() != null &&
                    context.getResources().getConfiguration().getLocales().size() > 0) {

                String newLocaleValue = context.getResources().getConfiguration().getLocales().get(0).toString();
                if (newLocaleValue != null && !newLocaleValue.equals("")) {
                    language = newLocaleValue;
                }
            }

        } catch (Exception e) {
            AbxLog.e("GetLanguage Error: ", e, true);
            // The fallback is the bare language, such as "ko". It has no underscore, so it is
            // returned as-is below.
            language = Locale.getDefault().getLanguage() ;

        }

        String[] split;
        String result;

        if(isNullOrEmpty(language)) {
            result = "unknown";
        } else {
            // "ko_KR" gives "KO". "zh_CN_#Hans" strips the '#' from the third part and gives
            // "ZH-HANS". A single part such as "en" is returned without upper-casing.
            split = language.split("_");
            if(split.length < 2) {
                result = language;
            } else {
                if(split.length == 2) {
                    result = split[0].toUpperCase(Locale.ENGLISH);
                }else {
                    split[2] = split[2].replaceAll("#", "");
                    result = split[0].toUpperCase(Locale.ENGLISH) + "-" + split[2].toUpperCase(Locale.ENGLISH);
                }
            }
        }
        return result;
    }

    public static void cancelCountDownTimer(CountDownTimer countDownTimer) {
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public static void cancelTimer(Timer timer) {
        try {
            if(timer != null) {
                timer.cancel();
                // purge removes the cancelled tasks from the timer's queue. Any exception is
                // logged instead of being thrown.
                timer.purge();
            }
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    public static void cancelTimer(WeakReference<Timer> timer) {
        // A null or cleared reference passes null, which makes the call a no-op.
        cancelTimer(timer != null ? timer.get() : null);
    }

    public static void cancelTimerTask(TimerTask timerTask) {
        if(timerTask != null) {
            timerTask.cancel();
        }
    }

    public static void cancelTimerTask(WeakReference<TimerTask> timerTask) {
        cancelTimerTask(timerTask != null ? timerTask.get() : null);
    }

    public static boolean hasClass(String className) {
        boolean result;

        try {
            // Class.forName also initializes the class when it is found.
            Class.forName(className);
            result =  true;
        } catch (ClassNotFoundException e) {
            result = false;
            AbxLog.w(className + " is not exist", e, true);
        }

        return result;
    }

    /**
     * PREFIX places the data type before the value and SUFFIX places it after, as
     * getParseValueWithDataType shows.
     */
    public enum FixType {
        PREFIX,
        SUFFIX
    }
}
