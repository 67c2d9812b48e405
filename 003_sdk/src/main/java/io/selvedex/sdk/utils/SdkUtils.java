/*
 * Static helpers for the SDK. They cover hex digests and a seven-digit hash of strings, JSON value
 * access and a network check. They also handle deeplinks: reading an Activity's or Intent's data
 * URI, pulling out abx_tid and abx_tracker_id, and stripping them from the Intent. A second group
 * reads DataRegistry flags to derive a stop state and to decide whether the SDK is disabled, with
 * isSdkDisabled combining handleGdprForgetMe, isStoppedState and isS3SelvedexPaused. Every host
 * check on a deeplink goes through isSelvedexUri with the app key stored under
 * ConfigKeys.STRING_APPKEY, and the class keeps no state of its own.
 */
package io.selvedex.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import io.selvedex.sdk.core.config.ConfigKeys;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.function.ThrowingMapper;
import io.selvedex.sdk.domain.model.DrState;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkUtils {
    /**
     * Builds a formatter fixed to Locale.US and GMT+0, so digits and names come out the same
     * whatever the device's locale or time zone is.
     */
    public static SimpleDateFormat createUtcDateFormat(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(
                format, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return sdf;
    }

    /**
     * Returns the HMAC-SHA256 of data, keyed with signKey, as 64 lowercase hex characters. Both
     * strings are encoded with the platform default charset. If the algorithm or key is rejected,
     * it logs and returns an empty string.
     */
    public static String hmacSha256Hex(String signKey, String data) {
        String signature = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(signKey.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            byte[] digest = sha256_HMAC.doFinal(data.getBytes());

            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Bytes are signed, so adding 256 maps them to 0..255; for example, byte -1
                // becomes 255 and prints as "ff".
                int a = digest[i];
                if (a < 0) a += 256;
                // Values below 16 print as a single hex digit, so a zero is padded in front; byte
                // 10 becomes "0a" and each byte always gives two characters.
                if (a < 16) hash.append("0");
                hash.append(Integer.toString(a, 16));
            }
            signature = hash.toString();

        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return "";
        }

        return signature;
    }


    /**
     * Returns the MD5 of str as 32 lowercase hex characters, or null if MD5 is unavailable. This
     * differs from md5HexFormatted, which falls back to the input.
     */
    public static String md5Hex(String str) {
        String MD5 = "MD5";
        String returnVal = null;
        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // adding 256 keeps a leading zero, which substring(1) then trims off the "1"
                String h = Integer.toString((0xFF & messageDigest[i]) + 256, 16);
                hexString.append(h.substring(1));
            }
            returnVal = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        return returnVal;
    }

    /**
     * Maps a string to a number in 0..9999999. It takes the first four bytes of its UTF-8 SHA-256
     * digest as an unsigned little-endian 32-bit value and reduces it modulo 10^7. An empty
     * string, or a missing SHA-256, gives -1, which a real result can never equal.
     */
    public static int hashToSevenDigits(String str) {
        if (str.isEmpty()) {
            return -1;
        }

        byte[] digest;

        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
            mDigest.update(str.getBytes(Charset.forName("UTF-8")));
            digest = mDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return -1;
        }

        // The mask with 0xff stops sign extension and digest[0] is the lowest byte; for example,
        // four 0xff bytes give 4294967295, and 4294967295 % 10000000 = 4967295.
        long q = (((long) digest[0] & 0xff) |
                (((long) digest[1] & 0xff) << 8) |
                (((long) digest[2] & 0xff) << 16) |
                (((long) digest[3] & 0xff) << 24)) % ((long) Math.pow(10, 7));
        return (int) q;
    }

    /**
     * Turns null into JSONObject.NULL so that a JSONObject.put call keeps the key with a JSON null
     * instead of removing it.
     */
    public static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        return value;
    }


    /**
     * Parses jhdr and returns the value at key as a string, or null when key is null or empty,
     * absent, or JSON null. When the text fails to parse, the result is not null but an error
     * string starting with "JsonException error : ".
     */
    public static String getJsonValue(String jhdr, String key) {
        try {
            JSONObject jHDrObj = new JSONObject(jhdr);
            if (CommonUtils.isNullOrEmpty(key) || jHDrObj.isNull(key)) {
                return null;
            } else {
                return String.valueOf(jHDrObj.get(key));
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return "JsonException error : " + e.getMessage();
        }
    }



    /**
     * Returns the MD5 of str as lowercase hex, formatted per byte with %02X and then lowercased.
     * If MD5 is unavailable, it returns str unchanged.
     */
    public static String md5HexFormatted(String str) {
        try {
            MessageDigest md = java.security.MessageDigest
                    .getInstance("MD5");
            md.update(str.getBytes());
            byte messageDigest[] = md.digest();

            StringBuffer hexString = new StringBuffer();
            for (byte b : messageDigest) {
                hexString.append(String.format("%02X", 0xFF & b));
            }
            return hexString.toString().toLowerCase(Locale.ENGLISH);

        } catch (NoSuchAlgorithmException e) {
            AbxLog.w("md5 error: " + e.getMessage(), true);
            return str;
        }
    }



    /**
     * Reports whether the active network can carry traffic. It is synchronized on the class, so
     * concurrent callers run it one at a time.
     */
    public synchronized static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // From API 23 on, only a Wi-Fi or cellular transport on the active network counts. Any
        // other transport, missing capabilities or no active network all give false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities networkCapabilities;
            Network networkID = cm.getActiveNetwork();

            if (networkID != null) {
                networkCapabilities = cm.getNetworkCapabilities(networkID);
                if (networkCapabilities != null) {
                    return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            // Before API 23, the deprecated NetworkInfo is used, and any connected active network
            // counts, whatever its type.
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the Activity's data URI after percent-decoding and reparsing it, so escapes such as
     * %26 become literal characters. Returns null if the Activity, its Intent or the data is
     * missing.
     */
    public static Uri getActivityDeeplink(Activity activity) {
        if (activity != null
                && activity.getIntent() != null
                && activity.getIntent().getData() != null) {

            return Uri.parse(Uri.decode(activity.getIntent().getData().toString()));
        } else {
            return null;
        }
    }

    /**
     * Same decode-and-reparse as getActivityDeeplink, but for an Intent passed in directly;
     * returns null when the Intent or its data is null.
     */
    public static Uri getIntentDeeplink(Intent intent) {
        if (intent != null) {
            if (intent.getData() != null) {
                return Uri.parse(Uri.decode(intent.getData().toString()));
            }
        }
        return null;
    }

    /**
     * Removes abx_tid and abx_tracker_id from the activity's deeplink and writes the result back
     * into its Intent. The Intent is changed only when one of them is present or the host matches
     * isSelvedexUri.
     */
    public static void stripAbxParamsFromActivity(Activity activity, DataRegistry dataRegistry) {
        if (activity != null) {
            if (activity.getIntent() != null) {
                if (activity.getIntent().getData() != null) {

                    // The decoded data is reparsed so that query values can be read as plain text.
                    Uri uri = Uri.parse(Uri.decode(activity.getIntent().getData().toString()));
                    if (uri.toString().indexOf('#') != -1) {
                        // A literal '#' would start a fragment and cut off whatever query
                        // parameters follow it. Escaping it as %23 keeps those parameters readable
                        // through getQueryParameter.
                        uri = Uri.parse(uri.toString().replaceAll("\\#", "%23"));
                    }

                    // This holds the whole decoded data string, not just the query, and it is what
                    // gets edited and written back. uri keeps the original parameters, so the
                    // later checks still see them after removal.
                    String strDecodedQuery = Uri.decode(activity.getIntent().getDataString());

                    if (uri != null && uri.isHierarchical()) {
                        if (uri.getQueryParameter("abx_tid") != null) {
                            String removeStr = "abx_tid=" + uri.getQueryParameter("abx_tid");
                            String removeRegStr;

                            if (uri.getQuery().length() == removeStr.length()) {
                                removeRegStr = "?" + removeStr;
                            } else if (strDecodedQuery != null
                                    && strDecodedQuery.length() - removeStr.length() == strDecodedQuery.indexOf(removeStr)) {
                                removeRegStr = "&" + removeStr;
                            } else {
                                removeRegStr = removeStr + "&";
                            }

                            if (!CommonUtils.isNullOrEmpty(strDecodedQuery)) {
                                // Pattern.quote makes the pair match literally even if its value
                                // has regex characters, and replaceFirst removes only its first
                                // occurrence.
                                strDecodedQuery = strDecodedQuery.replaceFirst(Pattern.quote(removeRegStr), "");
                            }
                        } else {
                            AbxLog.d("abx_tid doesn't exist", true);
                        }

                        if (uri.getQueryParameter("abx_tracker_id") != null) {
                            String removeStr = "abx_tracker_id=" + uri.getQueryParameter("abx_tracker_id");
                            String removeRegStr;

                            // uri.getQuery() still holds the original query, so the endsWith test
                            // catches the case where the abx_tid removal left the tracker as the
                            // only parameter. For example, "?abx_tid=7&abx_tracker_id=t" first
                            // becomes "?abx_tracker_id=t", and then "?abx_tracker_id=t" is
                            // removed.
                            if (uri.getQuery().length() == removeStr.length()
                                    || (strDecodedQuery != null && strDecodedQuery.endsWith("?" + removeStr))) {
                                removeRegStr = "?" + removeStr;
                            } else if (strDecodedQuery != null
                                    && strDecodedQuery.length() - removeStr.length() == strDecodedQuery.indexOf(removeStr)) {
                                removeRegStr = "&" + removeStr;
                            } else {
                                removeRegStr = removeStr + "&";
                            }

                            if (!CommonUtils.isNullOrEmpty(strDecodedQuery)) {
                                strDecodedQuery = strDecodedQuery.replaceFirst(Pattern.quote(removeRegStr), "");
                            }
                        } else {
                            AbxLog.d("abx_tracker_id doesn't exist", true);
                        }

                        // isSelvedexUri needs a non-null appKey, so the app key must be stored
                        // before this runs.
                        String appKey = dataRegistry.getString(ConfigKeys.STRING_APPKEY, null);

                        if (isSelvedexUri(uri, appKey)) {
                            if (!CommonUtils.isNullOrEmpty(strDecodedQuery)) {
                                // Added only once, and only when the link's host matches
                                // isSelvedexUri.
                                if (uri.getQueryParameter("is_used_abx_applink") == null) {
                                    // The flag is appended to the already stripped string by
                                    // parsing it again, and it is skipped when the original link
                                    // already carried it.
                                    strDecodedQuery = Uri.parse(strDecodedQuery).buildUpon().appendQueryParameter("is_used_abx_applink", "true").build().toString();
                                }
                            }
                        }

                        // The Intent's data is replaced only when the original link had a tracking
                        // parameter or a matching host. Otherwise the Intent is left as it is and
                        // an error is logged.
                        if (uri.getQueryParameter("abx_tid") != null
                                || uri.getQueryParameter("abx_tracker_id") != null
                                || isSelvedexUri(uri, appKey)) {

                            Uri stripedUri = Uri.parse(strDecodedQuery);
                            activity.getIntent().setData(stripedUri);

                        } else {
                            AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes str and returns a map that always holds "abx:deeplink_payload" with the full URI,
     * with '#' escaped as %23. The tid and tracker values are added under their own keys only when
     * they are non-empty. A non-hierarchical URI such as "mailto:x" gives an empty map.
     */
    public static Map<String, Object> parseDeeplinkParams(String str) {
        Uri uri = Uri.parse(Uri.decode(str));

        if (uri != null && uri.isHierarchical()) {

            if (uri.toString().contains("#")) {
                uri = Uri.parse(uri.toString().replaceAll("\\#", "%23"));
            }

            Map<String, Object> deeplinkParams = new HashMap<>();

            String jsonUri = uri.toString();
            deeplinkParams.put("abx:deeplink_payload", jsonUri);

            String tid;
            String tracker;

            tid = uri.getQueryParameter("abx_tid");
            tracker = uri.getQueryParameter("abx_tracker_id");

            if (!CommonUtils.isNullOrEmpty(tid)) {
                deeplinkParams.put("abx:deeplink_adkey", tid);
            }

            if (!CommonUtils.isNullOrEmpty(tracker)) {
                deeplinkParams.put("abx:abx_tracker_id", tracker);
            }

            return deeplinkParams;
        }
        AbxLog.e("ERROR :: Uri is null or parameter doesn't exist in ...", true);
        return new HashMap<>();
    }


    /**
     * Tests the Activity's raw data URI, without decoding it or escaping '#'. It returns true when
     * abx_tid or abx_tracker_id is present or the host matches isSelvedexUri, and false when
     * anything is missing or the URI is not hierarchical.
     */
    public static boolean hasAbxDeeplinkActivity(Activity activity, DataRegistry dataRegistry) {
        if (activity != null
                && activity.getIntent() != null
                && activity.getIntent().getData() != null) {

            Uri uri = activity.getIntent().getData();

            if (uri != null && uri.isHierarchical()) {
                String appKey = dataRegistry.getString(ConfigKeys.STRING_APPKEY, null);

                if (uri.getQueryParameter("abx_tid") != null
                        || uri.getQueryParameter("abx_tracker_id") != null
                        || isSelvedexUri(uri, appKey)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same test as hasAbxDeeplinkActivity, applied to an Intent directly; the app key is read only
     * once the URI is known to be hierarchical.
     */
    public static boolean hasAbxDeeplinkIntent(Intent intent, DataRegistry dataRegistry) {
        if (intent != null
                && intent.getData() != null) {

            Uri uri = intent.getData();

            if (uri != null && uri.isHierarchical()) {
                String appKey = dataRegistry.getString(ConfigKeys.STRING_APPKEY, null);

                if (uri.getQueryParameter("abx_tid") != null
                        || uri.getQueryParameter("abx_tracker_id") != null
                        || isSelvedexUri(uri, appKey)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Compares both sides lowercased, so case is ignored. It is a prefix match on the https scheme
     * plus the app key as the first host label, followed by one of nine fixed domain suffixes.
     */
    public static boolean isSelvedexUri(Uri uri, String appKey) {
        return uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".adtouch.selvedex.io") ||
                uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".adtouch-stage.selvedex.io") ||
                uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".adtouch-qa.selvedex.io") ||
                uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".ap2.adtouch.dfinery.io") ||
                uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".ap2.adtouch-stage.dfinery.io") ||
                uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".ap2.adtouch-qa.dfinery.io") ||
                uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".ap1.adtouch.dfinery.io") ||
                uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".ap1.adtouch-stage.dfinery.io") ||
                uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".ap1.adtouch-qa.dfinery.io");
    }

    /**
     * Combines two stored flags into a code for DrState.fromValue: stopped counts 2 and synced
     * counts 1, so false/false gives 0, false/true gives 1, true/false gives 2 and true/true gives
     * 3. A missing stopped flag returns NORMAL whatever the sync flag is, and so does a null
     * registry.
     */
    public static int getDrState(DataRegistry dataRegistry) {
        if (dataRegistry == null) {
            AbxLog.d("DRSTATE :: Cannot get DRState before initialized!", true);
            return DrState.NORMAL;
        }

        Boolean restartFlag = dataRegistry.getBoolean(ConfigKeys.BOOLEAN_IS_SDK_STOPPED);
        if (restartFlag == null) {
            return DrState.NORMAL;
        }

        boolean syncFlag = dataRegistry.isTrue(ConfigKeys.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC);

        return DrState.fromValue((restartFlag ? 1 : 0) * 2 + (syncFlag ? 1 : 0));
    }

    /**
     * Only logs a line for the current getDrState value and changes nothing; any value not listed
     * falls to the normal-state message.
     */
    public static void logSdkStoppedState(DataRegistry dataRegistry) {
        switch (getDrState(dataRegistry)) {
            case DrState.LOG_VIEW_SDK_STOPPED_SYNCED:
                AbxLog.d("SDK STOPPED STATE :: SDK restarted by user, also  synced!", true);
                break;
            case DrState.LOG_VIEW_SDK_STOPPED:
                AbxLog.d("SDK STOPPED STATE :: SDK restarted by user, but not synced!", true);
                break;
            case DrState.LOG_VIEW_USER_DATA_DELETING:
                AbxLog.d("SDK STOPPED STATE :: Deleting user data requested, but not synced!", true);
                break;
            case DrState.LOG_VIEW_USER_DATA_DELETED:
                AbxLog.d("SDK STOPPED STATE :: Deleting user data requested, also synced!", true);
                break;
            default:
                AbxLog.d("SDK STOPPED STATE :: normal state!", true);
                break;
        }
    }


    /**
     * The || short-circuits from left to right, so handleGdprForgetMe always runs first and may
     * fire the callback. When forget-me is set, the stop and pause checks are skipped. A null
     * registry counts as enabled.
     */
    public static boolean isSdkDisabled(final DataRegistry dataRegistry, Runnable runOnGdprForgetMeUncheckedToServer) {
        if (dataRegistry == null) {
            return false;
        }

        boolean isDisabled = handleGdprForgetMe(dataRegistry, runOnGdprForgetMeUncheckedToServer) || isStoppedState(dataRegistry) || isS3SelvedexPaused(dataRegistry);

        if (isDisabled) {
            AbxLog.d("Selvedex Disabled : " + isDisabled, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the two LOG_VIEW_USER_DATA_* states count as stopped here; the other getDrState values
     * leave the SDK enabled.
     */
    private static boolean isStoppedState(DataRegistry dataRegistry) {
        if (dataRegistry == null) {
            return false;
        }

        int drState = getDrState(dataRegistry);
        return drState == DrState.LOG_VIEW_USER_DATA_DELETING
                || drState == DrState.LOG_VIEW_USER_DATA_DELETED;
    }

    /**
     * Forget-me counts only when the stored long is exactly 1, and a missing value reads as 0.
     * While the server sync flag is not 1, each call runs the callback again, so it must be
     * non-null whenever forget-me is set.
     */
    public static boolean handleGdprForgetMe(DataRegistry dataRegistry, Runnable runOnGdprForgetMeUncheckedToServer) {
        if (dataRegistry == null) {
            return false;
        }

        boolean isGdprForgetMe = dataRegistry.getLong(ConfigKeys.LONG_GDPR_FORGETME, 0L) == 1L;

        if (isGdprForgetMe) {

            if (!isGdprForgetMeSynced(dataRegistry)) {
                runOnGdprForgetMeUncheckedToServer.run();
            }

            return true;
        }

        return false;
    }

    /**
     * True only when the stored server-sync long equals 1; a missing entry or null registry gives
     * false.
     */
    public static boolean isGdprForgetMeSynced(DataRegistry dataRegistry) {
        if (dataRegistry == null) {
            return false;
        }

        boolean isGdprForgetMeSynced = dataRegistry.getLong(ConfigKeys.LONG_GDPR_FORGETME_SERVER_SYNC, 0L) == 1L;

        if (isGdprForgetMeSynced) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the stored pause long equals 1; any other value, a missing entry or a null
     * registry gives false.
     */
    public static boolean isS3SelvedexPaused(DataRegistry dataRegistry) {
        if (dataRegistry == null) {
            return false;
        }

        boolean isS3SelvedexPaused = dataRegistry.getLong(ConfigKeys.LONG_S3_CONFIG_SELVEDEX_PAUSE, 0L) == 1L;

        return isS3SelvedexPaused;
    }

    /**
     * Reads the all-stop long the same way as isS3SelvedexPaused, with 1 meaning stopped;
     * isSdkDisabled does not consult it.
     */
    public static boolean isS3SelvedexAllStopped(DataRegistry dataRegistry) {
        if (dataRegistry == null) {
            return false;
        }

        boolean isS3SelvedexSttopped = dataRegistry.getLong(ConfigKeys.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, 0L) == 1L;

        return isS3SelvedexSttopped;
    }

    /**
     * Maps each element in order and skips any element whose mapper throws, including runtime
     * exceptions, after printing the stack trace. The result can therefore be shorter than coll,
     * and its indices need not match.
     */
    public static <E, R, EX extends Exception> List<R> mapSafely(List<? extends E> coll, ThrowingMapper<? super E, ? extends R, EX> mapper) {
        List<R> list = new ArrayList<>();
        for (E it : coll) {
            try {
                list.add(mapper.apply(it));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }
}
