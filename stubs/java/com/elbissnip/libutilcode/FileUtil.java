// Stand-in for libutilcode's FileUtil (com.elbissnip.libutilcode): decodes a bitmap from the app's
// assets.
package com.elbissnip.libutilcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class FileUtil {

    private FileUtil() {
    }

    /** The decoded asset; null when it is missing or cannot be decoded. */
    public static Bitmap loadBitmapFromAsset(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
