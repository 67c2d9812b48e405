/*
 * Process-wide list of components that stop together. UploadScheduler and PingScheduler register
 * themselves when constructed, and stop forwards to each in registration order.
 */
package io.selvedex.sdk.component;

import java.util.ArrayList;
import java.util.List;

public final class LifecycleRegistry implements SessionApi {
    private List<SessionApi> components = new ArrayList<>();

    private LifecycleRegistry() {

    }

    public final void register(SessionApi stoppable) {
        components.add(stoppable);
    }

    @Override
    public final void stop() {
        // Null entries are skipped, and a component registered twice is stopped twice, since
        // register does not check for duplicates.
        for (SessionApi target : components) {
            SessionApi m;
            if ((m = target) != null) {
                m.stop();
            }
        }
    }

    public static final class LifecycleRegistryHolder {
        private static final LifecycleRegistry INSTANCE = new LifecycleRegistry();
        public static LifecycleRegistry getInstance() {
            return INSTANCE;
        }
    }
}
