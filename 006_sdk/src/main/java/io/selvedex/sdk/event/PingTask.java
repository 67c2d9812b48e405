/*
 * Runs one keep-alive ping per timer tick for KeepAliveManager. A 200 or 201 reply is only logged.
 * Any other reply calls owner.stop(), which cancels the timer this task runs on, so no further
 * pings are sent.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.socket.SocketClient;

import java.util.TimerTask;

public class PingTask extends TimerTask {

    public final String payload;
    public final KeepAliveManager owner;

    public PingTask(KeepAliveManager owner, String payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        // The body is rebuilt from storage on every run, and the payload field is passed in the
        // position where connect passes the ping address.
        SocketClient request = new SocketClient(payload, owner.buildPayload());
        request.send();
        int statusCode = request.statusCode;
        if (statusCode == 200) {
            AbxLog.d("SKB:: Sending igaw_id is complete.", true);
        } else if (statusCode == 201) {
            AbxLog.d("SKB:: Sending igaw_id is skipped.", true);
        } else {
            AbxLog.d("SKB:: Sending igaw_id is failed.", true);
            owner.stop();
        }
    }

}
