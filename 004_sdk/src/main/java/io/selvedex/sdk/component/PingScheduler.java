/*
 * Sends a periodic ping once a Connector reports a connection. The ping stops on connection
 * failure, on an unexpected ping status, or when the lifecycle registry stops all components. The
 * ping target, the period in seconds and the payload format all come from DataRegistry values read
 * when the connection succeeds. buildPingPayload turns the stored ids into the string sent with
 * each ping.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.core.network.Connector;
import io.selvedex.sdk.core.network.PingRequest;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.EncodingUtils;

import java.util.Timer;
import java.util.TimerTask;

public final class PingScheduler implements SessionApi {
    Timer pingTimer;
    public Connector connector;
    public DataRegistry storage;

    public PingScheduler(DataRegistry storage) {
        this.connector = new Connector(new Connector.ConnectorCallback() {
            @Override
            public final void onConnected() {
                // A new Timer is created on each successful connect; stop cancels whichever one
                // the field holds.
                pingTimer = new Timer();
                final String ipPort = PingScheduler.this.storage.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
                final int pingPeriod = PingScheduler.this.storage.getInt(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, 300);
                pingTimer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        PingRequest pingRequest = new PingRequest(ipPort, buildPingPayload());
                        pingRequest.execute();

                        // Status 200 and 201 both keep the timer running; any other status cancels
                        // it.
                        if (pingRequest.statusCode == 200) {
                            AbxLog.d("SKB:: Sending igaw_id is complete.", true);
                            return;
                        }

                        if (pingRequest.statusCode == 201) {
                            AbxLog.d("SKB:: Sending igaw_id is skipped.", true);
                            return;
                        }

                        AbxLog.d("SKB:: Sending igaw_id is failed.", true);
                        stop();
                    }
                }, pingPeriod * 1000, pingPeriod * 1000);
                AbxLog.d("SKB:: Connect success, ping period " + pingPeriod + "s, start repeat!", true);
            }

            @Override
            public final void onFailed() {
                AbxLog.d("SKB:: Connect fail! Cancel repeat!", true);
                stop();
            }
        });

        this.storage = storage;
        this.pingTimer = null;
        LifecycleRegistry.LifecycleRegistryHolder.getInstance().register(this);
    }

    public final String buildPingPayload() {
        String igawId = storage.getString(DataKey.STRING_IGAW_ID, null);
        String gaid = storage.getString(DataKey.STRING_GAID, null);

        // The version defaults to -1 when unset, which falls to the default branch and yields a
        // null payload. Version 0 sends the stored igawId as is, and version 1 needs a stored
        // gaid.
        int param = storage.getInt(DataKey.INT_S3_CONFIG_SK_PING_VERSION, -1);
        switch (param) {
            case 0:
                return igawId;
            case 1:
                if (gaid != null) {
                    String param2 = "\"os\":\"0\",\"ccode\":\"C03000\"";
                    param2 = EncodingUtils.encode(param2);
                    return "0001" + gaid + "0036" + param2;
                }

                return null;
            default:
                return null;
        }

    }

    @Override
    public final void stop() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }
}
