/*
 * Sends one UDP datagram to an address packed into a 17-character string. The first 12 characters
 * are four 3-digit octets and the last 5 are the port. statusCode stays 0 when nothing was sent or
 * sending failed, becomes 201 for a null message, and becomes 200 after the packet is sent.
 */
package io.selvedex.sdk.network;

import android.net.TrafficStats;

import io.selvedex.sdk.component.AbxLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public final class UdpSender {
    public int statusCode = 0; // default 0

    private String host;
    private int port;
    private String message;

    public UdpSender(String serverIp, String message) {
        host = formatAddress(serverIp);
        port = -1;

        // The port is the last five characters with one leading zero removed, so 08080 becomes
        // 8080. A non-numeric tail throws NumberFormatException from the constructor.
        if (serverIp != null && serverIp.length() == 17) {
            String digits = serverIp.substring(12, 17);
            if (digits.charAt(0) == '0') {
                digits = digits.substring(1, 5);
            }
            port = Integer.parseInt(digits);
        }

        this.message = message;
        AbxLog.d("SKB:: Attempting to connect to " + host + ":" + port, true);
    }

    public final void send() {
        // Check for validation about ip address and message.
        if (host == null || port == -1) {
            return;
        }
        if (message == null) {
            AbxLog.d("SKB:: Message is invalid. Skip this turn.", true);
            statusCode = 201;
            return;
        }

        // Tag the socket TrafficStats.
        TrafficStats.setThreadStatsTag(Math.abs((int) Thread.currentThread().getId()));

        // Send the message over a UDP socket.
        try (DatagramSocket dclient = new DatagramSocket()) {
            InetAddress address = InetAddress.getByName(host);
            // The message bytes use the platform default charset.
            byte[] msg = message.getBytes();
            DatagramPacket dp = new DatagramPacket(msg, msg.length, address, port);
            dclient.send(dp);
            statusCode = 200; // If success.
            AbxLog.d("SKB:: Client sent " + message + " to the server.", true);
        } catch (IOException e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        }

        // Clear TrafficStats tags.
        TrafficStats.clearThreadStatsTag();
    }

    private static String formatAddress(String serverAddr) {
        if (serverAddr == null || serverAddr.length() != 17) {
            return null;
        } else {
            String ip = serverAddr.substring(0, 12);
            String formatted = "";

            // For example, 010000000001 becomes 010.000.000.001. after the loop, and substring(0,
            // 15) then drops the trailing dot.
            for (int i = 0; i < ip.length(); i += 3) {
                formatted += ip.substring(i, i + 3) + '.';
            }
            return formatted.substring(0, 15);
        }
    }
}
