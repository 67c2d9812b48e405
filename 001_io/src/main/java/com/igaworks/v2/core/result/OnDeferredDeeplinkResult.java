/*
 * Holds the context, deeplink and raw result code of a deferred deeplink callback, and turns the
 * code into a Result constant only when getResult or toString is called, so an unknown code is
 * kept as given.
 */
package com.igaworks.v2.core.result;

import android.content.Context;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;

public class OnDeferredDeeplinkResult extends ResultWithDeeplink {
    private final int resultCode;

    public OnDeferredDeeplinkResult(Context context, String deeplink, int resultCode){
        this.context = context;
        this.deeplink = deeplink;
        this.resultCode = resultCode;
    }

    public OnDeferredDeeplinkResult.Result getResult(){
        return OnDeferredDeeplinkResult.Result.getResultByValue(this.resultCode);
    }

    @Override
    public String toString() {
        return "OnDeferredDeeplinkResult{" +
                "result=" + this.getResult() +
                ", deeplink='" + deeplink + '\'' +
                '}';
    }

    public enum Result {
        // general result code
        CONVERSION(0),
        ORGANIC(1),
        ORGANIC_POLICY_VIOLATION(2),
        ORGANIC_IN_NCPI_PROGRESS(3),
        NO_CONVERSION(-1),
        UNKNOWN_ERROR(-255)
        ;

        /**
         * Filled once in the static block from values(); the codes are distinct, so each maps to
         * exactly one constant and none is overwritten.
         */
        private final static HashMap<Integer, Result> valueMap = new HashMap<>();
        static {
            for (Result status : values()) {
                valueMap.put(status.getValue(), status);
            }
        }

        private final int value;

        Result(int value){ this.value = value; }

        public int getValue(){ return value; }

        /**
         * Get a {@link Result} object by the value of the result.
         * @param value result code
         */
        public static OnDeferredDeeplinkResult.Result getResultByValue(int value) {
            // Codes not in the table fall back to UNKNOWN_ERROR: 1 gives ORGANIC and -1 gives
            // NO_CONVERSION, but 7 gives UNKNOWN_ERROR, the same as -255.
            Result result = valueMap.get(value);
            if(CommonUtils.isNull(result)) {
                result = UNKNOWN_ERROR;
            }
            return result;
        }
    }
}
