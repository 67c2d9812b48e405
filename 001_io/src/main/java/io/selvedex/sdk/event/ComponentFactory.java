package io.selvedex.sdk.event;

/**
 * Marker for the logging helper that ServiceContainer hands to DataRegistry, UserPropertyStore
 * and SdkController.
 */
public interface ComponentFactory {
}
