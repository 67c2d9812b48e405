/*
 * When run, sends data as one UDP datagram to host:port. The host is resolved on each run, the
 * string is encoded with the platform default charset, and the socket is closed in finally. Every
 * failure is logged and swallowed, so run gives the caller no result and nothing is retried.
 */
package io.selvedex.sdk.registry;

import io.selvedex.sdk.component.AbxLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpSender implements Runnable {
    public final String host;
    public final String data;
    public final int port;

    /**
     * The repository argument is not kept.
     */
    public UdpSender(final RepositoryImpl sdk, String host, String data, int port) {
        this.host = host;
        this.data = data;
        this.port = port;
    }

    @Override
    public void run() {
        DatagramSocket socket = null;

        try {
            // An unresolvable host throws UnknownHostException here, before any socket is created.
            InetAddress dstAddress = InetAddress.getByName(host);
            byte[] msg = data.getBytes();
            // A payload larger than one UDP datagram can carry makes send throw IOException, which
            // is logged.
            DatagramPacket packet = new DatagramPacket(msg, msg.length, dstAddress, port);

            // Instantiating a DatagramSocket makes it bound
            socket = new DatagramSocket();
            socket.send(packet);
            AbxLog.d("selvedex->skb sending completed. " + "ip: " + host + " port: " + port + "\ndata: " + data, true);
        } catch (SocketException e) {
            AbxLog.w(e, true);
        } catch (UnknownHostException e) {
            AbxLog.w(e, true);
        } catch (IOException e) {
            AbxLog.w(e, true);
        } finally {
            // socket is still null when resolution or socket creation failed, so there is nothing
            // to close.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
