/*
 * Lazily builds and caches the SDK's shared components from a context and configuration set
 * beforehand. Each getter creates its object on first use and then returns the same instance. The
 * getters call one another, so the objects share one KeyValueStorage, one LocalStore and one
 * logger. setContext must come first: every getter except getLogger reaches getContext, which
 * throws StorageException while no context is set.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.configuration.Configuration;
import io.selvedex.sdk.data.factory.AdEventFactory;
import io.selvedex.sdk.data.factory.AdRequestFactory;
import io.selvedex.sdk.data.local.LocalStore;
import io.selvedex.sdk.data.local.UserPropertyManager;
import io.selvedex.sdk.data.local.storage.KeyValueStorage;
import io.selvedex.sdk.data.local.storage.KeyValueStorageImpl;

public final class ComponentRegistry implements Storage {

    /**
     * Only read through getContext; replacing it after components exist does not update those
     * already built.
     */
    private Context context;
    private Configuration configuration;

    private KeyValueStorage storage;
    private LocalStore dataStore;
    private AdRequestFactory sessionStore;
    private AdEventFactory prefStore;
    private UserPropertyManager eventPackagingFacade;
    private EventSender eventSender;
    private Logger logger;

    @Override
    public final void setContext(Context context) {
        this.context = context;
    }

    @Override
    public final void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public final Context getContext() throws StorageException {
        if(context == null) {
            throw new StorageException("안드로이드 컨텍스트를 먼저 입력해야 합니다.");
        }
        return context;
    }

    @Override
    public final UserPropertyManager getEventPackagingFacade() throws StorageException {
        if(eventPackagingFacade == null) {
            eventPackagingFacade = new UserPropertyManager(
                    getStorage(), getLogger(), getEventGateway()
            );
        }
        return eventPackagingFacade;
    }

    @Override
    public final EventSender getEventSender() throws Storage.StorageException {
        if(eventSender == null) {
            eventSender = new EventUploader(getEventGateway(), getContext());
        }
        return eventSender;
    }

    @Override
    public final Logger getLogger() {
        if(logger == null) {
            logger = new AbxLogger();
        }
        return logger;
    }

    @Override
    public final LocalStore getEventGateway() throws StorageException {
        if(dataStore == null) {
            dataStore = new LocalStore(getStorage(), getLogger());
        }
        return dataStore;
    }

    @Override
    public final AdRequestFactory getAdRequestFactory() throws Storage.StorageException {
        // The sessionStore field caches the AdRequestFactory, and prefStore caches the
        // AdEventFactory.
        if(sessionStore == null) {
            sessionStore = new AdRequestFactory(getEventGateway(), getContext());
        }
        return sessionStore;
    }

    @Override
    public final AdEventFactory getAdEventFactory() throws StorageException {
        if(prefStore == null) {
            prefStore = new AdEventFactory(getEventGateway(), getContext());
        }
        return prefStore;
    }

    private KeyValueStorage getStorage() throws StorageException {
        if(storage == null) {
            storage = new KeyValueStorageImpl(getContext());
        }
        return storage;
    }

}
