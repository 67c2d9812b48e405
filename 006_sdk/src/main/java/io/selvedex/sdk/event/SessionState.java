package io.selvedex.sdk.event;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds temporary state related to the current session.
 */

public class SessionState {

  /**
   * Starts false; AtomicBoolean makes reads and writes visible across threads.
   */
  public AtomicBoolean initialized = new AtomicBoolean(false);
  /**
   * Stays null until assigned.
   */
  public Map<String, Object> attributes;
  /**
   * True from a start_session until the matching end_session.
   */
  public AtomicBoolean isSessionStarted = new AtomicBoolean(false);
  /**
   * True from an activity's resume until the app's pause.
   */
  public AtomicBoolean isForeground = new AtomicBoolean(false);
  /**
   * True once a session has ended, until the next one starts.
   */
  public AtomicBoolean isStopped = new AtomicBoolean(false);
  public AtomicBoolean isEndScheduled = new AtomicBoolean(false);
  public AtomicBoolean restarting = new AtomicBoolean(false);

  public static class Holder {
    public static final SessionState INSTANCE = new SessionState();
  }
}
