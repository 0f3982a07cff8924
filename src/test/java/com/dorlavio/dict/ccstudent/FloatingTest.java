/*
 * Drives FloatingService, the small window that shows a word's meaning when another app starts the
 * service with a word and a screen position. Each test builds the service with an intent from
 * intent(), then reads the window back from Robolectric's window manager shadow. The layout
 * parameters come from the application, which holds the same object the window moves with. Touches
 * are built from raw screen points and shifted into window coordinates to test dragging and
 * tapping. The last test checks that AppContextHolder, once installed, shows a notice for an
 * uncaught exception and still passes the exception to the handler that was there before.
 */
package com.dorlavio.dict.ccstudent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingTest {
    /**
     * Cast to the app's own class, which holds the floating window's layout parameters.
     */
    private final StudentDictApplication app = (StudentDictApplication) RuntimeEnvironment.getApplication();

    /** The intent another app starts the service with, for a word shown at (100, 200). */
    private Intent intent(String word) {
        return new Intent("com.dorlavio.dict.ccstudent.action.floatingservice")
                .setPackage(app.getPackageName())
                .putExtra("FloatingWord", word)
                .putExtra("FloatingPosX", 100)
                .putExtra("FloatingPosY", 200)
                .putExtra("FloatingGravity", Gravity.LEFT | Gravity.TOP)
                .putExtra("FloatingTextColor", 0xFF000000);
    }

    private ServiceController<FloatingService> open(String word) {
        // Creates the service, then delivers the intent with flags 0 and start id 1.
        return Robolectric.buildService(FloatingService.class, intent(word)).create().startCommand(0, 1);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private DraggableLayout window() {
        // The tests expect a single window, so the first added view is the one the service shows.
        return (DraggableLayout) windows().get(0);
    }

    private String meaning() {
        return ((TextView) window().findViewById(R.id.floating)).getText().toString();
    }

    /** A touch at raw screen point (x, y) on the window whose origin is (left, top). */
    private void touch(int action, int x, int y, int left, int top) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        // Shifts only the window-relative coordinates: at raw (60, 230) on a window at (40, 200)
        // the view sees (20, 30), while the raw point stays (60, 230).
        event.offsetLocation(-left, -top);
        window().onTouchEvent(event);
    }

    @Test
    public void theWindowShowsTheMeaningAndATagSwapsToTheOtherReading() {
        open("中。");
        WindowManager.LayoutParams params = app.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params.type);
        // 280 px wide from x 100 passes the 320 px screen, so the window keeps to its right edge
        assertEquals(40, params.x);
        assertEquals(200, params.y);
        // Opened with 中。, the window starts with plain 中, so the trailing 。 does not reach the
        // entry; the next line is the reading in tone marks.
        assertTrue(meaning().startsWith("中\n" + PinyinConverter.toToneMarks("zhong1") + "\n"));
        assertTrue(meaning().contains("1  和四方"));

        // The tag offers the other reading: while zhong1 is shown, its tag holds zhong4.
        TextView tag = (TextView) window().findViewById(5001);
        assertEquals("zhong4", tag.getTag());
        tag.performClick();
        // Runs whatever the click posted before the window is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(meaning().contains("1  正对上"));
        assertEquals("zhong1", tag.getTag());
        assertEquals(PinyinConverter.toToneMarks("zhong1"), tag.getText().toString());
    }

    @Test
    public void copyPutsTheWordOnTheClipboardAndTheMainScreenShowsIt() throws Exception {
        open("中");
        window().findViewById(R.id.floating_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("中", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The service starts the main screen through the application, so the started intent is
        // read from there.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // Built straight from that intent, with no activation round, the screen shows the word the
        // intent carries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        AppHost.settle(() -> "中".equals(main.contentWebView.getTag(R.id.tag_query_word)));
        assertEquals("中", main.searchInput.getText().toString());
    }

    @Test
    public void aDragMovesTheWindowAndATapClosesIt() {
        ServiceController<FloatingService> service = open("大");
        WindowManager.LayoutParams params = app.getLayoutParams();
        // Drag from raw (60, 230) to (110, 290): a move of (50, 60) takes the window from (40,
        // 200) to (90, 260), and the up event already uses the new origin.
        touch(MotionEvent.ACTION_DOWN, 60, 230, 40, 200);
        touch(MotionEvent.ACTION_MOVE, 110, 290, 40, 200);
        touch(MotionEvent.ACTION_UP, 110, 290, 90, 260);
        assertEquals(90, params.x);
        assertEquals(260, params.y);
        // a drag along one axis only
        touch(MotionEvent.ACTION_DOWN, 100, 270, 90, 260);
        touch(MotionEvent.ACTION_MOVE, 150, 270, 90, 260);
        touch(MotionEvent.ACTION_UP, 150, 270, 140, 260);
        assertEquals(140, params.x);
        // A full second on the looper with no stop request shows that ending a drag does not close
        // the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStoppedService());

        // Down and up at one point with no move is a tap: it vibrates for 500 ms and leaves the
        // window where it was.
        touch(MotionEvent.ACTION_DOWN, 150, 270, 140, 260);
        touch(MotionEvent.ACTION_UP, 150, 270, 140, 260);
        assertEquals(140, params.x);
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The stop request is read only after the looper runs 500 ms further.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals("com.dorlavio.dict.ccstudent.action.floatingservice", stop.getAction());

        // the phone destroys the stopped service
        service.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void aWordTheDictionaryLacksIsShownWithTheMessageAndTheNextWordReplacesIt() {
        ServiceController<FloatingService> service = open("龙");
        assertEquals("龙\n" + app.getString(R.string.win_message), meaning());
        // No reading tags are added for a word the dictionary lacks.
        assertNull(window().findViewById(5001));

        // A second start command on the running service, with start id 2, reuses its one window
        // for the new word.
        service.withIntent(intent("大")).startCommand(0, 2);
        assertEquals(1, windows().size());
        assertTrue(meaning().startsWith("大\n"));
    }

    @Test
    public void anUncaughtExceptionShowsTheNoticeThenReachesThePreviousHandler() throws Exception {
        // An array, so the handler lambda can record what it receives.
        Throwable[] caught = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = (thread, e) -> caught[0] = e;
        Thread.setDefaultUncaughtExceptionHandler(previous);
        // init makes the holder the default handler, with the handler set just above as the
        // previous one.
        AppContextHolder.getInstance().init(app);
        assertSame(AppContextHolder.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        RuntimeException failure = new RuntimeException("worker failed");
        Thread worker = new Thread(() -> {
            throw failure;
        });
        worker.start();
        // The default handler runs on the dying thread before the thread ends, so after join the
        // previous handler has already been reached.
        worker.join();
        assertSame(failure, caught[0]);
        assertEquals(app.getString(R.string.pwd_reset_failed), ShadowToast.getTextOfLatestToast());
        // Reset so that later tests in the same process do not run through the holder.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
