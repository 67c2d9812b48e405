/*
 * Performs one HTTP exchange over HttpURLConnection for a RequestModel set up through post or
 * delete, and keeps the status code and response text on the instance for callers such as
 * ApiConnectionManager. For POST and DELETE it signs the body. buildAuthTime takes the request
 * time from common.request_datetime and derives authKey by rotating the secret key plus a decoded
 * salt by an offset based on the hour. The signature header is an HMAC-SHA256 keyed by authKey
 * over the MD5 hex of the encoded body. The status predicates read responseCode, so they mean
 * something only after execute.
 */
package io.selvedex.sdk.network;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import io.selvedex.sdk.core.constants.ConfigKeys;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.SafeGetter;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.function.ValueSupplier;
import io.selvedex.sdk.domain.model.RequestModel;
import io.selvedex.sdk.utils.EncodingUtils;
import io.selvedex.sdk.utils.SdkUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequest {
    /**
     * Set by readResponse; it stays 0 on a fresh instance when execute fails before the status is
     * read.
     */
    public int responseCode;
    public String url;
    public HttpMethod method;
    private DataRegistry storage;
    private Context context;
    /**
     * Set as a side effect of buildAuthTime and read when the signature header is computed; it is
     * null before that.
     */
    private String authKey;
    /**
     * Public and replaceable, and execute recreates it if it was set to null. applyHeaders copies
     * its entries before the fixed headers are set, so a fixed header overwrites an entry with the
     * same name.
     */
    public Map<String, String> headers = new HashMap<>();
    private JSONObject requestBody;
    /**
     * A new builder is made on each readResponse, so execute returns null only if no response code
     * was ever read.
     */
    private StringBuilder responseBody;

    public enum HttpMethod {
        GET("GET"),
        POST("POST"),
        DELETE("DELETE"),
        NONE("");

        final String value;

        HttpMethod(String value) {
            this.value = value;
        }
    }

    public HttpRequest(DataRegistry storage, Context context) {
        this.storage = storage;
        this.context = context;
    }

    public final HttpRequest post(RequestModel requestModel) {
        this.requestBody = SafeGetter.getOrEmpty(requestModel::getJson).getOr((ValueSupplier<JSONObject>) JSONObject::new);
        this.url = requestModel.getUrl();
        this.method = HttpMethod.POST;
        return this;
    }

    public final HttpRequest delete(RequestModel requestModel) {
        this.requestBody = SafeGetter.getOrEmpty(requestModel::getJson).getOr((ValueSupplier<JSONObject>) JSONObject::new);
        this.url = requestModel.getUrl();
        this.method = HttpMethod.DELETE;
        return this;
    }

    /**
     * single network connection
     */
    public final String execute() throws Exception {
        StringBuilder errorMsg = new StringBuilder();

        // All validation problems are collected and thrown together as one Exception before any
        // network work starts.
        if (url == null) {
            errorMsg.append("urlString must not be null.\n");
        }
        if (method == null) {
            errorMsg.append("requestMethod must not be null.\n");
        }
        if (method == HttpMethod.POST && requestBody == null) {
            errorMsg.append("body must not be null with POST method.\n");
        }
        if (headers == null) {
            headers = new HashMap<>();
        }

        if (errorMsg.length() > 0) {
            throw new Exception(errorMsg.toString());
        }

        // Tags socket traffic with the thread id, made non-negative with Math.abs, so that Android
        // traffic accounting can attribute it.
        TrafficStats.setThreadStatsTag(Math.abs((int) Thread.currentThread().getId()));
        final int CONNECTION_TIMEOUT = 60 * 1000;
        HttpURLConnection connection = null;
        try {
            URL targetUrl = new URL(url);
            HttpURLConnection newConnection = (HttpURLConnection) targetUrl.openConnection();
            newConnection.setReadTimeout(CONNECTION_TIMEOUT);
            newConnection.setConnectTimeout(CONNECTION_TIMEOUT);

            // On https URLs before Lollipop, the code requests a TLSv1.2 context and asks Google
            // Play services to install or update the security provider. Failures are only logged,
            // and the request goes ahead.
            if (url.startsWith("https") && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    SSLContext.getInstance("TLSv1.2");
                } catch (NoSuchAlgorithmException e) {
                    AbxLog.w(Arrays.toString(e.getStackTrace()), true);
                }

                try {
                    ProviderInstaller.installIfNeeded(context.getApplicationContext());
                } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    AbxLog.w(Arrays.toString(e.getStackTrace()), true);
                }
            }

            newConnection.setRequestMethod(method.value);
            // Redirects are not followed, so a 3xx is returned as the final status.
            newConnection.setInstanceFollowRedirects(false);
            connection = newConnection;

            applyHeaders(connection);

            if (method == HttpMethod.POST || method == HttpMethod.DELETE) {
                // The User-Agent fields come from the registry; String.format writes a missing
                // value as the text null.
                connection.setRequestProperty("User-Agent", String.format("IGAWorks/%s (Android %s; U; %s Build/%s)", "2.2.0.0", storage.getString(ConfigKeys.STRING_OS, null), storage.getString(ConfigKeys.STRING_MODEL, null), storage.getString(ConfigKeys.STRING_BUILD_ID, null)));

                // Three endpoint markers select plain JSON, and everything else is sent as encoded
                // octet-stream. actionhistory is matched case-insensitively and the other two
                // case-sensitively. The write step below repeats this test, and both must stay in
                // step.
                if (url.contains("opengdpr_requests") || url.contains("inappmessage") || url.toLowerCase(Locale.ENGLISH).contains("actionhistory")) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                } else {
                    connection.setRequestProperty("Content-Type", "application/octet-stream; charset=utf-8");
                }
                // build auth header value
                connection.setRequestProperty("abx-auth-time", buildAuthTime(requestBody));
                // Must run after the abx-auth-time header, because buildAuthTime sets authKey,
                // which this HMAC uses as its key. The signed data is the MD5 hex of the encoded
                // body, even for JSON endpoints that send the body unencoded.
                connection.setRequestProperty("abx-auth-cs", SdkUtils.hmacSha256Hex(this.authKey, md5(EncodingUtils.encode(requestBody.toString()))));
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                // Writing to getOutputStream sends the request. For POST and DELETE the connection
                // opens here; for other methods it opens at getResponseCode.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                if (url.contains("opengdpr_requests") || url.contains("inappmessage") || url.toLowerCase(Locale.ENGLISH).contains("actionhistory")) {
                    writer.write(requestBody.toString());
                } else {
                    writer.write(EncodingUtils.encode(requestBody.toString()));
                }
                writer.flush();
                writer.close();
            }
            // Reached for every method; methods other than POST and DELETE send no body and no
            // auth headers.
            readResponse(connection);
        } catch (IOException e) {
            // I/O failures are logged, not thrown. execute then returns whatever responseBody the
            // instance holds (null if readResponse never started), and responseCode keeps its
            // previous value.
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        TrafficStats.clearThreadStatsTag();

        return responseBody != null ? responseBody.toString() : null;
    }

    private void applyHeaders(HttpURLConnection conn) {
        for(Map.Entry<String, String> entry : headers.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Reads the response from the service.
     */
    private void readResponse(HttpURLConnection connection) throws IOException {
        responseBody = new StringBuilder();
        responseCode = connection.getResponseCode();
        // A 2xx is read from the normal stream and any other code from the error stream. The error
        // stream may be null, which leaves an empty body with the code set.
        InputStream inputStream = (responseCode >= 200 && responseCode <= 299)
                ? connection.getInputStream() : connection.getErrorStream();
        if (inputStream == null) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine drops line breaks, so a multi-line body is joined without separators;
            // decoding uses the platform default charset.
            responseBody.append(line);
        }
        reader.close();
    }

    public final boolean isSuccess() {
        return responseCode >= 200 && responseCode < 300;
    }

    public final boolean isNotFoundOrServerError() {
        // Matches 404 or 501 to 599; 500 itself is not included.
        return responseCode == 404 || responseCode > 500 && responseCode < 600;
    }

    public final boolean isBadRequest() {
        return (responseCode == 400);
    }

    private String buildAuthTime(JSONObject bodyJson) {
        SimpleDateFormat dateFormat = SdkUtils.createUtcDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date reqDatetime = null;
        try {
            // Uses common.request_datetime only when it is a String in the same UTC format. Any
            // other value, or a parse error, falls back to the current time in the finally block.
            if (bodyJson.has("common")) {
                JSONObject common = bodyJson.getJSONObject("common");
                if (common.has("request_datetime")) {
                    Object temp = common.get("request_datetime");
                    if (temp instanceof String) {
                        reqDatetime = dateFormat.parse((String) temp);
                    }
                }
            }
        } catch (JSONException | ParseException e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        } finally {
            if (reqDatetime == null) {
                reqDatetime = new Date();
            }
        }

        // build cs key
        SimpleDateFormat hourDate = SdkUtils.createUtcDateFormat("HH");
        String secretKey = storage.getString(ConfigKeys.STRING_SECRETKEY, "");
        char[] salt = "<salt-placeholder>".toCharArray();
        // The offset comes from the UTC hour h of the request time: (h*49 + 41454) % 32. For
        // example, h=0 gives 41454 % 32 = 14 and h=1 gives 41503 % 32 = 31. Because idx ranges
        // from 0 to 31, the combined key must be at least idx characters long, or substring
        // throws.
        int idx = (Integer.parseInt(hourDate.format(reqDatetime)) * 49 + 41454) % 32;
        String sKey = secretKey + EncodingUtils.decode(String.valueOf(salt));
        // Rotates left by idx, so with idx 2, abcdef becomes cdefab. The returned time string is
        // the same instant that chose the hour, so the time header and the key agree.
        authKey = sKey.substring(idx) + sKey.substring(0, idx);
        return dateFormat.format(reqDatetime);
    }

    private static String md5(String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Writes each byte as two upper-case hex digits, masked to avoid sign extension,
                // so 16 MD5 bytes give 32 characters; getBytes uses the default charset.
                hexString.append(String.format("%02X", 0xFF & messageDigest[i]));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        }
        // If MD5 is unavailable, the input itself is returned and signed unhashed.
        return s;
    }
}
