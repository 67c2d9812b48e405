/*
 * A WebView set up to render one in-app message. configure resets the view and installs a console
 * watcher, a JavaScript bridge named selvedexBridge and an InAppWebViewClient holding the message
 * HTML. When an about:blank load finishes, the client injects that HTML once through a DfnPopUp
 * JavaScript call. A console syntax error, a load error, an HTTP error or a lost renderer closes
 * the message through the InAppMessageManager singleton. The back key closes the message unless
 * the manager's isInProgress flag is set, and sticky banners also close on a horizontal fling.
 */
package io.selvedex.sdk.inappmessage.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DismissReason;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.utils.CommonUtils;

import java.lang.reflect.Field;

public class InAppWebView extends WebView {
    /**
     * Always this same instance; inner classes and WebViewAnimationListener reach the view through
     * it.
     */
    public InAppWebView webView = this;
    @SuppressLint("PrivateApi")
    public static Field configCallbackField = null;
    /**
     * Set true after an about:blank load finishes, so the HTML is injected at most once per view.
     */
    public boolean pageLoaded = false;

    static {
        try {
            Class type = Class.forName("android.webkit.BrowserFrame");
            configCallbackField = type.getDeclaredField("sConfigCallback");
            configCallbackField.setAccessible(true);
        } catch (Exception e) {
            // reflection error; what can I do...
        }
    }

    public InAppWebView(Context context, AttributeSet attributeSet) {
        // Always built on the application context, whatever context is passed. The attribute set
        // argument is ignored and null is passed instead.
        super(context.getApplicationContext(), null);
        // Registering even an empty click listener marks the view clickable.
        webView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back is consumed and closes the message with KEY_DOWN_KEYCODE_BACK. When the manager's
        // isInProgress flag is set, for example by WebViewAnimationListener at animation start,
        // default WebView handling runs instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InAppMessageManager manager = InAppMessageManager.SingletonHolder.INSTANCE;
            if (manager.isInProgress.get()) {
                return super.onKeyDown(keyCode, keyEvent);
            } else {
                manager.onClose(DismissReason.KEY_DOWN_KEYCODE_BACK);
                return true;
            }

        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In touch mode every key event goes to default dispatch, which reaches onKeyDown above.
        // Outside touch mode, back is decided here by the same isInProgress rule, and returning
        // true keeps it from reaching onKeyDown.
        if (isInTouchMode()) {
            return super.dispatchKeyEvent(event);
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            InAppMessageManager manager = InAppMessageManager.SingletonHolder.INSTANCE;
            if (manager.isInProgress.get()) {
                return super.dispatchKeyEvent(event);
            } else {
                manager.onClose(DismissReason.KEY_DOWN_KEYCODE_BACK);
                return true;
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void configure(DfnInAppMessage dfnInAppMessage, InAppMessageBridge bridge) {
        // History, form data and content are cleared first, so a reused view shows nothing from an
        // earlier message.
        this.clearHistory();
        this.clearFormData();
        this.clearView();

        this.setBackgroundColor(Color.TRANSPARENT);
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);

        // Uses a hardware layer from KitKat on and a software layer before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        this.setWebChromeClient(new WebChromeClient() {

            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                // A console message with any null part is dropped without logging. Every path
                // returns true, which tells the WebView the message was handled.
                if (cmsg == null) return true;
                if (cmsg.sourceId() == null) return true;
                if (cmsg.messageLevel() == null) return true;
                if (cmsg.message() == null) return true;

                AbxLog.d("webView#onConsoleMessage Line:" +
                        cmsg.lineNumber() +
                        ". SourceId:" +
                        cmsg.sourceId() +
                        ". Log Level:" +
                        cmsg.messageLevel() +
                        ". Message:" +
                        cmsg.message(), true);


                // Only an ERROR-level message whose text contains "Uncaught SyntaxError" ends the
                // message, with WEB_VIEW_ERROR; other errors are only logged.
                if (cmsg.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    if (cmsg.message().contains("Uncaught SyntaxError")) {
                        InAppMessageManager.SingletonHolder.INSTANCE.onClose(DismissReason.WEB_VIEW_ERROR);
                    }
                }
                return true;
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                // A 1x1 ARGB bitmap is returned in place of the default poster that video elements
                // show before playback.
                Bitmap maskPoster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                return maskPoster;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Binds the renderer's priority to the app's and waives it while the view is not
            // visible.
            this.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }

        // 자바스크립트 브릿지에서 접근할 오브젝트를 추가합니다.
        this.addJavascriptInterface(bridge, "selvedexBridge");

        // The client keeps the message HTML and type. Nothing is loaded here; injection happens
        // later in onPageFinished.
        this.setWebViewClient(new InAppWebViewClient(dfnInAppMessage.getHtml(), dfnInAppMessage.getType()));

        WebSettings webViewsetting = this.getSettings();
        webViewsetting.setSupportZoom(false); //줌 설정 여부
        webViewsetting.setBuiltInZoomControls(false);
        webViewsetting.setDisplayZoomControls(false);
        webViewsetting.setUseWideViewPort(true); //wide viewport 사용
        webViewsetting.setLoadWithOverviewMode(true); //컨텐츠가 웹뷰보다 클 경우 스크린 크기에 맞게 조정
        webViewsetting.setJavaScriptEnabled(true);
        webViewsetting.setJavaScriptCanOpenWindowsAutomatically(false);
        webViewsetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webViewsetting.setPluginState(WebSettings.PluginState.ON);
        webViewsetting.setLoadWithOverviewMode(true);
        webViewsetting.setSupportMultipleWindows(true);
        webViewsetting.setLoadsImagesAutomatically(true);
        webViewsetting.setDomStorageEnabled(true);
        webViewsetting.setGeolocationEnabled(false);
        webViewsetting.setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webViewsetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Only sticky banners get the swipe listener, and other types keep plain WebView touch
        // handling. The callback passed has no methods, because SwipeGestureListener closes
        // through the manager directly.
        if ("sticky_banner".equals(dfnInAppMessage.getType())) {
            SwipeTouchListener swipeTouchListener = new SwipeTouchListener(webView.getContext(),
                    new StickyTouchCallback() {
                    });
            webView.setOnTouchListener(swipeTouchListener);
        }
    }

    @Override
    public void destroy() {
        try {
            // configCallbackField is static, so set(null, null) clears the static sConfigCallback
            // field. Errors are ignored so that super.destroy always runs.
            Field configCallback = configCallbackField;
            if (configCallback != null) {
                configCallback.set(null, null);
            }
        } catch (Exception ignored) {
        }
        // continue w/ default webview cleanup
        super.destroy();
    }

    /**
     * Returns the value it was given, so it can be used inline.
     */
    public static boolean setPageLoaded(InAppWebView webView, boolean pageLoaded) {
        webView.pageLoaded = pageLoaded;
        return pageLoaded;
    }

    /**
     * Makes a string fit inside a JavaScript backtick template literal. Backslashes are doubled
     * first, so the backslashes added for ` and $ are not doubled again: a`b${c} becomes
     * a\`b\${c}, and null stays null.
     */
    private static String escapeTemplateLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\")
                .replace("`", "\\`")
                .replace("$", "\\$");
    }

    public class InAppWebViewClient extends WebViewClient {
        public String html = "";
        public String messageType = "";

        /**
         * messageType must not be null, because onPageFinished calls equals on it.
         */
        public InAppWebViewClient(String html, String messageType) {
            super();
            this.html = html;
            this.messageType = messageType;
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            AbxLog.d("onPageStarted url: " + url, true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            AbxLog.d("onPageFinished url: " + url, true);
            // Only a finished about:blank load leads to injection; any other URL is just logged.
            if ("about:blank".equals(url)) {
                if (!pageLoaded) {
                    // The escaped HTML goes into a template literal passed to
                    // DfnPopUp.appendHTMLForNativeSticky for sticky banners, or to
                    // appendHTMLForNative otherwise. KitKat and later use evaluateJavascript and
                    // log the returned value, while older versions load it as a javascript: URL.
                    String content = escapeTemplateLiteral(html);
                    if (messageType.equals("sticky_banner")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webView
                                    .evaluateJavascript("javascript:" +
                                            "DfnPopUp.appendHTMLForNativeSticky(`" + content + "`)", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    AbxLog.d("onReceiveValue: " + s, true);
                                }
                            });
                        } else {
                            webView.loadUrl("javascript:DfnPopUp.appendHTMLForNativeSticky(`" + content + "`)");
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webView
                                    .evaluateJavascript("javascript:" +
                                            "DfnPopUp.appendHTMLForNative(`" + content + "`)", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    AbxLog.d("onReceiveValue: " + s, true);
                                }
                            });
                        } else {
                            webView.loadUrl("javascript:DfnPopUp.appendHTMLForNative(`" + content + "`)");
                        }
                    }

                }
                // pageLoaded is set after every about:blank finish, so a second finish skips
                // injection.
                setPageLoaded(InAppWebView.this, true);
            }
        }


        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // A null detail falls back to default handling.
            if (CommonUtils.isNull(detail)) {
                AbxLog.d("RenderProcessGoneDetail is null", true);
                return super.onRenderProcessGone(view, detail);
            }
            // From O on, the message is closed with CLOSE_BY_SYSTEM_KILL and returning true
            // reports the renderer loss as handled. A crash is distinguished only in the log.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (detail.didCrash()) {
                    AbxLog.d("webview rendering process crashed", true);
                }
                InAppMessageManager.SingletonHolder.INSTANCE.onClose(DismissReason.CLOSE_BY_SYSTEM_KILL);
                return true;
            }
            return super.onRenderProcessGone(view, detail);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // The -1 code and empty description remain when error is null or the OS is below M.
            // Every reported resource error closes the message with WEB_VIEW_ERROR.
            int errorCode = -1;
            CharSequence description = "";
            if (CommonUtils.notNull(error)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    errorCode = error.getErrorCode();
                    description = error.getDescription();
                }
            }
            AbxLog.w("onReceivedError: " + errorCode + "/" + description, true);
            InAppMessageManager.SingletonHolder.INSTANCE.onClose(DismissReason.WEB_VIEW_ERROR);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // The -1 status and empty phrase remain when the response is null or the OS is below
            // Lollipop. Any reported HTTP error, whatever request it came from, closes the message
            // with WEB_VIEW_HTTP_ERROR.
            int statusCode = -1;
            String reasonPhrase = "";
            if (CommonUtils.notNull(errorResponse)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusCode = errorResponse.getStatusCode();
                    reasonPhrase = errorResponse.getReasonPhrase();
                }
            }
            AbxLog.w("onReceivedHttpError: " + statusCode + "/" + reasonPhrase, true);
            InAppMessageManager.SingletonHolder.INSTANCE.onClose(DismissReason.WEB_VIEW_HTTP_ERROR);
        }
    }

    /**
     * Sticky 배너 스와이프
     */
    public class SwipeTouchListener implements OnTouchListener {
        public final GestureDetector gestureDetector;

        public SwipeTouchListener(Context context, StickyTouchCallback stickyTouchCallback) {
            // onTouch returns the detector's result, so the WebView handles a touch itself only
            // when the detector did not consume it.
            gestureDetector = new GestureDetector(context, new SwipeGestureListener(stickyTouchCallback));
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
            public StickyTouchCallback listener;

            public SwipeGestureListener(StickyTouchCallback stickyTouchCallback) {
                this.listener = stickyTouchCallback;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning false here leaves the down event unconsumed, so the WebView still
                // receives it.
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling closes the message only if it is mostly horizontal, moves more than 30
                // px along X and is faster than 30 along X. For example, x going from 100 to 160
                // with y moving 10 and velocityX 400 gives CLOSE_BY_SWIPE_RIGHT, while x ending at
                // 40 gives CLOSE_BY_SWIPE_LEFT.
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > 30.0F) {
                            if (Math.abs(velocityX) > 30.0F) {
                                if (diffX > 0) {
                                    InAppMessageManager manager = InAppMessageManager.SingletonHolder.INSTANCE;
                                    // If the manager reports the message as not yet shown, only a
                                    // warning is logged, yet the fling is still consumed by
                                    // returning true.
                                    if (!manager.isShown.get()) {
                                        AbxLog.w("inAppMessage is Animating..", true);
                                    } else {
                                        manager.onClose(DismissReason.CLOSE_BY_SWIPE_RIGHT);
                                    }
                                } else {
                                    InAppMessageManager manager = InAppMessageManager.SingletonHolder.INSTANCE;
                                    if (!manager.isShown.get()) {
                                        AbxLog.w("inAppMessage is Animating..", true);
                                    } else {
                                        manager.onClose(DismissReason.CLOSE_BY_SWIPE_LEFT);
                                    }
                                }
                                return true;
                            }
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return false;
            }
        }
    }

    /**
     * Has no methods, so instances passed to SwipeTouchListener carry no behavior.
     */
    public interface StickyTouchCallback {
    }
}
