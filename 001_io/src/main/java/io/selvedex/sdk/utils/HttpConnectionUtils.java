/*
 * Builds configured HTTP connections for the SDK's requests. createConnection sets timeouts, the
 * method and redirects, and for https URLs it installs a TLS socket factory built from the
 * platform's default trust manager. getSSLSocketFactory and getPlatformTrustManager return null at
 * each failure, and the connection then keeps its default socket factory. isAppUrl lets the app
 * URL, built from the stored app key, use a shorter connect timeout.
 */
package io.selvedex.sdk.utils;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.network.Request;
import io.selvedex.sdk.network.TlsSocketFactory;
import io.selvedex.sdk.data.ApiUrls;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.registry.DataRegistry;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpConnectionUtils {

    public static HttpURLConnection createConnection(String url, Request.HttpMethod httpMethod, DataRegistry dataRegistry) throws IOException {
        // openConnection does not connect yet, so every setting below must be applied before the
        // caller opens a stream.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        // Chunk length 0 selects the default chunk size, and read timeout 0 means waiting
        // indefinitely. The connect timeout is 3000 ms, lowered to 2000 ms for the app URL.
        connection.setChunkedStreamingMode(0);
        connection.setReadTimeout(0);
        connection.setConnectTimeout(3000);

        if (isAppUrl(url, dataRegistry)) {
            connection.setConnectTimeout(2000);
        }

        if (url.startsWith("https")) {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
            SSLSocketFactory sslSocketFactory;
            if ((sslSocketFactory = getSSLSocketFactory()) != null) {
                httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
            }
        }

        connection.setRequestMethod(httpMethod.value);
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    /**
     * True only when url exactly equals ApiUrls.appUrl formatted with the stored app key; a null
     * registry gives false.
     */
    public static boolean isAppUrl(String url, DataRegistry dataRegistry) {
        if (dataRegistry == null) {
            return false;
        }
        String appKey = dataRegistry.getString(DataKey.STRING_APPKEY, null);
        if (url.equals(String.format(ApiUrls.appUrl, appKey))) {
            return true;
        }

        return false;
    }

    public static SSLSocketFactory getSSLSocketFactory() {
        TrustManager[] platformTrustManager;
        TlsSocketFactory tlsSocketFactory = null;
        if ((platformTrustManager = getPlatformTrustManager()) == null) {
            return null;
        }
        try {
            tlsSocketFactory = new TlsSocketFactory(platformTrustManager, new SecureRandom());
        } catch (KeyManagementException e) {
            AbxLog.e(e, true);
        } catch (NoSuchAlgorithmException e) {
            AbxLog.e(e, true);
        }
        return tlsSocketFactory;
    }

    public static TrustManager[] getPlatformTrustManager() {
        TrustManagerFactory trustManagerFactory = null;
        try {
            String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            trustManagerFactory = TrustManagerFactory.getInstance(defaultAlgorithm);
            // A null KeyStore makes the factory use the system's default trusted certificates.
            trustManagerFactory.init((KeyStore)null);
        } catch (NoSuchAlgorithmException e) {
            AbxLog.e(e, true);
        } catch (KeyStoreException e) {
            AbxLog.e(e, true);
        }
        if (trustManagerFactory == null) {
            AbxLog.e("trustManagerFactory is null", true);
            return null;
        }
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Accepts only a single X509TrustManager; any other arrangement returns null rather than
        // picking one of several managers.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            AbxLog.e("Unexpected default trust managers:" + Arrays.toString(trustManagers), true);
            return null;
        }
        return trustManagers;
    }
}
