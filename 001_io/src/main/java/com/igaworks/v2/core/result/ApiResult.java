/*
 * Base API result: isSuccess here always returns false, and statusCode stays 0 until a subclass or
 * caller sets it.
 */
package com.igaworks.v2.core.result;

public class ApiResult implements IApiResult {
    @Override
    public boolean isSuccess() {
        return false;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int statusCode = 0;
}
