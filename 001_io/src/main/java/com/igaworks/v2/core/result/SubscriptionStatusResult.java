/*
 * Adds the server's result code and message to the HTTP status of ApiResult, and maps a
 * subscription flag string to its SubscriptionStatus.Type.
 */
package com.igaworks.v2.core.result;

import io.selvedex.sdk.domain.model.SubscriptionStatus;

/**
 * Base of the subscription status answers: the server's result_code and result_msg, and the
 * mapping of a flag value such as "Subscribed" back to its SubscriptionStatus.Type.
 */
public class SubscriptionStatusResult extends ApiResult {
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


    /**
     * The reverse of SubscriptionStatus.getStringBySubscriptionStatus: "Subscribed" and
     * "Unsubscribed" map to their types, any other value (an absent flag reads as "") to UNDEFINED.
     */
    public SubscriptionStatus.Type getSubscriptionTypeByValue(String value) {
        // Calling equals on the literal means a null value falls through to UNDEFINED without
        // throwing. The match is case-sensitive, so "subscribed" also gives UNDEFINED.
        if ("Subscribed".equals(value)) {
            return SubscriptionStatus.Type.SUBSCRIBED;
        } else if ("Unsubscribed".equals(value)) {
            return SubscriptionStatus.Type.UNSUBSCRIBED;
        }
        return SubscriptionStatus.Type.UNDEFINED;
    }
}
