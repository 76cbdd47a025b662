package com.calrevex.coloring.pixpaint.opengl;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.blankj.utilcode.util.SizeUtils;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calrevex.coloring.pixpaint.PixPaintApplication;
import com.calrevex.coloring.pixpaint.PixPaintSharedPreference;
import com.calrevex.coloring.pixpaint.analytics.AppAnalytics;
import com.calrevex.coloring.pixpaint.data.WorkStorage;
import com.calrevex.coloring.pixpaint.model.Vector2DInt;
import com.calrevex.coloring.pixpaint.utils.BitmapLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

/**
 * Renderer for the paint-by-number canvas. Public methods that change state wrap the change in
 * renderView.queueEvent, so it runs on the GL thread between frames. The picture fills world
 * coordinates -1..1 on both axes, with y pointing up.
 */
public class PaintingRender implements GLSurfaceView.Renderer {

    public enum RenderType {
        PAINTING,
        TIMELAPSE,
        EXPORT
    }

    private Context context;
    private PaintSurfaceView renderView;
    private PaintViewListener listener;

    private int pixelStep;
    private long totalPixels;

    /*
    Textures.
     */

    // Texture with preview.
    private GlTexture previewTexture;

    // Texture with outline.
    private GlTexture outlineTexture;

    // Texture with drawn pixels.
    private PaletteTexture paintedGrid;

    // Texture with pixel regions.
    private PaletteTexture regionGrid;

    // Texture with color group locations.
    private PixelTexture colorLayout;

    // Half of the cell size in world.
    private float halfCellSize = 0f;

    // Textures with numbers.
    private GlTexture[] numberTextures;

    /*
    Buffers.
     */

    // Buffer for rendering a square surface.
    private int quadBuffer = -1;

    // Buffer for rendering the grid.
    private int gridBuffer = -1;

    // Number of grid vertexes.
    private int gridVertexCount = 0;

    /*
    Framebuffer.
     */

    // Color texture with rendered picture for reading pixels.
    private GlTexture framebufferTexture;

    // ID of the framebuffer.
    private int framebufferId;

    // ID of render buffer for missing depth/stencil buffer for proper FBO completion.
    private int renderbufferId;

    // MVP matrix of the picture for rendering into the framebuffer.
    private final float[] framebufferMatrix = new float[16];

    /*
    Rendering.
     */

    private Bitmap cachedBitmap;

    // Shader doing all the magic.
    private ShaderProgram shader;

    // The size of the view.
    private int viewWidth;
    private int viewHeight;

    // Width/height.
    private float aspectRatio;

    // Projection matrix is an orthographic matrix of the current view. It is calculated based on the width and
    // height of the GLSurfaceView.
    private final float projectionMatrix[] = new float[16];

    // View matrix is a matrix of the current camera view over the scene. It is calculated based on a view
    // location.
    private final float viewMatrix[] = new float[16];

    // MVP matrix is a projection matrix multiplied by a view matrix. It is passed to the shader, so it can
    // transform vertexes on the view surface.
    private final float[] mvpMatrix = new float[16];

    // Vertex counts and buffer ids of number points for each digit.
    private int[] numberVertexCounts = new int[10];
    private int[] numberBuffers = new int[10];

    private static float maxZoom = 12f;
    private static float zoomPadding = 7f;

    /*
    Rendering state.
     */

    // View location. Starts in the center.
    private FloatPoint viewOffset = new FloatPoint(0f, 0f);

    // View zoom.
    private float zoom = 1f;

    // Selected color group. Colors of this group will be highlighted.
    private int selectedColor;

    // Half width and half height of the view in world.
    private float worldHalfWidth;
    private float worldHalfHeight;

    // Highlight mode.
    private boolean showNumbers = false;

    // Remaining unpainted pixels for each color.
    private LinkedHashMap<Integer, Integer> remainingCounts;

    // Mapping order to color.
    private LinkedHashMap<Integer, Integer> colorIndexMap;

    // Source picture and its storage key.
    private Bitmap sourceBitmap;
    private String imageKey;

    // remember painted region
    private CopyOnWriteArrayList<Vector2DInt> paintedHistory = new CopyOnWriteArrayList<>();

    public PaintingRender(Context context, PaintSurfaceView view, Bitmap bitmap, String imageKey,  PaintViewListener listener) {
        this.context = context;
        this.renderView = view;
        this.listener = listener;
        this.sourceBitmap = bitmap;
        this.imageKey = imageKey;
    }

    /**
     * Runs on the GL thread. The order of steps matters. previewTexture must exist before
     * halfCellSize, the texture scales, the framebuffer and the number buffers. regionGrid and
     * colorIndexMap must exist before initRemainingCounts.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Setup OpenGL.
        glDisable(GL_DITHER);
        glDisable(GL_DEPTH_TEST);
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);

        // Set the background frame color
        glClearColor(1f, 1f, 1f, 1f);

        // Read picture.
        previewTexture = GlTexture.create(BitmapLoader.prepareFill(sourceBitmap), false, false);
        outlineTexture = GlTexture.create(BitmapLoader.prepareOutline(sourceBitmap), false, false);


        // A cell is 2/width world units wide, because the picture spans -1..1. This stores half of
        // that. For example, width 64 gives cells 0.03125 wide and a halfCellSize of 0.015625.
        halfCellSize = 1 / (float) previewTexture.width;

        //load bitmapcache
        cachedBitmap = WorkStorage.getInstance().loadProgress(imageKey);
        // Saved progress, when present, becomes the painted grid, so remaining counts computed
        // below reflect earlier work.
        if (cachedBitmap != null) {
            paintedGrid = PaletteTexture.createTexture(cachedBitmap, false, false);


            // The painted history is restored only together with a saved bitmap. A null parse
            // result leaves the history empty.
            CopyOnWriteArrayList<Vector2DInt> cachedPaintRegion = new Gson().fromJson(PixPaintSharedPreference.INSTANCE.getString2(imageKey, ""),
                    new TypeToken<CopyOnWriteArrayList<Vector2DInt>>() {
                    }.getType());

            if (cachedPaintRegion != null) {
                // A surface created again reloads the saved trace in place of the one it holds.
                paintedHistory.clear();
                paintedHistory.addAll(cachedPaintRegion);
            }

        } else {
            // Without saved progress every cell starts at value 0, meaning unpainted.
            paintedGrid = PaletteTexture.createTexture(Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888), false, false);
        }

        // Read the color grid and create texture.
        regionGrid = PaletteTexture.createPaletteTexture(sourceBitmap);

        // check cache
        boolean cacheIncomplete = isCacheIncomplete(regionGrid);

        // Keys are positions 0, 1, 2... in regionGrid.colors, and values are the entries at those
        // positions.
        int cnt = 0;
        colorIndexMap = new LinkedHashMap<>();
        for (int c : regionGrid.colors) {
            colorIndexMap.put(cnt, c);
            // Position 0 never gets an EffectFile. Files are written only when cacheIncomplete
            // reported true.
            if (cacheIncomplete && cnt > 0) {
                try {
                    EffectFile effectFile = new EffectFile(cnt, c, imageKey);
                    effectFile.write();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            cnt++;
        }

        if (cacheIncomplete) {
            copyStarAsset();
        }

        // Create texture with color layout to enable groups in the shader.
        colorLayout = PixelTexture.fromPixels(regionGrid.colors);

        // Load number textures from resources;
        numberTextures = new GlTexture[10];
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // Digit textures are looked up by the names texturenumber0..texturenumber9. Index i holds
        // the texture drawn for digit i.
        for (int i = 0; i < 10; i++) {
            final Bitmap numberBitmap = BitmapLoader.loadResource(context, resources.getIdentifier("texturenumber" + i, "drawable", packageName));
            numberTextures[i] = GlTexture.create(numberBitmap, false, false);
        }

        // Save texture scale.
        final float textureScaleX = (float) previewTexture.width / previewTexture.textureSize;
        // Both scales are the share of the padded texture that the image fills. For example, an
        // image width of 60 in a texture of size 64 gives 0.9375, so the quad samples only the
        // image area.
        final float textureScaleY = (float) previewTexture.height / previewTexture.textureSize;

        // Create buffer to draw a surface over the entire view.
        quadBuffer = createQuadBuffer(textureScaleX, textureScaleY);

        // Prepare frame buffer to be able to read current picture.
        setupFramebuffer(previewTexture.width, previewTexture.height);
        // setupFramebuffer leaves the offscreen framebuffer bound. drawFrame rebinds the default
        // one every frame.
        buildNumberBuffers();

        // Setup shader.
        shader = new ShaderProgram(context);


        // Count total number of filled pixels
        totalPixels = countFilledPixels();
        // One step per 1/200 of the filled cells, never below 1. For example, 10000 filled cells
        // give 50, and 150 cells give 1.
        pixelStep = Math.max(1, (int) (totalPixels / 200f));

        // Build grid.
        gridBuffer = buildGridBuffer();

        // init remaining pixel for each color
        initRemainingCounts();

        // Call onSurfaceReady() on the UI thread.
        if (listener != null) {
            // This method runs on the GL thread, so the listener is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSurfaceReady();
                }
            });
        }
    }

    /**
     * Starts from the full per-color counts and subtracts every cell already painted with its own
     * region value.
     */
    private void initRemainingCounts() {
        remainingCounts = (LinkedHashMap<Integer, Integer>) regionGrid.colorCounts.clone();
        for (int col = 0; col < regionGrid.width; col++) {
            for (int row = 0; row < regionGrid.height; row++) {
                int regionValue = regionGrid.getRegionValue(col, row);
                int currentValue = this.paintedGrid.getRegionValue(col, row);
                // Value 0 marks cells outside any region and is never counted.
                if (regionValue != 0 && regionValue == currentValue) {
                    // The region value is used as a key into colorIndexMap. The value found there
                    // is the key into remainingCounts, matching how isColorComplete and fillRegion
                    // look counts up.
                    int order = colorIndexMap.get(regionValue);
                    remainingCounts.put(order, remainingCounts.get(order) - 1);
                }
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Save view size.
        viewWidth = width;
        viewHeight = height;
        // Calculate aspect ratio.
        aspectRatio = (float) width / (float) height;

        // Update all matrices when render surface is ready.
        updateMatrices();

        renderView.requestRender();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        drawFrame();
    }

    /**
     * Move the camera focus by a pixel value.
     *
     * @param dx Horizontal shift in pixels.
     * @param dy Vertical shift in pixels.
     */
    public void panBy(final float dx, final float dy) {
        renderView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Recalculate movement in pixels to offset value.
                FloatPoint origin = screenToWorld((int) getViewOrigin().x, (int) getViewOrigin().y);
                FloatPoint corner = screenToWorld((int) getViewCorner().x, (int) getViewCorner().y);
                // The view's world width and height are 2/zoom and 2/aspect/zoom. For example, at
                // zoom 2 on a 1080-wide view, a 108 px drag moves the offset by 108/1080 * 1.0 =
                // 0.1.
                final float ow = corner.x - origin.x;
                final float oh = origin.y - corner.y;
                viewOffset.x -= dx / (float) viewWidth * ow;
                // Screen y grows downward and world y grows upward, hence the opposite sign.
                viewOffset.y += dy / (float) viewHeight * oh;

                // Ensure offset is still within valid boundaries.
                clampOffset();

                // Update matrices after offset change.
                updateMatrices();

                renderView.requestRender();
            }
        });

    }

    /**
     * setHighlightMode clears this list on the caller's thread, while paint events use it on the
     * GL thread.
     */
    private List<Vector2DInt> strokePoints = Collections.synchronizedList(new ArrayList<>());
    /**
     * The number of correctly painted cells collected before a drag is checked for skipped cells.
     */
    public static int minStrokeLength = 4;

    public void clearStrokeHistory() {
        strokePoints.clear();
    }

    /**
     * Paint single point with currently selected color.
     *
     * @param screenX Horizontal screen position of a point.
     * @param screenY Vertical screen position of a point.
     */
    private FloatPoint lastTapPoint;

    /**
     * Paints the cell under a touch. A tap paints or erases one cell. A drag paints correct cells
     * freely and wrong cells only under the neighbour rule in paintCell. emitter receives a point
     * for each correctly painted cell.
     */
    public void paintAt(final int screenX, final int screenY, final boolean drag, TapListener emitter) {

        renderView.queueEvent(new Runnable() {
            @Override
            public void run() {

                // Do nothing when not initialized.
                if (previewTexture == null || regionGrid == null) {
                    return;
                }

                // Calculate pixel position from screen position.
                final FloatPoint world = screenToWorld(screenX, screenY);
                final FloatPoint pixel = worldToPixel(world);

                // The cast truncates toward zero. A touch up to one cell left of or above the
                // picture still lands in column 0 or row 0.
                int pixelX = (int) pixel.x;
                int pixelY = (int) pixel.y;

                // Draw the point to the texture.
                if (drag) {
                    // paintCell reads lastTapPoint on drags, so it must be non-null before the
                    // first drag paint.
                    if (lastTapPoint == null) {
                        lastTapPoint = pixel;
                    }
                    strokeLocationTracking(pixel);
                } else {
                    // A plain tap starts a new stroke.
                    strokePoints.clear();
                }
                paintCell(pixelX, pixelY, pixel);



            }

            // Fills cells a fast drag skipped. It checks the first and fourth recorded points,
            // along one row or one column, and paints still-empty cells between them.
            private void strokeLocationTracking(FloatPoint pixel) {
                try {
                    if (strokePoints.size() >= minStrokeLength) {
                        // Four points on consecutive cells span exactly 3. A span above 3 on the
                        // same row means at least one cell was skipped.
                        if (strokePoints.get(minStrokeLength - 1).getY() == strokePoints.get(0).getY()
                                && Math.abs(strokePoints.get(minStrokeLength - 1).getX() - strokePoints.get(0).getX()) > minStrokeLength - 1) {
                            // horizontal stroke
                            for (int i = 0; i < strokePoints.size(); i++) {
                                // A point not at its expected position, last x - 4 + i, triggers
                                // painting first x ± i on that row. The sign follows the stroke
                                // direction.
                                if (strokePoints.get(i).getX() != strokePoints.get(minStrokeLength - 1).getX() - minStrokeLength + i) {
                                    int offset = strokePoints.get(minStrokeLength - 1).getX() - strokePoints.get(0).getX() > 0 ? i : -i;
                                    int missingPixelX = strokePoints.get(0).getX() + offset;
                                    int missingPixelY = strokePoints.get(minStrokeLength - 1).getY();
                                    // Only cells still at 0 are filled, so existing paint, right
                                    // or wrong, is kept.
                                    if (paintedGrid.getRegionValue(missingPixelX, missingPixelY) == 0) {
                                        paintCell(missingPixelX, missingPixelY, pixel);
                                    }
                                }
                            }
                        } else if (strokePoints.get(minStrokeLength - 1).getX() == strokePoints.get(0).getX()
                                && Math.abs(strokePoints.get(minStrokeLength - 1).getY() - strokePoints.get(0).getY()) > minStrokeLength - 1) {
                            //vertical stroke
                            for (int i = 0; i < strokePoints.size(); i++) {
                                if (strokePoints.get(i).getY() != strokePoints.get(minStrokeLength - 1).getY() - minStrokeLength + i) {
                                    int offset = strokePoints.get(minStrokeLength - 1).getY() - strokePoints.get(0).getY() > 0 ? i : -i;
                                    int missingPixelX = strokePoints.get(minStrokeLength - 1).getX();
                                    int missingPixelY = strokePoints.get(0).getY() + offset;
                                    if (paintedGrid.getRegionValue(missingPixelX, missingPixelY) == 0) {
                                        paintCell(missingPixelX, missingPixelY, pixel);
                                    }
                                }
                            }
                        }
                        // The list is emptied after every check, so each check sees a fresh group
                        // of four.
                        strokePoints.clear();
                    }
                } catch (Exception ex) {
                    // Any failure, such as an index past the list, discards the recorded stroke
                    // instead of leaving the GL event.
                    strokePoints.clear();
                }
            }

            // Applies one cell change and then updates remaining counts, requests a render and
            // notifies the listener.
            private void paintCell(int pixelX, int pixelY, FloatPoint pixelxy) {

                // Break when outside the bitmap.
                if (pixelX < 0 || pixelX >= previewTexture.width || pixelY < 0 || pixelY >= previewTexture.height) {
                    return;
                }

                // Get current painted color and region color at the position of finger.
                final int paintedValue = paintedGrid.getRegionValue(pixelX, pixelY);
                final int regionValue = regionGrid.getRegionValue(pixelX, pixelY);

                // Skip cells already painted right, unless no color is selected.
                if (selectedColor != 0 && paintedValue == regionValue) {
                    return;
                }

                // Cancel color
                if (!drag && paintedValue != 0 && paintedValue != regionValue && selectedColor == paintedValue) {
                    // A tap on a cell wrongly painted in the selected color erases it back to 0.
                    // Drags never erase.
                    paintedGrid.paintPixel(pixelX, pixelY, 0);
                } else {
                    //Painting drag
                    if (drag) {
                        if (regionValue == selectedColor) {
                            paintedGrid.paintPixel(pixelX, pixelY, selectedColor);
                            // The tap effect for this cell is emitted once, below.
                            lastTapPoint = pixelxy;
                        } else {

                            // Paint a wrong cell only when the last painted cell is not a direct neighbour
                            // painted with the selected color.
                            FloatPoint centerPoint = screenToWorld(screenX, screenY);
                            // The four probes sit 0.8 * halfCellSize, which is 0.4 of a cell, left,
                            // right, below and above the touch. With width 64 that is 0.0125 world
                            // units.
                            float x1 = centerPoint.x - (halfCellSize * 0.8f);
                            float x2 = centerPoint.x + (halfCellSize * 0.8f);
                            float y1 = centerPoint.y - (halfCellSize * 0.8f);
                            float y2 = centerPoint.y + (halfCellSize * 0.8f);

                            FloatPoint p1 = new FloatPoint(x1, centerPoint.y);
                            FloatPoint p2 = new FloatPoint(x2, centerPoint.y);
                            FloatPoint p3 = new FloatPoint(centerPoint.x, y1);
                            FloatPoint p4 = new FloatPoint(centerPoint.x, y2);
                            int lastTapValue = paintedGrid.getRegionValue((int) lastTapPoint.x, (int) lastTapPoint.y);
                            // If a probe falls in the last painted cell and that cell holds the
                            // selected color, the wrong cell is left untouched. The finger is then
                            // taken as only grazing a neighbour.
                            if ((worldToPixel(p1).equals(lastTapPoint) ||
                                    worldToPixel(p2).equals(lastTapPoint) ||
                                    worldToPixel(p3).equals(lastTapPoint) ||
                                    worldToPixel(p4).equals(lastTapPoint)) && lastTapValue == selectedColor) {
                            } else {
                                // lastTapPoint moves only when something was painted.
                                paintedGrid.paintPixel(pixelX, pixelY, selectedColor);
                                lastTapPoint = pixelxy;
                            }
                        }
                    } else {
                        //first tap
                        paintedGrid.paintPixel(pixelX, pixelY, selectedColor);
                        lastTapPoint = pixelxy;
                    }

                // History, stroke tracking and the tap effect record only correctly painted cells.
                if (regionValue == selectedColor) {
                    paintedHistory.add(new Vector2DInt(pixelX, pixelY));
                    strokePoints.add(new Vector2DInt(pixelX, pixelY));
                    emitter.emit(new TapEffectController.Point2(screenX, screenY));
                }
            }

            // Each cell decrements its count at most once, because cells already painted right
            // returned early.
            if (selectedColor == regionValue) {
                try {
                    int order = colorIndexMap.get(selectedColor);
                    int remain = remainingCounts.get(order);
                    remainingCounts.put(order, --remain);
                    if (remain == 0) {
                        AppAnalytics.INSTANCE.logFinishOneColor();
                    }
                } catch (Exception ex) {
                    Crashlytics.log(ex.getLocalizedMessage());
                }

            }

            // Update texture.
            renderView.requestRender();

            // Called on the GL thread.
            if (listener != null) {
                listener.onPaintChanged();
            }
        }
    }

    );
}

    /**
     * Not queued. showNumbers is written on the caller's thread and read by the next frame.
     */
    public void setHighlightMode(boolean mode) {
        this.showNumbers = mode;
        clearStrokeHistory();
        renderView.requestRender();
    }

    /**
     * Select a color for painting.
     *
     * @param color Color to be selected.
     */
    public void selectColor(final int color) {
        // drawPainting resets the selected group every frame based on zoom, so this value is
        // overridden at zoom 1.
        renderView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Save selected value.
                selectedColor = color;

                // Update shader to match currently selected color group.
                shader.setSelectedGroup(GlTexture.rowOf(selectedColor, colorLayout.width), GlTexture.colOf(selectedColor, colorLayout.width));

                renderView.requestRender();
            }
        });
    }

    /**
     * Same as selectColor but requests no render. The change appears on the next frame drawn for
     * another reason.
     */
    public void previewColor(final int color) {
        renderView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Save selected value.
                selectedColor = color;
                // Update shader to match currently selected color group.
                shader.setSelectedGroup(GlTexture.rowOf(selectedColor, colorLayout.width), GlTexture.colOf(selectedColor, colorLayout.width));
            }
        });
    }

    /**
     * Change current view zoom. View will zoom keeping the given point in the same location on the screen.
     *
     * @param dz Zoom change multiplier.
     * @param x  X center of zoom change.
     * @param y  Y center of zoom change.
     */
    public void zoomAt(final float dz, final int x, final int y) {
        // Zoom is clamped to 1..maxZoom. The offset is then shifted so the world point under (x,
        // y) stays under it.
        renderView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Get point position before zooming.
                FloatPoint before = screenToWorld(x, y);

                // Multiply zoom by provided dz.
                zoom = Math.min(maxZoom, Math.max(zoom * dz, 1f));

                // Update matrices to reflect zoom change.
                clampOffset();
                updateMatrices();

                // Get point position after zooming, and calculate the offset after dz is applied.
                FloatPoint after = screenToWorld(x, y);

                // The camera center is -viewOffset. Adding after - before moves it so that (x, y)
                // maps back to `before`.
                viewOffset.x += after.x - before.x;
                viewOffset.y += after.y - before.y;

                // Ensure offset is still within valid boundaries.
                clampOffset();
                // Update matrices after offset change.
                updateMatrices();

                renderView.requestRender();
            }
        });
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Like zoomAt, anchored at the view center. It requests no render.
     */
    public void setZoom(final float zoomNew) {

        renderView.queueEvent(new Runnable() {
            @Override
            public void run() {

                int x = viewWidth / 2;
                int y = viewHeight / 2;
                // Get point position before zooming.
                FloatPoint before = screenToWorld(x, y);

                // Update zoom value.
                zoom = Math.min(maxZoom, Math.max(zoomNew, 1f));

                // Update matrices to reflect zoom change.
                clampOffset();
                updateMatrices();

                // Get point position after zooming, and calculate the offset after dz is applied.
                FloatPoint after = screenToWorld(x, y);
                viewOffset.x += after.x - before.x;
                viewOffset.y += after.y - before.y;

                // Ensure offset is still within valid boundaries.
                clampOffset();
                // Update matrices after offset change.
                updateMatrices();
            }
        });
    }

    public boolean isColorComplete(int color) {
        if (remainingCounts == null) {
            return false;
        }
        // Same key translation as in initRemainingCounts.
        Integer colorOrder = colorIndexMap.get(color);
        if (colorOrder != null && remainingCounts.containsKey(colorOrder)) {
            return remainingCounts.get(colorOrder) == 0;
        }
        return false;
    }

    /**
     * Check if there are no remaining cells.
     *
     * @return true if all cells are painted.
     */
    public boolean isAllComplete() {
        // Null until the surface has been created.
        if (remainingCounts == null) {
            return false;
        }
        for (int color : remainingCounts.keySet()) {
            int cnt = remainingCounts.get(color);
            // Only an exact 0 counts as complete.
            if (cnt != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if user hasn't started
     *
     * @return true if user hasn't started
     */
    public boolean isUntouched() {
        if (remainingCounts == null) {
            return false;
        }
        for (int color : remainingCounts.keySet()) {
            if (remainingCounts.get(color) != getColorCounts().get(color)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Get color set
     *
     * @return LinkedHashSet
     */
    public LinkedHashSet<Integer> getColorSet() {
        if (regionGrid == null) {
            return new LinkedHashSet<Integer>();
        }
        return regionGrid.colors;
    }

    /**
     * Mapping color with pixel number
     *
     * @return 'HashMap'
     */
    public HashMap<Integer, Integer> getColorCounts() {
        if (regionGrid == null) {
            return new HashMap<Integer, Integer>();
        }
        return regionGrid.colorCounts;
    }

    /**
     * Get percentage of painted pixels for a color
     *
     * @return painted percentage
     */
    public int getProgressPercent(int color) {
        int result = 0;

        if (remainingCounts == null) {
            return result;
        }
        if (remainingCounts.containsKey(color) && getColorCounts().containsKey(color)) {
            int remainCount = remainingCounts.get(color);
            int totalCount = getColorCounts().get(color);
            // Integer percent, rounded down. For example, a total of 50 with 13 remaining gives 37
            // * 100 / 50 = 74.
            result = ((totalCount - remainCount) * 100) / totalCount;
        }

        return result;
    }

    /**
     * Export current state to a bitmaps.
     *
     * @param usePaintedBitmap       Current painted state.
     * @param useExportBitmap Whether the second bitmap should be exported, which is suited best for export
     *                        publication.
     * @param listener        Export action listener.
     */
    public void exportImage(final boolean usePaintedBitmap, final boolean useExportBitmap, final PaintResultListener listener) {

        // Runs on the GL thread, and the listener is called there too. bitmap1 or bitmap2 is null
        // when its flag is false.
        renderView.queueEvent(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap1 = null;
                if (usePaintedBitmap) {
                    bitmap1 = paintedGrid.getBitmap();
                }
                Bitmap bitmap2 = null;
                if (useExportBitmap) {
                    bitmap2 = renderToBitmap(RenderType.EXPORT);
                }

                if (listener != null) {
                    listener.onResult(bitmap1, bitmap2);
                }
            }
        });
    }

    /**
     * Render scene to a bitmap.
     *
     * @return Ready bitmap of current scene.
     */
    private Bitmap renderToBitmap(RenderType type) {
        // Do nothing when not initialized.
        if (previewTexture == null) {
            return null;
        }
        // Bind framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        // The viewport covers only the image size inside the power-of-two attachment, and only
        // that region is read back.
        glViewport(0, 0, previewTexture.width, previewTexture.height);

        // Update shader framebufferMatrix for framebuffer image size.
        shader.setMvpMatrix(framebufferMatrix);
        renderPass(type);
        // Collect pixel data from current framebuffer.
        byte[] pixels = new byte[previewTexture.width * previewTexture.height * 4];
        ByteBuffer byteBuffer = ByteBuffer.wrap(pixels);
        // Byte order does not affect single bytes. The pixels arrive as R, G, B, A per pixel.
        byteBuffer.order(ByteOrder.nativeOrder());
        glReadPixels(0, 0, previewTexture.width, previewTexture.height, GL_RGBA, GL_UNSIGNED_BYTE, byteBuffer);

        // Convert RGBA_8888 to ARGB_8888.
        int[] colors = new int[previewTexture.width * previewTexture.height];
        // & 0xFF turns Java's signed bytes into 0..255. For example, byte -1 becomes 255.
        for (int z = 0, i = 0; i < pixels.length; ++z, i += 4) {
            colors[z] = Color.argb(pixels[i + 3] & 0xFF, pixels[i] & 0xFF, pixels[i + 1] & 0xFF, pixels[i + 2] & 0xFF);
        }

        // Render bitmap from color ARGB_8888 pixel array.
        return Bitmap.createBitmap(colors, previewTexture.width, previewTexture.height, Bitmap.Config.ARGB_8888);
    }

    /*
    Matrix operations.
     */

    /**
     * Convert screen coordinates to world coordinates.
     *
     * @param sx Horizontal position in pixels.
     * @param sy Vertical position in pixels.
     * @return Float point of world coordinates.
     */
    private FloatPoint screenToWorld(int sx, int sy) {
        // GL window coordinates put y = 0 at the bottom, so screen y is flipped.
        final float[] world = unproject(sx, viewHeight - sy, viewWidth, viewHeight, viewMatrix, projectionMatrix);
        return new FloatPoint(world[0], world[1]);
    }

    /**
     * Map touched pixel to a world point.
     *
     * @param sx Horizontal touch position on screen.
     * @param sy Vertical touch position on screen.
     * @return Point in world coordinates.
     */
    private static float[] unproject(int sx, int sy, int width, int height, float[] viewMatrix,
                                     float[] projectionMatrix) {
        float[] result = new float[] { 0f, 0f, 0f, 0f };
        GLU.gluUnProject(sx, sy, 0f, viewMatrix, 0, projectionMatrix, 0, new int[] { 0, 0, width, height }, 0,
                result, 0);
        // Divides by w to get a point. With an orthographic projection w is 1.
        result[0] /= result[3];
        result[1] /= result[3];
        result[2] /= result[3];
        result[3] = 1f;
        return result;
    }

    /**
     * Convert world coordinates to pixel coordinates.
     *
     * @param world World coordinates point.
     * @return Float point of pixel coordinates.
     */
    private FloatPoint worldToPixel(FloatPoint world) {
        // World -1..1 maps to pixel 0..width, and world y = 1 maps to pixel row 0. For example,
        // with width 64, world x 0 maps to pixel 32.
        return new FloatPoint(previewTexture.width * (1 + world.x) / 2f,
                previewTexture.height * (1 - world.y) / 2f);
    }

    /**
     * Map pixel point from the grid to world coordinates.
     *
     * @param pixel Pixel point in range (0-width, 0-height).
     * @return Point in world coordinates.
     */
    private FloatPoint pixelToWorld(FloatPoint pixel) {
        // Inverse of worldToPixel. Integer pixel input yields the cell's top-left corner, so (0,
        // 0) maps to (-1, 1).
        return new FloatPoint(pixel.x * 2f / previewTexture.width - 1f, 1f - pixel.y * 2f / previewTexture.height);
    }

    /**
     * Get origin of the view on screen.
     *
     * @return Left top corner of the view.
     */
    private FloatPoint getViewOrigin() {
        return new FloatPoint(0, 0);
    }

    /**
     * Get corner of the view on screen.
     *
     * @return Right bottom corner of the view.
     */
    private FloatPoint getViewCorner() {
        return new FloatPoint(viewWidth, viewHeight);
    }

    /**
     * Limits the offset so the view edge can go at most 1.01 horizontally and 1.51 vertically from
     * the center. The picture itself spans -1..1.
     */
    private void clampOffset() {
        float ox = 0f;
        float oy = 0f;
        // For example, zoom 2 gives halfWidth 0.5, so |offset.x| is at most 0.51. With halfWidth 1
        // or more, the view is held centered.
        if (worldHalfWidth < 1.0) {
            ox = 1.01f - worldHalfWidth;
        }
        // For example, on a 9:16 view at zoom 4, halfHeight is about 0.44, so |offset.y| is at
        // most about 1.07.
        if (worldHalfHeight < 1.5) {
            oy = 1.51f - worldHalfHeight;
        }

        viewOffset.x = Math.min(ox, Math.max(viewOffset.x, -ox));
        viewOffset.y = Math.min(oy, Math.max(viewOffset.y, -oy));
    }

    /**
     * Create buffer with vertexes to render a square surface. The square is rendered as a triangle strip:
     * <p>
     * [0] -1, 1 ------ 1, 1 [1]
     * | /_|
     * | /
     * |/ |
     * [2] -1,-1 ------ 1,-1 [3]
     *
     * @return An OpenGL buffer id.
     */
    private static int createQuadBuffer(float textureScaleX, float textureScaleY) {
        // Vertexes for a triangle strip square. Each vertex has 4 floats: 2 x/y float for a vertex coordinates
        // in "world" (see project matrix), and 2 x/y float for a texture coordinates mapped to that vertex.
        // @formatter:off
        final float vertexData[] = {
                // Vertex coordinates                               Texture coordinates
                -1.0f, 1.0f,                          0f,           0f,
                -1.0f,-1.0f,                          0f,           textureScaleY,
                1.0f, 1.0f,                           textureScaleX,0f,
                1.0f,-1.0f,                           textureScaleX,textureScaleY,
        };
        // @formatter:on

        // Initialize float buffer with vertex data.
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertexData.length * 4);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = vertexByteBuffer.asFloatBuffer();
        // The position is reset right after this, so glBufferData reads from the first float.
        vertexBuffer.put(vertexData);
        ((Buffer) vertexBuffer).position(0);

        // Create buffer in OpenGL and fill it with vertex data.
        int[] buffer = new int[1];
        glGenBuffers(1, buffer, 0);
        glBindBuffer(GL_ARRAY_BUFFER, buffer[0]);
        // 16 floats * 4 bytes = 64 bytes.
        glBufferData(GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GL_STATIC_DRAW);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        ((Buffer) vertexBuffer).clear();

        return buffer[0];
    }

    /**
     * Offscreen target for exports. It uses a power-of-two color texture plus a depth renderbuffer
     * of the same size.
     */
    private void setupFramebuffer(int width, int height) {
        // Create all needed parameters.
        int[] framebuffer = new int[1];
        int[] texture = new int[1];
        int[] renderbuffer = new int[1];
        glGenFramebuffers(1, framebuffer, 0);
        glGenRenderbuffers(1, renderbuffer, 0);
        glGenTextures(1, texture, 0);
        framebufferId = framebuffer[0];
        renderbufferId = renderbuffer[0];
        framebufferTexture = new GlTexture(texture[0], width, height, width, height);

        // Create color attachment.
        int potWidth = GlTexture.nextPowerOfTwo(width);
        int potHeight = GlTexture.nextPowerOfTwo(height);
        glBindTexture(GL_TEXTURE_2D, framebufferTexture.textureId);
        // Allocated at power-of-two size with no data. For example, a 60x80 image uses a 64x128
        // attachment.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, potWidth, potHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);

        // Create missing depth buffer to not broke frame buffer.
        glBindRenderbuffer(GL_RENDERBUFFER, renderbufferId);
        // A depth attachment matching the color size, so completeness is checked against both
        // attachments.
        glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT16, potWidth, potHeight);

        // Create framebuffer, attach textures and change view to fit image.
        glBindFramebuffer(GL_FRAMEBUFFER, framebufferId);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, framebufferTexture.textureId, 0);
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, renderbufferId);
        // Thrown on the GL thread from onSurfaceCreated.
        if (GLES20.glCheckFramebufferStatus(GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("FBO not ready");
        }

        // Calculate new framebufferMatrix matrices.
        float[] fbProjection = new float[16];
        float[] fbView = new float[16];
        // Bottom 1 and top -1 flip y. glReadPixels returns the bottom row first, so the picture's
        // top row becomes the first bitmap row.
        Matrix.orthoM(fbProjection, 0, -1f, 1f, 1f, -1f, 0.1f, 10f);
        Matrix.setLookAtM(fbView, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f);
        Matrix.multiplyMM(framebufferMatrix, 0, fbProjection, 0, fbView, 0);
    }

    /**
     * Builds one point list per digit 0..9. Each cell's region value is split into up to three
     * digits drawn side by side. Value 0 draws nothing, and digits above the hundreds are dropped.
     */
    private void buildNumberBuffers() {
        final int bw = paintedGrid.width;
        final int bh = paintedGrid.height;

        final float ratio = 1f / previewTexture.width;
        // r2 is one cell width and r is a third of a half cell. For example, with width 64, r2 =
        // 0.03125 and r ≈ 0.0052.
        final float r = 1f / 3f * ratio; // one third of ratio
        final float r2 = 2f * ratio;
        for (int digit = 0; digit < 10; digit++) {

            // Create buffers.
            int[] idarray = new int[1];
            glGenBuffers(1, idarray, 0);
            numberBuffers[digit] = idarray[0];

            // Prepare buffer with [x, y] vertex data for each number.
            ByteBuffer fb = ByteBuffer.allocateDirect(bw * 512 * 4);
            // Room for bw * 256 points per digit, at 2 floats each. A 64-wide grid allows 16384
            // points.
            fb.order(ByteOrder.nativeOrder());
            FloatBuffer fbuffer = fb.asFloatBuffer();
            numberVertexCounts[digit] = 0;
            for (int y = 0; y < bh; ++y) {

                // Row center, using the width-based spacing. For width 64, row 0 sits at 0.984375.
                float py = 1f - (y + 0.5f) * r2;
                for (int x = 0; x < bw; ++x) {

                    final int colorIndex = regionGrid.getRegionValue(x, y);
                    // For example, 123 gives d1 = 3, d2 = 2, d3 = 1.
                    final int d1 = colorIndex % 10;
                    final int d2 = colorIndex / 10 % 10;
                    final int d3 = colorIndex / 100 % 10;
                    // The ones digit is placed for any value with a tens or hundreds digit, or for
                    // a nonzero single digit. That keeps the 0 in values like 10 and 100 while
                    // skipping value 0.
                    if (d1 == digit && d2 != 0 || d1 == digit && d3 != 0 || d2 == 0 && d1 != 0 && d1 == digit) {
                        float offset = 0f;
                        // Two digits shift the ones digit right by r. Three digits shift it by 2r.
                        // The tens digit sits at -r or at the center, and the hundreds digit at
                        // -2r.
                        if (d2 != 0 && d3 == 0) {
                            offset = r; // shift center by r to right
                        }
                        if (d3 != 0) {
                            offset = 2 * r; // shift center by 2r to right
                        }

                        // Absolute puts leave the buffer position at 0, which glBufferData needs.
                        fbuffer.put(0 + numberVertexCounts[digit] * 2, (x + 0.5f) * r2 - 1.0f + offset);
                        fbuffer.put(1 + numberVertexCounts[digit] * 2, py);

                        ++numberVertexCounts[digit];
                    }

                    if (d2 != 0 && d2 == digit || d2 == digit && d3 != 0) {

                        fbuffer.put(0 + numberVertexCounts[digit] * 2, (x + 0.5f) * r2 - 1.0f - (d3 == 0 ? r : 0f));
                        fbuffer.put(1 + numberVertexCounts[digit] * 2, py);

                        ++numberVertexCounts[digit];
                    }

                    if (d3 != 0 && d3 == digit) {

                        fbuffer.put(0 + numberVertexCounts[digit] * 2, (x + 0.5f) * r2 - 1.0f - 2 * r);
                        fbuffer.put(1 + numberVertexCounts[digit] * 2, py);

                        ++numberVertexCounts[digit];
                    }
                }
            }

            // Save data to OpenGL buffer.
            glBindBuffer(GL_ARRAY_BUFFER, idarray[0]);
            // Uploads the whole capacity, including the unused tail. Only
            // numberVertexCounts[digit] points are drawn.
            glBufferData(GL_ARRAY_BUFFER, fbuffer.capacity() * 4, fbuffer, GL_STATIC_DRAW); // 4 bytes per float
            glBindBuffer(GL_ARRAY_BUFFER, 0);
        }
    }


    /**
     * Counts cells with a nonzero region value.
     */
    private long countFilledPixels() {
        long totalPixels = 0;
        int width = regionGrid.width;
        int height = regionGrid.height;
        for (int x = 0; x < width; x++) {

            for (int y = 0; y < height; y++) {

                if (regionGrid.getRegionValue(x, y) != 0) {
                    totalPixels++;
                }
            }
        }

        return totalPixels;
    }

    /**
     * Build grid buffer.
     *
     * @return Buffer id.
     */
    private int buildGridBuffer() {
        // For example, a 64x64 grid needs (64 + 64 + 2) * 4 floats = 520 floats = 2080 bytes, and
        // holds 260 vertices.
        ByteBuffer bb = ByteBuffer.allocateDirect(
                (paintedGrid.width /* vertical lines */ + paintedGrid.height /* horizontal lines */ + 2)
                        * 4 /* 4 floats per line */ * 4 /* 4 bytes per float */);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer data = bb.asFloatBuffer();
        float r = 1f / previewTexture.width;
        // A surface created again builds the grid again, so the count starts over.
        gridVertexCount = 0;
        // Pairs of vertices form vertical lines at 1 - 2r, 1 - 4r, ... down to -1, one per cell
        // boundary. Odd x gives the top end and even x the bottom end.
        for (int x = 1; x <= previewTexture.width * 2; ++x) {
            final int index = x % 2;
            final float xx = 1f - (x + index) * r;
            data.put(xx);
            data.put(index == 0 ? -1f : 1f);
            ++gridVertexCount;

        }
        // The right edge at x = 1 and the top edge at y = 1, which the loops do not produce.
        data.put(1f);
        data.put(1f);
        ++gridVertexCount;
        data.put(1f);
        data.put(-1f);
        ++gridVertexCount;

        data.put(-1f);
        data.put(1f);
        ++gridVertexCount;
        data.put(1f);
        data.put(1f);
        ++gridVertexCount;

        // The horizontal lines use the same 2/width spacing as the vertical ones.
        for (int y = 1; y <= previewTexture.height * 2; ++y) {
            final int index = y % 2;
            data.put(index == 0 ? -1f : 1f);
            final float yy = 1f - (y + index) * r;
            data.put(yy);
            ++gridVertexCount;
        }
        ((Buffer) data).position(0);

        // The position was reset to 0 after the relative puts, so the upload starts at the first
        // float.
        int[] idbuffer = new int[1];
        glGenBuffers(1, idbuffer, 0);
        glBindBuffer(GL_ARRAY_BUFFER, idbuffer[0]);
        glBufferData(GL_ARRAY_BUFFER, data.capacity() * 4, data, GL_STATIC_DRAW);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        ((Buffer) data).clear();

        return idbuffer[0];
    }

    /**
     * Update projection, view and MVP matrixes.
     */
    private void updateMatrices() {
        // Calculate dimensions of the shader world coordinates where 0,0 is in the center of the view, max
        // zoom out level is (-1,-1) - (1,1), bottom left corner is (-1, -1), top left is (-1, 1), top right
        // is (1, 1) and bottom right is (1, -1). All items supposed to be rendered in this coordinates, and
        // this dimensions are used to map the Bitmap to shader coordinates.
        worldHalfWidth = 1.0f / zoom;
        // At zoom 1 the picture fills the view width. For example, at 1080x1920, halfHeight is
        // 1.778.
        worldHalfHeight = 1.0f / aspectRatio / zoom;

        // Calculate projection matrix as an orthographic matrix of the current view with left, right, bottom
        // and top corners at the world surface edges. The z=0 and z=1 planes are used to clip objects.
        // Everything below z=0 or > z=1 is not rendered on the screen.
        Matrix.orthoM(projectionMatrix, 0, -worldHalfWidth, worldHalfWidth, -worldHalfHeight, worldHalfHeight, 0f, 1f);

        // Calculate view matrix as a view matrix of the current camera. It defines the position of camera
        // over our 2D world surface.
        Matrix.setLookAtM(viewMatrix, 0, -viewOffset.x, -viewOffset.y, 1f, -viewOffset.x, -viewOffset.y, 0f, 0f, 1f,
                0.0f);

        for (int i = 0; i < mvpMatrix.length; i++) {
            mvpMatrix[i] = 0;
        }

        // First calculate projection x view matrix to map our view to the surface. Then multiply our geometry
        // vertexes by a resulting matrix and it will be mapped to a current view surface.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    /**
     * Draw a frame on an OpenGL surface view.
     */
    public void drawFrame() {
        // Rebinds the screen and resets the viewport each frame, because an export leaves the
        // offscreen framebuffer and image-sized viewport bound.
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glViewport(0, 0, viewWidth, viewHeight);

        // Inject mvpMatrix into shader that matches current view.
        shader.setMvpMatrix(mvpMatrix);
        renderPass(RenderType.PAINTING);
    }

    /**
     * Get corners of the view in world.
     *
     * @return Left top and right bottom corners of the view.
     */
    private Pair<FloatPoint, FloatPoint> getViewBounds() {
        // The camera center is -viewOffset. The corners are that center ± the world half sizes.
        FloatPoint topLeft = new FloatPoint(-viewOffset.x - worldHalfWidth, worldHalfHeight - viewOffset.y);
        FloatPoint bottomRight = new FloatPoint(worldHalfWidth - viewOffset.x, -viewOffset.y - worldHalfHeight);
        return new Pair<>(topLeft, bottomRight);
    }

    private void renderPass(RenderType type) {
        switch (type) {
            case EXPORT:
                drawExport();
                break;
            case PAINTING:
                drawPainting();
                break;
            case TIMELAPSE:
                drawTimelapse();
                break;
        }
    }

    // Pulse animation state.
    private boolean pulsing = false;
    private float pulseScale = 1f;

    // Draw painting.
    private void drawPainting() {
        glClearColor(1f, 1f, 1f, 1f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        drawGrid();
        drawNumbers();

        // Highlight the selected group only when zoomed in.
        if (zoom > 1) {
            // The highlight applies only above zoom 1. Otherwise the group of value 0 is passed.
            shader.setSelectedGroup(GlTexture.rowOf(selectedColor, colorLayout.width), GlTexture.colOf(selectedColor, colorLayout.width));
        } else {
            shader.setSelectedGroup(GlTexture.rowOf(0, colorLayout.width), GlTexture.colOf(0, colorLayout.width));
        }


        // The factor is 1 at zoom 1, about 0.417 at zoom 2, and below 0 past about zoom 2.71.
        shader.bindBaseTexture(previewTexture, (maxZoom - (zoom - 1) * zoomPadding) / maxZoom);
        drawQuad(quadBuffer);


        // Apply cell mask

        if (showNumbers){
            shader.bindTextures(paintedGrid, regionGrid, colorLayout, 1f, 1f, true);
        } else {
            shader.bindTextures(paintedGrid, regionGrid, colorLayout, 1f, 0.7f, true);
        }
        if (pulsing) {
            // Bound after the normal call, so while pulsing, pulseScale is the last value passed
            // before the draw.
            shader.bindTextures(paintedGrid, regionGrid, colorLayout, 1f, pulseScale, true);
        }




        drawQuad(quadBuffer);

        glFlush();
        glFinish();
    }

    private void drawTimelapse() {
        glClearColor(1f, 1f, 1f, 1f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        shader.bindBaseTexture(previewTexture, 0.8f);

        drawQuad(quadBuffer);

        shader.bindTextures(paintedGrid, regionGrid, colorLayout, 1f, 0f, false);
        drawQuad(quadBuffer);

        glFlush();
        glFinish();
    }

    // Draw Export.
    private void drawExport() {
        glClearColor(1f, 1f, 1f, 1f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        // Use outline texture for fill.
        shader.bindBaseTexture(outlineTexture, 1f);
        // Draw base texture.
        drawQuad(quadBuffer);

        // Apply cell mask draw.
        shader.bindTextures(paintedGrid, regionGrid, colorLayout, 1f, 0.7f, false);
        // Draw mask texture.
        drawQuad(quadBuffer);

        glFlush();
        glFinish();
    }


    private void drawGrid() {
        glBindBuffer(GL_ARRAY_BUFFER, gridBuffer);
        shader.setPaintMvpMatrix(mvpMatrix);
        // 1 minus the base-texture factor. The grid is invisible at zoom 1 and about 0.583 at zoom
        // 2.
        shader.setAlpha(1f - (maxZoom - (zoom - 1) * zoomPadding) / maxZoom);
        glEnableVertexAttribArray(shader.getPosAttrib());
        glVertexAttribPointer(shader.getPosAttrib(), 2, GL_FLOAT, false, 0, 0);
        glDrawArrays(GL_LINES, 0, gridVertexCount);
        glDisableVertexAttribArray(shader.getPosAttrib());
        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    private float computeNumberScale() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // For example, width 64, zoom 2 and a 1080 px display give 10 * 2 * 1080 / 1024 ≈ 21.1.
        return 640f / paintedGrid.width * zoom * size.x / 1024f;
    }

    // Draw numbers.
    private void drawNumbers() {
        for (int digit = 0; digit < 10; ++digit) {

            glBindBuffer(GL_ARRAY_BUFFER, numberBuffers[digit]);
            shader.setPaintMvpMatrix(mvpMatrix);
            // Each digit is drawn as points from its own buffer with its own texture.
            final float scale = computeNumberScale();
            shader.bindPaintTexture(numberTextures[digit], scale);
            glEnableVertexAttribArray(shader.getPosAttrib());
            glVertexAttribPointer(shader.getPosAttrib(), 2, GL_FLOAT, false, 0, 0);
            glDrawArrays(GL_POINTS, 0, numberVertexCounts[digit]);
            glDisableVertexAttribArray(shader.getPosAttrib());
            glBindBuffer(GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Draw a full screen rectangle with textures attached to the shader.
     *
     * @param buffer Vertex buffer.
     */
    private void drawQuad(int buffer) {
        // Stream texture coordinates.
        int posLink = shader.getPosAttrib();
        int texLink = shader.getTexCoordAttrib();
        glBindBuffer(GL_ARRAY_BUFFER, buffer);

        glEnableVertexAttribArray(posLink);
        glEnableVertexAttribArray(texLink);
        // Each vertex is 4 floats, or 16 bytes. The texture coordinates start 8 bytes in.
        glVertexAttribPointer(posLink, 2, GL_FLOAT, false, 16, 0);
        // The normalized flag has no effect on GL_FLOAT data.
        glVertexAttribPointer(texLink, 2, GL_FLOAT, true, 16, 8);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glDisableVertexAttribArray(posLink);
        glDisableVertexAttribArray(texLink);

        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    /**
     * Mutable 2D point in world or pixel units.
     */
    private static class FloatPoint {
        public float x;
        public float y;

        public FloatPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FloatPoint) {
                FloatPoint temp = (FloatPoint) obj;
                // Compares integer parts only, so two points in the same cell are equal.
                // Truncation toward zero makes -0.5 and 0.5 equal.
                return (int) temp.x == (int) this.x && (int) temp.y == (int) this.y;
            }
            return false;
        }
    }

    // Handler running the pulse animation.
    private Handler handler = new Handler();

    /**
     * Move the view to the nearest unpainted cell of the selected color and pulse the highlight.
     */
    public void focusUnfilledRegion() {
        // Breadth-first search over 8 neighbours from the view center for the nearest cell whose
        // region is the selected color but not painted with it. The view recenters if that cell is
        // not fully visible. In both cases the highlight pulses. If no cell matches, nothing
        // happens.
        renderView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Get central pivot from the camera.
                FloatPoint point = worldToPixel(new FloatPoint(-viewOffset.x, -viewOffset.y));
                int pX = (int) point.x;
                int pY = (int) point.y;

                // Use the center of the bitmap when point is outside of it.
                if (pX < 0 || pX >= previewTexture.width || pY < 0 || pY >= previewTexture.height) {
                    // Falls back to the bitmap center when the view center lies outside the
                    // picture.
                    pX = previewTexture.width / 2;
                    pY = previewTexture.height / 2;
                }

                Pair<FloatPoint, FloatPoint> currentViewBounds = getViewBounds();
                // World units per screen pixel times 40 dp. For example, halfHeight 1.0, a 1920 px
                // view and 120 px give 0.125.
                float bottomLimitOffset = 2 * worldHalfHeight / viewHeight * SizeUtils.dp2px(40f);
                // Queue to store search grid nodes.
                ArrayList<Vector2DInt> q = new ArrayList<>();
                // First node as a center pivot.
                q.add(new Vector2DInt(pX, pY));
                // List of mapped pixels.
                Set<Integer> visited = new HashSet<>();
                // Iterate until queue is not empty.
                while (q.size() > 0) {
                    // Using simplified BFS to search for an unfilled cell.

                    int qx = q.get(0).getX();
                    int qy = q.get(0).getY();
                    // x + y * width is unique for in-grid cells. Cells may be queued more than
                    // once and are skipped here.
                    if (visited.contains(qx + qy * previewTexture.width)) {
                        // Current node has been already mapped.
                        q.remove(0);
                        continue;
                    }
                    int cellColor = regionGrid.getRegionValue(qx, qy);
                    int paintedValue = paintedGrid.getRegionValue(qx, qy);
                    if (qx < 0 || qx >= previewTexture.width || qy < 0 || qy >= previewTexture.height) {
                        // Outside of grid.
                        // Processed queue[0].

                    } else if (paintedValue != selectedColor && selectedColor == cellColor) {
                        // Find the unfilled pixel.
                        // Navigate to this point and exit loop.
                        FloatPoint pixelPoint = new FloatPoint(qx, qy);
                        FloatPoint world = pixelToWorld(pixelPoint);
                        // The cell counts as visible only if its whole width fits and its bottom
                        // stays above the bottom margin.
                        if (world.x < currentViewBounds.first.x
                                || (world.x + halfCellSize * 2f) > currentViewBounds.second.x
                                || world.y > currentViewBounds.first.y
                                || (world.y - halfCellSize * 2f) < currentViewBounds.second.y + bottomLimitOffset) {
                            // Centers the camera on the cell's top-left corner.
                            viewOffset.x = -world.x;
                            viewOffset.y = -world.y;
                            // Ensure offset is still within valid boundaries.
                            clampOffset();
                            // Update matrices after offset change.
                            updateMatrices();
                            renderView.requestRender();

                            handler.postDelayed(pulseRunnable, 10);
                            // Decremented only when the view actually moved.
                            PixPaintSharedPreference.INSTANCE.decrementPaintLocationCount();
                            break;
                        } else {
                            // Trigger repeat affect.
                            renderView.requestRender();
                            handler.postDelayed(pulseRunnable, 10);
                            return;
                        }

                    } else {
                        // Append all new nodes to the queue.
                        // Only if they are not outside of the grid or currently mapped.
                        if (qx > 0) {
                            // All eight neighbours inside the grid are queued.
                            q.add(new Vector2DInt(qx - 1, qy));
                        }
                        if (qy > 0) {
                            q.add(new Vector2DInt(qx, qy - 1));
                        }
                        if (qx < previewTexture.width - 1) {
                            q.add(new Vector2DInt(qx + 1, qy));
                        }
                        if (qy < previewTexture.height - 1) {
                            q.add(new Vector2DInt(qx, qy + 1));
                        }
                        if (qx > 0 && qy > 0) {
                            q.add(new Vector2DInt(qx - 1, qy - 1));
                        }
                        if (qx > 0 && qy < previewTexture.height - 1) {
                            q.add(new Vector2DInt(qx - 1, qy + 1));
                        }
                        if (qx < previewTexture.width - 1 && qy > 0) {
                            q.add(new Vector2DInt(qx + 1, qy - 1));
                        }
                        if (qy < previewTexture.height - 1 && qx < previewTexture.width - 1) {
                            q.add(new Vector2DInt(qx + 1, qy + 1));
                        }
                    }
                    // Remove current processed node.
                    q.remove(0);
                    // Append to mapped list.
                    visited.add(qx + qy * previewTexture.width);
                }
            }
        });
    }

    /**
     * Fill color area which user tap
     *
     * @param x
     * @param y
     */
    public void fillRegion(final int x, final int y) {
        // Flood-fills the tapped cell's 4-connected region with that region's own value, whatever
        // color is selected.
        renderView.queueEvent((new Runnable() {
            @Override
            public void run() {

                // Transform touch point to grid coordinates.
                FloatPoint origin = screenToWorld(x, y);
                FloatPoint point = worldToPixel(origin);
                int pX = (int) point.x;
                int pY = (int) point.y;
                // Value 0 means outside any region.
                final int regionSelectedColor = regionGrid.getRegionValue(pX, pY);

                // Break when tap on a empty area.
                if (regionSelectedColor == 0) {
                    return;
                }

                // Queue to store search grid nodes.
                ArrayList<Vector2DInt> q = new ArrayList<>();
                // First node as a center pivot.
                q.add(new Vector2DInt(pX, pY));
                // List of mapped pixels.
                Set<Integer> visited = new HashSet<>();

                int filledBlock = 0;


                while (q.size() > 0) {
                    // Using simplified BFS to search within qualified cells.

                    int qx = q.get(0).getX();
                    int qy = q.get(0).getY();
                    if (visited.contains(qx + qy * previewTexture.width)) {

                        q.remove(0);
                        continue;
                    }
                    int cellColor = paintedGrid.getRegionValue(qx, qy);
                    if (qx < 0 || qx >= previewTexture.width || qy < 0 || qy >= previewTexture.height) {

                    } else {
                        // Cells already holding the region value are neither repainted nor
                        // counted.
                        if (cellColor != regionSelectedColor) {
                            // Paint the cell.
                            paintedHistory.add(new Vector2DInt(qx, qy));
                            paintedGrid.paintPixel(qx, qy, 0);
                            paintedGrid.paintPixel(qx, qy, regionSelectedColor);
                            filledBlock++;
                        }
                        // Bind current list of queued points.
                        if (qx > 0 && regionGrid.getRegionValue(qx - 1, qy) == regionSelectedColor) {
                            // Only neighbours with the same region value are queued, so the fill
                            // stays inside one region.
                            q.add(new Vector2DInt(qx - 1, qy));
                        }
                        if (qy > 0 && regionGrid.getRegionValue(qx, qy - 1) == regionSelectedColor) {
                            q.add(new Vector2DInt(qx, qy - 1));
                        }
                        if (qx < previewTexture.width - 1 && regionGrid.getRegionValue(qx + 1, qy) == regionSelectedColor) {
                            q.add(new Vector2DInt(qx + 1, qy));
                        }
                        if (qy < previewTexture.height - 1 && regionGrid.getRegionValue(qx, qy + 1) == regionSelectedColor) {
                            q.add(new Vector2DInt(qx, qy + 1));
                        }
                    }
                    // Remove current processed node.
                    q.remove(0);
                    // Append to mapped list.
                    visited.add(qx + qy * previewTexture.width);
                }

                // Check if current color group is completed.
                // Count remaining
                int colorOrder = colorIndexMap.get(regionSelectedColor);
                // Every newly filled cell is subtracted from the same key translation used
                // elsewhere.
                int remain = remainingCounts.get(colorOrder);
                remainingCounts.put(colorOrder, remain - filledBlock);
                if (remain - filledBlock == 0) {
                    AppAnalytics.INSTANCE.logFinishOneColor();
                }
                // A fill of 2 or more cells counts as a bucket use.
                if (filledBlock >= 2) {
                    PixPaintSharedPreference.INSTANCE.decrementPaintRegionCount();
                    AppAnalytics.INSTANCE.logUseColorBucket();
                }

                // Update paint view.
                renderView.requestRender();

                // Check if all grid are completed and call event listener.
                if (listener != null) {
                    listener.onPaintChanged();
                }
            }
        }));
    }

    /**
     * Written on the GL thread. Iterators of this list see a snapshot.
     */
    public CopyOnWriteArrayList<Vector2DInt> getPaintedHistory() {
        return paintedHistory;
    }

    /**
     * FileOutputStream does not create the imageKey directory. If it is missing, the exception is
     * caught and printed.
     */
    private void copyStarAsset() {
        AssetManager assetManager = PixPaintApplication.appContext.getResources().getAssets();
        File outFile = new File(PixPaintApplication.appContext.getFilesDir().getAbsolutePath() + File.separator + imageKey + File.separator + "star.png");
        try (InputStream in = assetManager.open("star/star.png"); OutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the effect files must be written: the directory does not exist or its entry count,
     * of any kind, differs from the number of colors. False when the cache is complete.
     */
    private boolean isCacheIncomplete(PaletteTexture regionGrid) {
        int colorsize = regionGrid.colors.size();


        File f = new File(PixPaintApplication.appContext.getFilesDir().getAbsolutePath() + File.separator + imageKey);
        if (f.exists() && f.isDirectory()) {
            int filesCount = f.list().length;
            if (filesCount == colorsize) {
                return false;
            }
        } else {
            return true;
        }

        return true;
    }

    // Pulses the highlight of the selected color for 20 frames.
    private Runnable pulseRunnable = new Runnable() {
        // Shared by every post of this runnable.
        int frame = 0;

        @Override
        public void run() {
            pulsing = true;

            // The call after frame 20 clears pulsing and resets the counter.
            if (frame >= 20) {
                pulsing = false;
                frame = 0;
                return;
            }

            frame++;
            // Two dips from 0.7 to about 0.35, each followed by a rise. The last frame (x = 1)
            // lands on 0.7, the value drawPainting uses when numbers are hidden.
            float x = frame / 20f;
        if (x < 0.25){
            pulseScale = 0.7f - x * 2 * 0.7f;
        } else if (x < 0.5) {
            pulseScale = (x * 1.4f);
        } else if (x < 0.75) {
            pulseScale = 0.7f - ((x - 0.5f) * 2) * 0.7f;
        } else {
            pulseScale = (x - 0.5f) * 1.4f;
        }
            renderView.requestRender();
            // 20 frames at 30 ms, about 0.6 s.
            handler.postDelayed(this, 30);
        }
    };


}
