package com.dorlavio.dict.ccstudent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import com.telnenor.mobile.csdk.umupdate.request.EventRequest;
import com.telnenor.mobile.csdk.umupdate.request.FailoverRequest;
import com.telnenor.mobile.csdk.umupdate.request.MapRequest;
import com.telnenor.mobile.csdk.umupdate.request.Response;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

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

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The url, name and size fields of a version-list line ("pkgname ver op url name size"). The
     * leading space lets serveApp append it right after op.
     */
    private static final String APP_APK = " http://downloads.example/default.aspx?file=Apk/StudentDict.apk StudentDict.apk 12";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;

    @Before
    public void enableChecks() {
        // The flag is read through static calls, and the skip test leaves it false, so each test
        // turns checks back on first.
        UpdateManager.setEnabled(true);
    }

    /**
     * Frees port 80 so the next test's server can bind it.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Serves a version list that holds this one line. */
    private void serve(String line) throws Exception {
        File versions = folder.newFile();
        Files.write(versions.toPath(), line.getBytes());
        server = StandInServer.start(versions, new File("stubs/server/files"));
    }

    /** Serves a version list that holds the app at this version and op. */
    private void serveApp(String version, String op) throws Exception {
        // For example, serveApp("1001", "0") lists the app at version 1001 with op 0, followed by
        // APP_APK's fields.
        serve("com.dorlavio.dict.ccstudent " + version + " " + op + APP_APK);
    }

    /** Waits for a dialog shown after the given one. */
    private static AlertDialog awaitDialog(AlertDialog before) throws InterruptedException {
        // Compares by reference. Passing null waits for the first dialog; passing an earlier
        // dialog waits for one shown after it.
        AppHost.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void noNewerVersionGoesOnToTheLicenceCheck() throws Exception {
        server = StandInServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.awaitStartedForResult(main);
        // The default list is served and no dialog appears, yet the stroke provider entry is still
        // read from that list.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(UpdateManager.getInstance().getStrokeProvider());
    }

    @Test
    public void aStrokeProviderListedWithoutVersionIsStillOffered() throws Exception {
        // A ver of "-" makes the server leave the ver attribute out of the XML. The entry is still
        // kept, with versionCode 0.
        serve("com.fennolor.strokeprovider - 0 http://downloads.example/default.aspx?file=Apk/stroke.apk stroke.apk 12");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.awaitStartedForResult(main);
        assertEquals(0, UpdateManager.getInstance().getStrokeProvider().versionCode);
    }

    @Test
    public void skippingAMinorUpdateChecksTheLicenceAndStopsLaterChecks() throws Exception {
        // In these tests, 1001 is offered as a skippable update and 2000 as a forced one; op is 0
        // in both.
        serveApp("1001", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = awaitDialog(null);
        assertEquals(main.getString(R.string.update_prompt_skip), shadowOf(dialog).getMessage().toString());
        // The negative button skips the update: the app goes on to start the licence activity for
        // result and turns later checks off.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.awaitStartedForResult(main);
        assertFalse(UpdateManager.isEnabled());
    }

    @Test
    public void aNewerMajorVersionIsForcedAndCancellingExits() throws Exception {
        serveApp("2000", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = awaitDialog(null);
        assertEquals(main.getString(R.string.update_prompt_force), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling a forced update finishes the activity without starting any activity for
        // result.
        AppHost.settle(main::isFinishing);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /**
     * Starts the app and downloads the offered update, whose archive holds the app's package, a
     * newer version and this signature; waits until the download is handed on.
     */
    private MainActivity downloadUpdate(File apk, String signature) throws Exception {
        PackageInfo archive = new PackageInfo();
        archive.packageName = RuntimeEnvironment.getApplication().getPackageName();
        archive.versionCode = 1001;
        archive.signatures = new Signature[] { new Signature(signature) };
        // Robolectric returns this PackageInfo for the file's path. The app's archive check
        // therefore sees the app's package, version 1001 and the given signature without a real
        // apk.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);

        // Taken before the activity is built, so a prompt left from an earlier call is not
        // mistaken for this one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = awaitDialog(before);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the download threads end, the progress dialog shows the downloading title and a
        // full bar.
        AppHost.awaitThreads(DownloadThread.class);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.update_title_downloading), shadowOf(progress).getTitle().toString());
        assertEquals(100, UpdateManager.getInstance().progressBar.getProgress());
        return main;
    }

    @Test
    public void theDownloadedApkIsInstalledOnlyWithTheAppsSignature() throws Exception {
        // Mounted storage lets the download land in the external download folder, where the test
        // reads it back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serveApp("1001", "0");
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The installed app's signature, which is compared with the one the archive reports.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName)
                .signatures = new Signature[] { new Signature("0a0b") };
        File apk = new File(Environment.getExternalStorageDirectory(), "download/StudentDict.apk");

        // With a different signature the file is still downloaded byte for byte, but no install
        // activity is started.
        MainActivity main = downloadUpdate(apk, "0c0d");
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/Apk/StudentDict.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        assertNull(shadowOf(main).getNextStartedActivity());

        // The second download overwrites the same file. With the matching signature, the app opens
        // it as a package archive through a file URI.
        main = downloadUpdate(apk, "0a0b");
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file://" + apk.getPath(), install.getData().toString());
    }

    @Test
    public void failoverTakesTheNextHostAndGivesNullWhenAllFail() throws Exception {
        server = StandInServer.start();
        // The first host now answers 500, so the reply comes from another host, with ver taken
        // from the default list's entry.
        server.failHost("update1.example");
        Map<String, Object> params = new HashMap<>();
        params.put("pkgname", "com.dorlavio.dict.ccstudent");
        Response response = new FailoverRequest().executeWithFallback(new MapRequest(params));
        assertEquals(0, response.status);
        assertEquals(1000, response.data.getInt("ver"));

        server.failHost("update2.example");
        // With both hosts failing, executeWithFallback returns null.
        assertNull(new FailoverRequest().executeWithFallback(new MapRequest(params)));
    }

    @Test
    public void eventsReachTheServerWithEveryParamAndFilterTheirTimes() throws Exception {
        server = StandInServer.start();
        Map<String, Object> params = new HashMap<>();
        params.put("event", "open word");
        params.put("date", "2026-12-12");
        params.put("ts", 1765500000);
        EventRequest request = new EventRequest(params);
        request.send();
        // The event may reach the server after send returns, so the test waits until one is
        // recorded.
        AppHost.settle(() -> !server.events().isEmpty());
        Map<String, String> event = server.events().get(0);
        assertEquals("open word", event.get("event"));
        assertEquals("2026-12-12", event.get("date"));
        // The server decodes query values to text, so the int ts arrives as its digits.
        assertEquals("1765500000", event.get("ts"));

        params.put("action_type", "click");
        params.put("time", "10:00");
        // The filtered query drops date, ts, action_type and time and keeps only event, with the
        // space encoded as +.
        assertEquals("http://event.example/api/report?event=open+word", request.getFilteredQuery());
    }
}
