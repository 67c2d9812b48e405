/*
 * Process-wide holder, reached through StateHolderInstance, for a shared map that starts null and
 * a flag that starts false; callers read and write both fields directly.
 */
package io.selvedex.sdk.component;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StateHolder {
    public Map<String, Object> data;
    public AtomicBoolean flag = new AtomicBoolean(false);

    private StateHolder() {
    }

    public static final class StateHolderInstance {
        private static final StateHolder INSTANCE = new StateHolder();
        public static StateHolder getInstance() {
            return INSTANCE;
        }
    }
}
