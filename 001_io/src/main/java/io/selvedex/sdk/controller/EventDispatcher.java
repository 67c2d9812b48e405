/*
 * The single entry point through which components log events, leaving their queueing to
 * SdkController.
 */
package io.selvedex.sdk.controller;

import io.selvedex.sdk.data.TrackedEvent;

/**
 * Receives the events the SDK's components log (device info, in-app messages); SdkController
 * queues each one as a LOG_EVENT command.
 */
public interface EventDispatcher {
    void dispatch(TrackedEvent event);
}
