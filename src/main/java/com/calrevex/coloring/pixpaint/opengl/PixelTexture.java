/*
 * Builds a 128×128 OpenGL ES 2.0 texture from a set of ARGB color ints, laid out row by row in the
 * set's insertion order, and wraps the new texture id in a PixelTexture. Returns null when GL
 * cannot generate a texture name. GLES20 calls need a current GL context on the calling thread.
 */
package com.calrevex.coloring.pixpaint.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.LinkedHashSet;

public class PixelTexture extends GlTexture {


    public PixelTexture(int textureId, int width, int height, int textureWidth, int textureHeight) {
        super(textureId, width, height, textureWidth, textureHeight);
    }

    public static PixelTexture fromPixels(LinkedHashSet<Integer> pixels) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        if (textures[0] == 0) {
            return null;
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

        // Set texture parameters.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        // Nearest filtering draws each texel as a hard-edged square instead of blending
        // neighbours; repeat wrapping tiles the texture outside 0 to 1.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);

        // Slots past the set's size stay 0, which is transparent black. Example: three colors fill
        // texels (0,0), (1,0) and (2,0) and leave the rest transparent.
        int[] pixelsArray = new int[128 * 128];
        Object[] array = pixels.toArray();
        for (int i=0, len = array.length; i< len; i++){
            pixelsArray[i] = (Integer) array[i];
        }
        bitmap.setPixels(pixelsArray,0, 128, 0, 0,128, 128);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        // The bitmap can be recycled here because texImage2D has already uploaded its pixels to
        // GL.
        if (!bitmap.isRecycled())
            bitmap.recycle();
        return new PixelTexture(textures[0], 128,128, 128, 128);
    }
}
