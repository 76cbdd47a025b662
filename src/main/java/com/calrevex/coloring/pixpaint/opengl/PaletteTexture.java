package com.calrevex.coloring.pixpaint.opengl;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import static android.opengl.GLES20.*;

/**
 * A grid of cell values, one per image pixel, kept in an int[] and mirrored in a texture. Value 0
 * means no region (or unpainted); value i > 0 is colour group i, the i-th entry of colors, whose
 * entry 0 is a placeholder. In the texture and in getBitmap a value v is the opaque pixel
 * 0xFF000000 | v and value 0 is a transparent pixel, so shaders can read it and a PNG keeps it.
 */
public class PaletteTexture extends GlTexture {

    // Stands for value 0 in colors. Real colours are never fully transparent, so never 0.
    private static final int PLACEHOLDER = 0;

    // Colours of the groups in group order, entry 0 the placeholder.
    public final LinkedHashSet<Integer> colors = new LinkedHashSet<>();

    // Number of cells of each colour, keyed by colour.
    public final LinkedHashMap<Integer, Integer> colorCounts = new LinkedHashMap<>();

    private final int[] values;

    private final ByteBuffer texel = ByteBuffer.allocateDirect(4);

    private PaletteTexture(int[] values, int width, int height, int size, boolean linear) {
        super(upload(toPixels(values), width, height, size, linear), width, height, size, size);
        this.values = values;
    }

    private static PaletteTexture of(int[] values, int width, int height, boolean linear) {
        return new PaletteTexture(values, width, height, nextPowerOfTwo(Math.max(width, height)), linear);
    }

    /**
     * Reads the values back from a bitmap made by getBitmap (or a blank one: all 0).
     */
    public static PaletteTexture createTexture(Bitmap bitmap, boolean linear, boolean recycle) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] values = new int[width * height];
        bitmap.getPixels(values, 0, width, 0, 0, width, height);
        for (int i = 0; i < values.length; i++) {
            values[i] = Color.alpha(values[i]) == 0 ? 0 : values[i] & 0xFFFFFF;
        }
        if (recycle) {
            bitmap.recycle();
        }
        return of(values, width, height, linear);
    }

    /**
     * Groups the picture's cells by colour. Transparent cells get value 0. Groups are numbered
     * from 1 in the order their colour first appears, row by row.
     */
    public static PaletteTexture createPaletteTexture(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] values = new int[width * height];
        bitmap.getPixels(values, 0, width, 0, 0, width, height);

        final ArrayList<Integer> order = new ArrayList<>();
        final HashMap<Integer, Integer> groups = new HashMap<>();
        final LinkedHashMap<Integer, Integer> counts = new LinkedHashMap<>();
        order.add(PLACEHOLDER);
        for (int i = 0; i < values.length; i++) {
            final int color = values[i];
            if (Color.alpha(color) == 0) {
                values[i] = 0;
                continue;
            }
            Integer group = groups.get(color);
            if (group == null) {
                group = order.size();
                groups.put(color, group);
                order.add(color);
                counts.put(color, 0);
            }
            counts.put(color, counts.get(color) + 1);
            values[i] = group;
        }

        PaletteTexture texture = of(values, width, height, false);
        texture.colors.addAll(order);
        texture.colorCounts.putAll(counts);
        return texture;
    }

    /**
     * The value of a cell, 0 outside the grid.
     */
    public int getRegionValue(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return 0;
        }
        return values[y * width + x];
    }

    /**
     * Sets a cell (inside the grid) and its texel. Runs on the GL thread.
     */
    public void paintPixel(int x, int y, int value) {
        values[y * width + x] = value;

        final int pixel = toPixel(value);
        texel.clear();
        texel.put((byte) Color.red(pixel)).put((byte) Color.green(pixel)).put((byte) Color.blue(pixel)).put((byte) Color.alpha(pixel));
        texel.position(0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glTexSubImage2D(GL_TEXTURE_2D, 0, x, y, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, texel);
    }

    /**
     * The values as a bitmap of the grid's size, readable again by createTexture.
     */
    public Bitmap getBitmap() {
        return Bitmap.createBitmap(toPixels(values), width, height, Bitmap.Config.ARGB_8888);
    }

    private static int toPixel(int value) {
        return value == 0 ? 0 : 0xFF000000 | value;
    }

    private static int[] toPixels(int[] values) {
        final int[] pixels = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            pixels[i] = toPixel(values[i]);
        }
        return pixels;
    }
}
