/*
 * Identifier kinds for action history requests, each with a fixed integer code returned by
 * getNumber.
 */
package io.selvedex.sdk.domain.model;

public enum ActionHistoryIdType {
    USER_ID(0), ADID(1);

    private final int number;

    ActionHistoryIdType(int number) {
        this.number = number;
    }

    public final int getNumber() {
        return number;
    }

}
