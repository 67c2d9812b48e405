/*
 * Declares the container that hands out the SDK's shared components: storage, preferences,
 * requester, request queue, event batcher, controller and collectors. Most getters are declared to
 * throw ComponentException, so a caller must handle a failed lookup. Context and configuration are
 * passed in through setters. Getter names and return types differ in places, for example getPolicy
 * returns a DeviceInfoCollector, so choose a getter by its return type.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.component.module.Preferences;
import io.selvedex.sdk.component.module.RequestQueue;
import io.selvedex.sdk.component.module.Requester;
import io.selvedex.sdk.configuration.ABXContext;
import io.selvedex.sdk.collector.AppInfoProvider;
import io.selvedex.sdk.collector.DeviceInfoCollector;
import io.selvedex.sdk.core.collector.SessionManager;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.SdkController;

public interface ComponentRegistry {
    DataRegistry getStorage() throws ComponentException;

    Preferences getPreferences() throws ComponentException;

    Logger getDeviceInfo();

    UserPropertyManager getSession() throws ComponentException;

    DeviceInfoCollector getPolicy() throws ComponentException;

    AppInfoProvider getSender() throws ComponentException;

    SessionManager getTracker() throws ComponentException;

    void release();

    Requester getRequester() throws ComponentException;

    void setConfiguration(ABXContext configuration);

    Context getContext() throws ComponentException;

    void setContext(Context context);

    EventBatcher getEventBatcher() throws ComponentException;

    SdkController getSettings() throws ComponentException;

    RequestQueue getRequestQueue() throws ComponentException;

    void initialize();

    /**
     * Checked exception carrying only a message; LazyValue.get declares it, so a failing component
     * supplier surfaces through this type.
     */
    public static final class ComponentException extends Exception {
        public ComponentException(String message) {
            super(message);
        }
    }
}
