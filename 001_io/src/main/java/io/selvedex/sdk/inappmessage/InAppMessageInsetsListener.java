/*
 * Passes window-inset callbacks from an Android view to a WindowInsetsHandler, and returns the
 * insets field of a WindowInsetsWrapper, cast back to WindowInsets.
 */
package io.selvedex.sdk.inappmessage;

import android.view.View;
import android.view.WindowInsets;

/**
 * inapp message 의 화면 WindowInset 을 처리하는 Listener
 */
public class InAppMessageInsetsListener implements View.OnApplyWindowInsetsListener {
    public final WindowInsetsHandler target;

    public InAppMessageInsetsListener(WindowInsetsHandler target) {
        this.target = target;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Null insets reach the handler as a null wrapper, and the listener then returns null.
        WindowInsetsWrapper windowInsetsWrapper = insets == null ? null : new WindowInsetsWrapper(insets);

        target.applyWindowInsets(view, windowInsetsWrapper);
        return windowInsetsWrapper == null ? null : (WindowInsets) windowInsetsWrapper.insets;
    }
}
