/*
 * Does-nothing Request: the setup calls ignore their arguments and return the same object, and
 * execute makes no call and returns an empty string. The checks report code 0, no success and no
 * key problem. Given to RequestSender.send, it therefore reaches onFailure with status code 0 and
 * never retries.
 */
package io.selvedex.sdk.network;

import java.util.Map;

import io.selvedex.sdk.data.RequestData;

import org.json.JSONObject;

public class NullRequest implements Request {
    @Override
    public int getResponseCode() {
        return 0;
    }

    @Override
    public Request setHeaders(Map<String, String> headers) {
        return this;
    }

    @Override
    public Request get(String urlString) {
        return this;
    }

    @Override
    public Request delete(RequestData data) {
        return this;
    }

    @Override
    public Request post(RequestData data) {
        return this;
    }

    @Override
    public String execute() throws Exception {
        return "";
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public boolean isWrongAppKey() {
        return false;
    }

    @Override
    public boolean isInvalidAppKey() {
        return false;
    }

    @Override
    public String getUrlString2() {
        return "";
    }

    @Override
    public JSONObject getBody() {
        return new JSONObject();
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.NONE;
    }
}
