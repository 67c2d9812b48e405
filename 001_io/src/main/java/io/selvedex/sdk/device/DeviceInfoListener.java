/*
 * Subclasses supply only onReady; onResolved forwards to it with nothing in between, so work that
 * must follow resolution belongs in onReady.
 */
package io.selvedex.sdk.device;

import io.selvedex.sdk.controller.AdidHandler;

/**
 * Told once the device info is collected and the advertising ID is resolved. It is the listener
 * resolveAdvertisingId answers, so onResolved leads to onReady.
 */
public abstract class DeviceInfoListener implements AdidHandler.ResolvedListener {
    public abstract void onReady();

    @Override
    public void onResolved() {
        onReady();
    }
}
