/*
 * Bundles the stored-data registry, a context and the service container into one object that is
 * passed around, with public fields that can be reassigned.
 */
package io.selvedex.sdk.autoevent;

import android.content.Context;

import io.selvedex.sdk.event.Component;
import io.selvedex.sdk.event.ServiceContainer;
import io.selvedex.sdk.registry.DataRegistry;

/**
 * What the session tracker and the deferred deeplink lookup read the stored ids from, and the
 * container whose API connection they use.
 */
public class IdentityStore {
    public DataRegistry storage;
    public Context context;
    /**
     * Declared as Component although the constructor takes a ServiceContainer, so readers see only
     * the Component type.
     */
    public Component container;

    public IdentityStore(DataRegistry storage, Context context, ServiceContainer container) {
        this.storage = storage;
        this.context = context;
        this.container = container;
    }
}
