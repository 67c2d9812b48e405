/*
 * Decodes an image from an http, https or drawable URI into a downsampled bitmap. decode reads the
 * image twice: first only its bounds, from which calculateSampleSize picks a power-of-two sample
 * size, then its pixels, after rewinding the stream or opening it again through openStream.
 * openStream picks the source from the URI prefix, follows HTTP redirects and stores the live
 * connection in a shared ConnectionHolder, which decode disconnects when it finishes.
 */
package io.selvedex.sdk.imagedecode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.helper.IoUtils;
import io.selvedex.sdk.imagestream.ConnectionHolder;
import io.selvedex.sdk.imagestream.ImageSource;
import io.selvedex.sdk.imagestream.SizedInputStream;
import io.selvedex.sdk.network.Request;
import io.selvedex.sdk.utils.HttpConnectionUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

public class ImageDecoder {
    public Context context;

    public ImageDecoder(Context context) {
        this.context = context;
    }

    public Bitmap decode(String imageUri, int maxWidth, int maxHeight) throws IOException {
        Bitmap bitmap;
        ConnectionHolder connectionHolder = new ConnectionHolder(context);
        // A null stream comes only from a drawable resource that could not be opened; an
        // unsupported URI or a failed request throws instead.
        InputStream imageStream = openStream(imageUri, connectionHolder);
        if (imageStream == null) {
            AbxLog.d("imageStream is null", true);
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call fills only outWidth and outHeight and reads
            // through the stream without allocating pixels.
            BitmapFactory.decodeStream(imageStream, null, options);

            options.inSampleSize = calculateSampleSize(options, maxWidth, maxHeight);

            // Reopen the stream when it can't be rewound
            boolean streamReset = false;
            if (imageStream.markSupported()) {
                try {
                    imageStream.reset();
                    streamReset = true;
                } catch (IOException ignored) {
                }
            }
            // For an HTTP source, reopening sends a new request, and the holder then keeps the
            // newer connection.
            if (!streamReset) {
                IoUtils.closeQuietly(imageStream);
                imageStream = openStream(imageUri, connectionHolder);
            }

            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            if(bitmap == null) {
                AbxLog.e("can't decode image", true);
            } else {
                AbxLog.d("bitmap size - width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight(), true);
            }

        } finally {
            // This runs on success and on failure; only the connection held last is disconnected,
            // and drawable sources leave it null.
            IoUtils.closeQuietly(imageStream);
            if (connectionHolder.connection != null) {
                connectionHolder.connection.disconnect();
            }
        }

        return bitmap;
    }

    /**
     * Doubles the scale while both halved dimensions, divided by the scale, stay at or above their
     * limits, so the result is a power of two. Example: a 4000x3000 image with limits 1000x1000
     * gives halves of 2000 and 1500; at scale 2, 1500/2=750 falls below 1000, so 2 is returned and
     * the image decodes at 2000x1500. An image that fits within both limits keeps scale 1.
     */
    public final int calculateSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        int scale = 1;
        if (options.outHeight > maxHeight || options.outWidth > maxWidth) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            while ((halfHeight / scale) >= maxHeight && (halfWidth / scale) >= maxWidth) {
                scale *= 2;
            }
        }

        AbxLog.d("scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight, true);

        return scale;
    }

    public final InputStream openStream(String uri, ConnectionHolder connectionHolder) throws IOException {
        ImageSource imageSource = ImageSource.UNKNOWN;
        if (uri != null) {
            for (ImageSource candidate : ImageSource.values()) {
                // The lowercased URI is checked against each source's prefix in declaration order,
                // and the first match wins; a null or unmatched URI stays UNKNOWN and reaches the
                // default branch.
                if (uri.toLowerCase(Locale.US).startsWith(candidate.uriPrefix)) {
                    imageSource = candidate;
                    break;
                }
            }
        }

        switch (imageSource) {
            case HTTP:
            case HTTPS:
                connectionHolder.connection = HttpConnectionUtils.createConnection(uri, Request.HttpMethod.GET, null);
                int redirectCount = 0;
                // Follows up to five 3xx responses to their Location header, replacing the held
                // connection each time; a response that still redirects after that is not followed
                // further.
                while (connectionHolder.connection.getResponseCode() / 100 == 3 && redirectCount < 5) {
                    connectionHolder.connection = HttpConnectionUtils.createConnection(connectionHolder.connection.getHeaderField("Location"), Request.HttpMethod.GET, null);
                    redirectCount++;
                }

                InputStream imageStream;
                try {
                    imageStream = connectionHolder.connection.getInputStream();
                } catch (IOException e) {
                    // Drain the error stream before rethrowing
                    imageStream = connectionHolder.connection.getErrorStream();
                    if (imageStream != null) {
                        byte[] bytes = new byte[32768];
                        int read;
                        try {
                            do {
                                // Reads in 32 KB chunks until the end of the stream and discards
                                // the data; read errors are ignored so that the original exception
                                // is the one thrown.
                                read = imageStream.read(bytes, 0, 32768);
                            } while (read != -1);
                        } catch (IOException ioe) {
                        } finally {
                            IoUtils.closeQuietly(imageStream);
                        }
                    }

                    throw e;
                }

                if (connectionHolder.connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    IoUtils.closeQuietly(imageStream);
                    throw new IOException("Image request failed with response code " + connectionHolder.connection.getResponseCode());
                }

                // getContentLength returns -1 when the length is unknown, and the wrapper then
                // reports that value from available().
                int contentLength = connectionHolder.connection.getContentLength();
                return new SizedInputStream(new BufferedInputStream(imageStream, 32768), contentLength);

            case DRAWABLE:
                ImageSource source = ImageSource.DRAWABLE;
                if (!uri.toLowerCase(Locale.US).startsWith(source.uriPrefix)) {
                    throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, source.scheme));
                }
                String uriWithoutScheme = uri.substring(source.uriPrefix.length());
                // The text after the prefix must be a decimal resource id; anything else throws
                // NumberFormatException.
                int drawableId = Integer.parseInt(uriWithoutScheme);
                InputStream drawableStream = null;
                try {
                    // A failure to open the resource is logged and yields a null stream instead of
                    // an exception.
                    drawableStream = connectionHolder.context.getResources().openRawResource(drawableId);
                } catch (Exception e) {
                    AbxLog.w(e, true);
                }
                return drawableStream;
            default:
                throw new UnsupportedOperationException("doesn't supported uri. " + uri);
        }
    }
}
