/*
 * Binds an engine to one device ID and runs DomainService.deleteDevice with it when execute is
 * called.
 */
package io.selvedex.sdk.domain.task;

import io.selvedex.sdk.domain.DomainService;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

/** Carries an engine reference and deviceId for {@code engine.deleteDevice(...)}. */
public final class DeleteDeviceTask {
    private final DomainService engine;
    private final String deviceId;

    public DeleteDeviceTask(DomainService engine, String deviceId) {
        this.engine = engine;
        this.deviceId = deviceId;
    }

    /**
     * Runs on the caller's thread and returns the engine's Result unchanged, with no wrapping or
     * catching.
     */
    public final Result<Empty> execute() {
        return engine.deleteDevice(deviceId);
    }
}
