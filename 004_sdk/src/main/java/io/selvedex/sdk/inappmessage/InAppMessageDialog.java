/*
 * A plain Dialog subclass with two Activity constructors, the second of which applies a theme
 * resource to the window.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;

/**
 * The dialog an in-app message view (full screen, modal, sticky banner, slide-up) is shown in,
 * owned by the activity it is shown over.
 */
public class InAppMessageDialog extends Dialog {

    public InAppMessageDialog(Activity activity) {
        super(activity);
    }

    public InAppMessageDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
    }
}
