/*
 * Logs a result code with its data. The data must be a String, or the cast throws
 * ClassCastException.
 */
package io.selvedex.sdk.autoevent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.Result2;

public class LogListener implements Result2 {
    public LogListener(DailyFirstOpenTimer timer){
    }
    @Override
    public void onResult(ResultCode resultCode, Object data) {
        String resData = (String) data;
        AbxLog.d(resultCode.toString() + ": " + resData, true);
    }
}
