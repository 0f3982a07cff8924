/*
 * Exercises file downloads and dictionary sync against a StandInServer that each test starts fresh
 * and stops afterwards. A download goes through MainActivity.startDownload, whose service start
 * Robolectric only records. download() takes that recorded intent and runs DownloadService on it
 * by hand, and progress is then read from the title of the notification the service posts. The
 * sync tests press the sync button and watch for the install dialog or a failure toast.
 */
package com.dorlavio.dict.ccstudent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String FILES = "http://downloads.example/default.aspx?file=Apk/";

    /**
     * An empty folder, used as the server's file root in the last test so that the server has no
     * dictionary file to hand out.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;

    /**
     * Runs before each test; the last test swaps in another server, and stopServer stops whichever
     * one the field holds by then.
     */
    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts DownloadService with the intent that MainActivity.startDownload sends. */
    private static void download(MainActivity main, String fileName) {
        main.startDownload(2, fileName, FILES + fileName);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric does not run started services itself, so the service is created here and
        // given the intent with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    /** The title text of the download notification. */
    private static String notificationTitle() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(2131034113);
        // There is no notification until the service posts one; the empty title keeps settle
        // polling.
        if (notification == null) {
            return "";
        }
        // contentView is a RemoteViews, so it is inflated under a throwaway parent to read its
        // title TextView.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        return ((TextView) notification.contentView.apply(RuntimeEnvironment.getApplication(), parent)
                .findViewById(R.id.notify_title)).getText().toString();
    }

    @Test
    public void withoutExternalStorageNothingIsQueued() throws Exception {
        // Unlike the next test, this one never marks external storage as mounted, and the service
        // then queues nothing.
        MainActivity main = AppHost.openMainScreen();
        download(main, "stroke.apk");
        assertEquals(0, DownloadService.getTaskCount());
    }

    /** One test: the worker thread lives as long as the process and pauses 10 s after each task. */
    @Test
    public void aFileLandsInTheDataFolderAndAMissingOneFails() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1000 blocks, all free and available, for the storage root, so the service can
        // read free space there.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        MainActivity main = AppHost.openMainScreen();
        Context app = RuntimeEnvironment.getApplication();

        download(main, "stroke.apk");
        String complete = app.getString(R.string.notify_download_complete) + " stroke.apk";
        AppHost.settle(() -> complete.equals(notificationTitle()));
        // The saved file must match the server's copy byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/Apk/stroke.apk").toPath()),
                Files.readAllBytes(new File(MainActivity.dataDir, "stroke.apk").toPath()));

        download(main, "missing.apk");
        String cancelled = app.getString(R.string.string_downloading_cancel) + " missing.apk";
        // 20 s rather than 10: this task waits behind the 10 s pause the worker takes after the
        // first task.
        AppHost.settle(() -> cancelled.equals(notificationTitle()), 20);
        // A failed download leaves no file behind in the data folder.
        assertFalse(new File(MainActivity.dataDir, "missing.apk").exists());
    }

    @Test
    public void syncInstallsTheServedDictionaryAndRestarts() throws Exception {
        MainActivity main = AppHost.openMainScreen();
        main.findViewById(R.id.buttonSync).performClick();
        AppHost.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dict_installed), shadowOf(dialog).getMessage().toString());
        // The downloaded zip is not left in the data folder once the dictionary is installed.
        assertFalse(new File(MainActivity.dataDir, "cc_student_20150121.zip").exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(main::isFinishing);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // A fresh instance built through activation, not from the restart intent; finding 小 for
        // xiao shows that the installed dictionary answers searches.
        MainActivity restarted = AppHost.openMainScreen();
        restarted.searchInput.setText("xiao");
        // performSearch searches at once, skipping the 500 ms typing delay that AppHost.type waits
        // out.
        restarted.performSearch();
        AppHost.settle(() -> "小".equals(restarted.contentWebView.getTag(R.id.tag_query_word)));
    }

    @Test
    public void aDictionaryTheServerLacksLeavesTheDatabase() throws Exception {
        server.stop();
        // The new server reads apks.txt but serves files from the empty temporary folder, so the
        // dictionary it is asked for is absent.
        server = StandInServer.start(new File("stubs/server/apks.txt"), folder.getRoot());
        MainActivity main = AppHost.openMainScreen();
        File database = new File(MainActivity.databasePath);
        // Snapshot of the database before sync, compared byte for byte at the end.
        byte[] before = Files.readAllBytes(database.toPath());
        main.findViewById(R.id.buttonSync).performClick();
        String failure = main.getString(R.string.msg_download_failure);
        AppHost.settle(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
        // The progress view going away marks the end of the sync, so the database is read only
        // after that.
        AppHost.settle(() -> main.progressView.getVisibility() == View.GONE);
        assertArrayEquals(before, Files.readAllBytes(database.toPath()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
