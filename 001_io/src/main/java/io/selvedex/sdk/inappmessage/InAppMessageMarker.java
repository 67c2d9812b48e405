/*
 * Declares an empty marker interface that has no methods.
 */
package io.selvedex.sdk.inappmessage;

public interface InAppMessageMarker {
    // Marker
}
