/*
 * Lazily builds and caches the SDK's shared components, wiring each one from the others through
 * its getters. setContext must be called first: every getter except getDataModule reaches
 * getContext, directly or through getPrefStore, and throws ComponentException while the context is
 * null. Each component is created on its first request and the same instance is returned
 * afterward. As a result, the event packager, the sender and both collectors share one
 * DataRegistry and one PrefStore.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.configuration.SdkFacade;
import io.selvedex.sdk.state.collector.DeviceInfoCollector;
import io.selvedex.sdk.state.collector.SessionInfoCollector;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.repository.UserPropertyManager;
import io.selvedex.sdk.storage.prefs.PrefStore;
import io.selvedex.sdk.storage.prefs.SharedPrefStore;

public final class ComponentContainer implements ComponentRegistry {

  /**
   * Null until setContext is called; none of the lazy getters create it.
   */
  private Context context;
  private SdkFacade configuration;
  private DataModule dataModule;

  private PrefStore prefStore;
  private EventSendingModule eventSender;
  private UserPropertyManager eventPackager;
  /**
   * Returned by getUserInfoStore; its type is DeviceInfoCollector.
   */
  private DeviceInfoCollector userInfoStore;
  /**
   * Returned by getDeviceInfoStore and handed to EventSender; its type is SessionInfoCollector.
   */
  private SessionInfoCollector deviceInfoStore;
  private DataRegistry packageStorage;

  @Override
  public final void setContext(Context context) {

    this.context = context;
  }

  @Override
  public final void setConfiguration(SdkFacade configuration) {

    this.configuration = configuration;
  }

  @Override
  public final Context getContext() throws ComponentException {

    if (context == null) {
      throw new ComponentException("안드로이드 컨텍스트를 먼저 입력해야 합니다.");
    }

    return context;
  }

  @Override
  public final UserPropertyManager getEventPackager() throws ComponentException {

    if (eventPackager == null) {
      // Building the packager first creates the PrefStore and the DataRegistry if they are absent,
      // so it fails with ComponentException when no context has been set.
      eventPackager = new UserPropertyManager(getPrefStore(), getDataModule(), getPackageStorage());
    }

    return eventPackager;
  }

  @Override
  public final EventSendingModule getEventSender() throws ComponentException {

    if (eventSender == null) {
      // EventSender receives the same SessionInfoCollector instance that getDeviceInfoStore hands
      // out to other callers.
      eventSender = new EventSender(getPackageStorage(), getContext(), getDeviceInfoStore());
    }

    return eventSender;
  }

  @Override
  public final DataModule getDataModule() {

    if (dataModule == null) {
      dataModule = new DefaultDataModule();
    }

    return dataModule;
  }

  @Override
  public final DataRegistry getPackageStorage() throws ComponentException {

    if (packageStorage == null) {
      packageStorage = new DataRegistry(getPrefStore(), getDataModule());
    }

    return packageStorage;
  }

  @Override
  public final SessionInfoCollector getDeviceInfoStore() throws ComponentException {

    if (deviceInfoStore == null) {
      deviceInfoStore = new SessionInfoCollector(getPackageStorage(), getContext());
    }

    return deviceInfoStore;
  }

  @Override
  public final DeviceInfoCollector getUserInfoStore() throws ComponentException {

    if (userInfoStore == null) {
      userInfoStore = new DeviceInfoCollector(getPackageStorage(), getContext());
    }

    return userInfoStore;
  }

  /**
   * Shared by getEventPackager and getPackageStorage, so both read and write the same
   * SharedPreferences-backed store.
   */
  private PrefStore getPrefStore() throws ComponentException {

    if (prefStore == null) {
      prefStore = new SharedPrefStore(getContext());
    }

    return prefStore;
  }

}
