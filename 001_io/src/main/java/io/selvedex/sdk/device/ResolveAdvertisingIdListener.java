package io.selvedex.sdk.device;

/**
 * Marker for the listener that DeviceInfoCollector.resolveAdvertisingId answers once the
 * advertising ID is resolved.
 */
public interface ResolveAdvertisingIdListener {
}
