/*
 * Socket factory that hands out sockets from a TLS SSLContext built with the given trust managers
 * and random source. The key managers are null, so the context's defaults apply. Each createSocket
 * variant delegates, then passes the result through enableTls. On API levels 16 to 20, enableTls
 * limits SSL sockets to TLSv1, TLSv1.1 and TLSv1.2; on other levels sockets keep the delegate's
 * settings.
 */
package io.selvedex.sdk.network;

import android.os.Build;

import io.selvedex.sdk.component.AbxLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {
    public SSLSocketFactory delegate;

    public TlsSocketFactory(TrustManager[] tm, SecureRandom random) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tm, random);

        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is unconnected, but its protocols are still set before it is returned.
        return enableTls(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    public final Socket enableTls(Socket socket) {
        try {
            int sdkVer = Build.VERSION.SDK_INT;
            // Only API 16 through 20 is changed; outside that range the socket keeps the
            // delegate's protocol list.
            if (sdkVer >= 16 && sdkVer <= 20) {
                if (socket != null && (socket instanceof SSLSocket)) {
                    ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
                }
            }
        } catch (Exception e) {
            // Any failure while setting protocols is logged, and the socket is still returned with
            // its defaults.
            AbxLog.e(e, true);
        }

        return socket;
    }
}
