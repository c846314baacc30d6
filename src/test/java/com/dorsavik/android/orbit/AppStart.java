/*
 * Runs the whole start-up path in one test: it launches the launcher screen, waits, follows to
 * whichever screen the app opened next, prints that screen's texts and renders its window into a
 * bitmap.
 */
package com.dorsavik.android.orbit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorsavik.android.orbit.activity_net.StartFlashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): the manifest's application, then its launcher activity, with the API
 * server stand-in running; prints what the screen shows and saves a PNG of it as target/start.png.
 * Run it with: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The host is started before anything is launched and stopped in the finally block, so
        // start and stop always come in pairs.
        AppHost.start();
        try {
            Activity activity = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), StartFlashActivity.class)
                    .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            // The condition is never true, so this wait cannot end early; the launcher gets the
            // whole wait to move on before the next screen is followed.
            AppHost.await(() -> false);
            activity = AppHost.follow();
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            for (String text : AppHost.texts(root)) {
                System.out.println("  " + text);
            }
            // Bitmap.createBitmap throws on a zero width or height, so a window not yet laid out
            // is drawn into a 1 by 1 bitmap instead.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            // Runs even when launching, drawing or saving throws.
            AppHost.stop();
        }
    }
}
