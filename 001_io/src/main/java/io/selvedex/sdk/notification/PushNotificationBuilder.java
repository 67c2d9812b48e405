/*
 * Turns an incoming push intent into a configured Notification.Builder, either from a remote
 * FCM/C2DM message or from a local client push that carries a JSON style description.
 * buildNotification runs from the constructor. It first reads priority, visibility, brand colour
 * and small-icon name from the SDK controller's data registry, each falling back to a default when
 * the controller is null or the read throws. It then resolves the small and large icons and copies
 * the title, body and expanded-text fields from the message model chosen by the intent action.
 * Finally it creates the builder, applies the channel-dependent options and a tap intent that
 * reopens the app, and sets titles and icons. Subclasses read these public fields and the builder
 * afterwards in their own applyStyle.
 */
package io.selvedex.sdk.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.bitmap.BitmapLoader;
import io.selvedex.sdk.imagedecode.ImageDecoder;
import io.selvedex.sdk.imagestream.ImageSource;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.push.NotificationConfig;
import io.selvedex.sdk.push2.BigPictureMessage;
import io.selvedex.sdk.push2.BigTextMessage;
import io.selvedex.sdk.push2.PushMessageBase;
import io.selvedex.sdk.push2.RemotePushModel;
import io.selvedex.sdk.push3.PushUtils;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationBuilder {

    public Context context;
    public Intent intent;
    public NotificationConfig pushPayload;
    /**
     * This stays null when buildNotification returns early for an unknown action, an empty style
     * or an unmatched local style. On Android O it is replaced by a channel-bound builder only if
     * the channel exists.
     */
    public Notification.Builder builder;

    /**
     * These are filled by the branch matching the intent action. A local push whose properties
     * extra is empty leaves them null.
     */
    public String title, body, summaryText, bigText, bigTextTitle;
    /**
     * brandColor, priority and visibility always come from the data registry or its defaults.
     * notificationId stays 0 unless a message model sets it, and it doubles as the PendingIntent
     * request code.
     */
    public int brandColor = 0, notificationId, smallIconId, priority, visibility;
    /**
     * Remote pushes take these flags from the message, while local pushes force both to true.
     */
    public boolean vibrate = true, sound = true;
    /**
     * bigPicture is written only by BigPictureNotificationBuilder, after this constructor returns.
     */
    public Bitmap largeIcon, bigPicture;

    public PushNotificationBuilder(Context context, Intent push, NotificationConfig pushPayload) {
        this.context = context;
        this.intent = push;
        this.pushPayload = pushPayload;

        // Because this runs inside the constructor, subclass constructors find the fields and
        // builder already populated when they call applyStyle.
        buildNotification();
    }

    public void buildNotification() {
        int priority = Notification.PRIORITY_DEFAULT;
        // Registry values are stored as long and narrowed to int. A null controller, or any
        // exception (for example a registry read before the controller is started), keeps the
        // platform default. The same pattern repeats for visibility, colour and icon name.
        if (pushPayload.bridge.controller != null) {
            try {
                priority = (int) ((SdkController) pushPayload.bridge.controller).dataRegistry
                        .getLong(DataKey.LONG_PUSH_DB_PRIORITY, Notification.PRIORITY_DEFAULT);
            } catch (Exception e) {
                AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            }
        }
        this.priority = priority;

        int visibility = Notification.VISIBILITY_PRIVATE;
        if (pushPayload.bridge.controller != null) {
            try {
                visibility = (int) ((SdkController) pushPayload.bridge.controller).dataRegistry
                        .getLong(DataKey.LONG_PUSH_DB_VISIBILITY, Notification.VISIBILITY_PRIVATE);
            } catch (Exception e) {
                AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            }
        }
        this.visibility = visibility;

        int brandColor = Color.WHITE;
        if (pushPayload.bridge.controller != null) {
            try {
                brandColor = (int) ((SdkController) pushPayload.bridge.controller).dataRegistry
                        .getLong(DataKey.LONG_PUSH_DB_ARGB, Color.WHITE);
            } catch (Exception e) {
                AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            }
        }
        this.brandColor = brandColor;

        // The launcher icon of the app is the fallback for every failure in the small-icon lookup
        // below.
        int smallIconResId = getAppIconResId();
        String smallIconName = "";
        if (pushPayload.bridge.controller != null) {
            try {
                smallIconName = ((SdkController) pushPayload.bridge.controller).dataRegistry
                        .getString(DataKey.STRING_PUSH_DB_SMALL_ICON_NAME, null);
                if (smallIconName == null) {
                    AbxLog.d("ERROR :: can't get small_icon_value", true);
                }
            } catch (Exception e) {
                AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            }
        }
        if (CommonUtils.isNullOrEmpty(smallIconName)) {
            AbxLog.d("A default small icon is set", false);
        } else {
            // getIdentifier returns 0 when the package has no drawable of that name, and the check
            // below then falls back to the app icon.
            smallIconResId = context.getResources().getIdentifier(smallIconName, "drawable", context.getPackageName());
            if (smallIconResId <= 0) {
                smallIconResId = getAppIconResId();
                AbxLog.d("A default small icon is set", false);
            } else {
                // Before Lollipop, check that the drawable can actually be decoded.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ImageDecoder imageDecoder = new ImageDecoder(context);
                    Bitmap bitmap = null;
                    try {
                        // The decode at 108x108 (36*3) is only a probe. A drawable the device
                        // cannot decode gives null and falls back to the app icon, while a
                        // successful bitmap is recycled at once because only the resource id is
                        // kept.
                        bitmap = imageDecoder.decode(
                                ImageSource.DRAWABLE.scheme + String.valueOf(smallIconResId), 36 * 3, 36 * 3);
                    } catch (IOException e) {
                        AbxLog.e(e, true);
                    }

                    if (bitmap == null) {
                        smallIconResId = getAppIconResId();
                        AbxLog.d("device does not support vector drawable", false);
                    } else {
                        bitmap.recycle();
                    }
                }
            }
        }
        smallIconId = smallIconResId;

        Bitmap largeIcon = null;
        // The large icon comes from the payload's icon name. Everything from the last dot on is
        // dropped, so "promo.png" becomes "promo", and the drawable of that name is decoded at
        // 256x256.
        String iconName = pushPayload.getIconName();
        if (!CommonUtils.isNullOrEmpty(iconName)) {
            String file = pushPayload.getIconName();
            int height = 256;
            int width = 256;
            if (file.contains(".")) {
                int extensionIndex = file.lastIndexOf(".");
                String fileNameWithoutExtension = file.substring(0, extensionIndex);
                AbxLog.d("getImageResource file name: " + file + " --> " + fileNameWithoutExtension, true);
                file = fileNameWithoutExtension;
            }
            int resourceId = context.getResources().getIdentifier(file, ImageSource.DRAWABLE.resourceType, context.getPackageName());
            ImageDecoder imageDecoder = new ImageDecoder(context);
            try {
                largeIcon = imageDecoder.decode(ImageSource.DRAWABLE.scheme + String.valueOf(resourceId), width, height);
            } catch (IOException e) {
                AbxLog.e(e, true);
            }
            AbxLog.d("large icon name : " + iconName, false);
        }
        this.largeIcon = largeIcon;
        // The action picks which branch fills the text fields, and later which open action the tap
        // intent carries.
        String action = intent.getAction();

        // 노티피케이션으로 보여지는 내용 설정
        // 0. Extra에서 알맞은 데이터 추출하기. push type(local or remote) title, body
        // 1. Chanel 정보(Notification Channel id, name)을 이용해 빌더 초기화하기.
        // 2. Notification 정보 설정하기.

        // 0.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action) || "com.google.android.fcm.intent.RECEIVE".equals(action)) {
            RemotePushModel remoteModel = new RemotePushModel(context, intent.getExtras());

            notificationId = remoteModel.notificationId;
            vibrate = remoteModel.genVibe;
            sound = remoteModel.genSound;

            title = remoteModel.title;
            body = remoteModel.body;

            bigTextTitle = remoteModel.bigTextTitle;
            bigText = remoteModel.bigTextBody;
            summaryText = remoteModel.summaryText;

            // A non-empty URL replaces the drawable-based icon with whatever loadBitmap returns,
            // even if that is null.
            String largeIconUrl = remoteModel.largeIconUrl;
            if (!CommonUtils.isNullOrEmpty(largeIconUrl)) {
                BitmapLoader bitmapLoader = new BitmapLoader(context);
                Bitmap bitmapLargeIcon = bitmapLoader.loadBitmap(largeIconUrl, 256, 256, 0);
                this.largeIcon = bitmapLargeIcon;
            }
        } else if ("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE".equals(action)) {
            // An empty style and an unrecognised style both return before the builder is created.
            String style = intent.getExtras().getString("style");
            if (CommonUtils.isNullOrEmpty(style)) {
                AbxLog.d("style is empty", false);
                return;
            }
            if ("BIG_TEXT_STYLE".equals(style)) {
                // Big-text pushes read the "bigPushProperties" extra, while big-picture pushes
                // read "bigPictureProperties". If the extra is empty, the texts stay unset and
                // notificationId stays 0, but the builder is still built.
                String bigPushProperties = intent.getExtras().getString("bigPushProperties");
                if (CommonUtils.isNullOrEmpty(bigPushProperties)) {
                    AbxLog.w("ERROR :: notification properties is empty", false);
                } else {
                    BigTextMessage bigTextModel = new BigTextMessage();
                    try {
                        // On a JSON error the blank model created above is kept, so the title
                        // falls back to the app name and the other fields are read from the
                        // unfilled model.
                        bigTextModel = bigTextModel.setFromJSONObject(new JSONObject(bigPushProperties));
                    } catch (JSONException e) {
                        AbxLog.e("ERROR :: bigTextPushProperties parsing is failed", false);
                    }
                    title = bigTextModel.getTitle();
                    if (CommonUtils.isNullOrEmpty(title)) {
                        title = PushUtils.getAppName(context);
                    }

                    body = bigTextModel.getContentText();
                    summaryText = bigTextModel.getSummaryText();
                    bigTextTitle = bigTextModel.getBigContentTitle();
                    bigText = bigTextModel.getBigText();

                    notificationId = bigTextModel.getEventId();
                    sound = true;
                    vibrate = true;
                }
            } else if ("BIG_PICTURE_STYLE".equals(style)) {
                String bigPushProperties = intent.getExtras().getString("bigPictureProperties");
                if (CommonUtils.isNullOrEmpty(bigPushProperties)) {
                    AbxLog.w("ERROR :: notification properties is empty", false);
                } else {
                    BigPictureMessage bigPictureMessage = new BigPictureMessage();
                    PushMessageBase bigPictureModel = bigPictureMessage;
                    try {
                        bigPictureModel = bigPictureMessage.setFromJSONObject(new JSONObject(bigPushProperties));
                    } catch (JSONException e) {
                        AbxLog.e("ERROR :: bigPicturePushProperties parsing is failed", false);
                    }

                    title = bigPictureModel.getTitle();
                    if (CommonUtils.isNullOrEmpty(title)) {
                        title = PushUtils.getAppName(context);
                    }

                    body = bigPictureModel.getContentText();
                    bigTextTitle = bigPictureModel.getBigContentTitle();
                    // The picture is set only after this constructor returns, so the builder's
                    // kind tells whether it is shown or big text stands in for it.
                    if (this instanceof BigPictureNotificationBuilder) {
                        summaryText = bigPictureModel.getSummaryText();
                    } else {
                        bigText = bigPictureModel.getSummaryText();
                    }

                    notificationId = bigPictureModel.getEventId();
                    sound = true;
                    vibrate = true;
                }
            } else {
                AbxLog.d("Doesn't match with local notification style", false);
                return;
            }
        } else {
            AbxLog.d("Doesn't match with notification style", false);
            return;
        }

        // 1.
        String channelId = "com.igaworks.v2.core.pushservice";
        // The context-only constructor is used below Android O, and also on O and later when the
        // channel is missing.
        this.builder = new Notification.Builder(context);
        channelOptions:
        {
            // On Android O and later a missing channel breaks out of the block. Priority,
            // visibility, colour, auto-cancel, sound, vibration and the tap intent are then all
            // skipped, though the title, text and icons below are still set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!channelExists(channelId)) {
                    AbxLog.e("notificationChannel is not exist. channel name: " + channelId, false);
                    break channelOptions;
                }

                builder = new Notification.Builder(context, channelId);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(priority);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(visibility);
            }

            // Example: a stored 0 skips the colour, while the default white (-1) is applied on
            // Lollipop and later.
            if (isValidColor(brandColor) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                builder.setColor(brandColor);
                AbxLog.d("Use custom brand color. Color : " + brandColor, false);
            }

            builder.setAutoCancel(true);

            if (sound) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            if (vibrate) {
                // setDefaults replaces the whole defaults bitmask, so it requests only vibration.
                // Sound comes from the explicit setSound call above.
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setShowWhen(true);
            }

            // 2.
            Intent openIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            openIntent.putExtras(intent.getExtras());
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The open action records whether the tapped notification came from a local or a
            // remote push.
            String intentAction = intent.getAction();
            if ("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE".equals(intentAction)) {
                openIntent.setAction("com.igaworks.v2.core.pushServiceImplement.LOCAL_PUSH_OPEN_CLICKED");
            } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intentAction) || "com.google.android.fcm.intent.RECEIVE".equals(intentAction)) {
                openIntent.setAction("com.igaworks.v2.core.pushServiceImplement.REMOTE_PUSH_OPEN_CLICKED");
            }

            // Using notificationId as the request code keeps the PendingIntents of different
            // notifications apart. Two notifications with the same id match one PendingIntent, and
            // how that case is handled depends on the flags from getPendingIntentFlags.
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, openIntent, PushUtils.getPendingIntentFlags(context)));
        }
        builder.setContentTitle(PushUtils.fromHtml(title));
        builder.setContentText(PushUtils.fromHtml(body));

        builder.setSmallIcon(smallIconId);

        // This reads the field rather than the local variable, so a bitmap loaded from a remote
        // URL takes precedence.
        if (CommonUtils.notNull(this.largeIcon)) {
            builder.setLargeIcon(this.largeIcon);
        }
    }

    /**
     * Sets the expanded style on the built notification. The basic notification keeps the
     * platform's default layout; the big-text and big-picture builders override this and call it
     * from their constructors, once buildNotification has run and their own fields are set.
     */
    public void applyStyle() {
    }

    /**
     * Before Android O there are no channels, so any id counts as present. From O on it asks
     * NotificationManager whether a channel with this id is registered; this class only checks for
     * it and never creates it.
     */
    public final boolean channelExists(String channelId) {
        boolean exists = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            exists = true;
        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notificationManager.getNotificationChannel(channelId)) {
                exists = true;
            }
        }

        return exists;
    }

    /**
     * The icon comes from the application info of the package named by this app's launch intent.
     * If the package cannot be found, the result is -1.
     */
    public final int getAppIconResId() {
        int resourceId = -1;
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String packageName = launchIntent.getComponent().getPackageName();
        PackageManager packageManager = context.getPackageManager();

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            packageManager.getResourcesForApplication(applicationInfo);
            resourceId = applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.e(e, true);
        }

        return resourceId;
    }

    /**
     * Only 0, fully transparent black, is rejected and means no custom colour. Every other ARGB
     * value is accepted, including white (-1).
     */
    public final boolean isValidColor(int color) {
        return !(color == 0);
    }
}
