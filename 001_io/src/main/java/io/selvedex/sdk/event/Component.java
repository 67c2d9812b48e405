/*
 * Each getter returns one of the wired components, and callers choose a getter by its return type
 * rather than its name. For example, getReferrer yields the DeviceInfoCollector and
 * getDataRepository the SamplingFilter. createApiConnection and buildReferrerClient hand out a
 * network Request and an InstallReferrerClient.
 */
package io.selvedex.sdk.event;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;

import io.selvedex.sdk.autoevent.DailyFirstOpenTimer;
import io.selvedex.sdk.autoevent.DeeplinkHandler;
import io.selvedex.sdk.autoevent.SessionTracker;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.device.DeviceInfoCollector;
import io.selvedex.sdk.device.StaticDeviceInfoCollector;
import io.selvedex.sdk.network.Request;
import io.selvedex.sdk.push.PushStorage;
import io.selvedex.sdk.registry.DataRegistry;

/**
 * Access point for the SDK components that ServiceContainer builds and wires.
 */
public interface Component {
    S3ConfigHandler getEventConnector();

    Context getContext();

    DataRegistry getKeyValueStore();

    UserPropertyStore getApiClient();

    SessionTracker getEventTracker();

    DeeplinkHandler getEventPublisher();

    DeviceInfoCollector getReferrer();

    StaticDeviceInfoCollector getInstallInfo();

    EventHandler getEventHandler();

    DailyFirstOpenTimer getEventFlusher();

    SamplingFilter getDataRepository();

    PushStorage getInstanceStore();

    SessionState getEventListeners();

    Request createApiConnection();

    InstallReferrerClient buildReferrerClient();

    /**
     * Thrown when a component cannot be built. It carries only a message.
     */
    class SdkComponentException extends Exception {
        /**
         * It is a checked exception, so a caller of code that throws it must catch it or declare
         * it.
         */
        public SdkComponentException(String message) {
            super(message);
        }
    }
}
