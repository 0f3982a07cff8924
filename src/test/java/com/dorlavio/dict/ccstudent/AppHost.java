package com.dorlavio.dict.ccstudent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.fennolor.strokeprovider.StrokeProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The phone's part in the tests: runs the main looper while the app's threads work, and opens the
 * main screen the way a new user reaches it, through the activation screen's try button.
 */
final class AppHost {

    /**
     * Static helpers only; never instantiated.
     */
    private AppHost() {
    }

    /** Runs the main looper until done holds; fails after 10 s. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        settle(done, 10);
    }

    /**
     * Polls every 20 ms, so the limit becomes seconds * 50 rounds, e.g. 10 s gives 500. The looper
     * is idled before each check so that messages posted by worker threads are handled before done
     * is read.
     */
    static void settle(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // One more check after the last sleep, so a condition that came true during it still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Runs the main looper until no thread of the kind is alive and the messages it left are
     * handled, so that what it changes can be read; fails after 10 s.
     */
    static void awaitThreads(Class<? extends Thread> kind) throws InterruptedException {
        settle(() -> {
            if (running(kind)) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            // a thread the idle started may have ended already, leaving its messages
            return !running(kind) && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    private static boolean running(Class<? extends Thread> kind) {
        // Only live threads are listed, and isInstance also matches subclasses of kind.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(kind::isInstance);
    }

    /** Waits for the activity that main starts for a result. */
    static ShadowActivity.IntentForResult awaitStartedForResult(MainActivity main) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        settle(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        // A start for result is also queued as a plain start. Taking it here keeps later
        // getNextStartedActivity calls from returning the activation screen.
        shadowOf(main).getNextStartedActivity();
        return started[0];
    }

    /** Starts the app and spends one try on the activation screen. */
    static MainActivity openMainScreen() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult activation = awaitStartedForResult(main);
        ActivationActivity trial = Robolectric.buildActivity(ActivationActivity.class, activation.intent).setup().get();
        // The activation screen is built on its own, so its result is handed back to main by hand
        // below.
        trial.findViewById(R.id.activation_exit).performClick();
        Intent result = shadowOf(trial).getResultIntent();
        shadowOf(main).receiveResult(activation.intent, shadowOf(trial).getResultCode(), result);
        return main;
    }

    /** Types into the box as a user does, lets the 500 ms pass and waits until the word's entry shows. */
    static void type(MainActivity main, String text, String shownWord) throws InterruptedException {
        main.searchInput.setText(text);
        // Advancing the paused clock is what lets the delayed search fire. settle only runs what
        // is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // equals on shownWord also copes with a tag that is still null.
        settle(() -> shownWord.equals(main.contentWebView.getTag(R.id.tag_query_word)));
    }

    /** Opens the main screen and shows the word's entry. */
    static MainActivity showWord(String word) throws InterruptedException {
        MainActivity main = openMainScreen();
        type(main, word, word);
        return main;
    }

    /** Installs the stroke provider app, as the phone has it. */
    static void installStrokeProvider() {
        Robolectric.setupContentProvider(StrokeProvider.class, "com.fennolor.strokeprovider");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.fennolor.strokeprovider";
        info.versionCode = 3;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The HTML last loaded into the entry page, or "". */
    static String page(MainActivity main) {
        // Null until anything has been loaded.
        return shadowOf(main.contentWebView).getLastLoadDataWithBaseURL() == null ? ""
                : shadowOf(main.contentWebView).getLastLoadDataWithBaseURL().data;
    }
}
