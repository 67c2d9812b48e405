/*
 * Keeps up a periodic ping to a socket address read from storage. connect checks the restriction
 * and pause states and sends one request. On a 200 or 201 reply it schedules a PingTask on the
 * timer; any other reply stops the timer. buildPayload picks the request body from the stored ping
 * version, and PingTask calls it on every run, so each ping uses the currently stored identifiers.
 * stop, which is also registered with AppLifecycle, cancels the timer and clears it.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.registry.StorageKey;
import io.selvedex.sdk.socket.SocketClient;
import io.selvedex.sdk.socket.SocketManager;
import io.selvedex.sdk.storage.Storage;
import io.selvedex.sdk.util.StateUtils;
import io.selvedex.sdk.util.TextUtils;

import java.util.Timer;

import javax.annotation.Nullable;

public class KeepAliveManager implements Stoppable {

    public Storage storage;
    public SocketManager socketManager;

    @Nullable
    public Timer timer;

    public KeepAliveManager(Storage storage) {
        this.storage = storage;
        AppLifecycle.getInstance().register(this);
        this.socketManager = new SocketManager(storage, new SocketManager.SocketManagerCallback() {});

    }

    /**
     * Connects to the ping address stored under StorageKey.STRING_S3_CONFIG_SK_IP_PORT.
     * If successful, starts a timer that pings at the configured period (default 300s),
     * with the first ping after one period. The timer is stopped when a response is NOT 200 or 201.
     */
    public void connect() {
        // The empty callback means nothing extra is done when a restriction applies; the method
        // just returns.
        if (StateUtils.isRestricted(storage, () -> {})) {
            AbxLog.d("SKB:: Cannot connect due to gdpr setting || DRState. Cancel repeat.", true);
            return;
        }

        AbxLog.d("SKB:: Wifi is connected!", true);

        String pingUrl = storage.getString(StorageKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
        String payload = buildPayload();
        SocketClient client = new SocketClient(pingUrl, payload);
        // Pause is checked after the client is built but before anything is sent.
        if (StateUtils.isPaused(socketManager.storage)) {
            AbxLog.d("SocketClientManager :: Skip request due to pause state", true);
            return;
        }
        // send runs on the current thread, and statusCode is read right after it returns.
        client.send();
        int statusCode = client.statusCode;

        if (statusCode == 200 || statusCode == 201) {
            // The address is read again here and handed to PingTask, so pings go to whatever
            // address is stored at this point.
            String pingUrlBeforeWait = storage.getString(StorageKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
            int pingPeriodInSeconds = storage.getInt(StorageKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, 300);

            synchronized (this) {
                if (timer == null) timer = new Timer();
                // Delay and period are equal: the default 300 seconds gives 300000 ms before the
                // first ping and between pings. Each successful connect adds another PingTask to
                // the existing timer.
                timer.schedule(new PingTask(this, pingUrlBeforeWait), pingPeriodInSeconds * 1000, pingPeriodInSeconds * 1000);
                AbxLog.d("SKB:: Connect success, ping period " + pingPeriodInSeconds + "s, start repeat!", true);
            }
        } else {
            AbxLog.d("SKB:: Connect fail! Cancel repeat!", true);
            stop();
        }
    }

    @Override
    public synchronized void stop() {
        if (timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public final String buildPayload() {

        String igaw = storage.getString(StorageKey.STRING_IGAW_ID, null);
        String adid = storage.getString(StorageKey.STRING_GAID, null);

        // A missing version reads as -1, which matches no case and leaves the payload null.
        // Version 1 also gives null when no GAID is stored.
        int socketVersion = storage.getInt(StorageKey.INT_S3_CONFIG_SK_PING_VERSION, -1);

        String payload = null;

        // version 0: igaw id only, version 1: google ad id with encoded country code
        switch (socketVersion) {
            case 0:
                payload = igaw;
                break;
            case 1:
                if (adid != null) payload = "0001" + adid + "0036" + TextUtils.encode("\"os\":\"0\",\"ccode\":\"C03000\"");
                break;
        }

        return payload;
    }
}
