/*
 * A single callback carrying the reason; it gets no reference to the dismissed view.
 */
package io.selvedex.sdk.inappmessage;

import io.selvedex.sdk.domain.model.DismissReason;

/**
 * Told why an in-app message view was dismissed.
 */
public interface InAppMessageViewListener {
    void onDismiss(DismissReason reason);
}
