/*
 * Places an in-app message's web view over an activity and removes it again, keeping the
 * InAppMessageManager singleton's isInProgress and isShown flags in step. show records the focused
 * view and waits for the parent to be laid out if needed. addViewToParent then attaches the view
 * hidden and loads an HTML shell into it, and InAppLoadCompleteRunnable later makes it visible.
 * closeView removes the view on the UI thread, restores focus and possibly the keyboard, destroys
 * the web view and clears manager state.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DismissReason;
import io.selvedex.sdk.helper.DisplayUtils;
import io.selvedex.sdk.inappmessage.bridge.InAppWebView;
import io.selvedex.sdk.utils.CommonUtils;

public class InAppMessageViewWrapper {
    public final DfnInAppMessage message;
    public final InAppMessageViewListener listener;
    /**
     * show captures this from the activity's current focus; closeView returns focus to it and
     * hideKeyboard uses its window token.
     */
    public View previouslyFocusedView = null;
    /**
     * show sets this before any checks; InAppLoadCompleteRunnable casts it to WebViewLoadCallback
     * to decide whether to send the impression.
     */
    public InAppMessageMarker displayOrigin;
    /**
     * The message's web view. finishView destroys it and sets it to null, so the callbacks here
     * check it for null before use.
     */
    public InAppWebView contentView;

    public InAppMessageViewWrapper(DfnInAppMessage inAppMessage, InAppMessageViewListener listener) {
        this.message = inAppMessage;
        this.listener = listener;
    }

    /**
     * Attaches the view to parentViewGroup hidden and, on a later UI pass, loads the message HTML
     * into contentView. Every early exit clears isInProgress; exits inside the posted step also
     * clear isShown.
     */
    public final void addViewToParent(final Activity activity,
                                   final ViewGroup parentViewGroup,
                                   final View view,
                                   final DfnInAppMessage inAppMessage,
                                   final String walId) {
        AbxLog.d("adding inAppMessageView to parentViewGroup", true);
        try {
            // The view is removed from the target first and then from any other parent, so it is
            // never added twice. If it still has a parent afterwards, the load is abandoned.
            parentViewGroup.removeView(view);

            if (CommonUtils.notNull(view.getParent())) {
                AbxLog.d("view's parent is removed. because view already has a parent.", true);
                ((ViewGroup)view.getParent()).removeView((ViewGroup)view);
            }

            // 이미 view에 이미 parent가 있으면 여기서 끝낸다.
            if (CommonUtils.notNull(view.getParent())) {
                AbxLog.d("view already has a parent", true);
                InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(false);
                return;
            }

            InAppMessageManager instance = InAppMessageManager.SingletonHolder.INSTANCE;
            // 메시지가 이미 표시되었다면 여기서 로드를 종료한다.
            if (instance.isShown.get()) {
                AbxLog.d("InAppMessage is already shown", true);
                instance.isInProgress.set(false);
                return;
            }

            // The view is added INVISIBLE so the page can load unseen; InAppLoadCompleteRunnable
            // sets it VISIBLE.
            view.setVisibility(View.INVISIBLE);
            parentViewGroup.addView(view, getLayoutParams(activity));

            // The posted step runs later on the UI thread, possibly after a close or finishView
            // has run, which is why it rechecks its inputs before loading.
            parentViewGroup.post(new Runnable() {
                @Override
                public void run() {

                    if (CommonUtils.isNull(view)) {
                        AbxLog.d("InAppMessage view is null", true);
                        InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(false);
                        InAppMessageManager.SingletonHolder.INSTANCE.isShown.set(false);
                        return;
                    }

                    if (CommonUtils.isNull(parentViewGroup)) {
                        AbxLog.d("parentViewGroup is null", true);
                        InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(false);
                        InAppMessageManager.SingletonHolder.INSTANCE.isShown.set(false);
                        return;
                    }

                    if (CommonUtils.isNull(activity)) {
                        AbxLog.d("activity is null", true);
                        InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(false);
                        InAppMessageManager.SingletonHolder.INSTANCE.isShown.set(false);
                        return;
                    }

                    // contentView is read from the field, not captured, so a finishView between
                    // the post and this run leaves it null and stops the load here.
                    if (CommonUtils.isNull(contentView)) {
                        AbxLog.d("contentView is null", true);
                        InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(false);
                        InAppMessageManager.SingletonHolder.INSTANCE.isShown.set(false);
                        return;
                    }

                    AbxLog.d("add view: " + view +
                            "\nfrom parent: " + parentViewGroup +
                            "\n" + activity, true);

                    // With a custom parent view on API 21 or later, the view is raised to a Z of
                    // 24 so it draws above the parent's other children.
                    if (SelveDexRm.customInAppMessageParentView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        view.setZ(24.0F);
                    }

                    view.invalidate();

                    // Asks the parent to reapply window insets: requestApplyInsets from API 20,
                    // requestFitSystemWindows on API 16 to 19, and nothing below that.
                    int currentVersion = Build.VERSION.SDK_INT;
                    if (currentVersion >= Build.VERSION_CODES.KITKAT_WATCH) {
                        parentViewGroup.requestApplyInsets();
                    } else if (currentVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                        parentViewGroup.requestFitSystemWindows();
                    }

                    // The insets listener, which wraps an empty InsetsCallback, is installed only
                    // from API 21.
                    InsetsCallback cn = new InsetsCallback() {};
                    if (currentVersion >= Build.VERSION_CODES.LOLLIPOP) {
                        parentViewGroup.setOnApplyWindowInsetsListener(new InAppMessageInsetsListener(cn));
                    }

                    view.requestLayout();

                    // The page is a fixed HTML shell whose only script is loaded from walId and
                    // which holds a root div. It is loaded with no base URL and no history URL,
                    // encoded as UTF-8.
                    final String html = String.format("<!DOCTYPE html>\n" +
                            "<html lang=\"en\"><head>\n" +
                            "  <meta charset=\"UTF-8\">\n" +
                            "  <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                            "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n" +
                            "  <script type=\"text/javascript\" src=\"%s\"></script>\n" +
                            "</head>" +
                            "<body><div id='dfn-in-app-message-root'></body></html>", walId);
                    ((WebView) contentView).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                }
            });
        } catch (Exception e) {
            // A failure while attaching clears only isInProgress; isShown keeps its value.
            AbxLog.e("addInAppMessageViewToViewGroup failed. ", e, true);
            InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(false);
        }
    }

    /**
     * Full-screen MATCH_PARENT params are the default. They are returned unchanged when the
     * message or its type is null, and for every type other than sticky_banner.
     */
    public final ViewGroup.LayoutParams getLayoutParams(Activity activity) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        if (CommonUtils.isNull(message)) {
            AbxLog.d("getLayoutParams inAppMessage is null", true);
            return layoutParams;
        }

        if (CommonUtils.isNull(message.getType())) {
            AbxLog.d("getLayoutParams inAppMessageType is null", true);
            return layoutParams;
        }

        if ("sticky_banner".equals(message.getType())) {
            // A sticky banner is 98dp tall and full width, with 8dp side and top margins. Its
            // CENTER_HORIZONTAL gravity is replaced by TOP before the position is read.
            layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) DisplayUtils.dpToPx(activity, 98f));
            ((FrameLayout.LayoutParams)layoutParams).gravity = Gravity.CENTER_HORIZONTAL;
            ((FrameLayout.LayoutParams)layoutParams).rightMargin = (int) DisplayUtils.dpToPx(activity, 8f);
            ((FrameLayout.LayoutParams)layoutParams).leftMargin = (int) DisplayUtils.dpToPx(activity, 8f);
            ((FrameLayout.LayoutParams)layoutParams).topMargin = (int) DisplayUtils.dpToPx(activity, 8f);
            ((FrameLayout.LayoutParams)layoutParams).gravity = Gravity.TOP;

            // A non-empty position picks the edge: "top" gives TOP, and any other value, such as
            // "bottom", gives BOTTOM. A null or empty position keeps TOP.
            String stickyBannerAlign = message.getPosition();
            if (!CommonUtils.isNullOrEmpty(stickyBannerAlign)) {
                if (stickyBannerAlign.equals("top")) {
                    layoutParams.gravity = Gravity.TOP;
                } else {
                    layoutParams.gravity = Gravity.BOTTOM;
                }
                AbxLog.d("getLayoutParams inAppMessageType stickyBannerAlign : " + stickyBannerAlign, true);
            }
        }

        return layoutParams;
    }

    /**
     * A custom parent view set on SelveDexRm takes priority over the activity. Otherwise the
     * activity window's content view is used, and null comes back when the window or decor view is
     * missing.
     */
    public final ViewGroup getParentViewGroup(final Activity activity) {
        if (SelveDexRm.customInAppMessageParentView != null) {
            AbxLog.d("using customInAppMessageViewGroup.", true);
            return SelveDexRm.customInAppMessageParentView;
        }
        Window parentWindow = activity.getWindow();
        if (CommonUtils.isNull(parentWindow)) {
            AbxLog.d("parentWindow is null", true);
            return null;
        }

        View parentDecorView = parentWindow.getDecorView();
        if (CommonUtils.isNull(parentDecorView)) {
            AbxLog.d("parentDecorView is null", true);
            return null;
        }

        return (ViewGroup)parentDecorView.findViewById(android.R.id.content);
    }

    /**
     * Helper to remove inAppMessageView from its parent.
     *
     * @param activity              the activity to close the in-app on.
     * @param inAppMessageView      the view of in-app. It will be removed from its parent
     * @return                      true if the in-app message view was successfully removed from its parent.
     */
    public final boolean removeViewFromParent(final Activity activity, final View inAppMessageView) {
        if (CommonUtils.isNull(activity)) {
            AbxLog.d("activity is null", true);
            return false;
        }

        if (CommonUtils.isNull(inAppMessageView)) {
            AbxLog.d("view is null", true);
            return false;
        }

        // The parent is found the same way show found it, through getParentViewGroup.
        ViewGroup parentView = getParentViewGroup(activity);

        if (CommonUtils.isNull(parentView)) {
            AbxLog.d("parentView is null", true);
            return false;
        }

        try {
            parentView.removeView(inAppMessageView);
            AbxLog.d("Removed view: " + inAppMessageView +
                    "\nfrom parent: " + parentView +
                    "\n" + activity, true);
            // Returns true whenever removeView does not throw; only an IllegalStateException is
            // caught and turned into false.
            return true;
        } catch (IllegalStateException e) {
            AbxLog.e(e, true);
            return false;
        }
    }

    /**
     *
     * @param view 포커스를 얻고자 하는 뷰
     */
    public final void focusView(View view) {
        // Makes the view focusable in touch mode before requesting focus; any exception is logged
        // and swallowed.
        try {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        } catch (Exception e) {
            AbxLog.e("Caught exception while setting view " +
                    "to focusable in touch mode and requesting focus.", e, true);
        }
    }

    /*
     * Hides the keyboard.
     */
    public final void hideKeyboard(final Activity activity) {

        // Does nothing when there is no recorded focused view, no activity, or the message is a
        // sticky banner.
        if (CommonUtils.isNull(previouslyFocusedView)) {
            return;
        }

        if (CommonUtils.isNull(activity)) {
            return;
        }

        if (message.getType().equals("sticky_banner"))
            return;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (CommonUtils.isNull(imm)) {
            return;
        }

        // The receiver acts only when the input method reports the keyboard hidden, whether just
        // hidden or already hidden; other result codes are ignored.
        ResultReceiver resultReceiver = new ResultReceiver(null) {
            @Override
            public void onReceiveResult(int resultCode, Bundle data) {
                super.onReceiveResult(resultCode, data);
                switch (resultCode) {
                    case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
                    case InputMethodManager.RESULT_HIDDEN:
                        // 키보드가 숨겨진 상태이면 메시지를 닫고 다시 표시한다.
                        InAppMessageManager inAppMessageManager = InAppMessageManager.SingletonHolder.INSTANCE;
                        // isLoaded is set before closing. Because the closeView below keeps the
                        // keyboard hidden, it leaves isLoaded set rather than reopening the
                        // keyboard and clearing it.
                        inAppMessageManager.isLoaded.set(true);
                        AbxLog.w("InAppMessageViewWrapper Since the user was using the keypad, I redraw the screen.",true);

                        // The manager handles the close as an ON_PAUSE dismissal before the view
                        // itself is removed.
                        inAppMessageManager.handleCloseAction(DismissReason.ON_PAUSE);


                        closeView(activity, true, new ViewWrapperDismissListener() {
                            @Override
                            public void onDismiss() {
                                InAppMessageManager instance = InAppMessageManager.SingletonHolder.INSTANCE;
                                // Runs only after closeView's removal succeeds, and shows the
                                // manager's pending message again.
                                instance.show(instance.getPendingMessage(), null, true);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        };
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED; the outcome
        // arrives through resultReceiver.
        imm.hideSoftInputFromWindow(previouslyFocusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, resultReceiver);
    }

    /**
     * Starts display of the message: it records displayOrigin and the focused view, finds the
     * parent, and attaches contentView either now or after the parent's first layout. A null
     * contentView or parent ends the attempt with isInProgress cleared.
     */
    public void show(final Activity activity, final DfnInAppMessage inAppMessage, final String walId, InAppMessageMarker displayOrigin) {
        this.displayOrigin = displayOrigin;
        if (CommonUtils.isNull(contentView)) {
            AbxLog.d("view is null", true);
            InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(false);
            return;
        }

        final ViewGroup parentViewGroup = getParentViewGroup(activity);

        if (CommonUtils.isNull(parentViewGroup)) {
            AbxLog.d("parentViewGroup is null", true);
            InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(false);
            return;
        }

        AbxLog.d("parentViewGroup : " + parentViewGroup.getChildCount(), true);

        previouslyFocusedView = activity.getCurrentFocus();
        // A height of 0 means the parent has not been laid out yet, so attaching waits for the
        // next global layout pass.
        if (parentViewGroup.getHeight() == 0) {
            final ViewTreeObserver observer = parentViewGroup.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if (CommonUtils.isNull(parentViewGroup)) {
                            AbxLog.d("parentViewGroup is null", true);
                            InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(false);
                            return;
                        }

                        if (CommonUtils.isNull(contentView)) {
                            AbxLog.d("contentView is null", true);
                            InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(false);
                            return;
                        }

                        AbxLog.d("Detected root view height of " + parentViewGroup.getHeight() + " in onGlobalLayout", true);

                        parentViewGroup.removeView(contentView);
                        addViewToParent(activity, parentViewGroup, contentView, inAppMessage, walId);
                        // The listener removes itself after its first call, so the view is
                        // attached once per show. removeOnGlobalLayoutListener needs API 16; older
                        // versions use the deprecated name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            parentViewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            parentViewGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
        } else {
            AbxLog.d("Detected root view height of " + parentViewGroup.getHeight() + " in normal", true);
            // The parent already has a height, so the view is attached at once.
            addViewToParent(activity, parentViewGroup, contentView, inAppMessage, walId);
        }
    }

    /**
     * Removes the message view and ends the display. isKeepKeyboardHidden stops the keyboard from
     * being reopened on the restored focus, and eventListener is called when the close completes.
     */
    public void closeView(final Activity activity,
                          final boolean isKeepKeyboardHidden,
                          final ViewWrapperDismissListener eventListener) {
        AbxLog.d("closeInAppMessageView", true);

        // With no activity or no contentView, nothing is removed: isInProgress is cleared and the
        // listener is called at once on the calling thread.
        if (CommonUtils.isNull(activity)) {
            AbxLog.d("activity is null", true);
            InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(false);

            if (CommonUtils.notNull(eventListener)) {
                eventListener.onDismiss();
            }
            return;
        }

        if (CommonUtils.isNull(contentView)) {
            AbxLog.d("view is null", true);
            InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(false);

            if (CommonUtils.notNull(eventListener)) {
                eventListener.onDismiss();
            }
            return;
        }

        // UI 구성을 변경하려면 Activity의 메인 쓰레드를 사용해야 한다.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Everything below runs only when removal succeeds. If it fails, the web view is
                // not destroyed, the flags keep their values and eventListener is not called.
                if (removeViewFromParent(activity, contentView)) {
                    // Focus goes back to the view that had it when show ran, if there was one.
                    if (CommonUtils.notNull(previouslyFocusedView)) {
                        AbxLog.d("Returning focus to previouslyFocusedView. View: " + previouslyFocusedView, true);
                        previouslyFocusedView.requestFocus();

                        InAppMessageManager instance = InAppMessageManager.SingletonHolder.INSTANCE;

                        // 로드 되었는지 여부와 키보드를 보일것 인지.
                        if (instance.isLoaded.get() && !isKeepKeyboardHidden) {
                            // 키보드를 열어준다.
                            InputMethodManager imm;
                            // The keyboard is reopened only when isLoaded is set and the caller
                            // did not ask to keep it hidden. isLoaded is then cleared, so the
                            // keyboard reopens at most once per time it is set.
                            if (!CommonUtils.isNull(activity) &&
                                    !CommonUtils.isNull(imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))) {
                                imm.showSoftInput(previouslyFocusedView, InputMethodManager.SHOW_IMPLICIT);
                            }
                            // 다시 로드 초기화를 해준다.
                            instance.isLoaded.set(false);
                        }
                    }

                    // finishView destroys the web view and clears isShown and isInProgress, after
                    // the view has left the hierarchy.
                    finishView();

                    InAppMessageManager.SingletonHolder.INSTANCE.clearViewFactory();

                    // Leaves the manager holding no shownActivityRef after a close.
                    if( CommonUtils.notNull(InAppMessageManager.SingletonHolder.INSTANCE.shownActivityRef)){
                        InAppMessageManager.SingletonHolder.INSTANCE.shownActivityRef.clear();
                        InAppMessageManager.SingletonHolder.INSTANCE.shownActivityRef = null;
                    }

                    // The listener runs last, after all manager state is reset, so a callback such
                    // as hideKeyboard's re-show sees a cleared manager.
                    if (CommonUtils.notNull(eventListener)) {
                        eventListener.onDismiss();
                    }
                }
            }
        });
    }

    /**
     * Tears down the web view in order: JavaScript off, blank page, children removed, then
     * destroy. The field is nulled afterwards because a destroyed WebView must not be used.
     */
    private void finishView() {
        AbxLog.d("InAppMessageViewWrapper finishView", true);

        if (this.contentView != null) {
            this.contentView.getSettings().setJavaScriptEnabled(false);

            this.contentView.loadUrl("about:blank");
            this.contentView.removeAllViews();
            this.contentView.destroy();
            this.contentView = null;
        }

        // The flags are reset even when contentView was already null.
        InAppMessageManager.SingletonHolder.INSTANCE.isShown.set(false);
        InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(false);
    }
}
