/*
 * Maps integer codes to event types: 0 is ADID, 1 is LOG_ID, and any other code is NONE.
 */
package io.selvedex.sdk.domain.model;

public enum EventType {
  ADID,
  LOG_ID,
  NONE;

  public static EventType fromCode(int code) {
    switch (code) {
      case 0:
        return ADID;
      case 1:
        return LOG_ID;
      default:
        return NONE;
    }
  }
}
