/*
 * Lets callers check any server answer in the same way: whether it succeeded and with which HTTP
 * status.
 */
package com.igaworks.v2.core.result;

/**
 * Common view of an answer from the SDK's server: whether it succeeded and its HTTP status code.
 */
public interface IApiResult {
    boolean isSuccess();

    int getStatusCode();
}
