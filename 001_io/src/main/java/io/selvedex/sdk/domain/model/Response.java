/*
 * An immutable pair of status code and body. getCode returns the public field, and toString prints
 * both, e.g. Response[code=200, body=ok].
 */
package io.selvedex.sdk.domain.model;

/** A server's answer: its HTTP status code and body. */
public class Response {
    public final int code;
    public final String body;

    public Response(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "Response[code=" + code + ", body=" + body + "]";
    }
}
