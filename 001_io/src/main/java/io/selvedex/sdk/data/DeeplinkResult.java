/*
 * Immutable pair of a deeplink string and an integer result code, with a toString for logging.
 */
package io.selvedex.sdk.data;

/**
 * A deeplink from the server together with the server's result code.
 */
public class DeeplinkResult {
    public final String deeplink;
    public final int result;

    public DeeplinkResult(String deeplink, int result) {
        this.deeplink = deeplink;
        this.result = result;
    }

    @Override
    public String toString() {
        return "DeeplinkResult{" +
                "deeplink='" + deeplink + '\'' +
                ", result=" + result +
                '}';
    }
}
