/*
 * Finds a push image URL in the payload and fetches it as a bitmap sized for a wide notification
 * image, returning null when no URL is present.
 */
package io.selvedex.sdk.push3;

import android.content.Context;
import android.graphics.Bitmap;

import io.selvedex.sdk.bitmap.BitmapLoader;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONObject;

public class PushImageLoader {

    public static Bitmap loadPushImage(Context context, JSONObject data, JSONObject alert) {

        Bitmap bitmap = null;
        String url = "";

        int bigImageWidth = 1038;
        int bigImageHeight = 519;

        if(!CommonUtils.isNullOrEmpty(data) && data.has("img")) {
            url = data.optString("img");
        }

        // This check runs after the data check, so an "img" in alert overrides one from data.
        if(!CommonUtils.isNullOrEmpty(alert) && alert.has("img")) {
            url = alert.optString("img");
        }

        if(CommonUtils.isNullOrEmpty(url)) {
            AbxLog.d("image url is null", false);
            return bitmap;
        }

        BitmapLoader loader = new BitmapLoader(context);
        // Requests a 1038 by 519 image, a 2:1 target.
        bitmap = loader.loadBitmap(url, bigImageWidth, bigImageHeight, 0);

        return bitmap;
    }
}
