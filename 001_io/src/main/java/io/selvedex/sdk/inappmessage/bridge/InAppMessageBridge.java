/*
 * Receives JSON command strings from an in-app message's WebView through a JavaScript interface
 * and turns them into SDK actions. invoke reads "method_name" and routes loadComplete to
 * onLoadComplete, loadFail to a LOAD_FAIL close, and onClick to one of five button handlers chosen
 * by "action_type". Each button handler first asks the shared InAppMessageManager singleton to
 * close the message, then opens a URL or stores a "don't show today" record where needed, and
 * finally calls trackAction. trackAction logs an in_app_message_action event through the web
 * controller's data source and informs ActionNotifier listeners. The handlers all read the message
 * and webViewFactory fields set by the constructor.
 */
package io.selvedex.sdk.inappmessage.bridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DismissReason;
import io.selvedex.sdk.domain.model.InAppEventType;
import io.selvedex.sdk.event.ActionNotifier;
import io.selvedex.sdk.helper.SlideAnimationFactory;
import io.selvedex.sdk.inappmessage.InAppLoadCompleteRunnable;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.inappmessage.InAppMessageViewWrapper;
import io.selvedex.sdk.inappmessage.ButtonAction;
import io.selvedex.sdk.inappmessage.ViewWrapperDismissListener;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.ui.inappmessage.InAppMessageRepository;
import io.selvedex.sdk.utils.CommonUtils;

import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Bridge for handling In-App Message actions.
 */

public class InAppMessageBridge {

    /**
     * Repository holding the "don't show today" records; onDontShowMeTodayAndClose asks it whether
     * a record exists and writes through its dbHelper.
     */
    public InAppMessageRepository controller;
    public DfnInAppMessage message;
    public Context context;
    /**
     * Supplies the dialog wrapper, the WebView, the banner layout settings and the data source
     * that trackAction logs through.
     */
    public InAppWebController webViewFactory;

    public InAppMessageBridge(
            Context viewContext,
            InAppMessageRepository controller,
            InAppWebController webViewFactory,
            DfnInAppMessage message) {

        this.context = viewContext;
        this.controller = controller;
        this.webViewFactory = webViewFactory;
        this.message = message;
    }

    /**
     * Called by page script on a thread owned by the WebView, not the main thread, so the display
     * step in onLoadComplete is posted to the WebView instead of run here. Example:
     * {"method_name":"onClick","action_type":"close","action_id":"a1"} ends in onClose("a1", "").
     * A null argument, a missing method_name or an unknown name does nothing.
     */
    @JavascriptInterface
    public void invoke(String arg) {
        AbxLog.d("selvedexBridge:invoke:" + arg, true);
        // Both load handling and trackAction need the factory, so no command is processed without
        // it.
        if (CommonUtils.isNull(webViewFactory)) {
            AbxLog.e("webViewFactory is null", true);
            return;
        }

        if (arg != null) {
            try {
                JSONObject jsonObject = new JSONObject(arg);
                if (jsonObject.has("method_name")) {
                    String clickType;
                    // Empty-string defaults keep a missing action_id or action_arg from becoming
                    // null; onClose then skips tracking for an empty id.
                    String actionId = "";
                    String actionArg = "";
                    String methodName = jsonObject.getString("method_name");
                    switch (methodName) {
                        case "loadComplete":
                            onLoadComplete(webViewFactory);
                            break;

                        case "onClick":
                            // action_type is required for clicks: getString throws when it is
                            // missing, and the outer catch drops the whole message.
                            clickType = jsonObject.getString("action_type");

                            if (jsonObject.has("action_id")) {
                                actionId = jsonObject.getString("action_id");
                            }
                            if (jsonObject.has("action_arg")) {
                                actionArg = jsonObject.getString("action_arg");
                            }

                            try {
                                // URL decoding turns "a%2Fb" into "a/b" and also turns '+' into a
                                // space; if decoding throws, the undecoded text is kept.
                                actionArg = URLDecoder.decode(actionArg, "UTF-8");
                            } catch (Exception e) {
                                AbxLog.e(e, true);
                            }

                            /* In-App Message ACTION TYPE
                             *
                             * 1. close
                             * : close button.
                             *
                             * 2. dont_show_me_today_and_close
                             * : "Do not show for today" + close action.
                             *
                             * 3. deeplink_and_close
                             * : deeplink action + close.
                             *
                             * 4. weblink
                             * : open web link.
                             *
                             * 5. weblink_and_close
                             * : open web link + close.
                             *
                             */
                            switch (clickType) {
                                // An action_type not listed here falls through the switch without
                                // closing or tracking anything.
                                case "close":
                                    onClose(actionId, actionArg);
                                    break;

                                case "dont_show_me_today_and_close":
                                    onDontShowMeTodayAndClose(actionId, actionArg);
                                    break;

                                case "deeplink_and_close":
                                    onDeeplinkAndClose(actionId, actionArg);
                                    break;

                                case "weblink":
                                    onWeblink(actionId, actionArg);
                                    break;

                                case "weblink_and_close":
                                    onWeblinkAndClose(actionId, actionArg);
                                    break;
                            }
                            break;

                        case "loadFail":
                            AbxLog.d("selvedexBridge:loadFail", true);
                            // A load failure only closes through the manager with LOAD_FAIL; no
                            // click event is tracked.
                            InAppMessageManager.SingletonHolder.INSTANCE.onClose(DismissReason.LOAD_FAIL);
                            break;

                    }

                }
            } catch (Exception e) {
                // malformed bridge messages are ignored
            }
        }
    }

    /**
     * In-App Message content view load complete callback.
     *
     * @param webViewFactory InApp Message factory object.
     * @see InAppLoadCompleteRunnable
     */
    public void onLoadComplete(InAppWebController webViewFactory) {
        // Two independent steps: show the dialog if the activity it was built for is still
        // current, then set up the slide-in animation for sticky banners; the second step runs
        // even when the first one closes the view.
        AbxLog.d("selvedexBridge:loadComplete", true);
        AbxLog.d("webViewFactory loadComplete", true);
        InAppMessageViewWrapper viewWrapper = webViewFactory.webViewDialog;
        if (viewWrapper != null) {
            InAppMessageManager manager = InAppMessageManager.SingletonHolder.INSTANCE;
            Activity currentActivity = manager.getActivity();
            // shownActivityRef records the activity the message was opened for; a missing or
            // cleared reference gives null, so the message is closed unless the current activity
            // is also null.
            SoftReference<Activity> activityRef = manager.shownActivityRef;
            Activity targetActivity;
            if (activityRef == null) {
                targetActivity = null;
            } else {
                targetActivity = activityRef.get();
            }
            // Showing over a different activity is refused: the manager records an ON_PAUSE close
            // and the wrapper closes against the original activity.
            if (currentActivity != targetActivity) {
                AbxLog.w("InAppMessageViewWrapper activity is changed.", true);
                manager.handleCloseAction(DismissReason.ON_PAUSE);
                viewWrapper.closeView(targetActivity, true, new ViewWrapperDismissListener(viewWrapper));
            } else {
                try {
                    // With no content view nothing can be shown, so both manager flags are reset
                    // to let a later message start.
                    if (viewWrapper.contentView == null) {
                        AbxLog.w("contentView is null", true);
                        manager.isInProgress.set(false);
                        manager.isShown.set(false);
                    } else {
                        // Hides the keyboard, then posts InAppLoadCompleteRunnable to the
                        // WebView's queue so the display work runs on the UI thread instead of
                        // this bridge thread.
                        viewWrapper.hideKeyboard(targetActivity);
                        ((WebView) viewWrapper.contentView).post(new InAppLoadCompleteRunnable(viewWrapper, targetActivity));
                    }
                } catch (Exception e) {
                    // Any failure clears isInProgress and isShown the same way, so the manager is
                    // not left believing a message is on screen.
                    AbxLog.e("InAppMessageViewWrapper loadComplete failed. ", e, true);
                    InAppMessageManager failedManager = InAppMessageManager.SingletonHolder.INSTANCE;
                    failedManager.isInProgress.set(false);
                    failedManager.isShown.set(false);
                }
            }
        }

        String layoutType = webViewFactory.messageType;
        // Only sticky banners get an animation here, and only when the factory's animated flag is
        // false.
        if (layoutType != null && layoutType.equals("sticky_banner")) {
            InAppWebView webView = webViewFactory.webView;
            boolean isAnimated = webViewFactory.animated;
            String position = webViewFactory.messagePosition;
            if (!isAnimated) {
                try {
                    ((WebView) webView).clearAnimation();
                    Animation animation;
                    // slide in from the edge the banner is attached to
                    if (position != null && position.equals("bottom")) {
                        // The first argument is 1.0F for "bottom" and -1.0F otherwise, so a null
                        // or unknown position is treated like the top edge; both end at 0.0F with
                        // 500L as the duration.
                        animation = SlideAnimationFactory.create(1.0F, 0.0F, 500L, false);
                    } else {
                        animation = SlideAnimationFactory.create(-1.0F, 0.0F, 500L, false);
                    }
                    animation.setAnimationListener(new WebViewAnimationListener(webView));
                    ((WebView) webView).setAnimation(animation);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * In-App Message close action handler. <br>
     * If {@code actionId} is not empty, this method send them to server.
     *
     * @param actionId Close action id.
     * @param arg      Representative value of close action.
     */
    public void onClose(String actionId, String arg) {
        // Closes first and tracks after; unlike the other click handlers, a close with an empty
        // action_id is reported neither to the server nor to ActionNotifier.
        AbxLog.d("selvedexBridge:close/" + actionId + "/" + arg, true);
        InAppMessageManager.SingletonHolder.INSTANCE.onClose(DismissReason.ON_CLICK_FROM_CLOSE_BUTTON);

        if (!CommonUtils.isNullOrEmpty(actionId)) {
            trackAction(actionId, ButtonAction.CLOSE, arg);
        }
    }

    /**
     * In-App Message open deeplink action handler. <br>
     * This method send them to server.
     *
     * @param actionId Deeplink action id.
     * @param arg      Representative value of deeplink action.
     */
    public void onDeeplinkAndClose(String actionId, String arg) {
        AbxLog.d("selvedexBridge:deeplink_and_close/" + actionId + "/" + arg, true);
        InAppMessageManager.SingletonHolder.INSTANCE.onClose(DismissReason.OPEN_DEEPLINK_AND_CLOSE);

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
        // FLAG_ACTIVITY_NEW_TASK is required because context need not be an Activity when
        // startActivity is called from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A URL that no installed app can handle is only logged; tracking below still runs.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AbxLog.d("selvedexBridge: ActivityNotFoundException, button action url was " + arg, true);
        }

        // Tracked even when the link could not be opened, and even when the action id is empty.
        trackAction(actionId, ButtonAction.DEEPLINK_AND_CLOSE, arg);
    }

    /**
     * In-App Message open web link + close action handler. <br>
     * This method send them to server.
     *
     * @param actionId Web Link + close action id.
     * @param arg      Representative value of web link + close action.
     */
    public void onWeblinkAndClose(String actionId, String arg) {
        AbxLog.d("selvedexBridge:weblink_and_close/" + actionId + "/" + arg, true);
        // Uses the same dismiss reason as deeplink_and_close; only the ButtonAction passed to
        // trackAction tells the two apart.
        InAppMessageManager.SingletonHolder.INSTANCE.onClose(DismissReason.OPEN_DEEPLINK_AND_CLOSE);

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AbxLog.d("selvedexBridge: ActivityNotFoundException, button action url was " + arg, true);
        }

        trackAction(actionId, ButtonAction.WEBLINK_AND_CLOSE, arg);
    }

    /**
     * In-App Message open web link action handler. <br>
     * This method send them to server.
     *
     * @param actionId WebLink action id.
     * @param arg      Representative value of web link action.
     */
    public void onWeblink(String actionId, String arg) {
        AbxLog.d("selvedexBridge:weblink/" + actionId + "/" + arg, true);
        // Calls the manager's onClose with OPEN_DEEPLINK; the close flag that trackAction computes
        // for ActionNotifier is still false for WEBLINK.
        InAppMessageManager.SingletonHolder.INSTANCE.onClose(DismissReason.OPEN_DEEPLINK);

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AbxLog.d("selvedexBridge: ActivityNotFoundException, button action url was " + arg, true);
        }

        trackAction(actionId, ButtonAction.WEBLINK, arg);
    }

    /**
     * In-App Message "don't show me today" + close action handler.
     * This method send them to server.<br>
     * The current day and time are stored as unavailable for the campaign.
     *
     * @param actionId "Don't show me today" + close action id.
     * @param arg      Representative value of "Don't show me today" + close action.
     */
    public void onDontShowMeTodayAndClose(String actionId, String arg) {
        AbxLog.d("selvedexBridge:dont_show_me_today_and_close/" + actionId + "/" + arg, true);

        // "EE" with Locale.ENGLISH yields the short English weekday name, such as "Tue", whatever
        // the device language.
        SimpleDateFormat format = new SimpleDateFormat("EE", Locale.ENGLISH);
        TimeZone timeZone = TimeZone.getDefault();
        // UTC milliseconds shifted by the zone's standard offset, e.g. UTC+9 adds 32,400,000 ms;
        // getRawOffset leaves daylight saving out. The weekday below is formatted from the
        // unshifted time, which SimpleDateFormat renders in the default zone.
        long timestamp = System.currentTimeMillis() + timeZone.getRawOffset();
        String unavailableDay = format.format(System.currentTimeMillis());

        String campaignId = message.getCampaignId();
        String identifierType = message.identifierType;
        String userId = SelveDexRm.getUserId();
        long endDateTime = message.endDateTime;
        // An existing record for this campaign (and user) is overwritten with the new day and
        // time; otherwise a new record is inserted along with the campaign's end time.
        if (controller.isUnavailableInfoExist(campaignId, identifierType, userId)) {
            SQLiteDatabase db = ((SQLiteOpenHelper) controller.dbHelper).getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("UnavailableDay", unavailableDay);
            contentValues.put("UnavailableTime", timestamp);

            String whereClause = "CampaignId= ? ";
            String[] whereArgs = {campaignId};

            // For user_id campaigns with a known user, the match is narrowed to that user's row so
            // each user keeps a separate record; otherwise rows are matched by campaign alone.
            if (identifierType.equals("user_id") && !CommonUtils.isNullOrEmpty(userId)) {
                contentValues.put("UnavailableUserId", userId);
                whereClause = "CampaignId= ? AND UnavailableUserId = ?";
                whereArgs = new String[]{campaignId, userId};
            }

            // CONFLICT_REPLACE makes SQLite replace a row that would break a unique constraint
            // instead of failing the update.
            db.updateWithOnConflict("UnAvailableTimeTable", contentValues, whereClause, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            controller.insertUnavailableTime(campaignId, identifierType, userId, endDateTime);
        }

        // Closes with the same dismiss reason as the plain close button; only the ButtonAction
        // tracked below differs.
        InAppMessageManager.SingletonHolder.INSTANCE.onClose(DismissReason.ON_CLICK_FROM_CLOSE_BUTTON);
        trackAction(actionId, ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE, arg);
    }

    /**
     * Starts from the message's growthEventParam JSON, or an empty map if reading it fails, then
     * sets action id and event type "click". Example: {"abx:gf:campaign_id":"c9"} with actionId
     * "b2" keeps c9 and adds action_id b2 and event_type click. The result is converted with
     * FixType.PREFIX and logged with "abx" and "in_app_message_action" as the first two
     * TrackedEvent arguments.
     */
    public final void trackAction(String actionId, ButtonAction buttonType, String actionValue) {
        Map<String, Object> map = new HashMap<>();

        try {
            map = CommonUtils.getMapFromJSONObject(message.growthEventParam.getJson());
        } catch (Exception e) {
        }
        // A campaign id already in the growth parameters takes precedence over
        // message.getCampaignId().
        if (!map.containsKey("abx:gf:campaign_id")) {
            map.put("abx:gf:campaign_id", message.getCampaignId());
        }
        map.put("abx:gf:action_id", actionId);
        InAppEventType eventType = InAppEventType.CLICK;
        map.put("abx:gf:event_type", "click");

        ((SdkController) webViewFactory.dataSource).logEvent(new TrackedEvent(
                "abx",
                "in_app_message_action",
                CommonUtils.parseValueWithDataType(map, CommonUtils.FixType.PREFIX),
                0L,
                0L
        ));

        // The last argument is true for the four closing actions and false for WEBLINK or any
        // other button type.
        ActionNotifier.InstanceHolder.INSTANCE.notifyAction(
                actionId,
                buttonType.value,
                actionValue,
                ButtonAction.CLOSE.equals(buttonType)
                        || ButtonAction.DEEPLINK_AND_CLOSE.equals(buttonType)
                        || ButtonAction.WEBLINK_AND_CLOSE.equals(buttonType)
                        || ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.equals(buttonType)
        );
    }
}
