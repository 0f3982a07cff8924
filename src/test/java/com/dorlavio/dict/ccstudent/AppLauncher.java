/*
 * Walks the app from the manifest's launcher intent through each activity it goes on to start,
 * then reports on the screen where the chain stops. After building an activity, the test polls up
 * to 100 times, 50 ms apart, for that activity to start another one. The intent it finds becomes
 * the next activity built, and a round of about five seconds with none found ends the chain.
 * Visible text comes from a depth-first walk of the final decor view.
 */
package com.dorlavio.dict.ccstudent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.StandInServer;

/**
 * Starts the app as the phone would (mvn -B -q -Prun test): storage mounted, the stand-in
 * servers up, the stroke provider app installed, the launcher activity from the manifest, then each screen the app opens. Prints the last screen's visible
 * texts and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Set before the first activity is built, so startup code already sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInServer server = StandInServer.start();
        AppHost.installStrokeProvider();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        while (intent != null) {
            // The class named by the intent's component is loaded by reflection and built with
            // that intent, so its extras reach the new activity; asSubclass fails at once if the
            // class is not an Activity.
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            intent = null;
            // Each round idles the main looper first, so messages posted by the app's threads run
            // before the started-activity queue is read.
            for (int i = 0; i < 100 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(50);
            }
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Prints only shown views: isShown is false under any hidden ancestor, so a hidden container's
     * whole subtree is skipped.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        // WebView is itself a ViewGroup, so it must be tested before the ViewGroup branch, or its
        // children would be walked and its page never printed.
        if (view instanceof WebView) {
            String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL() == null ? ""
                    : shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
            // Tags become spaces and runs of whitespace collapse, so <b>中</b><i>x</i> becomes " 中
            // x " and prints as "中 x".
            System.out.println("  [page] " + html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in parentheses instead.
            System.out.println("  [" + view.getClass().getSimpleName() + "] "
                    + (text.length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
