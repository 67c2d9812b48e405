/*
 * Enumerates dismissal causes: back key, clicks, swipes, explicit close, deep links, pause, system
 * kill and several errors.
 */
package io.selvedex.sdk.domain.model;

public enum DismissReason {
  KEY_DOWN_KEYCODE_BACK,
  KEY_EVENT_KEYCODE_BACK,
  ON_CLICK_FROM_CLOSE_BUTTON,
  ON_CLICK_FROM_FRAME,
  CLOSE_BY_SWIPE_LEFT,
  CLOSE_BY_SWIPE_RIGHT,
  INVOKE_CLOSE,
  OPEN_DEEPLINK,
  OPEN_DEEPLINK_AND_CLOSE,
  ON_PAUSE,
  ERROR,
  CLOSE_BY_SYSTEM_KILL,
  WEB_VIEW_ERROR,
  WEB_VIEW_HTTP_ERROR,
  LOAD_FAIL
}
