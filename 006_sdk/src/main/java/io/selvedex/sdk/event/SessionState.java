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

  public static class Holder {
    public static final SessionState INSTANCE = new SessionState();
  }
}
