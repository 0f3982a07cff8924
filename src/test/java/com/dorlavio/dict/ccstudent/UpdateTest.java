package com.dorlavio.dict.ccstudent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String APP_APK = " http://downloads.example/default.aspx?file=Apk/StudentDict.apk StudentDict.apk 12";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;

    @Before
    public void enableChecks() {
        UpdateManager.setEnabled(true);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Serves a version list that holds the app at this version and op. */
    private void serveApp(String version, String op) throws Exception {
        File versions = folder.newFile();
        Files.write(versions.toPath(), ("com.dorlavio.dict.ccstudent " + version + " " + op + APP_APK).getBytes());
        server = StandInServer.start(versions, new File("stubs/server/files"));
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        AppHost.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void noNewerVersionGoesOnToTheLicenceCheck() throws Exception {
        server = StandInServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.awaitStartedForResult(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(UpdateManager.getInstance().getStrokeProvider());
    }

    @Test
    public void skippingAMinorUpdateChecksTheLicenceAndStopsLaterChecks() throws Exception {
        serveApp("1001", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = awaitDialog();
        assertEquals(main.getString(R.string.update_prompt_skip), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.awaitStartedForResult(main);
        assertFalse(UpdateManager.isEnabled());
    }

    @Test
    public void aNewerMajorVersionIsForcedAndCancellingExits() throws Exception {
        serveApp("2000", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = awaitDialog();
        assertEquals(main.getString(R.string.update_prompt_force), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(main::isFinishing);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void theDownloadedApkIsRefusedWhenItsSignatureDiffers() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serveApp("1001", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = awaitDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.update_title_downloading), shadowOf(progress).getTitle().toString());

        File apk = new File(Environment.getExternalStorageDirectory(), "download/StudentDict.apk");
        byte[] served = Files.readAllBytes(new File("stubs/server/files/Apk/StudentDict.apk").toPath());
        AppHost.settle(() -> apk.length() == served.length && UpdateManager.getInstance().progressBar.getProgress() == 100);
        Thread.sleep(200);
        AppHost.settle(() -> !UpdateManager.getInstance().handler.hasMessages(2));
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void failoverTakesTheNextHostAndGivesNullWhenAllFail() throws Exception {
        server = StandInServer.start();
        server.failHost("update1.example");
        Map<String, Object> params = new HashMap<>();
        params.put("pkgname", "com.dorlavio.dict.ccstudent");
        Response response = new FailoverRequest().executeWithFallback(new MapRequest(params));
        assertEquals(0, response.status);
        assertEquals(1000, response.data.getInt("ver"));

        server.failHost("update2.example");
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
        AppHost.settle(() -> !server.events().isEmpty());
        Map<String, String> event = server.events().get(0);
        assertEquals("open word", event.get("event"));
        assertEquals("2026-12-12", event.get("date"));
        assertEquals("1765500000", event.get("ts"));

        params.put("action_type", "click");
        params.put("time", "10:00");
        assertEquals("http://event.example/api/report?event=open+word", request.getFilteredQuery());
    }
}
