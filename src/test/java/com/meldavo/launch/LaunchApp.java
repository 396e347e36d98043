/*
 * Starts the app as a one-off run rather than a unit test: launches StandInBackend and SnsBackend
 * on their default ports, finds the launcher activity from the manifest, builds it in Robolectric
 * with native graphics and lets its start-up work run for about ten seconds. It then draws the
 * window's decor view into a bitmap and writes it as a PNG file. Both backends are stopped in the
 * finally block whether or not the launch succeeds.
 */
package com.meldavo.launch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.meldavo.backend.SnsBackend;
import com.meldavo.backend.StandInBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (not a unit test: surefire skips the name): runs the stand-in backends on this machine,
 * boots the manifest's MAIN/LAUNCHER activity in Robolectric, lets its start-up work finish and saves a
 * screenshot to target/launch/launcher.png (-Dlaunch.png=... to change).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StandInBackend backend = StandInBackend.start(StandInBackend.DEFAULT_PORT);
        SnsBackend sns = SnsBackend.start(SnsBackend.DEFAULT_PORT);
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The query is limited to the app's own package, and the first matching activity is
            // used.
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
            assertTrue("no MAIN/LAUNCHER activity in the manifest", !found.isEmpty());
            String activityName = found.get(0).activityInfo.name;
            // The class name makes the intent explicit before it is passed to buildActivity.
            intent.setClassName(context, activityName);

            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(activityName);
            // setup runs create, start and resume, and visible attaches the window so the decor
            // view has a size to draw.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
            // 100 passes of idle plus a 100 ms sleep give the background work about 10 s.
            for (int i = 0; i < 100; i++) { // background downloads and extraction, ~10 s
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }

            View decor = activity.getWindow().getDecorView();
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            // The output path comes from the launch.png system property, or the default under
            // target, made absolute before its folders are created.
            File out = new File(System.getProperty("launch.png", "target/launch/launcher.png")).getAbsoluteFile();
            out.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(out);
            try {
                // PNG is lossless, so the quality value of 100 has no effect; compress returning
                // false fails the run.
                assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, os));
            } finally {
                os.close();
            }
            System.out.println("Launched " + activityName + ", screenshot: " + out);
        } finally {
            backend.stop();
            sns.stop();
        }
    }
}
