/*
 * Runs a repeating ping to a broker once SkbConnector reports a connection. On connect, the
 * listener creates a Timer, publishes it in TimerRegistry and schedules a task. That task builds
 * an SkbPingTask from the stored address and the result of getPingPayload, sends it, and cancels
 * the timer on any response code other than 200 or 201. A failed connection cancels any running
 * timer. The listener reads storage, which the constructor assigns only after the connector field
 * has been initialized.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.state.data.DataKey;
import io.selvedex.sdk.state.network.SkbConnector;
import io.selvedex.sdk.state.network.SkbPingTask;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.utils.PayloadCodec;

import java.util.Timer;
import java.util.TimerTask;

public final class SkbPingScheduler{

    public DataRegistry storage;
    public Timer skbTimer;
    public SkbConnector connector = new SkbConnector(new SkbConnector.ConnectionListener() {
        @Override
        public void onConnected() {
            // Set Timer first
            skbTimer = new Timer();
            // Publishing the timer here lets other code reach it and cancel it through
            // TimerRegistry.
            TimerRegistry.InstanceHolder.getInstance().skbTimer = skbTimer;
            final String ipPort = storage.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
            // The period defaults to 300 seconds and serves as both the first delay and the repeat
            // interval, so the first ping comes five minutes after connecting. A zero or negative
            // period makes Timer.schedule throw IllegalArgumentException.
            int pingPeriod = storage.getInt(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, 300);
            skbTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The payload is rebuilt on each tick, so changes to the stored ids take
                    // effect at the next ping.
                    SkbPingTask pingSKBrokerTask = new SkbPingTask(ipPort, getPingPayload());
                    pingSKBrokerTask.send();
                    //Handle Delegate
                    if (pingSKBrokerTask.responseCode == 200) {
                        AbxLog.d("SKB:: Sending igaw_id is complete.", true);
                    } else if (pingSKBrokerTask.responseCode == 201) {
                        AbxLog.d("SKB:: Sending igaw_id is skipped.", true);
                    } else {
                        // A code other than 200 or 201 cancels the whole timer, so no further
                        // pings run until a new connection creates another timer.
                        AbxLog.d("SKB:: Sending igaw_id is failed.", true);
                        //Failed will not send anymore
                        if (skbTimer != null)
                            skbTimer.cancel();
                    }
                }
            }, pingPeriod * 1000, pingPeriod * 1000);
            AbxLog.d("SKB:: Connect success, ping period " + pingPeriod + "s, start repeat!", true);
        }

        @Override
        public void onConnectFailed() {
            AbxLog.d("SKB:: Connect fail! Cancel repeat!", true);
            if (skbTimer != null) {
                skbTimer.cancel();
                skbTimer = null;
            }
        }
    });


    public SkbPingScheduler(DataRegistry storage) {
        this.storage = storage;
        skbTimer = null;
    }


    public String getPingPayload() {
        String currentIgawId = storage.getString(DataKey.STRING_IGAW_ID, null);
        String currentGaid = storage.getString(DataKey.STRING_GAID, null);
        int payloadVersion = storage.getInt(DataKey.INT_S3_CONFIG_SK_PING_VERSION, -1);
        // Version 0 returns the stored igaw id unchanged. Version 1 joins fixed markers, the
        // stored GAID and a PayloadCodec-encoded constant, or returns null without a GAID. Any
        // other version, including the -1 default when none is stored, yields null.
        switch (payloadVersion) {
            case 0://igaw_id
                return currentIgawId;
            case 1://gaid
                if (currentGaid == null) return null;
                String str_os = PayloadCodec.encode("\"os\":\"0\",\"ccode\":\"C03000\"");
                return "0001" + currentGaid + "0036" + str_os;
            default:
                return null;
        }
    }




}
