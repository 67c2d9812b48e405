/*
 * Performs one HTTP request for the SDK and keeps its status code and body for the caller to read.
 * prepare must run first: it fills the URL with the stored app key, stores the JSON body and
 * selects POST. execute then runs either a plain GET or post, which encodes and signs the body.
 * Both paths read the body line by line and set responseCode, using 0 after any IOException.
 * isSuccess, isServerError and isBadRequest classify that code afterwards. post and
 * formatRequestTime share signSecret, which must be set before the signature header is built.
 */
package io.selvedex.sdk.network;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.RequestSpec;
import io.selvedex.sdk.keys.DataKey;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.utils.PayloadCodec;
import io.selvedex.sdk.utils.SdkHelpers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends SDK requests over HTTP(S) and keeps the response code and body.
 */
public final class ApiHttpClient {

  private DataRegistry preferences;
  private Context context;
  private StringBuilder responseBody;
  /**
   * Holds the status of the last execute. It stays 0 until a response is read and is reset to 0 on
   * an IOException.
   */
  int responseCode;
  /**
   * prepare always sets POST, so the GET branch of execute runs only when a caller assigns GET to
   * this public field.
   */
  public int mode;
  private JSONObject pendingBody;
  public String requestUrl;
  /**
   * Set for each request by formatRequestTime and used only as the HMAC key for the abx-auth-cs
   * header.
   */
  private String signSecret;

  public ApiHttpClient(DataRegistry preferences, Context context) {
    this.preferences = preferences;
    this.context = context;
  }

  public static final class RequestMethod {
    public static final int GET = 2;
    public static final int POST = 1;
    private static final int[] values = {POST, GET};
  }

  public final ApiHttpClient prepare(RequestSpec spec) throws JSONException {
    String appKey = preferences.getString(DataKey.STRING_APPKEY, null);
    pendingBody = spec.getBody();
    // The URL format takes the stored app key as its single format argument.
    requestUrl = String.format(spec.getUrlFormat(), appKey);
    mode = RequestMethod.POST;
    return this;
  }

  public final String execute() {
    if (mode == RequestMethod.GET) {
      HttpURLConnection conn = null;
      try {
        conn = openConnection2(requestUrl);
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(false);
        responseBody = new StringBuilder();

        responseCode = conn.getResponseCode();

        InputStream is;

        // Non-2xx bodies are read from the error stream, so error payloads still reach the caller.
        if (200 <= responseCode && responseCode <= 299) {
          is = conn.getInputStream();
        } else {
          is = conn.getErrorStream();
        }

        // When there is no stream, the body comes back as an empty string rather than null.
        if (is == null) {
          return responseBody.toString();
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        // readLine drops line breaks, so a multi-line body is returned joined into one line.
        while ((line = br.readLine()) != null) {
          responseBody.append(line);
        }
        br.close();

      } catch (IOException e) {
        e.printStackTrace();
        responseCode = 0;
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
      }
    } else {
      post(pendingBody, requestUrl);
    }
    // Null only when no body buffer was ever created, for example when the first POST fails before
    // its response is read.
    if (responseBody != null) {
      return responseBody.toString();
    } else {
      return null;
    }
  }

  private void post(JSONObject object, String url) {
    HttpURLConnection conn = null;
    try {
      if (url.contains("drworks")) {
        AbxLog.d(object.toString(4), true);
        AbxLog.d(url, true);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    try {
      conn = openConnection2(url);
      conn.setRequestMethod("POST");
      String userAgent =
          String.format(
              "SampleVendor/%s (Android %s; U; %s Build/%s)",
              "2.0.1.1",
              preferences.getString(DataKey.STRING_OS, null),
              preferences.getString(DataKey.STRING_MODEL, null),
              preferences.getString(DataKey.STRING_BUILD_ID, null));
      conn.setRequestProperty("User-Agent", userAgent);

      // The content type follows the same URL test as the body encoding below, so plain JSON is
      // labelled as JSON and the encoded form as octet-stream.
      if (url.contains("opengdpr_requests")) {
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      } else {
        conn.setRequestProperty("Content-Type", "application/octet-stream; charset=utf-8");
      }
      conn.setInstanceFollowRedirects(false);
      // formatRequestTime sets signSecret as a side effect, so this header must be set before the
      // next statement computes the signature.
      conn.setRequestProperty("abx-auth-time", formatRequestTime(object));
      // The signature is computed over the uppercase MD5 hex of the encoded body, even for GDPR
      // requests, whose body is sent as plain JSON.
      conn.setRequestProperty(
          "abx-auth-cs",
          SdkHelpers.hmacSha256Hex(signSecret, md5Hex(PayloadCodec.encode(object.toString()))));

      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setRequestProperty("Accept-Charset", "UTF-8");
      OutputStream os = conn.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

      // GDPR requests are sent as plain JSON, everything else encoded
      if (url.contains("opengdpr_requests")) {
        writer.write(object.toString());
      } else {
        writer.write(PayloadCodec.encode(object.toString()));
      }
      writer.flush();
      writer.close();
      responseBody = new StringBuilder();
      BufferedReader br = null;

      // getResponseCode completes the exchange, so the writer is closed before it is called and
      // the whole body has been sent.
      responseCode = conn.getResponseCode();

      InputStream inputStream;

      if (200 <= responseCode && responseCode <= 299) {
        inputStream = conn.getInputStream();
      } else {
        inputStream = conn.getErrorStream();
      }

      if (inputStream == null) {
        return;
      }
      br = new BufferedReader(new InputStreamReader(inputStream));
      String line;
      while ((line = br.readLine()) != null) {
        responseBody.append(line);
      }
      br.close();

    } catch (IOException e) {
      e.printStackTrace();
      responseCode = 0;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  public final boolean isSuccess() {
    return 200 <= responseCode && responseCode < 300;
  }

  public final boolean isServerError() {
    // Example: 404 and 503 match, while 500 and 400 do not.
    return responseCode == 404 || (responseCode > 500 && responseCode < 600);
  }

  public final boolean isBadRequest() {
    return responseCode == 400;
  }

  private HttpURLConnection openConnection2(String host) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(host).openConnection();
    // Both timeouts are 60 seconds, so a stalled connection can block execute for up to a minute
    // in each phase.
    con.setReadTimeout(60000);
    con.setConnectTimeout(60000);
    // The provider update runs only for https URLs and, inside enableTls12, only below API level
    // 21.
    if (host.startsWith("https")) enableTls12();
    return con;
  }

  private void enableTls12() {
    // 하위 버전(API 21 미만)에서 기기 SSL 프로바이더를 업데이트
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      try {
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }

      try {
        ProviderInstaller.installIfNeeded(this.context.getApplicationContext());
      } catch (GooglePlayServicesRepairableException
          | GooglePlayServicesNotAvailableException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns the request time in the UTC pattern used for the abx-auth-time header, and derives
   * signSecret from the hour of that same time.
   */
  private String formatRequestTime(JSONObject session) {
    SimpleDateFormat sdf = SdkHelpers.newUtcDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    Date requestTime = null;
    try {
      // Uses common.request_datetime when it is a string in the same pattern. If the field is
      // missing, has another type or fails to parse, the finally block falls back to the current
      // time.
      if (session.has("common")) {
        JSONObject common = session.getJSONObject("common");
        if (common.has("request_datetime")) {
          Object commonRequestTime = common.get("request_datetime");
          if (commonRequestTime instanceof String) {
            requestTime = sdf.parse((String) commonRequestTime);
          }
        }
      }
    } catch (JSONException | ParseException e) {
      e.printStackTrace();
    } finally {
      if (requestTime == null) {
        requestTime = new Date();
      }
    }

    DateFormat hourFormat = SdkHelpers.newUtcDateFormat("HH");

    char[] p = {
      'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'
    };
    String key = preferences.getString(DataKey.STRING_SECRETKEY, "");
    String keyAppend = PayloadCodec.decode(String.valueOf(p));
    // The UTC hour of the chosen request time, from 0 to 23.
    int total = Integer.parseInt(hourFormat.format(requestTime));
    // rotate the combined key by an offset derived from the request hour
    int keyAppendNum = (total * 174 + 105599) % 32;
    String resultkey = key + keyAppend;
    // keyAppendNum is between 0 and 31, and substring needs the combined key to be at least that
    // long. Example with an offset of 2: a combined key abcdef becomes cdefab.
    signSecret =
        (resultkey.toString().substring(keyAppendNum)
            + resultkey.toString().substring(0, keyAppendNum));
    return sdf.format(requestTime);
  }

  /**
   * Returns 32 uppercase hex characters. The bytes come from the platform default charset, and if
   * MD5 is unavailable the input is returned unchanged.
   */
  private static String md5Hex(String msg) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(msg.getBytes());
      byte[] buf = md.digest();
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < buf.length; i++) hexString.append(String.format("%02X", 0xFF & buf[i]));
      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return msg;
  }
}
