/*
 * Receives a referrer lookup's outcome: the referrer, a single value, or a failure code.
 */
package io.selvedex.sdk.event;

public interface ReferrerCallback {
  void onReady(String referrer);
  void onValue(String key);
  void onFail(String code);
}
