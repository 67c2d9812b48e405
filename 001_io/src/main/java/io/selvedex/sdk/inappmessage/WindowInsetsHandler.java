/*
 * A single method; InsetsCallback is the implementation that passes the insets on to the view.
 */
package io.selvedex.sdk.inappmessage;

import android.view.View;

/**
 * Receives the window insets dispatched to the view group an in-app message is added to.
 */
public interface WindowInsetsHandler {
    void applyWindowInsets(View view, WindowInsetsWrapper insets);
}
