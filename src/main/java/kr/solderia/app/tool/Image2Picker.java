/*
 * Turns an image-picking activity result into a Bitmap of bounded size. getImageFromResult opens
 * the source twice through open: once to read its size, and once to decode it with a power-of-two
 * sample size. open reads the returned content Uri, or the temp file when the result has none.
 * decode closes each stream after use.
 */
package kr.solderia.app.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the image returned by the gallery (a content Uri) or written by the camera (into
 * getTempFile), downsampled so that its longer side is at most MAX_SIDE px.
 */
public class Image2Picker {

    private static final int MAX_SIDE = 1024;
    private static final String TEMP_IMAGE_NAME = "tempImage.jpg";

    public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        // A result without a data Uri is read from the temp file instead.
        Uri uri = data != null ? data.getData() : null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
            // allocated.
            decode(open(context, uri), bounds);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // The sample size doubles until the longer side fits: for 4000x3000, 4000/1 and 4000/2
            // exceed 1024 but 4000/4=1000 does not, so the result is inSampleSize 4 and a 1000x750
            // bitmap.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            return decode(open(context, uri), options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The file the camera writes its photo into (shared through the FileProvider). */
    public static File getTempFile(Context context) {
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache is used. The writer and the reader both go through this method, so they get the
        // same path.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, TEMP_IMAGE_NAME);
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        return uri != null ? context.getContentResolver().openInputStream(uri) : new FileInputStream(getTempFile(context));
    }

    private static Bitmap decode(InputStream in, BitmapFactory.Options options) throws IOException {
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
