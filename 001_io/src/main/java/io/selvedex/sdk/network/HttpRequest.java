/*
 * Builds and runs one HTTP call. A caller picks the target with get, post or delete, may set
 * headers, then calls execute. execute opens the connection through HttpConnectionUtils and copies
 * the caller's headers. For POST and DELETE it also adds signing headers and writes the body, then
 * it reads the reply. The URL, method, body, response code and response text are shared fields:
 * execute reads what the setup calls left, and the status checks read what execute stored. I/O
 * failures do not escape execute; handleError turns them into code -1 and a JSON description of
 * the call.
 */
package io.selvedex.sdk.network;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ActionHistoryRequest;
import io.selvedex.sdk.helper.Base64Codec;
import io.selvedex.sdk.helper.IoUtils;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.data.RequestData;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.HttpConnectionUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest implements Request {
    public DataRegistry config;
    public Map<String, String> headers = new HashMap<>();
    public String urlString;
    public JSONObject body;
    public HttpMethod method;
    /**
     * Zero until execute stores the HTTP status, and -1 after an I/O failure.
     */
    public int responseCode;
    public StringBuilder responseBody;
    /**
     * Rotated signing key from the latest setCommonHeaders call, kept after that call ends.
     */
    public String hmacKey;

    public HttpRequest(DataRegistry config) {
        this.config = config;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public Request setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    @Override
    public Request get(String urlString) {
        this.urlString = urlString;
        method = HttpMethod.GET;
        return this;
    }

    @Override
    public Request post(RequestData data) {
        // Starts from an empty object, so a failing getJson leaves a non-null empty body rather
        // than the previous one.
        body = new JSONObject();
        try {
            body = data.getJson();
        } catch (JSONException e) {
            AbxLog.w(e, true);
        }
        urlString = data.getUrlString();
        method = HttpMethod.POST;
        return this;
    }

    @Override
    public Request delete(RequestData data) {
        body = new JSONObject();
        try {
            // data must be an ActionHistoryRequest; any other RequestData type makes the cast
            // throw ClassCastException.
            body = ((ActionHistoryRequest) data).getJson();
        } catch (JSONException e) {
            AbxLog.w(e, true);
        }
        urlString = ((ActionHistoryRequest) data).getUrlString();
        method = HttpMethod.DELETE;
        return this;
    }

    @Override
    public String execute() throws Exception {
        // All missing-input problems are collected first, so a single exception reports every one
        // of them.
        StringBuilder errors = new StringBuilder();
        if (urlString == null) {
            errors.append("urlString must not be null.\n");
        }
        if (method == null) {
            errors.append("requestMethod must not be null.\n");
        }
        if (method == HttpMethod.POST && body == null) {
            errors.append("body must not be null with POST method.\n");
        }
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        if (errors.length() > 0) {
            throw new Exception(errors.toString());
        }

        HttpURLConnection conn = null;
        try {
            conn = HttpConnectionUtils.createConnection(urlString, method, config);
            // Caller headers go on first. setCommonHeaders then replaces any with the same names,
            // such as Content-Type, because setRequestProperty overwrites an existing value.
            setRequestHeaders(conn);
            if (method == HttpMethod.POST || method == HttpMethod.DELETE) {
                setCommonHeaders(conn);
                writeBody(conn);
            }
            readResponse(conn);
        } catch (IOException e) {
            handleError(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // A readable reply gives its text, an error reply with no error stream gives an empty
        // string, and an I/O failure gives the JSON built by handleError.
        if (responseBody != null) {
            return responseBody.toString();
        } else {
            return null;
        }
    }

    @Override
    public boolean isSuccess() {
        int statusCode = responseCode;
        return 200 <= statusCode && statusCode < 300;
    }

    @Override
    public boolean isWrongAppKey() {
        // Treats 404 and 501 through 599 as a key problem, which RequestSender.send retries; 500
        // itself is excluded and falls through to plain failure.
        return responseCode == 404 || (responseCode > 500 && responseCode < 600);
    }

    @Override
    public boolean isInvalidAppKey() {
        // 400 means the key is rejected outright; RequestSender reports failure without retrying.
        return responseCode == 400;
    }

    @Override
    public String getUrlString2() {
        return urlString;
    }

    @Override
    public JSONObject getBody() {
        return body;
    }

    @Override
    public Request.HttpMethod getMethod() {
        return method;
    }

    public final void setRequestHeaders(HttpURLConnection conn) {
        for (Map.Entry<String, String> pair : headers.entrySet()) {
            conn.setRequestProperty(pair.getKey(), pair.getValue());
        }
    }

    /**
     * body must be non-null, which post and delete ensure, because it supplies both the timestamp
     * and the signed text.
     */
    public final void setCommonHeaders(HttpURLConnection conn) {
        conn.setRequestProperty(
                "User-Agent",
                String.format("ExampleCorp/%s (Android %s; U; %s)",
                        "2.5.1.7",
                        config.getString(DataKey.STRING_OS, null),
                        config.getString(DataKey.STRING_MODEL, null)));
        // This endpoint list must match the one in writeBody. JSON endpoints are sent as raw JSON;
        // all others are sent as Base64 of the JSON text, labeled octet-stream.
        if (urlString.contains("opengdpr_requests")
                || urlString.contains("inappmessage")
                || urlString.toLowerCase(Locale.ENGLISH).contains("actionhistory")
                || urlString.contains("users/profile")
                || urlString.contains("users/ci")
        ) {
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        } else {
            conn.setRequestProperty("Content-Type", "application/octet-stream; charset=utf-8");
        }

        // Authorization
        Date authTime = null;
        SimpleDateFormat sdfGmt = MiscUtils.createGmtFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The auth time comes from common.request_datetime when that value is a string in this GMT
        // pattern. A missing key, a non-string value or a parse failure falls back to the current
        // time. The header and the key rotation always use the same instant.
        if (body.has("common")) {
            try {
                JSONObject common = body.getJSONObject("common");
                if (common.has("request_datetime")) {
                    Object requestDatetime = common.get("request_datetime");
                    if (requestDatetime instanceof String) {
                        authTime = sdfGmt.parse((String) requestDatetime);
                    }
                }
            } catch (JSONException | ParseException e) {
                AbxLog.w("getAbxAuthTime" + e, true);
                authTime = new Date();
            } finally {
                if (authTime == null) {
                    authTime = new Date();
                }
            }
        } else {
            authTime = new Date();
        }


        SimpleDateFormat sdfHour = MiscUtils.createGmtFormat("HH");
        String appkey = config.getString(DataKey.STRING_SECRETKEY, "");
        char[] chars = {'U', 'E', 'x', 'B', 'Q', '0', 'V', 'I', 'T', '0', 'x', 'E', 'R', 'V', 'I', '='};

        int length = 32;

        // rotation offset of the signing key, derived from the request hour
        int dynamicCodeHour;
        if (urlString.contains("inappmessage")) {
            // The GMT hour picks a rotation offset in 0..31. For hour 13 this branch gives
            // (13*467+34148)%32 = 40219%32 = 27, and the other gives (13*49+41454)%32 = 42091%32 =
            // 11.
            dynamicCodeHour = (Integer.parseInt(sdfHour.format(authTime)) * 467 + 34148) % length;
        } else {
            dynamicCodeHour = (Integer.parseInt(sdfHour.format(authTime)) * 49 + 41454) % length;
        }

        // preSecretKey must have at least dynamicCodeHour characters, or substring throws.
        String preSecretKey = appkey + Base64Codec.decode(String.valueOf(chars));
        // Left rotation: with offset 11, the characters from index 11 onward come first, followed
        // by the first 11.
        hmacKey = preSecretKey.substring(dynamicCodeHour) + preSecretKey.substring(0, dynamicCodeHour);

        conn.setRequestProperty("abx-auth-time", sdfGmt.format(authTime));
        // The signature chain is Base64 of the body text, then upper-case hex MD5 of that, then
        // lower-case hex HMAC-SHA256 keyed by hmacKey. The Base64 form is signed even when
        // writeBody sends raw JSON.
        conn.setRequestProperty("abx-auth-cs",
                getHmacSha256WithSecretKey(getDynamicHashKeyMD5(Base64Codec.encode(body.toString())), hmacKey));

        conn.setDoInput(true);
        conn.setDoOutput(true);
        // encoding
        conn.setRequestProperty("Accept-Charset", "UTF-8");
    }

    // Returns the upper-case hex MD5 of the input, or the input itself if MD5 is unavailable.
    private String getDynamicHashKeyMD5(String code) {
        String hashkey = code;
        try {
            MessageDigest crypt = MessageDigest.getInstance("MD5");
            crypt.update(code.getBytes());
            byte[] bArray = crypt.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bArray.length; i++) {
                sb.append(String.format("%02X", bArray[i] & 0xff));
            }
            hashkey = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            AbxLog.w("getDynamicHashKeyMD5" + e, true);
        }
        return hashkey;
    }

    /**
     * Returns 64 lower-case hex characters, two per byte, or an empty string if the MAC cannot be
     * created or initialized. The key and text bytes use the platform default charset.
     */
    private String getHmacSha256WithSecretKey(String plainText, String appkey) {
        String HMAC_SHA256_ALGORITHM = "HmacSHA256";
        String encoded = "";
        try {
            Mac hasher;

            hasher = Mac.getInstance(HMAC_SHA256_ALGORITHM);
            hasher.init(new SecretKeySpec(appkey.getBytes(), HMAC_SHA256_ALGORITHM));

            byte[] hash = hasher.doFinal(plainText.getBytes());

            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // Bytes are signed, so adding 256 maps -1 to 255. Values below 16 get a leading
                // zero to keep two digits.
                int val = hash[i];
                if (val < 0) {
                    val += 256;
                }
                if (val < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toString(val, 16));
            }
            encoded = hexString.toString();

        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            AbxLog.e(e, true);
        }
        return encoded;
    }

    public final void writeBody(HttpURLConnection conn) throws IOException {
        OutputStream os = conn.getOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
        BufferedWriter bw = new BufferedWriter(osw);
        // write body
        if (urlString.contains("opengdpr_requests")
                || urlString.contains("inappmessage")
                || urlString.toLowerCase(Locale.ENGLISH).contains("actionhistory")
                || urlString.contains("users/profile")
                || urlString.contains("users/ci")
        ) {
            bw.write(body.toString());
        } else {
            bw.write(Base64Codec.encode(body.toString()));
        }
        // Flushes before closing so the buffered text reaches the connection stream.
        bw.flush();

        IoUtils.closeAndLog(os);
        IoUtils.closeAndLog(osw);
        IoUtils.closeAndLog(bw);
    }

    public final void readResponse(HttpURLConnection conn) throws IOException {
        responseBody = new StringBuilder();
        responseCode = conn.getResponseCode();
        InputStream is;
        // Non-2xx replies are read from the error stream. When that stream is null, the body stays
        // empty and execute returns an empty string.
        if (200 <= responseCode && responseCode <= 299) {
            is = conn.getInputStream();
        } else {
            is = conn.getErrorStream();
            if (is == null) {
                return;
            }
        }
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line;
        while ((line = br.readLine()) != null) {
            // Lines are joined without separators, so line breaks in the reply are dropped.
            responseBody.append(line);
        }
        IoUtils.closeAndLog(is);
        IoUtils.closeAndLog(isr);
        IoUtils.closeAndLog(br);
    }

    /**
     * Gives failed calls a uniform shape. Code -1 fails isSuccess, isWrongAppKey and
     * isInvalidAppKey, and the body records the method, URL and exception.
     */
    public final void handleError(Exception e) {
        responseBody = new StringBuilder();
        JSONObject json = new JSONObject();
        try {
            json.put("method", method);
            json.put("url", urlString);
            json.put("exception", e.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        responseBody.append(json.toString());
        responseCode = -1;
    }
}
