/*
 * Wraps an insets object held as a plain Object and exposes its display cutout as a
 * DisplayCutoutCompat. Equality and hashing go to the wrapped object, so two wrappers around equal
 * insets compare equal.
 */
package io.selvedex.sdk.inappmessage;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * The Insets implements wrapper class.
 */
public class WindowInsetsWrapper {
    /**
     * The Insets implements object.
     */
    public final Object insets;

    /**
     * Instantiates a new Window insets wrapper.
     *
     * @param insets the insets
     */
    public WindowInsetsWrapper(Object insets) {
        this.insets = insets;
    }

    /**
     * Get display cutout display cutout compat.
     *
     * @return the display cutout compat
     */
    public DisplayCutoutCompat getDisplayCutout() {
        DisplayCutoutCompat displayCutout = null;
        // Below Android P the result is always null. On P and later, insets must be a WindowInsets
        // or the cast throws ClassCastException, and a WindowInsets without a cutout also gives
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final DisplayCutout displayCutout2 = ((WindowInsets) insets).getDisplayCutout();
            if (displayCutout2 != null) {
                displayCutout = new DisplayCutoutCompat(displayCutout2);
            }
        }
        return displayCutout;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || WindowInsetsWrapper.class != o.getClass()) return false;

        WindowInsetsWrapper that = (WindowInsetsWrapper) o;

        // Two wrappers that both hold null are equal, which matches hashCode returning 0 for null.
        return insets == null ? that.insets == null : insets.equals(that.insets);
    }

    @Override
    public int hashCode() {
        return insets != null ? insets.hashCode() : 0;
    }
}
