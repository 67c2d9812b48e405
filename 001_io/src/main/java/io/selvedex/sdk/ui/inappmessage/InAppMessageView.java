package io.selvedex.sdk.ui.inappmessage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import io.selvedex.sdk.domain.model.DismissReason;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.inappmessage.InAppMessageViewListener;

import java.lang.ref.WeakReference;

/**
 * Root of the in-app message layout. The empty click listener swallows taps, and the back key
 * closes the message through the manager singleton.
 */
public class InAppMessageView extends RelativeLayout {
    public WeakReference<InAppMessageViewListener> listenerReference;
    public InAppMessageViewListener listener;

    public InAppMessageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // This OnClickListener is to prevent clicks from "leaking through" to the view
        // under the in app message body.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Do not do anything here.
            }
        });
    }

    public void setInAppMessageViewListener(InAppMessageViewListener listener) {
        this.listener = listener;
        this.listenerReference = new WeakReference<>(listener);
    }

    /**
     * Call setInAppMessageViewListener first, because listenerReference is null until then. The
     * weak reference stays filled as long as the listener field holds the same object.
     */
    public InAppMessageViewListener getInAppMessageViewListener() {
        return listenerReference.get();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Do not process key down events while a dismiss is already in progress.
            InAppMessageManager inAppMessageManager = InAppMessageManager.SingletonHolder.INSTANCE;
            // While a dismiss is running, the back key falls through to default handling instead
            // of starting a second close.
            if (inAppMessageManager.isInProgress.get()) {
                return super.onKeyDown(keyCode, keyEvent);
            }
            inAppMessageManager.onClose(DismissReason.KEY_DOWN_KEYCODE_BACK);
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Outside of touch mode, a back key press closes the in-app message here unless a dismiss
     * is already in progress; every other key event gets the default handling.
     *
     * @param event the key event to dispatch
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (isInTouchMode()) {
            return super.dispatchKeyEvent(event);
        }
        // There is no action check here, so both the down and the up event of one back press reach
        // this branch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            InAppMessageManager inAppMessageManager = InAppMessageManager.SingletonHolder.INSTANCE;
            if (inAppMessageManager.isInProgress.get()) {
                return super.dispatchKeyEvent(event);
            }
            inAppMessageManager.onClose(DismissReason.KEY_DOWN_KEYCODE_BACK);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
