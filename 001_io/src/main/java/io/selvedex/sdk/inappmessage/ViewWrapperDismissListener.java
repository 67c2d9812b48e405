/*
 * Optionally holds the wrapper whose message is to be shown again after removal.
 */
package io.selvedex.sdk.inappmessage;

/**
 * Called by InAppMessageViewWrapper.closeView once the message view has been removed. Built with a
 * wrapper, it shows that wrapper's message again on the current activity, as a carried-over
 * message; override onDismiss for any other follow-up.
 */
public class ViewWrapperDismissListener {
    public final InAppMessageViewWrapper viewWrapper;

    public ViewWrapperDismissListener() {
        this(null);
    }

    public ViewWrapperDismissListener(InAppMessageViewWrapper viewWrapper) {
        this.viewWrapper = viewWrapper;
    }

    public void onDismiss() {
        // The no-argument constructor leaves viewWrapper null, so onDismiss then does nothing.
        if (viewWrapper == null) {
            return;
        }
        InAppMessageManager.getInstance().show(viewWrapper.message, null, true);
    }
}
