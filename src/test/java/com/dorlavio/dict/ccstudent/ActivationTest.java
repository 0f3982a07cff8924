/*
 * Robolectric tests of the activation screen and of how the main screen sends the user to it. A
 * StandInServer is started before each test and stopped after it, to answer the licence request
 * that a full-length code triggers. The tests cover the input panel and its length checks, the
 * missing-network case, a refused code, and the five-try limit kept in a counter file under
 * external storage.
 */
package com.dorlavio.dict.ccstudent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * Eighteen characters, the length the tests treat as right. Dropping the first character gives
     * the wrong-length case.
     */
    private static final String CODE = "ABCDEFGHJK12345678";

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, and the start button then opens
     * the input panel.
     */
    private static ActivationActivity openInputPanel() {
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        activity.findViewById(R.id.activation_start).performClick();
        return activity;
    }

    @Test
    public void inputPanelOpensClearsRejectsWrongLengthAndGoesBack() {
        ActivationActivity activity = openInputPanel();
        assertEquals(View.VISIBLE, activity.layoutActivate.getVisibility());
        assertEquals(View.INVISIBLE, activity.layoutHome.getVisibility());
        assertEquals(View.GONE, activity.buttonStart.getVisibility());

        activity.codeInput.setText("ABC");
        activity.buttonCancel.performClick();
        assertEquals("", activity.codeInput.getText().toString());

        String error = activity.getString(R.string.prompt_code_error);
        // Seventeen characters, one short, must put the code error in countView.
        activity.codeInput.setText(CODE.substring(1));
        activity.buttonSubmit.performClick();
        assertEquals(error, activity.countView.getText().toString());
        // 18 characters, but not all single-byte
        activity.countView.setText("");
        activity.codeInput.setText("中" + CODE.substring(1));
        activity.buttonSubmit.performClick();
        assertEquals(error, activity.countView.getText().toString());

        // Back from the input panel returns to the home layout instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.layoutHome.getVisibility());
        assertEquals(View.GONE, activity.layoutActivate.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutNetworkNothingIsSent() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the submit is refused with a network error, and the input stays
        // enabled for another try.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        ActivationActivity activity = openInputPanel();
        activity.codeInput.setText(CODE);
        activity.buttonSubmit.performClick();
        assertEquals(activity.getString(R.string.prompt_network_error), activity.countView.getText().toString());
        assertTrue(activity.codeInput.isEnabled());
    }

    @Test
    public void theLicenceServerRefusesACode() throws Exception {
        ActivationActivity activity = openInputPanel();
        activity.codeInput.setText(CODE);
        activity.buttonSubmit.performClick();
        View progress = activity.findViewById(R.id.activation_progressbar);
        // While the request is out, the progress bar shows and the input is locked.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(activity.codeInput.isEnabled());

        String invalid = activity.getString(R.string.invalidcode);
        // Waits until countView shows the invalid-code text that the server's refusal produces.
        AppHost.settle(() -> invalid.equals(activity.countView.getText().toString()));
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(activity.isFinishing());
        // A refused code is never saved, so the preference stays unset.
        assertNull(activity.getSharedPreferences("PREFERENCES", 0).getString("KEY_ACTIVE_CODE", null));
    }

    @Test
    public void eachTrySpendsOneOfFiveThenTheAppExits() throws Exception {
        ActivationActivity first = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        CharSequence tip = ((TextView) first.findViewById(R.id.activation_tip)).getText();
        // Looks for " 5 " with spaces so that digits inside other text do not match, then checks
        // that the span over it is red.
        int start = tip.toString().indexOf(" 5 ");
        ForegroundColorSpan[] red = ((Spanned) tip).getSpans(start, start + 3, ForegroundColorSpan.class);
        assertEquals(first.getResources().getColor(R.color.red), red[0].getForegroundColor());

        // Each of the five launches of the main screen must leave it running.
        for (int i = 0; i < 5; i++) {
            assertFalse(AppHost.openMainScreen().isFinishing());
        }
        File count = new File(Environment.getExternalStorageDirectory(), "Android/data/.cfg");
        // After five launches the counter file holds bytesToHex of "0".
        assertEquals(CcStudentUtils.bytesToHex("0".getBytes()), new String(Files.readAllBytes(count.toPath())));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A sixth main screen must start activation for a result. Its tip shows 0 tries left and
        // the button reads exit.
        ShadowActivity.IntentForResult activation = AppHost.awaitStartedForResult(main);
        ActivationActivity last = Robolectric.buildActivity(ActivationActivity.class, activation.intent).setup().get();
        assertTrue(((TextView) last.findViewById(R.id.activation_tip)).getText().toString().contains(" 0 "));
        assertEquals(last.getString(R.string.exit), last.buttonExit.getText().toString());
        last.buttonExit.performClick();
        assertTrue(last.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(last).getResultCode());
        // Passing the cancelled result back runs onActivityResult, which finishes the main screen.
        shadowOf(main).receiveResult(activation.intent, shadowOf(last).getResultCode(), null);
        assertTrue(main.isFinishing());
    }
}
