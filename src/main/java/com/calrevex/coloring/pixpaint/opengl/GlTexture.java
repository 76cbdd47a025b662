package com.calrevex.coloring.pixpaint.opengl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import static android.opengl.GLES20.*;

/**
 * An OpenGL texture. The image (width x height) sits in the top-left corner of a square
 * power-of-two texture whose side is textureSize.
 */
public class GlTexture {

    public final int textureId;
    public final int width;
    public final int height;
    public final int textureSize;

    public GlTexture(int textureId, int width, int height, int textureWidth, int textureHeight) {
        this.textureId = textureId;
        this.width = width;
        this.height = height;
        this.textureSize = Math.max(textureWidth, textureHeight);
    }

    /**
     * Uploads the bitmap. linear chooses linear instead of nearest filtering; recycle frees the
     * bitmap after the upload.
     */
    public static GlTexture create(Bitmap bitmap, boolean linear, boolean recycle) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        if (recycle) {
            bitmap.recycle();
        }
        final int size = nextPowerOfTwo(Math.max(width, height));
        return new GlTexture(upload(pixels, width, height, size, linear), width, height, size, size);
    }

    /**
     * Creates a size x size texture holding the ARGB pixels in its top-left corner.
     */
    static int upload(int[] pixels, int width, int height, int size, boolean linear) {
        int[] ids = new int[1];
        glGenTextures(1, ids, 0);
        glBindTexture(GL_TEXTURE_2D, ids[0]);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, linear ? GL_LINEAR : GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, linear ? GL_LINEAR : GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

        Bitmap padded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        padded.setPixels(pixels, 0, width, 0, 0, width, height);
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, padded, 0);
        padded.recycle();
        return ids[0];
    }

    /**
     * Row of entry index in a texture laid out row by row, width entries per row.
     */
    public static int rowOf(int index, int width) {
        return index / width;
    }

    /**
     * Column of entry index in a texture laid out row by row, width entries per row.
     */
    public static int colOf(int index, int width) {
        return index % width;
    }

    public static int nextPowerOfTwo(int value) {
        int result = 1;
        while (result < value) {
            result <<= 1;
        }
        return result;
    }
}
