/*
 * Callback that receives a SUCCESS or FAILURE code with a typed message.
 */
package io.selvedex.sdk.domain.model;

public interface Result2<T> {
  
  void onResult(ResultCode resultCode, T message);

  public static enum ResultCode {
    SUCCESS,
    FAILURE
  }
}
