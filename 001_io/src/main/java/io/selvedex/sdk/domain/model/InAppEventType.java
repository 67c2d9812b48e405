/*
 * Two in-app event kinds with their wire strings; all returns a fresh array of both.
 */
package io.selvedex.sdk.domain.model;

public enum InAppEventType {
  IMPRESSION("impression"),
  CLICK("click");

  public final String value;

  InAppEventType(String value) {
    this.value = value;
  }

  public static InAppEventType[] all() {
    return new InAppEventType[] {IMPRESSION, CLICK};
  }
}
