/*
 * Static helpers for time formatting, MD5 hex digests, network checks, deep-link handling and
 * reading the SDK's stop and pause flags from a DataRegistry. The deep-link methods share one
 * pattern: parse the link, swap '#' for "%23" so parameters after it stay in the query, then look
 * for the marker parameters abx_tid and abx_tracker_id or a wrapping host built from the app key
 * by isSelvedexHost. stripAbxParams rewrites the Activity's intent data in place through
 * findEncodedPair, while normalizeDeeplinkUri returns a new Uri built with removeQueryParam. On
 * the state side, getDrState folds two registry booleans into a DeleteSyncStatus, and
 * isSdkDisabled combines that with handleGdprForget and isSdkPaused.
 */
package io.selvedex.sdk.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DeleteSyncStatus;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MiscUtils {

    /**
     * A new formatter is returned on each call because SimpleDateFormat keeps mutable state and
     * must not be shared across threads. Locale.US keeps digits and month names in ASCII English
     * whatever the device locale.
     */
    public static SimpleDateFormat createGmtFormat(String format) {
        final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return sdf;
    }

    /**
     * Formats the current moment with the given pattern. For example, pattern "Z" yields the
     * default zone's offset, such as "+0900".
     */
    public static String formatWithLocalZone(String format) {
        long currentMillisecond = System.currentTimeMillis();

        // The zone is taken from the device default, not from the short name that pattern "z"
        // yields, since TimeZone.getTimeZone returns GMT for a name it does not recognise.
        final SimpleDateFormat sd = new SimpleDateFormat(format, Locale.US);
        sd.setTimeZone(TimeZone.getDefault());
        Date d = new Date(currentMillisecond);
        return sd.format(d);
    }

    /**
     * Returns the MD5 of data's bytes, taken in the platform default charset, as 32 lowercase hex
     * characters, or null when MD5 is unavailable.
     */
    public static String md5Digest(String data) {
        String result = null;
        try {
            MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");
            localMessageDigest.update(data.getBytes());
            byte[] arrayOfByte = localMessageDigest.digest();
            StringBuffer localStringBuffer = new StringBuffer();
            // Adding 0x100 forces a three-digit hex string whose leading '1' is then cut off, so
            // each byte gives exactly two digits: 0x0A becomes 0x10A, then "10a", then "0a".
            for (int i = 0; i < arrayOfByte.length; i++)
                localStringBuffer.append(Integer.toString(0x100 + (0xFF & arrayOfByte[i]), 16).substring(1));
            result = localStringBuffer.toString();
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            AbxLog.e(localNoSuchAlgorithmException, true);
        }
        return result;
    }

    /**
     * Masking off the sign-extended bits gives the byte's value in 0 to 255, so (byte) -1 becomes
     * 255.
     */
    public static long toUnsignedLong(byte x) {
        return ((long) x) & 0xFFL;
    }

    /**
     * Never returns null: when name is absent or holds something other than a JSON object,
     * optJSONObject gives null and the fresh empty object is returned instead.
     */
    public static JSONObject getJsonObjectOrEmpty(JSONObject jsonObject, String name) {
        JSONObject result = new JSONObject();
        JSONObject propsJsonObj = jsonObject.optJSONObject(name);
        if (propsJsonObj != null) {
            result = propsJsonObj;
        }
        return result;
    }

    /**
     * Produces the same digest text as md5Digest, but a missing MD5 algorithm yields an empty
     * string rather than null.
     */
    public static String md5Hex(String data) {
        String result = "";
        try {
            MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");
            localMessageDigest.update(data.getBytes());
            byte[] arrayOfByte = localMessageDigest.digest();
            StringBuffer localStringBuffer = new StringBuffer();
            // %02X pads each byte to two uppercase digits. The whole string is then lowercased
            // with a fixed locale so the result never depends on the device language.
            for (int i = 0; i < arrayOfByte.length; i++)
                localStringBuffer.append(String.format("%02X", arrayOfByte[i] & 0xff));
            result = localStringBuffer.toString().toLowerCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            AbxLog.e(localNoSuchAlgorithmException, true);
        }
        return result;
    }

    /**
     * On API 23 and later, "connected" means the active network has a Wi-Fi or cellular transport,
     * so any other transport, such as Ethernet, counts as not connected. Older versions use
     * NetworkInfo.isConnected instead.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities == null) {
                return false;
            }
            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    /**
     * Returns null if the activity, its intent or the intent data is missing. With includeDecode,
     * percent-escapes are decoded once and the text is parsed again, so "%3D" in the link becomes
     * '='.
     */
    public static Uri getActivityUri(Activity activity, boolean includeDecode) {
        if (activity != null) {
            if (activity.getIntent() != null && activity.getIntent().getData() != null) {
                Uri appLinkData = activity.getIntent().getData();

                if (includeDecode && appLinkData != null) {
                    appLinkData = Uri.parse(Uri.decode(appLinkData.toString()));
                }
                return appLinkData;
            }
        }
        return null;
    }

    /**
     * Works like getActivityUri but starts from an Intent.
     */
    public static Uri getIntentUri(Intent intent, boolean includeDecode) {
        if (intent != null && intent.getData() != null) {
            Uri appLinkData = intent.getData();

            if (includeDecode && appLinkData != null) {
                appLinkData = Uri.parse(Uri.decode(appLinkData.toString()));
            }
            return appLinkData;
        }
        return null;
    }

    /**
     * Removes abx_tid and abx_tracker_id from the Activity's intent data, appends
     * is_used_abx_applink=true for wrapping-host links, and stores the result back on the intent.
     * Presence is tested on the decoded Uri, while the text edited is the intent's raw data
     * string.
     */
    public static void stripAbxParams(Activity activity, String appKey) {
        if (activity != null && activity.getIntent() != null && activity.getIntent().getData() != null) {
            // Decoding turns escaped separators such as "%26" into real ones before
            // getQueryParameter looks up the markers.
            Uri uri = Uri.parse(Uri.decode(activity.getIntent().getData().toString()));

            // Replacing '#' with "%23" stops Uri from splitting off a fragment, so parameters
            // written after '#' are still found in the query.
            if (uri.toString().indexOf('#') != -1) {
                uri = Uri.parse(uri.toString().replaceAll("\\#", "%23"));
            }

            String uriString = activity.getIntent().getDataString();
            // An empty raw data string ends the method with the intent left unchanged.
            if (CommonUtils.isNullOrEmpty(uriString)) {
                AbxLog.w("uriString is null or empty", true);
                return;
            }
            // All removals and additions work on the intent's own encoded text. uri keeps the
            // original parameters, so the final check still sees them.
            String beforeString = uriString;
            String removeString = null;
            // Opaque links such as mailto: have no query to read, so the intent is left untouched.
            if (uri != null && uri.isHierarchical()) {
                {
                    if (uri.getQueryParameter("abx_tid") != null) {
                        // The pair is read from the raw query so that the text cut out matches the
                        // intent string exactly, including any percent-escapes in the value.
                        String queryAdkey = findEncodedPair(uriString, "abx_tid", uri.getQueryParameter("abx_tid"));         // "abx_tid=<값>" 와 같은 형태로 되어있음!
                        String rq = null;

                        if (beforeString != null && beforeString.endsWith("?" + queryAdkey)) { // Query가 하나밖에 없는 상황, 즉 "...?abx_tid=<값>" 와 같은 Case
                            // Pattern.quote makes characters in the value, such as '?', '+' or
                            // '.', match literally in replaceFirst.
                            rq = "\\?" + Pattern.quote(queryAdkey);
                        } else if (beforeString != null && beforeString.length() - queryAdkey.length() == beforeString.indexOf(queryAdkey)) { // ?abc=def&ddd=3415&abx_tid=<값>
                            rq = "&" + Pattern.quote(queryAdkey);
                        } else { // Key value 중간에 있는 상황, 즉 "...?ab=de&abx_tid=<값>&ddd=3415" 와 같은 Case
                            rq = Pattern.quote(queryAdkey) + "&";
                        }

                        if (!CommonUtils.isNullOrEmpty(beforeString)) {
                            // replaceFirst removes only the first match, so a repeated identical
                            // pair stays in the link.
                            removeString = beforeString.replaceFirst(rq, "");
                            beforeString = removeString;
                        }
                    } else {
                        AbxLog.w("abx_tid doesn't exist", true);
                    }

                    // This step edits beforeString as the abx_tid step left it, so both removals
                    // add up in the same text.
                    if (uri.getQueryParameter("abx_tracker_id") != null) {
                        String queryAdkey = findEncodedPair(uriString, "abx_tracker_id", uri.getQueryParameter("abx_tracker_id"));         // "abx_tracker_id=<값>" 와 같은 형태로 되어있음!
                        String rq = null;

                        if (beforeString != null && beforeString.endsWith("?" + queryAdkey)) {       // Query가 하나밖에 없는 상황, 즉 "?abx_tracker_id=<값>" 와 같은 Case
                            rq = "\\?" + Pattern.quote(queryAdkey);
                        } else if (beforeString != null && beforeString.length() - queryAdkey.length() == beforeString.indexOf(queryAdkey)) { // ?abc=def&ddd=3415&abx_tracker_id=<값>
                            rq = "&" + Pattern.quote(queryAdkey);
                        } else { // Key value 중간에 있는 상황, 즉 "...?ab=de&abx_tracker_id=<값>&ddd=3415" 와 같은 Case
                            rq = Pattern.quote(queryAdkey) + "&";
                        }

                        if (!CommonUtils.isNullOrEmpty(beforeString)) {
                            removeString = beforeString.replaceFirst(rq, "");
                            beforeString = removeString;
                        }
                    } else {
                        AbxLog.w("abx_tracker_id doesn't exist", true);
                    }

                    // The check on uri keeps the flag from being appended when the link already
                    // carries it.
                    if (isSelvedexHost(uri, appKey)) {
                        if (!CommonUtils.isNullOrEmpty(beforeString) && uri.getQueryParameter("is_used_abx_applink") == null) {
                            // Rebuilding through Uri.Builder encodes the new parameter and joins
                            // it with '?' or '&' as the existing query requires.
                            Uri uri2 = Uri.parse(beforeString);
                            Uri modifiedUri = uri2.buildUpon().appendQueryParameter("is_used_abx_applink", "true").build();
                            beforeString = modifiedUri.toString();
                        }
                    }

                    // The intent is rewritten only for links that carried a marker or a wrapping
                    // host. For any other link, its data stays as it was.
                    if (uri.getQueryParameter("abx_tid") != null || uri.getQueryParameter("abx_tracker_id") != null || isSelvedexHost(uri, appKey)) {
                        Uri stripParams = Uri.parse(beforeString);
                        activity.getIntent().setData(stripParams);
                    } else {
                        AbxLog.w("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
                    }

                }
            }
        }
    }

    // Returns the pair as written in the encoded query, or name=value when it is not found there.
    public static String findEncodedPair(String uriString, String name, String value) {
        // A link with no query skips the search and falls through to the name=value fallback.
        String encodedQuery = Uri.parse(uriString).getEncodedQuery();
        if (encodedQuery != null) {
            for (String pair : encodedQuery.split("&")) {
                // Matching on "name=" rather than on name alone keeps a key such as abx_tid_x from
                // matching abx_tid, and the first match wins. For the query "a=1&abx_tid=x%20y",
                // this returns "abx_tid=x%20y" with its escape kept.
                if (pair.startsWith(name + "=")) {
                    return pair;
                }
            }
        }
        return name + "=" + value;
    }

    /**
     * Returns null for null input. Like stripAbxParams it works on the encoded text, and it
     * removes parameters through removeQueryParam.
     */
    public static Uri normalizeDeeplinkUri(Uri data, String appKey) {
        final Uri originUri = data;
        Uri uri = null;
        String beforeString = null;
        if (data == null) {
            return originUri;
        }
        // Parsing data's text gives a working copy, so data itself is never changed.
        uri = Uri.parse(data.toString());

        // Once any parameter is stripped, the result carries "%23" where '#' stood. With nothing
        // stripped, it is the original text.
        if (uri.toString().indexOf('#') != -1) {
        	uri = Uri.parse(uri.toString().replaceAll("\\#" ,"%23"));
        }
        
        /* 기존 Deep link 주소를 beforeString에 저장*/
        {
            // beforeString follows uri only after a removal. If nothing is removed, it keeps
            // data's text, and a '#' in the link still marks a fragment.
            beforeString = data.toString();

            if (uri != null && uri.isHierarchical()) {
                {
                    if (uri.getQueryParameter("abx_tid") != null) {
                        // removeQueryParam drops every pair containing the name, so
                        // "a=1&abx_tid=9&b=2" becomes "a=1&b=2".
                        uri = removeQueryParam(uri, "abx_tid");
                        beforeString = uri.toString();
                    } else {
                        AbxLog.d("abx_tid doesn't exist", true);
                    }

                    if (uri.getQueryParameter("abx_tracker_id") != null) {
                    	uri = removeQueryParam(uri, "abx_tracker_id");
                        beforeString = uri.toString();
                    } else {
                        AbxLog.d("abx_tracker_id doesn't exist", true);
                    }

                    if (isSelvedexHost(uri, appKey)) { // selveDex Wrapping Link인 경우에는 무조건 ...is_used_abx_applink=true 메시지 보낸다!
                        // The check on uri keeps the flag from being appended twice.
                        if (!CommonUtils.isNullOrEmpty(beforeString) && uri.getQueryParameter("is_used_abx_applink") == null) {
                            Uri uri2 = Uri.parse(beforeString);
                            Uri modifiedUri = uri2.buildUpon().appendQueryParameter("is_used_abx_applink", "true").build();
                            beforeString = modifiedUri.toString();
                        }
                    }

                    // Both branches return the same parse of beforeString; the test only decides
                    // whether the missing-marker error is logged.
                    if (uri.getQueryParameter("abx_tid") != null || uri.getQueryParameter("abx_tracker_id") != null || isSelvedexHost(uri, appKey)) {
                        Uri stripParams = Uri.parse(beforeString);
                        return stripParams;
                    } else {
                        AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
                        return Uri.parse(beforeString);
                    }
                }
            }
        }
		// Reached when uri is not hierarchical, such as a mailto: link; the original text is
		// returned, parsed again.
		return Uri.parse(beforeString);
    }

    /**
     * Rebuilds the query from its encoded pairs and skips every pair whose text contains name
     * anywhere, in key or value, so escapes in the kept pairs survive untouched. Pair order is
     * kept, and the count check writes '&' only between kept pairs.
     */
    public static Uri removeQueryParam(Uri uri, String name) {
        Uri.Builder cleared = uri.buildUpon().clearQuery();

        String[] pairs = uri.getEncodedQuery().split("&");
        StringBuilder encodedQuery = new StringBuilder();
        int count = 0;
        for(String s : pairs) {
            if(!s.contains(name)) {
                if(count != 0) {
                    encodedQuery.append("&");
                }
                encodedQuery.append(s);
                count++;
            }
        }

        // encodedQuery stores the joined text as given, without encoding it a second time.
        cleared.encodedQuery(encodedQuery.toString());
        return cleared.build();
    }

    /**
     * Builds the map recorded for a deep link. The whole link goes under abx:deeplink_payload, and
     * abx_tid and abx_tracker_id get their own keys only when present and non-empty. An opaque
     * link yields an empty map.
     */
    public static Map<String, Object> parseDeeplinkParams(String deeplinkUri) {
        // The whole link is decoded once before parsing, so an encoded "%26" splits parameters
        // here.
        Uri temp = Uri.parse(Uri.decode(deeplinkUri));

        if(temp == null || !temp.isHierarchical()) {
            AbxLog.e("ERROR :: Uri is null or parameter doesn't exist in ...", true);
        	return new HashMap<String, Object>();
        }

        // Same '#' substitution as in stripAbxParams, so the stored payload shows "%23" in place
        // of '#'.
        if(temp.toString().contains("#")) {
            temp = Uri.parse(temp.toString().replaceAll("\\#" ,"%23"));
        }

        Map<String, Object> deeplinkParams = new HashMap<String, Object>();
        deeplinkParams.put("abx:deeplink_payload", temp.toString());

        String adkey = temp.getQueryParameter("abx_tid");
        String tracker_id = temp.getQueryParameter("abx_tracker_id");
        if(!CommonUtils.isNullOrEmpty(adkey)) {
            deeplinkParams.put("abx:deeplink_adkey", adkey);
        }
        if(!CommonUtils.isNullOrEmpty(tracker_id)) {
            deeplinkParams.put("abx:abx_tracker_id", tracker_id);
        }

        return deeplinkParams;
    }

    /**
     * True when the data Uri carries abx_tid or abx_tracker_id, or starts with a wrapping host for
     * the stored app key. Because of short-circuiting, the host test runs only when neither
     * parameter is present.
     */
    public static boolean isSelvedexActivityLink(Activity activity, DataRegistry registry) {
        if(activity != null && activity.getIntent() != null && activity.getIntent().getData() != null) {
            Uri uri = activity.getIntent().getData();
            if (uri != null && uri.isHierarchical()) {
                String appKey = registry.getString(DataKey.STRING_APPKEY, null);
                return (uri.getQueryParameter("abx_tid") != null || uri.getQueryParameter("abx_tracker_id") != null || isSelvedexHost(uri, appKey));
            }
        }
        return false;
    }

    /**
     * Applies the same test as isSelvedexActivityLink, starting from an Intent.
     */
    public static boolean isSelvedexIntentLink(Intent intent, DataRegistry registry) {
        if(intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            if (uri != null && uri.isHierarchical()) {
                String appKey = registry.getString(DataKey.STRING_APPKEY, null);
                return (uri.getQueryParameter("abx_tid") != null || uri.getQueryParameter("abx_tracker_id") != null || isSelvedexHost(uri, appKey));
            }
        }
        return false;
    }

    public static boolean isSelvedexHost(Uri uri, String appKey) {
        return uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".adtouch.selvedex.io")
                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".adtouch-stage.selvedex.io")
                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".adtouch-qa.selvedex.io")
                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".ap2.adtouch.dfinery.io")
                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".ap2.adtouch-stage.dfinery.io")
                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".ap2.adtouch-qa.dfinery.io")
                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".ap1.adtouch.dfinery.io")
                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".ap1.adtouch-stage.dfinery.io")
                || uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey.toLowerCase(Locale.ENGLISH) + ".ap1.adtouch-qa.dfinery.io");
    }

    /**
     * Folds two registry flags into a two-bit number, with the stop flag as the high bit and the
     * server-sync flag as the low bit. With stop true and sync false, highBit is 2 and lowBit is
     * 0, giving 0b10, which is DELETE_NOT_SYNCED. A null registry gives NORMAL.
     */
    public static DeleteSyncStatus getDrState(DataRegistry registry) {
        if(registry == null) {
            AbxLog.d("DRSTATE :: Cannot get DRState before initialized!", true);
            return DeleteSyncStatus.NORMAL;
        }
        Boolean deleteFlag = registry.getBooleanOrNull(DataKey.BOOLEAN_IS_SDK_STOPPED);
        // An unset stop flag differs from false: it gives NORMAL, while a stored false yields one
        // of the two INIT_RESTART states.
        if (deleteFlag == null) {
            return DeleteSyncStatus.NORMAL;
        }
        boolean syncFlag = registry.getBoolean(DataKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, false);

        int lowBit = (syncFlag ? 1 : 0);
        int highBit = (deleteFlag ? 1 : 0) * 2;
        int drState = highBit + lowBit;

        switch (drState) {
            case 0b00:
                return DeleteSyncStatus.INIT_RESTART_SYNCED;
            case 0b01:
                return DeleteSyncStatus.INIT_RESTART_NOT_SYNCED;
            case 0b10:
                return DeleteSyncStatus.DELETE_NOT_SYNCED;
            case 0b11:
                return DeleteSyncStatus.DELETE_SYNCED;
        }
        // Two bits only produce 0 to 3, all of which are handled above, but Java still requires a
        // return after the switch.
        return DeleteSyncStatus.NORMAL;
    }

    public static void logDrState(DataRegistry registry) {
        // Only writes the state to the debug log and changes nothing.
        switch(getDrState(registry)) {
            case NORMAL:
                AbxLog.d("SDK STOPPED STATE :: normal state!", true);
                break;
            case INIT_RESTART_SYNCED:
                AbxLog.d("SDK STOPPED STATE :: SDK restarted by user, also  synced!", true);
                break;
            case INIT_RESTART_NOT_SYNCED:
                AbxLog.d("SDK STOPPED STATE :: SDK restarted by user, but not synced!", true);
                break;
            case DELETE_SYNCED:
                AbxLog.d("SDK STOPPED STATE :: Deleting user data requested, also synced!", true);
                break;
            case DELETE_NOT_SYNCED:
                AbxLog.d("SDK STOPPED STATE :: Deleting user data requested, but not synced!", true);
                break;
        }
    }

    /**
     * 현재 SDK가 disable이 되었는지 판단한다.
     */
    public static boolean isSdkDisabled(DataRegistry registry, Runnable gdprForgetSyncTask) {
        // The checks run in order: missing registry, then the forget state (which may run
        // gdprForgetSyncTask), then the delete states or the pause flag. The first check that
        // holds returns true, so a null registry never runs the task.
        if(registry == null) {
            AbxLog.e("dataRegistry is null", true);
            return true;
        }
        if(handleGdprForget(registry, gdprForgetSyncTask)) {
            AbxLog.d("Selvedex Disabled : true", true);
            return true;
        }
        final DeleteSyncStatus drState = getDrState(registry);
        // Only the two DELETE states count as stopped. NORMAL and both INIT_RESTART states let the
        // SDK run unless it is paused.
        final boolean stopped = (drState == DeleteSyncStatus.DELETE_NOT_SYNCED) || (drState == DeleteSyncStatus.DELETE_SYNCED);
        final boolean sdkPaused = isSdkPaused(registry);
        if (stopped || sdkPaused) {
            AbxLog.d("Selvedex Disabled : true", true);
            return true;
        }
        return false;
    }

    /**
     * GDPR forgetme 상태이면 true를 반환한다.
     * 동기화되지 않았다면 gdprForgetSyncTask를 실행한다.
     */
    public static boolean handleGdprForget(DataRegistry registry, Runnable gdprForgetSyncTask) {
        if(registry == null) {
            return false;
        }
        // The forget flag is stored as a long and counts only when it is exactly 1; an absent key
        // reads as 0.
        final boolean soberFlag = registry.getLong(DataKey.LONG_GDPR_FORGETME, 0L) == 1L;
        if(soberFlag) {
            // The sync task runs on the calling thread before the return, once per call, for as
            // long as the server sync flag is not 1. Either way, the forget state reports the SDK
            // as disabled.
            if(!isGdprForgetSynced(registry)) {
                gdprForgetSyncTask.run();
            }
            // gdpr forgetme 중 Sdk는 정지상태
            return true;
        }
        return false;
    }

    /**
     * This method and the two below each read a long flag that counts as set only when it equals
     * 1. A null registry or an absent key gives false.
     */
    public static boolean isGdprForgetSynced(DataRegistry registry) {
        if(registry == null) {
            return false;
        }
        return registry.getLong(DataKey.LONG_GDPR_FORGETME_SERVER_SYNC, 0L) == 1L;
    }

    public static boolean isSdkPaused(DataRegistry registry) {
        if(registry == null) {
            return false;
        }
        return registry.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 0L) == 1L;
    }

    public static boolean isSdkAllStopped(DataRegistry registry) {
        if(registry == null) {
            return false;
        }
        return registry.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, 0L) == 1L;
    }

    /**
     * 문자열로 형태의 시작 일시에 대한 long 형태의 타임스탬프를 반환
     */
    public static long parseStartDateTime(String sTimeStamp) {
        // Tries the pattern with milliseconds first, then falls back to the one without; both read
        // the text as UTC. Text without a ".SSS" part fails the first and parses with the second.
        // Text neither pattern accepts gives 0.
        String timeFormatWithMillis = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        String timeFormatNoMillis = "yyyy-MM-dd'T'HH:mm:ss";
        // The formatters are built per call rather than shared, since SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat fmt1 = new SimpleDateFormat(timeFormatWithMillis, Locale.US);
        fmt1.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat fmt2 = new SimpleDateFormat(timeFormatNoMillis, Locale.US);
        fmt2.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsedDate = null;

        try {
            // parse(String) reads from the start and need not use the whole text, so trailing
            // characters after a valid prefix are ignored.
            parsedDate = fmt1.parse(sTimeStamp);
        } catch (ParseException e1) {
            try {
                parsedDate = fmt2.parse(sTimeStamp);
            } catch (ParseException e2) {
                AbxLog.w("getStartDateTimeLong: parse Error", true);
                return 0;
            }
        }

        if (parsedDate != null) {
            return parsedDate.getTime();
        }
        return 0;
    }

    /**
     * 문자열로 형태의 종료 일시에 대한 long 형태의 타임스탬프를 반환
     */
    public static long parseEndDateTime(String sTimeStamp) {
        // Null or the literal text "null" means no end and gives 0, while unparseable text gives
        // -1, so callers can tell the two cases apart.
        if(sTimeStamp == null || sTimeStamp.equals("null")) {
            return 0;
        }

        String timeFormatWithMillis = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        String timeFormatNoMillis = "yyyy-MM-dd'T'HH:mm:ss";
        SimpleDateFormat fmt1 = new SimpleDateFormat(timeFormatWithMillis, Locale.US);
        fmt1.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat fmt2 = new SimpleDateFormat(timeFormatNoMillis, Locale.US);
        fmt2.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsedDate = null;

        try {
            parsedDate = fmt1.parse(sTimeStamp);
        } catch (ParseException e1) {
            try {
                parsedDate = fmt2.parse(sTimeStamp);
            } catch (ParseException e2) {
                AbxLog.w("getEndDateTimeLong: parse Error", true);
                return -1;
            }
        }

        if (parsedDate != null) {
            return parsedDate.getTime();
        }
        return 0;
    }
}
