/*
 * Handles push broadcasts: it rejects intents without an action or extras, devices below API 16
 * and a disabled push controller, maps the action string to a PushAction, and checks the extras
 * with hasRequiredData. Click actions notify the listeners registered on the PushController
 * singleton; a remote click also logs an open_push event, and a local click hands the parsed JSON
 * to handleLocalPushClick. Receive actions decide visibility from the foreground flag and the
 * payload, then submit a PushNotificationTask and, for remote pushes, the raw abx:gf:fcm string to
 * the SdkController. The click path reads pushSettings.appContext, which the receive path
 * overwrites with the incoming context.
 */
package com.igaworks.v2.core.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.igaworks.v2.core.result.OnRemotePushClickResult;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.PushBridge;
import io.selvedex.sdk.controller.PushNotificationTask;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.push.PushController;
import io.selvedex.sdk.push2.RemotePushModel;
import io.selvedex.sdk.push3.PushUtils;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Andoid 기기에서 FCM 수신을 통해 푸시에 대한 data 형태로 받게 되었을 때, notification 형태로 화면에 출력하는 역할을 해주는 class.<br>
 *     데이터를 확인하는 작업을 하고 PushNotificationTask를 생성하여<br>
 *         백그라운드에서 푸시 노티피케이션을 처리하도록 요청하는 역할을 함.
 *
 */
public class AbxPushReceiver   extends BroadcastReceiver {
    @Override
    public void onReceive(Context incomingContext, Intent intent) {
        // A null intent or an empty action ends the call before anything else is read, because the
        // action string alone decides the branch below.
        if (intent == null) {
            AbxLog.w("intent is null", false);
            return;
        } else if(CommonUtils.isNullOrEmpty( intent.getAction() )) {
            AbxLog.w("intent action is empty", false);
            return;
        }
        // Every field the later checks read comes from the extras, so an empty bundle is dropped
        // here rather than reaching hasRequiredData.
        Bundle extras = intent.getExtras();
        if(CommonUtils.isNullOrEmpty( extras )) {
            AbxLog.w("extras is empty", false);
            return;
        }

        AbxLog.d("AbxPushReceiver onReceive() " + intent.toString(), false);

        // check android SDK version
        int SDKVersion = Build.VERSION.SDK_INT;
        // Devices below API level 16 are logged as an error and ignored; when PushController
        // reports push disabled, the broadcast is dropped without any log.
        if (SDKVersion < 16) {
            AbxLog.e("App Version is " + SDKVersion + ". Should Be higher than " + 16, true);
            return;
        } else if(!PushController.getInstance().isPushEnabled()) {
            return;
        }

        // map intent action to push action
        PushAction pushAction;
        // Two platform receive actions both map to REMOTE_PUSH_RECEIVE; any action not listed
        // becomes NONE and is rejected just below.
        String action = intent.getAction();
        if(action.equals("com.igaworks.v2.core.pushServiceImplement.LOCAL_PUSH_OPEN_CLICKED")) {
            pushAction =  PushAction.LOCAL_PUSH_CLICK;
        } else if(action.equals("com.igaworks.v2.core.pushServiceImplement.REMOTE_PUSH_OPEN_CLICKED")) {
            pushAction =  PushAction.REMOTE_PUSH_CLICK;
        } else if(action.equals("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE")) {
            pushAction =  PushAction.LOCAL_PUSH_RECEIVE;
        } else if(action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            pushAction =  PushAction.REMOTE_PUSH_RECEIVE;
        } else if(action.equals("com.google.android.fcm.intent.RECEIVE")) {
            pushAction =  PushAction.REMOTE_PUSH_RECEIVE;
        } else {
            pushAction =  PushAction.NONE;
        }

        if(pushAction == PushAction.NONE) {
            AbxLog.w("Doesn't match in AbxPushReceiver's actions", false);
            return;
        } else if (!hasRequiredData(pushAction, extras)) {
            AbxLog.w("push data is not available", false);
            return;
        }

        if (pushAction == PushAction.LOCAL_PUSH_CLICK ||
                pushAction == PushAction.REMOTE_PUSH_CLICK) {
            // The click path uses the context stored on the shared pushSettings, which the receive
            // path replaces with its own incoming context each time it submits a notification
            // task.
            Context context = PushController.getInstance().pushSettings.appContext;
            Bundle data = intent.getExtras();
            // The raw action string is compared again here; it selects the same branch as the
            // REMOTE_PUSH_CLICK and LOCAL_PUSH_CLICK values mapped above.
            if (intent.getAction().equals("com.igaworks.v2.core.pushServiceImplement.REMOTE_PUSH_OPEN_CLICKED")) {
                AbxLog.d("Start open-push tracking", true);

                RemotePushModel model
                        = new RemotePushModel(context, data);

                // Only non-empty deeplink fields are added, so when neither is set the touch
                // listener receives the string {}.
                JSONObject dataForDeeplink = new JSONObject();
                try {
                    if(!CommonUtils.isNullOrEmpty(model.deeplinkUrl)) {
                        dataForDeeplink.put("deep_link_url", model.deeplinkUrl);
                    }
                    if(!CommonUtils.isNullOrEmpty(model.deeplinkJson)) {
                        dataForDeeplink.put("deep_link_json", model.deeplinkJson);
                    }
                } catch (JSONException je) {
                    AbxLog.w("parsing error", false);
                }

                // Without the tracking parameters, neither listener fires and no open_push event
                // is logged.
                if (model.isOpenPushEventParamAvailable() == false) {
                    AbxLog.w("Selvedex push tracking parameters don't exist!", false);
                } else {
                    // trigger onRemotePushTouchListener when remote push is opened
                    PushController.RemotePushListener messageListener = PushController.getInstance().remotePushTouchListener;

                    // Each listener is optional; a missing one is only logged, and the other
                    // listener and the event still run.
                    if ((null == messageListener)) {
                        AbxLog.w("RemotePushMessageListener is null", false);
                    } else {
                        messageListener.onTouchRemotePush(dataForDeeplink.toString());
                    }

                    if (CommonUtils.isNull(PushController.getInstance().remotePushClickListener)) {
                        AbxLog.w("onRemotePushClickListener is null", false);
                    } else {
                        PushController.getInstance().remotePushClickListener.onClick(new OnRemotePushClickResult(context, model));
                    }

                    // send open_push event
                    PushController pushController = PushController.getInstance();
                    JSONObject openPushEventParam = model.toOpenPushEventParamJson();
                    PushBridge pushSettings = pushController.pushSettings;
                    // The listeners above fire regardless of this flag. Only the open_push event
                    // depends on event tracking being enabled, that is the SDK not being disabled.
                    if (!pushSettings.isSdkUnavailable()) {
                        // The open_push parameters pass through parseValueWithDataType in PREFIX
                        // mode and are turned into a map before the event goes to the
                        // SdkController; both trailing long arguments are zero.
                        TrackedEvent openPushEvent = new TrackedEvent("abx", "open_push",
                                CommonUtils.getMapFromJSONObject(CommonUtils.parseValueWithDataType(openPushEventParam,
                                        CommonUtils.FixType.PREFIX)), 0L, 0L);
                        ((SdkController) pushSettings.controller).logEvent(openPushEvent);
                    }
                }
            } else if (intent.getAction().equals("com.igaworks.v2.core.pushServiceImplement.LOCAL_PUSH_OPEN_CLICKED")) {
                // Big Push message
                if (data.getString("bigPushProperties") != null) {
                    // The big-text branch is tested first, so when both property strings exist
                    // only bigPushProperties is used.
                    String pushMsg = data.getString("bigPushProperties");
                    // The touch listener gets the raw string before parsing, so it is called even
                    // when the string is not valid JSON.
                    PushController.LocalPushListener messageListener = PushController.getInstance().localPushTouchListener;
                    if ((null == messageListener)) {
                        AbxLog.w("LocalPushMessageListener is null", false);
                    } else {
                        messageListener.onTouchLocalPush(pushMsg);
                    }
                    // If parsing fails, this empty object is what handleLocalPushClick receives.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject = new JSONObject(pushMsg);
                    } catch (JSONException je) {
                        AbxLog.w(je, true);
                    }
                    PushController.getInstance().handleLocalPushClick(context, jsonObject);

                    // Big Picture Push message
                } else if (data.getString("bigPictureProperties") != null) {
                    // Same steps as the big-text branch, using bigPictureProperties instead.
                    String pushMsg = data.getString("bigPictureProperties");
                    PushController.LocalPushListener messageListener = PushController.getInstance().localPushTouchListener;
                    if ((null == messageListener)) {
                        AbxLog.w("LocalPushMessageListener is null", false);
                    } else {
                        messageListener.onTouchLocalPush(pushMsg);
                    }
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject = new JSONObject(pushMsg);
                    } catch (JSONException je) {
                        AbxLog.w(je, true);
                    }
                    PushController.getInstance().handleLocalPushClick(context, jsonObject);
                } else {
                    // A local click with neither property string produces only a debug log.
                    AbxLog.d("ERROR :: can't call back local push msg ", true);
                }
            } else {
                AbxLog.d("Doesn't match with selvedex push open action", true);
            }
        } else if (pushAction == PushAction.LOCAL_PUSH_RECEIVE ||
                pushAction == PushAction.REMOTE_PUSH_RECEIVE) {

            // 포그라운드 상태에서는 alwaysIsShown / gen_while_run 값에 따라 노출 여부를 결정
            int isShown = 1;
            // Visibility starts at 1 and is reconsidered only while the app is in the foreground;
            // in the background each receive goes on to the availability check.
            if (PushController.getInstance().pushSettings.component.getEventListeners().isForeground.get()) {
                if (pushAction == PushAction.LOCAL_PUSH_RECEIVE) {
                    // A local push is shown in the foreground unless its extras set alwaysIsShown
                    // to false; a missing key counts as true.
                    isShown = extras.getBoolean("alwaysIsShown", true) ? 1 : 0;
                } else if (pushAction == PushAction.REMOTE_PUSH_RECEIVE) {
                    String additionalPushData = extras.getString("abx:gf:fcm");
                    try {
                        JSONObject jAdditionalPushJson = new JSONObject(additionalPushData);
                        // gen_while_run overrides visibility only when the key exists, passes
                        // PushUtils.hasValue and holds a JSON boolean; a string such as "false"
                        // leaves isShown at 1.
                        if (jAdditionalPushJson.has("gen_while_run") &&
                                PushUtils.hasValue(jAdditionalPushJson, "gen_while_run") &&
                                (((jAdditionalPushJson.get("gen_while_run") instanceof Boolean))))
                            isShown = jAdditionalPushJson.getBoolean("gen_while_run") ? 1 : 0;
                    } catch (Exception e) {
                        // A payload that cannot be parsed hides the push rather than showing it.
                        AbxLog.w(e, true);
                        isShown = 0;
                    }
                }
            }
            // The log names alwaysIsShown, but a remote push hidden by gen_while_run or by a parse
            // failure also lands here.
            if (isShown == 0) {
                AbxLog.w("push can't show when foreground state because alwaysIsShown value is false", false);
            } else if (isPushAvailable(pushAction, extras) == false) {
                PushBridge syncCI = PushController.getInstance().pushSettings;
                // The incoming context is stored on the shared pushSettings before the task is
                // built, and later click handling reads it from there.
                syncCI.appContext = incomingContext;
                PushNotificationTask task = new PushNotificationTask(syncCI, incomingContext, intent);
                SdkController sdkController
                        = (SdkController) syncCI.controller;
                // The notification work is handed to the SdkController under
                // RUN_IN_BACKGROUND_WITHOUT_ORDER instead of being done inside onReceive.
                sdkController.submit(SdkController.Command.RUN_IN_BACKGROUND_WITHOUT_ORDER, task);

                if (pushAction == PushAction.REMOTE_PUSH_RECEIVE) {
                    String dfnPushData = extras.getString("abx:gf:fcm");
                    // For remote pushes the raw abx:gf:fcm string is also submitted as
                    // INSERT_PUSH_DATA after the notification task; an empty string is only
                    // logged.
                    if (CommonUtils.isNullOrEmpty(dfnPushData)) {
                        AbxLog.w("abx:gf:fcm data is empty", false);
                    } else {
                        // store "abx:gf:fcm" push data
                        SdkController pushDataController
                                = (SdkController) PushController.getInstance().pushSettings.controller;
                        pushDataController.submit(SdkController.Command.INSERT_PUSH_DATA, dfnPushData);
                    }
                }
            }
        }
    }

    /**
     * Proper parameter exist in the push data
     * @param pushAction
     * @param extras
     *     <p>LOCAL_PUSH_RECEIVE</p>
     *       <p>string</p>
     *       <ul><li>style</li>
     *       <p>Local push message style <br> (enum: BIG_TEXT_STYLE, BIG_PICTURE_STYLE)</p></li>
     *       </ul>
     *       <ul><li>bigPushProperties</li>
     *       <p>Big text push message details</p></li>
     *       </ul>
     *       <ul><li>bigPictureProperties</li>
     *       <p>Big picture push message details</p></li>
     *       </ul>
     *     <p>REMOTE_PUSH_RECEIVE</p>
     *       <p>string</p>
     *       <ul><li>abx:gf:fcm</li>
     *       <p>FCM message body</p></li>
     *       </ul>
     */
    public final boolean hasRequiredData(PushAction pushAction, Bundle extras) {
        // NONE and REMOTE_PUSH_CLICK pass here, and LOCAL_PUSH_CLICK falls to default and passes
        // too, so only the two receive actions are checked.
        switch (pushAction) {
            case NONE:
            case REMOTE_PUSH_CLICK:
                return true;
            case LOCAL_PUSH_RECEIVE:
                String pushStyle = extras.getString("style");
                // A local receive needs a style; BIG_TEXT_STYLE then needs bigPushProperties and
                // BIG_PICTURE_STYLE needs bigPictureProperties, while any other non-empty style
                // passes with no property check. For example, BIG_PICTURE_STYLE with only
                // bigPushProperties set returns false.
                if (CommonUtils.isNullOrEmpty( pushStyle ) ) {
                    return false;
                }
                else if("BIG_TEXT_STYLE".equals(pushStyle)) {
                    if( CommonUtils.isNullOrEmpty( extras.getString("bigPushProperties") ) ) {
                        return false;
                    }
                }
                else if("BIG_PICTURE_STYLE".equals(pushStyle)) {
                    if( CommonUtils.isNullOrEmpty( extras.getString("bigPictureProperties") ) ) {
                        return false;
                    }
                }
                return true;
            case REMOTE_PUSH_RECEIVE:
                // A remote message carrying dfn-uninstall-tracking is rejected even when
                // abx:gf:fcm is present; otherwise abx:gf:fcm must be non-empty.
                if(!CommonUtils.isNullOrEmpty(extras.getString("dfn-uninstall-tracking"))) {
                    AbxLog.w("push message : dfn-uninstall-tracking", false);
                    return false;
                }
                if (CommonUtils.isNullOrEmpty(extras.getString("abx:gf:fcm") ) ) {
                    return false;
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Returns false for every action but REMOTE_PUSH_RECEIVE, and for a remote push whose
     * abx:gf:fcm is not a JSON object or lacks a readable notification_id; otherwise the answer
     * comes from PushController.isPushEnabledFor with that id.
     */
    public final boolean isPushAvailable(PushAction action, Bundle intentExtras) {
        if(action != PushAction.REMOTE_PUSH_RECEIVE)
            return false;

        String dfnPushData = intentExtras.getString("abx:gf:fcm");
        JSONObject jDfnPush = new JSONObject();
        try {
            jDfnPush = new JSONObject(dfnPushData);
        } catch (JSONException ex) {
            AbxLog.w("isPushAvailable() parse error: " + ex.toString(), true);
            return false;
        }
        if ( !PushUtils.hasValue(jDfnPush, "notification_id")) {
            AbxLog.w("there is no PUSH_REMOTE_KEY_NOTIFICATION_ID key", true);
            return false;
        }
        int remotePushId;
        try {
            // getInt also accepts a numeric string, so "12" yields 12; a non-numeric value throws
            // and the method returns false.
            remotePushId = jDfnPush.getInt("notification_id");
        } catch (JSONException ex) {
            AbxLog.w("isPushAvailable() parse error: " + ex.toString(), true);
            return false;
        }

        return PushController.getInstance().isPushEnabledFor(remotePushId);
    }

    /**
     * NONE marks an action string onReceive does not recognise and makes it return early.
     */
    public enum PushAction {
        LOCAL_PUSH_RECEIVE,
        LOCAL_PUSH_CLICK,
        REMOTE_PUSH_RECEIVE,
        REMOTE_PUSH_CLICK,
        NONE;
    }

}
