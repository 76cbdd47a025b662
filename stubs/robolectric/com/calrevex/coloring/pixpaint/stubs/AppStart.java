// The start: runs the app under Robolectric, its host here. It starts the stand-in config and
// pictures server (stubs/robolectric/stubserver) on this machine with the app's default config and the
// pictures in stubs/server/pictures, launches the manifest's launcher activity (SplashActivity),
// lets the splash timers run, then prints the activity that shows with its visible texts and
// writes a PNG of that screen to target/start.png. Run it with the README's start command.
package com.calrevex.coloring.pixpaint.stubs;

import static com.calrevex.coloring.pixpaint.AppTestSupport.pump;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calrevex.coloring.pixpaint.AppTestSupport;
import com.calrevex.coloring.pixpaint.ui.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    // Before the application is created: it fetches the pictures list at its start.
    @BeforeClass
    public static void server() throws Exception {
        AppTestSupport.startServer(new File("src/main/res/raw/default_config.json"), new File("stubs/server/pictures"));
    }

    @Test
    public void start() throws Exception {
        AppTestSupport.freshState();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        pump(4000);
        Activity next = AppTestSupport.startNext();
        if (next != null) activity = next;
        pump(3000);

        View screen = activity.getWindow().getDecorView();
        System.out.println("Showing: " + activity.getClass().getName());
        for (String text : AppTestSupport.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
