package com.calrevex.coloring.pixpaint.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.calrevex.coloring.pixpaint.model.Vector2DInt;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The painting canvas: a GLSurfaceView that PaintingRender draws from the picture at path. The
 * picture's file name keys its saved progress, trace and tap effects. A tap paints the touched
 * cell, or fills its region while region mode is open; a one-finger drag paints along its path;
 * a pinch zooms about its focus and a two-finger move pans. Groups are numbered from 1 as in
 * getColorSet; progress is asked by colour.
 */
public class PaintSurfaceView extends GLSurfaceView {

    // Zoom of zoomIn. Past about 2.7 the preview has faded out and only the numbers show.
    private static final float ZOOM_IN = 4f;

    private final PaintingRender renderer;
    private final TapListener tapListener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean paintRegionOpen = false;

    // Whether the current gesture has had a second finger; its moves then pan instead of paint.
    private boolean multiTouch = false;

    public PaintSurfaceView(Context context, String path, PaintViewListener listener, TapListener tapListener) {
        super(context);
        this.tapListener = tapListener;
        renderer = new PaintingRender(context, this, BitmapFactory.decodeFile(path), new File(path).getName(), listener);
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (paintRegionOpen) {
                    renderer.fillRegion((int) e.getX(), (int) e.getY());
                } else {
                    renderer.paintAt((int) e.getX(), (int) e.getY(), false, PaintSurfaceView.this.tapListener);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (multiTouch) {
                    renderer.panBy(distanceX, distanceY);
                } else {
                    renderer.paintAt((int) e2.getX(), (int) e2.getY(), true, PaintSurfaceView.this.tapListener);
                }
                return true;
            }
        });
        // Every tap paints, so two quick taps are two taps, not a double tap.
        gestureDetector.setOnDoubleTapListener(null);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                renderer.zoomAt(detector.getScaleFactor(), (int) detector.getFocusX(), (int) detector.getFocusY());
                return true;
            }
        });
        scaleDetector.setQuickScaleEnabled(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new gesture starts a new stroke.
            multiTouch = false;
            renderer.clearStrokeHistory();
        } else if (event.getPointerCount() > 1) {
            multiTouch = true;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public void setPaintRegionOpen(boolean open) {
        paintRegionOpen = open;
    }

    /**
     * Moves the view to an unpainted cell of the selected group.
     */
    public void resetPaint() {
        renderer.focusUnfilledRegion();
    }

    public boolean isComplete() {
        return renderer.isAllComplete();
    }

    public boolean isAllPainted() {
        return renderer.isAllComplete();
    }

    public boolean isGroupComplete(int group) {
        return renderer.isColorComplete(group);
    }

    public LinkedHashSet<Integer> getColorSet() {
        return renderer.getColorSet();
    }

    /**
     * Painted percent of the group of this colour.
     */
    public int getGroupValue(int color) {
        return renderer.getProgressPercent(color);
    }

    public CopyOnWriteArrayList<Vector2DInt> getTimelapseTrace() {
        return renderer.getPaintedHistory();
    }

    public void setSelectedGroup(int group) {
        renderer.selectColor(group);
    }

    /**
     * Selects without a redraw, for the selection made right after loading.
     */
    public void setFirstSelectedGroup(int group) {
        renderer.previewColor(group);
    }

    public void zoomIn() {
        if (renderer.getZoom() < ZOOM_IN) {
            renderer.setZoom(ZOOM_IN);
            requestRender();
        }
    }

    public void zoomOut() {
        renderer.setZoom(1f);
        requestRender();
    }

    /**
     * Exports the progress bitmap and/or the rendered work; the listener is called on the main
     * thread.
     */
    public void paintAll(boolean progress, boolean work, final PaintResultListener listener) {
        renderer.exportImage(progress, work, new PaintResultListener() {
            @Override
            public void onResult(final Bitmap progressBitmap, final Bitmap workBitmap) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(progressBitmap, workBitmap);
                    }
                });
            }
        });
    }
}
