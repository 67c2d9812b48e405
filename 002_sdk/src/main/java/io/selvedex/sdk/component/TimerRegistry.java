/*
 * Exposes one eagerly created instance through InstanceHolder. SkbPingScheduler and
 * UploadScheduler store the Timer they create in skbTimer and uploadTimer; nothing here cancels or
 * clears these fields.
 */
package io.selvedex.sdk.component;

import java.util.Timer;

// Keeps references to the SDK's running timers.
public final class TimerRegistry {

    public static final class InstanceHolder {

        public static TimerRegistry getInstance() {
            return INSTANCE;
        }

        private static final TimerRegistry INSTANCE = new TimerRegistry();
    }

    public Timer reserveTimer = null;
    public Timer skbTimer = null;
    public Timer uploadTimer = null;

}
