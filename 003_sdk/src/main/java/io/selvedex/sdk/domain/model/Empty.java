package io.selvedex.sdk.domain.model;

/**
 * Singleton placeholder used by {@link Success#empty()} in place of null.
 */
public enum Empty {
    INSTANCE;

    /**
     * Gives the readable form, so Success.empty() prints as Success[data=Empty].
     */
    @Override
    public final String toString() {
        return "Empty";
    }
}
