/*
 * A class that cannot be instantiated and serves only to hold the ResolvedListener interface.
 */
package io.selvedex.sdk.controller;

import io.selvedex.sdk.device.ResolveAdvertisingIdListener;

/**
 * Holds the listener that DeviceInfoCollector.resolveAdvertisingId answers when advertising id
 * tracking is disabled and no id is read.
 */
public final class AdidHandler {
    private AdidHandler() {
    }

    /**
     * Extends the resolve listener with onResolved, which AdidInfoCallback calls once the new
     * values are stored.
     */
    public interface ResolvedListener extends ResolveAdvertisingIdListener {
        void onResolved();
    }
}
