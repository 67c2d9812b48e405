/*
 * Builds and posts one notification from a received push intent, choosing big-picture, big-text or
 * basic style. run branches on the intent action: for the two remote receive actions it parses a
 * JSON payload from an extra, selects alert content for the device language and tries to load an
 * image; for the local push action it reads a style extra and, for big-picture style, loads a
 * bitmap from a drawable resource or a URL. The chosen builder's notification is posted through
 * NotificationManager under that builder's id. If no builder was chosen, because of an unknown
 * action, a parse failure or an empty style, only a debug line is logged.
 */
package io.selvedex.sdk.controller;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import io.selvedex.sdk.bitmap.BitmapLoader;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.imagedecode.ImageDecoder;
import io.selvedex.sdk.imagestream.ImageSource;
import io.selvedex.sdk.notification.BigPictureNotificationBuilder;
import io.selvedex.sdk.notification.BigTextNotificationBuilder;
import io.selvedex.sdk.notification.PushNotificationBuilder;
import io.selvedex.sdk.push.NotificationConfig;
import io.selvedex.sdk.push2.BigPictureMessage;
import io.selvedex.sdk.push3.PushImageLoader;
import io.selvedex.sdk.push3.PushUtils;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationTask implements Runnable {
    public final Context context;
    public final Intent intent;
    /**
     * Supplies, through its pushEventRecorder, the NotificationConfig passed to every builder in
     * run.
     */
    public final PushBridge owner;

    public PushNotificationTask(PushBridge pb, Context context, Intent intent) {
        owner = pb;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        Context context = this.context;
        Intent intent = this.intent;
        NotificationConfig notificationConfig = owner.pushEventRecorder;
        String action = intent.getAction();

        PushNotificationBuilder notificationBuilder = null;
        // Both remote receive actions take the same path; any other action except the local one
        // leaves the builder null.
        if (("com.google.android.c2dm.intent.RECEIVE".equals(action)) || ("com.google.android.fcm.intent.RECEIVE".equals(action))) {
            //Receive gcm push message
            String selvedex = intent.getExtras().getString("abx:gf:fcm");

            try {
                JSONObject jsonObj = new JSONObject(selvedex);
                JSONObject alertObject = jsonObj.optJSONObject("alert");
                JSONObject customAlertObject = jsonObj.optJSONObject("custom_alert");
                String language = CommonUtils.getLanguage(context);
                AbxLog.d("Notification setting default language : " + language, false);
                // aps, built by PushUtils from the language, the custom alert and the full
                // payload, is the object the big_text_body check below reads.
                JSONObject aps = PushUtils.getAlertObject(language, customAlertObject, jsonObj);
                Bitmap resizedIconImage = PushImageLoader.loadPushImage(context, alertObject, aps);

                // A loaded image wins over text: big picture if present, else big text when
                // big_text_body is non-empty, else basic.
                if (resizedIconImage != null) { // big picture
                    notificationBuilder = new BigPictureNotificationBuilder(context, intent, notificationConfig, resizedIconImage);
                } else {
                    String contents = "";
                    if (aps.has("big_text_body") && PushUtils.hasValue(aps, "big_text_body")) {
                        if (!CommonUtils.isNullOrEmpty(aps.optString("big_text_body"))) {
                            contents = aps.optString("big_text_body");
                        }
                    }

                    if (!CommonUtils.isNullOrEmpty(contents)) { // big text
                        notificationBuilder = new BigTextNotificationBuilder(context, intent, notificationConfig);
                    } else { // basic
                        notificationBuilder = new PushNotificationBuilder(context, intent, notificationConfig);
                    }
                }
            } catch (Exception e1) {
                // Any failure in parsing or image loading leaves notificationBuilder null, so
                // nothing is posted for this intent.
                AbxLog.w("ERROR::Can't create JSON Object from received data", e1, false);
            }
        } else if (("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE").equals(action)) {
            //Receive local push message
            String pushStyle = intent.getExtras().getString("style");

            if (!CommonUtils.isNullOrEmpty(pushStyle)) {
                Bitmap bitmap = null;

                if ("BIG_PICTURE_STYLE".equals(pushStyle)) {
                    String bigPicturePushProperties = intent.getExtras().getString("bigPictureProperties");
                    BigPictureMessage message = new BigPictureMessage();

                    try {
                        //Extract property from intent
                        message = message.setFromJSONObject(new JSONObject(bigPicturePushProperties));

                        // With no URL set, a drawable resource id is tried first, decoded at
                        // 256x256; an id of 0 means no resource and skips decoding.
                        if (CommonUtils.isNullOrEmpty(message.getBigPictureUrl())) { //Just check the resource image is exist.

                            int resourceId = message.getResourceId();

                            try {
                                if (0 != resourceId) {
                                    bitmap = new ImageDecoder(context).decode(ImageSource.DRAWABLE.prefix + String.valueOf(resourceId), 256, 256);
                                }
                            } catch (IOException e) {
                                AbxLog.e(e, true);
                            }

                            // When the resource gave no bitmap, loadBitmap is called with the
                            // message's URL at 1038x519.
                            if (!CommonUtils.notNull(bitmap)) {
                                //No resource image, so fall back to the url
                                bitmap = new BitmapLoader(context).loadBitmap(message.getBigPictureUrl(), 1038, 519, 0);
                            }
                        } else {
                            //Download from url
                            bitmap = new BitmapLoader(context).loadBitmap(message.getBigPictureUrl(), 1038, 519, 0);
                        }

                    } catch (JSONException e) {
                        // A JSON error leaves bitmap null, so this intent still gets a big-text
                        // notification rather than none.
                        AbxLog.e("ERROR :: bigPicturePushProperties parsing is failed", false);
                    }
                }

                // bitmap is non-null only after a successful BIG_PICTURE_STYLE load, so every
                // other style, including unknown values and BIG_TEXT_STYLE, gets a big-text
                // notification here.
                if (bitmap == null) {
                    notificationBuilder = new BigTextNotificationBuilder(context, intent, notificationConfig);
                } else if ("BIG_TEXT_STYLE".equals(pushStyle)) {
                    notificationBuilder = new BigTextNotificationBuilder(context, intent, notificationConfig);
                } else if ("BIG_PICTURE_STYLE".equals(pushStyle)) {
                    notificationBuilder = new BigPictureNotificationBuilder(context, intent, notificationConfig, bitmap);
                } else {
                    AbxLog.d("Doesn't match with local notification style", false);
                }

            } else {
                AbxLog.d("style is empty", false);
            }
        }

        if (notificationBuilder != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id comes from the builder, so posting again with the same id replaces the
            // earlier notification.
            int notificationId = notificationBuilder.notificationId;
            notificationManager.notify(notificationId, notificationBuilder.builder.getNotification());
            AbxLog.d("showNotification id: " + notificationId, false);
        } else {
            AbxLog.d("pushStyle is null", false);
        }
    }

}
