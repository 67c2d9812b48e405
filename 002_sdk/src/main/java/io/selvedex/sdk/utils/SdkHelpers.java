/*
 * Android-facing helpers: UTC formatters, HMAC-SHA256 and MD5 hex digests, JSON value lookup, a
 * connectivity check, deep-link handling and manifest meta-data flags. The deep-link methods read
 * the launching Intent's data and look for the tracking parameters abx_tid and abx_tracker_id, or
 * for one of three https hosts built from the app key. Matching links are either turned into a
 * payload map or written back to the Intent with those parameters removed. stripSelvedexParams and
 * both isSelvedexDeeplink overloads apply the same detection test, using the app key read from
 * DataRegistry.
 */
package io.selvedex.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.state.keys.DataKey;
import io.selvedex.sdk.repository.DataRegistry;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkHelpers {

    /**
     * 주어진 패턴으로 UTC 시간대의 SimpleDateFormat을 생성해서 반환합니다.
     */
    public static SimpleDateFormat newUtcDateFormat(String pattern) {
        // Each call returns a new formatter, so a caller can keep one per thread without sharing
        // it.
        SimpleDateFormat utc = new SimpleDateFormat(pattern, Locale.KOREA);
        utc.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        return utc;
    }

    /**
     * 해당 데이터에 대한 HMACSHA256 값을 16진수 문자열로 반환하는 메소드
     * @param secretKey 해당 데이터의 hash 하기 위한 secret key 데이터
     * @param data 해당 데이터
     */
    public static String hmacSha256Hex(final String secretKey, final String data) {
        try {
            final String HMAC_SHA256_ALGORITHM = "HmacSHA256";

            Mac sha256_HMAC = Mac.getInstance(HMAC_SHA256_ALGORITHM);
            // Both the key and the data are turned into bytes with the platform default charset
            // through getBytes().
            SecretKeySpec secret_key = new SecretKeySpec(secretKey.getBytes(), HMAC_SHA256_ALGORITHM);
            sha256_HMAC.init(secret_key);

            byte[] source = sha256_HMAC.doFinal(data.getBytes());

            StringBuffer result = new StringBuffer();

            for (int i = 0; i < source.length; i++) {
                // The signed byte is mapped to 0..255, and values under 16 get a leading zero: -1
                // becomes "ff" and 10 becomes "0a". The 32-byte HMAC therefore yields 64 lowercase
                // hex characters.
                int temp = source[i];
                if (temp < 0) {
                    temp += 256;
                }

                if (temp < 16) {
                    result.append("0");
                }

                result.append(Integer.toString(temp, 16));
            }

            return result.toString();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            // On failure this returns an empty string instead of throwing.
            return "";
        }
    }

    /**
     * 해당 string에 대하여 해쉬를 실행한 string 반환
     */
    public static String md5Hash(String string) {
        // Stays null if MD5 is unavailable, so callers receive null in that case.
        String hashStr = null;

        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hashString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hashString.append(Integer.toString(256 + (messageDigest[i] & 0xff), 16).substring(1));
            hashStr = hashString.toString();

        } catch (NoSuchAlgorithmException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        return hashStr;
    }

    /**
     * object json 변환시 null 값은 JSONObject.NULL로 처리
     */
    public static Object replaceNullWithJsonNull(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        return value;
    }

    /**
     * json 문자열에서 key에 해당하는 값을 문자열로 반환
     */
    public static String getJsonValue(String strJson, String key) {
        try {
            JSONObject json = new JSONObject(strJson);

            // An empty key, a missing key or a JSON null value returns null. Any other value,
            // including numbers and nested objects, comes back through String.valueOf.
            if (CommonUtils.isNullOrEmpty(key) || json.isNull(key)) {
                return null;
            } else {
                return String.valueOf(json.get(key));
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            // Unparseable JSON returns a text starting with "JsonException error : " rather than
            // null, so a null check cannot tell it apart from a real value.
            return "JsonException error : " + e.getMessage();
        }
    }

    public static String md5HexString(String string) {
        String rtnMD5 = "";

        try {
            MessageDigest mdMD5 = MessageDigest.getInstance("MD5");
            mdMD5.update(string.getBytes());

            byte[] md5Hash = mdMD5.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < md5Hash.length; i++) {
                // %02X produces uppercase pairs, which are lowercased on return, so the digest
                // text matches md5Hash for the same input.
                hexString.append(String.format("%02X", (0xFF & md5Hash[i])));
            }
            rtnMD5 = hexString.toString();

            return rtnMD5.toLowerCase();

        } catch (NoSuchAlgorithmException e) {
            AbxLog.w("md5 error: " + e.getMessage(), true);
        }

        // If MD5 is unavailable, the input is returned unhashed.
        return string;
    }

    /**
     * 해당 디바이스의 network가 연결되었는지 확인하는 메소드
     * @param context application 현재 상태를 받기위한 context
     * @return true 현재 network 연결 되어있음
     *         false 현재 network 연결 되어있지 않음
     */
    public static synchronized boolean isNetworkConnected(Context context) {
        // The method is synchronized on the class, so concurrent checks run one at a time. On API
        // 23 and later, only an active network with Wi-Fi or cellular transport counts, so other
        // transports return false. Older versions accept any connected active network.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network nw = connectivityManager.getActiveNetwork();
            if (nw == null) return false;
            NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);

            if (actNw != null) {
                if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * activity 안에 deeplink 값을 strings uri 형식으로 반환
     * @return uri formet의 pdeeplink strings 값 반환
     */
    public static Uri getDeeplinkUri(Activity activity) {
        if (activity == null || activity.getIntent() == null || activity.getIntent().getData() == null)
            return null;

        // Percent-escapes are decoded before re-parsing, so a %26 in the data becomes a literal &
        // and changes how the query splits into parameters.
        return Uri.parse(Uri.decode(activity.getIntent().getData().toString()));
    }

    /**
     * intent 안에 deeplink 값을 strings uri 형식으로 반환
     * @return uri formet의 pdeeplink strings 값 반환
     */
    public static Uri getDeeplinkUri(Intent intent) {
        if (intent == null || intent.getData() == null)
            return null;

        // Applies the same decode-and-reparse as the Activity overload, taking the data straight
        // from the given Intent.
        return Uri.parse(Uri.decode(intent.getData().toString()));
    }

    /**
     * deeplink url 에서 adbrix의 deeplink 정보를 제외시키는 메소드
     * @param activity adbrix의 deeplink 정보를 확인하고 제외하기 위한 activity
     */
    public static void stripSelvedexParams(Activity activity, DataRegistry dataRegistry) {
        Uri deeplinkUri = null;

        if (activity != null && activity.getIntent() != null && activity.getIntent().getData() != null) {
            deeplinkUri = Uri.parse(Uri.decode(activity.getIntent().getData().toString()));
        } else {
            return;
        }

        // After decoding, a # would start a fragment and hide the query parameters that follow it.
        // Re-encoding it as %23 keeps the whole tail inside the query.
        if(deeplinkUri.toString().indexOf('#') != -1) {
            deeplinkUri = Uri.parse(deeplinkUri.toString().replaceAll("\\#","%23"));
        }

        // The text that gets edited is this decoded data string, not deeplinkUri, so the %23
        // re-encoding never reaches the Intent's new data.
        String originDeepliknUri = Uri.decode(activity.getIntent().getDataString());

        if (deeplinkUri == null) return;

        if (deeplinkUri.isHierarchical()) {
            String abxTid = null;
            String parameter = null;

            // 1.용 abx_tid 제외 시키기
            if (deeplinkUri.getQueryParameter("abx_tid") != null) {
                // abxTid holds the decoded name=value text. Its length is compared with the whole
                // query to spot a query holding nothing else; for example, the query abx_tid=abc
                // is 11 characters long, as is abxTid.
                abxTid = "abx_tid" + "=" + deeplinkUri.getQueryParameter("abx_tid");

                // deeplink가 abx_tid 만 포함되어 있는 경우
                if (deeplinkUri.getQuery().length() == abxTid.length()) {
                    // The whole parameter is quoted before replaceFirst, so "?" is taken literally.
                    parameter = "?" + abxTid;
                    // deeplink가 abx_tid 가 마지막에 위치하고 있는 경우
                } else if(originDeepliknUri != null && originDeepliknUri.length() - abxTid.length() == originDeepliknUri.indexOf(abxTid)) {
                    // Reached when abx_tid=value ends the string, so the & before it is removed
                    // with it: a?x=1&abx_tid=abc becomes a?x=1.
                    parameter = "&" + abxTid;
                    // deeplink 중간 어딘가에 abx_tid 가 위치하고 있는 경우
                } else {
                    // Otherwise the parameter sits before another one, so its trailing & goes with
                    // it: ?abx_tid=abc&x=1 becomes ?x=1.
                    parameter = abxTid + "&";
                }

                // deeplink에서 abx_tid 실제 제외
                if (!CommonUtils.isNullOrEmpty(originDeepliknUri)) {
                    // Only the first literal occurrence of the chosen text is removed.
                    originDeepliknUri = originDeepliknUri.replaceFirst(Pattern.quote(parameter), "");
                }

            } else {
                AbxLog.d("abx_tid" + " doesn't exist", true);
            }

            // 2.용 abx_tracker_id 제외 시키기
            if (deeplinkUri.getQueryParameter("abx_tracker_id") != null) {
                abxTid = "abx_tracker_id" + "=" + deeplinkUri.getQueryParameter("abx_tracker_id");
                // deeplink가 abx_tracker_id만 포함되어 있는 경우
                if (deeplinkUri.getQuery().length() == abxTid.length()
                        || (originDeepliknUri != null && originDeepliknUri.endsWith("?" + abxTid))) {
                    // The endsWith test covers a tracker id left as the only parameter after
                    // abx_tid was removed. For example, ?abx_tid=a&abx_tracker_id=b is first cut
                    // to ?abx_tracker_id=b, and the "?" form then removes the rest.
                    parameter = "?" + abxTid;
                } else if( originDeepliknUri != null && originDeepliknUri.length() - abxTid.length() == originDeepliknUri.indexOf(abxTid)) {
                    parameter = "&" + abxTid;
                } else {
                    parameter = abxTid + "&";
                }

                if (!CommonUtils.isNullOrEmpty(originDeepliknUri)) {
                    originDeepliknUri = originDeepliknUri.replaceFirst(Pattern.quote(parameter), "");
                }

            } else {
                AbxLog.d("abx_tracker_id" + " doesn't exist", true);
            }

            // When neither parameter is present, the check below calls toLowerCase on this value,
            // so the app key has to be stored before this runs.
            String appKey = dataRegistry.getString(DataKey.STRING_APPKEY, null);

            // The Intent data is replaced only when a tracking parameter is present or the link
            // starts with one of the three https hosts built from the lowercased app key.
            // Otherwise an error is logged, and the Intent is left unchanged.
            if (deeplinkUri.getQueryParameter("abx_tid") != null
                    || deeplinkUri.getQueryParameter("abx_tracker_id") != null
                    || deeplinkUri.toString().toLowerCase()
                    .startsWith("https://" + appKey.toLowerCase() + ".adtouch.selvedex.io")
                    || deeplinkUri.toString().toLowerCase()
                    .startsWith("https://" + appKey.toLowerCase() + ".adtouch-stage.selvedex.io")
                    || deeplinkUri.toString().toLowerCase()
                    .startsWith("https://" + appKey.toLowerCase() + ".adtouch-qa.selvedex.io"))
            {
                // 이후 남겨진 deeplink url 적용 하기
                deeplinkUri = Uri.parse(originDeepliknUri);

                // Replacing the Intent's data means later getIntent().getData() calls see the
                // stripped link.
                activity.getIntent().setData(deeplinkUri);
            } else {
                // deeplinkUri에 어딘가에 selvedex 관련 정보가 존재하지 않는 경우
                AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
            }
        }
    }

    /**
     * deeplink url 에서 adbrix의 deeplink 정보를 추출해 payload map으로 반환하는 메소드
     * @param url adbrix의 deeplink 정보를 확인하기 위한 url
     */
    public static Map<String, Object> parseDeeplinkPayload(String url) {
        // Decoding happens before the checks, so a link whose only ? was percent-encoded still
        // passes them.
        Uri uri = Uri.parse(Uri.decode(url));

        // A link with no ? at all, or one that is not hierarchical, returns an empty mutable map
        // rather than null.
        if (uri == null || !uri.isHierarchical() || !uri.toString().contains("?")) {
            AbxLog.e("ERROR :: Uri is null or parameter doesn't exist in ...", true);
            return new HashMap<>();
        }

        if(uri.toString().contains("#")) {
            uri = Uri.parse(uri.toString().replaceAll("\\#","%23"));
        }

        Map<String, Object> deeplinkPayload = new HashMap<>();

        // The full URI, with # re-encoded, is stored under abx:deeplink_payload, a key that
        // CommonUtils.truncate writes back without trimming.
        deeplinkPayload.put("abx:deeplink_payload", uri.toString());

        String abxTid = uri.getQueryParameter("abx_tid");
        String abxTrackerId = uri.getQueryParameter("abx_tracker_id");

        // abx_tid is stored as abx:deeplink_adkey, while abx_tracker_id keeps its own name; empty
        // or absent values are left out.
        if (!CommonUtils.isNullOrEmpty(abxTid)) {
            deeplinkPayload.put("abx:deeplink_adkey", abxTid);
        }

        if (!CommonUtils.isNullOrEmpty(abxTrackerId)) {
            deeplinkPayload.put("abx_tracker_id", abxTrackerId);
        }

        return deeplinkPayload;
    }

    /**
     * activity 안에 adbrix의 deeplink 정보를 확인 하기 위한 메소드
     * @param activity selvedex deeplink 정보를 확인하기 위한 activity
     * @return true deeplink가 포함되어 있다는 의미, false deeplink가 포함되어 있지않다는 의미
     */
    public static boolean isSelvedexDeeplink(Activity activity, DataRegistry dataRegistry) {
        if (activity == null || activity.getIntent() == null || activity.getIntent().getData() == null)
            return false;

        // This reads the raw intent data without the percent-decoding that stripSelvedexParams
        // applies.
        final Uri deeplinkUri = activity.getIntent().getData();

        if (deeplinkUri == null || !deeplinkUri.isHierarchical())
            return false;

        String appKey = dataRegistry.getString(DataKey.STRING_APPKEY, null);

        // Both sides of the host comparison are lowercased, so an app key or host in uppercase
        // still matches.
        if (deeplinkUri.getQueryParameter("abx_tid") != null
                || deeplinkUri.getQueryParameter("abx_tracker_id") != null
                || deeplinkUri.toString().toLowerCase()
                .startsWith("https://" + appKey.toLowerCase() + ".adtouch.selvedex.io")
                || deeplinkUri.toString().toLowerCase()
                .startsWith("https://" + appKey.toLowerCase() + ".adtouch-stage.selvedex.io")
                || deeplinkUri.toString().toLowerCase()
                .startsWith("https://" + appKey.toLowerCase() + ".adtouch-qa.selvedex.io")) {

            return true;
        }
        return false;
    }

    /**
     * This Intent overload runs the same checks as the Activity overload, on the Intent's
     * undecoded data.
     */
    public static boolean isSelvedexDeeplink(Intent intent, DataRegistry dataRegistry) {
        if (intent == null || intent.getData() == null)
            return false;

        final Uri deeplinkUri = intent.getData();

        if (deeplinkUri == null || !deeplinkUri.isHierarchical())
            return false;

        String appKey = dataRegistry.getString(DataKey.STRING_APPKEY, null);

        if (deeplinkUri.getQueryParameter("abx_tid") != null
                || deeplinkUri.getQueryParameter("abx_tracker_id") != null
                || deeplinkUri.toString().toLowerCase()
                .startsWith("https://" + appKey.toLowerCase() + ".adtouch.selvedex.io")
                || deeplinkUri.toString().toLowerCase()
                .startsWith("https://" + appKey.toLowerCase() + ".adtouch-stage.selvedex.io")
                || deeplinkUri.toString().toLowerCase()
                .startsWith("https://" + appKey.toLowerCase() + ".adtouch-qa.selvedex.io")) {

            return true;
        }
        return false;
    }

    /**
     * application meta-data 에서 boolean 플래그를 읽는 메소드
     * @return 값이 없거나 읽을 수 없으면 false
     */
    public static boolean readHashedMetaFlag(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;

            // Any failure, including an app with no meta-data bundle, returns false, as does a
            // missing key through Bundle.getBoolean's default. The key string is used exactly as
            // written.
            return metaData.getBoolean("19327da43293b1dce56da3a83829ccaf434bb68ef83ab61a2dca61d3bb15f2be");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the SelveDexRmStageMode flag from the application meta-data; a missing bundle or key
     * gives false.
     */
    public static boolean isRmStageMode(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;

            return metaData.getBoolean("SelveDexRmStageMode");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
