/*
 * Process-wide AtomicBoolean flags, reached through SdkStateHolder.getInstance(), which returns
 * one instance built when the holder class loads. RemoteConfig.applyStoredConfig writes paused and
 * allStopped. active starts true and every other flag starts false.
 */
package io.selvedex.sdk.state;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SdkState {
  public static final class SdkStateHolder {
    private static final SdkState instance = new SdkState();

    public static SdkState getInstance() {
      return instance;
    }
  }

  private SdkState() {
  }

  public AtomicBoolean paused = new AtomicBoolean();
  public AtomicBoolean allStopped = new AtomicBoolean();

  public AtomicBoolean started = new AtomicBoolean();

  public AtomicBoolean sdkReady = new AtomicBoolean(false);
  public AtomicBoolean configLoaded = new AtomicBoolean(false);
  public AtomicBoolean eventSent = new AtomicBoolean(false);
  public AtomicBoolean sessionOpen = new AtomicBoolean(false);
  public AtomicBoolean pushEnabled = new AtomicBoolean(false);

  public AtomicBoolean active = new AtomicBoolean(true);

  public AtomicBoolean debugMode = new AtomicBoolean(false);

}
