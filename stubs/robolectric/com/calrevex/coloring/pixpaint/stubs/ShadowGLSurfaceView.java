/*
 * Robolectric stand-in for GLSurfaceView's GL thread (a test-scope shadow, registered in
 * robolectric.properties `shadows=`). Under Robolectric the GL thread never gets a surface, so a
 * renderer never runs. This shadow starts no thread and runs the renderer on the main looper:
 * once the view is laid out it gets onSurfaceCreated and onSurfaceChanged with the view's size
 * (onSurfaceChanged again when the size changes); as on a device, onPause loses the surface and
 * onResume creates it again. queueEvent posts the event, and requestRender
 * posts one onDrawFrame. The GL calls themselves go to Robolectric's GLES20, whose own shadow
 * answers GL_FRAMEBUFFER_COMPLETE and whose other calls do nothing (glReadPixels included, so an
 * exported work image is blank).
 */
package com.calrevex.coloring.pixpaint.stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowGLSurfaceView {

    @RealObject
    private GLSurfaceView view;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private GLSurfaceView.Renderer renderer;
    private boolean created;
    private boolean renderPending;
    private int width;
    private int height;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int w = right - left;
                final int h = bottom - top;
                if (w <= 0 || h <= 0 || (w == width && h == height)) {
                    return;
                }
                width = w;
                height = h;
                postSurfaceChanged(w, h);
            }
        });
    }

    private void postSurfaceChanged(final int w, final int h) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                surfaceChanged(w, h);
            }
        });
    }

    private void surfaceChanged(int w, int h) {
        if (!created) {
            created = true;
            renderer.onSurfaceCreated(null, null);
        }
        renderer.onSurfaceChanged(null, w, h);
    }

    @Implementation
    protected void onPause() {
        created = false;
    }

    @Implementation
    protected void onResume() {
        if (width > 0 && !created) {
            postSurfaceChanged(width, height);
        }
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        // Rendering happens only on request.
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        handler.post(event);
    }

    @Implementation
    protected void requestRender() {
        if (!created || renderPending) {
            return;
        }
        renderPending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                renderPending = false;
                renderer.onDrawFrame(null);
            }
        });
    }
}
