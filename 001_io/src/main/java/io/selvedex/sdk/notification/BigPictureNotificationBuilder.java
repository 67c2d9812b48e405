/*
 * Adds the expanded picture layout to a notification the base builder has already assembled. The
 * superclass constructor fills the shared fields and the Notification.Builder first. Only then is
 * the bitmap stored and applyStyle run, which on Jelly Bean and later attaches the picture with a
 * heading and an optional summary.
 */
package io.selvedex.sdk.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import io.selvedex.sdk.push.NotificationConfig;
import io.selvedex.sdk.push3.PushUtils;
import io.selvedex.sdk.utils.CommonUtils;

public class BigPictureNotificationBuilder extends PushNotificationBuilder {

    public BigPictureNotificationBuilder(
            Context context,
            Intent push,
            NotificationConfig pushPayload,
            Bitmap bigPicture) {

        super(context, push, pushPayload);
        // This must come before applyStyle, which hands the field to bigPicture. buildNotification
        // never writes it, so the constructor argument is its only source.
        this.bigPicture = bigPicture;

        applyStyle();
    }

    @Override
    public void applyStyle() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(PushUtils.fromHtml(bigTextTitle));
        // When the expanded title is null or empty, this overwrites the heading set just above, so
        // the collapsed title is shown instead.
        if (CommonUtils.isNullOrEmpty(bigTextTitle)) {
            bigPictureStyle.setBigContentTitle(PushUtils.fromHtml(title));
        }
        if (!CommonUtils.isNullOrEmpty(summaryText)) {
            bigPictureStyle.setSummaryText(PushUtils.fromHtml(summaryText));
        }
        bigPictureStyle.bigPicture(bigPicture);
        builder.setStyle(bigPictureStyle);
    }
}
