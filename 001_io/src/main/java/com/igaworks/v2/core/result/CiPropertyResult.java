/*
 * Adds the server's own result code and message to the HTTP status of ApiResult; success needs
 * both.
 */
package com.igaworks.v2.core.result;

/**
 * Base of the CI profile answers: the server's result_code and result_msg.
 */
public class CiPropertyResult extends ApiResult {
    /**
     * Stays 0 unless it is set, so an answer that never fills it counts as success when the status
     * is 2xx.
     */
    public int result_code;
    public String result_msg;

    /**
     * Succeeded when the HTTP status is 2xx and the server's result_code is 0.
     */
    @Override
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300 && result_code == 0;
    }
}
