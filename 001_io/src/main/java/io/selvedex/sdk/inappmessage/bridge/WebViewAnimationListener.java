/*
 * Animation listener for an InAppWebView. When an animation starts it sets the manager singleton's
 * isInProgress flag, which makes InAppWebView leave back presses to default handling. When it ends
 * it clears the view's animation, and the flag is not reset here.
 */
package io.selvedex.sdk.inappmessage.bridge;

import android.view.animation.Animation;

import io.selvedex.sdk.inappmessage.InAppMessageManager;

public class WebViewAnimationListener implements Animation.AnimationListener {

    public final InAppWebView webView;

    public WebViewAnimationListener(final InAppWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onAnimationStart(final Animation animation) {
        InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(true);
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        webView.webView.clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
