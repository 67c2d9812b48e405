/*
 * Decodes an image from a URI into a bitmap bounded by a maximum size and, when the first decode
 * comes back entirely white, recycles it and decodes once more. ImageDecoder does the decoding,
 * and isBlank scans every pixel to decide whether the second attempt runs.
 */
package io.selvedex.sdk.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.imagedecode.ImageDecoder;

import java.io.IOException;

public class BitmapLoader {
    public Context context;

    public BitmapLoader(Context context) {
        this.context = context;
    }

    public final Bitmap loadBitmap(String url,
                             int maxWidth,
                             int maxHeight,
                             int retryCount) {

        ImageDecoder decoder = new ImageDecoder(this.context);
        Bitmap bitmap = null;

        try {
            bitmap = decoder.decode(url, maxWidth, maxHeight);
        } catch (IOException e) {
            AbxLog.e(e, true);
            return null;
        }

        // Only the first call (retryCount 0) can retry, and the recursive call passes 1, so there
        // are at most two decodes; a null bitmap counts as blank and is returned as is.
        if (retryCount < 1 && !isBlank(bitmap)) {
            bitmap.recycle();
            bitmap = loadBitmap(url, maxWidth, maxHeight, 1);
        }

        return bitmap;
    }

    // Returns false only when every pixel of the bitmap is pure white.
    public final boolean isBlank(Bitmap bitmap) {
        if (bitmap == null) {
            return true;
        }

        try {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    int pixelColor = bitmap.getPixel(x, y);
                    if (Color.red(pixelColor) != 255) {
                        return true;
                    }
                    if (Color.blue(pixelColor) != 255) {
                        return true;
                    }
                    if (Color.green(pixelColor) != 255) {
                        return true;
                    }

                }
            }

            return false;
        } catch (Exception e) {
            // A failure while reading pixels is logged and treated as blank, so no retry follows.
            AbxLog.e(e, true);
        }

        return true;
    }
}
