/*
 * The default insets handler: it unwraps the wrapper and hands the insets back to the view.
 */
package io.selvedex.sdk.inappmessage;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * WindowInsetsHandler whose default body passes the insets on to the view's own inset handling,
 * which setting an OnApplyWindowInsetsListener would otherwise replace. Subclass it to handle the
 * insets differently.
 */
public class InsetsCallback implements WindowInsetsHandler {

    @Override
    public void applyWindowInsets(View view, WindowInsetsWrapper insets) {
        // A null wrapper stands for null insets; onApplyWindowInsets exists from API 20.
        if (insets == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return;
        }
        // The wrapper's insets field is cast back to WindowInsets, so it must hold one; the value
        // onApplyWindowInsets returns is discarded.
        view.onApplyWindowInsets((WindowInsets) insets.insets);
    }
}
