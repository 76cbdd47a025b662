/*
 * Implements libGDX's AndroidApplicationBase by hand, so a listener can draw into the view that
 * initialize returns. Order matters here. initialize sets the listener, graphics, input and files
 * that the other methods use. resume points the static Gdx globals back at this host and restarts
 * input and the GL view. destroy pauses both, disposes the listener and clears the globals.
 * Runnables queue in runnables for the GL side, while UI work and exit go through a Handler bound
 * to the constructing thread's looper. log, error and debug pass through logLevel before reaching
 * applicationLogger.
 */
package com.calrevex.coloring.pixpaint.opengl;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidApplicationLogger;
import com.badlogic.gdx.backends.android.AndroidClipboard;
import com.badlogic.gdx.backends.android.AndroidFiles;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.AndroidInput;
import com.badlogic.gdx.backends.android.AndroidInputFactory;
import com.badlogic.gdx.backends.android.AndroidPreferences;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.utils.SnapshotArray;
import com.calrevex.coloring.pixpaint.PixPaintApplication;

/**
 * Hosts a libGDX ApplicationListener (the tap effects) in a plain view, without a libGDX activity
 * or fragment: initialize builds libGDX's own AndroidGraphics view, input and files on the
 * application context and points the Gdx globals at this host. The effects need neither audio
 * nor network, so there are none. Loading libGDX's natives fails where they are missing (the
 * JVM), which ends the construction with an error.
 */
public class GlAppHost implements AndroidApplicationBase {

    static {
        // Runs once, when the class loads, before any instance builds AndroidGraphics, which needs
        // the natives.
        GdxNativesLoader.load();
    }

    /**
     * Captured at construction, so PixPaintApplication.onCreate must already have set appContext.
     */
    private final Context context = PixPaintApplication.appContext;
    /**
     * A Handler made without a looper binds to the constructing thread's looper, so the host must
     * be built on a looper thread such as the main one.
     */
    private final Handler handler = new Handler();
    /**
     * Filled by postRunnable under its own lock. libGDX's AndroidGraphics moves these into
     * executedRunnables and runs them on the GL thread.
     */
    private final Array<Runnable> runnables = new Array<>();
    private final Array<Runnable> executedRunnables = new Array<>();
    /**
     * A SnapshotArray lets libGDX iterate the listeners while add and remove change the array.
     */
    private final SnapshotArray<LifecycleListener> lifecycleListeners = new SnapshotArray<>(LifecycleListener.class);
    private ApplicationLogger applicationLogger = new AndroidApplicationLogger();
    /**
     * At the default LOG_INFO, log and error pass and debug is dropped.
     */
    private int logLevel = LOG_INFO;

    private ApplicationListener listener;
    private AndroidGraphics graphics;
    private AndroidInput input;
    private AndroidFiles files;

    /**
     * Returns the GL surface view that runs the listener.
     */
    public View initialize(ApplicationListener listener, AndroidApplicationConfiguration config) {
        this.listener = listener;
        // Graphics comes first because input attaches to the view that graphics creates.
        graphics = new AndroidGraphics(this, config, config.resolutionStrategy);
        input = AndroidInputFactory.newAndroidInput(this, context, graphics.getView(), config);
        // Local paths resolve under filesDir, so a path like <imageKey>/<group>.p finds the file
        // that EffectFile writes there.
        files = new AndroidFiles(context.getAssets(), context.getFilesDir().getAbsolutePath());
        // Runs after every field is set, so no global points at a null field.
        setGlobals();
        return graphics.getView();
    }

    private void setGlobals() {
        // The Gdx fields are process-wide statics, so any other host that sets them takes them
        // over; resume points them back here.
        Gdx.app = this;
        Gdx.input = input;
        Gdx.files = files;
        Gdx.graphics = graphics;
    }

    /**
     * initialize must have run first, since input and graphics are set only there.
     */
    public void resume() {
        setGlobals();
        input.onResume();
        graphics.onResumeGLSurfaceView();
    }

    /**
     * Stops the view and disposes the listener, then clears the Gdx globals, so a late frame
     * draws nothing.
     */
    public void destroy() {
        // Stops input and the GL view before the listener is paused and disposed, which libGDX
        // expects in that order.
        input.onPause();
        graphics.onPauseGLSurfaceView();
        graphics.clearManagedCaches();
        listener.pause();
        listener.dispose();
        Gdx.app = null;
        Gdx.input = null;
        Gdx.files = null;
        Gdx.graphics = null;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Array<Runnable> getRunnables() {
        return runnables;
    }

    @Override
    public Array<Runnable> getExecutedRunnables() {
        return executedRunnables;
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        // Always posts, even when already on the handler's thread, so the runnable runs later and
        // never inline.
        handler.post(runnable);
    }

    @Override
    public void startActivity(Intent intent) {
        // The context is the application's, not an activity's, so starting an activity from it
        // needs NEW_TASK.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public AndroidInput getInput() {
        return input;
    }

    @Override
    public SnapshotArray<LifecycleListener> getLifecycleListeners() {
        return lifecycleListeners;
    }

    @Override
    public Window getApplicationWindow() {
        // No activity window exists, so immersive mode below has nothing to act on.
        return null;
    }

    @Override
    public WindowManager getWindowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void useImmersiveMode(boolean use) {
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public ApplicationListener getApplicationListener() {
        return listener;
    }

    @Override
    public Graphics getGraphics() {
        return graphics;
    }

    @Override
    public Audio getAudio() {
        return null;
    }

    @Override
    public Files getFiles() {
        return files;
    }

    @Override
    public Net getNet() {
        return null;
    }

    @Override
    public void log(String tag, String message) {
        // libGDX's levels run NONE 0, ERROR 1, INFO 2, DEBUG 3. With logLevel 1, error still logs
        // but log and debug are dropped.
        if (logLevel >= LOG_INFO) applicationLogger.log(tag, message);
    }

    @Override
    public void log(String tag, String message, Throwable exception) {
        if (logLevel >= LOG_INFO) applicationLogger.log(tag, message, exception);
    }

    @Override
    public void error(String tag, String message) {
        if (logLevel >= LOG_ERROR) applicationLogger.error(tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable exception) {
        if (logLevel >= LOG_ERROR) applicationLogger.error(tag, message, exception);
    }

    @Override
    public void debug(String tag, String message) {
        if (logLevel >= LOG_DEBUG) applicationLogger.debug(tag, message);
    }

    @Override
    public void debug(String tag, String message, Throwable exception) {
        if (logLevel >= LOG_DEBUG) applicationLogger.debug(tag, message, exception);
    }

    @Override
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public int getLogLevel() {
        return logLevel;
    }

    @Override
    public void setApplicationLogger(ApplicationLogger applicationLogger) {
        this.applicationLogger = applicationLogger;
    }

    @Override
    public ApplicationLogger getApplicationLogger() {
        return applicationLogger;
    }

    @Override
    public ApplicationType getType() {
        return ApplicationType.Android;
    }

    @Override
    public int getVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public long getJavaHeap() {
        // Used Java heap: the heap taken from the OS minus its free part.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    @Override
    public long getNativeHeap() {
        return Debug.getNativeHeapAllocatedSize();
    }

    @Override
    public Preferences getPreferences(String name) {
        // Builds a new wrapper on each call. A name other than "pixpaint" is a separate file from
        // the app's settings.
        return new AndroidPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    @Override
    public Clipboard getClipboard() {
        return new AndroidClipboard(context);
    }

    @Override
    public void postRunnable(Runnable runnable) {
        // Locks the queue that the GL thread drains, and asks for a frame so that a view not
        // rendering continuously still runs the runnable soon.
        synchronized (runnables) {
            runnables.add(runnable);
            graphics.requestRendering();
        }
    }

    @Override
    public void exit() {
        // Moves destroy onto the handler's thread, whatever thread called exit.
        handler.post(new Runnable() {
            @Override
            public void run() {
                destroy();
            }
        });
    }

    @Override
    public void addLifecycleListener(LifecycleListener listener) {
        synchronized (lifecycleListeners) {
            lifecycleListeners.add(listener);
        }
    }

    @Override
    public void removeLifecycleListener(LifecycleListener listener) {
        synchronized (lifecycleListeners) {
            // true removes by identity, not by equals.
            lifecycleListeners.removeValue(listener, true);
        }
    }
}
