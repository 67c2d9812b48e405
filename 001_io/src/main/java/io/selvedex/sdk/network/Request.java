/*
 * Contract for a chainable HTTP call: choose the method and target with get, post or delete, add
 * headers, call execute, then read the status through the checks.
 */
package io.selvedex.sdk.network;

import java.util.Map;

import io.selvedex.sdk.data.RequestData;

import org.json.JSONObject;

public interface Request {
    int getResponseCode();

    Request setHeaders(Map<String, String> headers);

    Request get(String urlString);

    Request post(RequestData data);

    Request delete(RequestData data);

    String execute() throws Exception;

    boolean isSuccess();

    boolean isWrongAppKey();

    boolean isInvalidAppKey();

    String getUrlString2();

    JSONObject getBody();

    HttpMethod getMethod();

    enum HttpMethod {
        /**
         * NONE carries an empty value and is what NullRequest reports as its method.
         */
        GET("GET"), POST("POST"), DELETE("DELETE"), NONE("");
        public final String value;

        HttpMethod(String value) {
            this.value = value;
        }
    }
}
