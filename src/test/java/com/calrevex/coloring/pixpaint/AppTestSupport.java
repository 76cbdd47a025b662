package com.calrevex.coloring.pixpaint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrevex.coloring.pixpaint.data.AppConfigManager;
import com.calrevex.coloring.pixpaint.data.ConfigRepository;
import com.calrevex.coloring.pixpaint.data.PictureRepository;
import com.calrevex.coloring.pixpaint.data.WorkStorage;
import com.calrevex.coloring.pixpaint.video.VideoAds;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Dispatcher;
import stubserver.ConfigServer;

/** Shared by the tests and the start: the stand-in server, the main looper and the screen's texts. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Starts the stand-in server on this machine and points the app's server settings at it. */
    public static ConfigServer startServer(File config, File pictures) throws Exception {
        ConfigServer server = new ConfigServer(config, pictures);
        String base = server.start();
        System.setProperty("pixpaint.configUrl", base + "/config?accesskey=");
        System.setProperty("pixpaint.picturesUrl", base + "/pictures.json");
        return server;
    }

    /**
     * The app's singletons live as long as the process, as on a device; each Robolectric test has a
     * new application and files, so the tests start WorkStorage again on it and drop the cached
     * config, pictures and ad objects of an earlier test.
     */
    public static void freshState() throws Exception {
        Field instance = WorkStorage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkStorage.init(RuntimeEnvironment.getApplication());
        WorkStorage.getInstance().refreshWorks();
        Field config = AppConfigManager.class.getDeclaredField("cachedConfig");
        config.setAccessible(true);
        config.set(null, null);
        PictureRepository.INSTANCE.getPictureMap().clear();
        for (String ads : new String[] {"placementAds", "rewardedAds"}) {
            Field field = VideoAds.class.getDeclaredField(ads);
            field.setAccessible(true);
            field.set(null, Collections.emptyList());
        }
    }

    /** Lets background work (network, ffmpeg) finish while the main looper's clock runs for the given time. */
    public static void pump(long millis) throws InterruptedException {
        Dispatcher network = ConfigRepository.INSTANCE.getHttpClient().dispatcher();
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(20);
            // A request under way ends before the clock moves on, however slow the machine.
            for (int i = 0; i < 500 && network.runningCallsCount() > 0; i++) Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Builds and shows the activity the app started last. */
    public static Activity startNext() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) return null;
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
