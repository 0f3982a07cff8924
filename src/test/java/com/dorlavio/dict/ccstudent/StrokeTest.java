/*
 * Robolectric tests of the stroke-order view in MainActivity. With the stroke provider set up, a
 * character that has stroke rows shows the shape button. Clicking it puts a StrokeAnimationView
 * into strokeContainer, and the test polls its fillBitmap through AppHost.settle until a pixel
 * inside a stroke turns pathColor. Moving to another glyph empties the container, and a stroke
 * link tapped in the web view fills it again. Without the provider, the same link offers a dialog
 * whose positive button starts DownloadService.
 */
package com.dorlavio.dict.ccstudent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.fennolor.strokeprovider.StrokeProvider;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StrokeTest {
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds the URL a stroke link carries: commandPrefix, then the URL-encoded word between "@@@"
     * markers. It passes this to the web view's client as if the link were tapped; true means the
     * client handled the URL itself.
     */
    private static boolean strokeLink(MainActivity main, String word) throws Exception {
        return shadowOf(main.contentWebView).getWebViewClient().shouldOverrideUrlLoading(main.contentWebView,
                MainActivity.commandPrefix + "@@@" + URLEncoder.encode(word, "UTF-8") + "@@@");
    }

    @Test
    public void aCharacterWithStrokeDataIsFilledStrokeByStroke() throws Exception {
        AppHost.installStrokeProvider();
        // The stub provider's table holds only 人, 大 and 中, so 文 has no rows and the button stays
        // hidden.
        MainActivity main = AppHost.showWord("文");
        assertEquals(View.GONE, main.shapeButton.getVisibility());

        main = AppHost.showWord("中");
        assertEquals(View.VISIBLE, main.shapeButton.getVisibility());
        main.shapeButton.performClick();
        assertEquals(View.VISIBLE, main.strokeContainer.getVisibility());
        StrokeAnimationView view = (StrokeAnimationView) main.strokeContainer.getChildAt(0);
        // the first stroke's outline is x 60..75, y 90..180 on the grid, scaled by 2
        AppHost.settle(() -> view.fillBitmap != null && view.fillBitmap.getPixel(140, 350) == StrokeAnimationView.pathColor);
        // Pixel (100, 100) is grid point (50, 50), which lies left of and above every stroke of 中,
        // so it stays transparent.
        assertEquals(0, view.fillBitmap.getPixel(100, 100));

        // Leaving the glyph must both hide the container and remove the view.
        main.findViewById(R.id.buttonPrevGlyph).performClick();
        assertEquals(View.GONE, main.strokeContainer.getVisibility());
        assertEquals(0, main.strokeContainer.getChildCount());

        // The link also works on an empty container, adding a fresh view that is stopped at once
        // so it does not outlive the test.
        assertTrue(strokeLink(main, "人"));
        assertTrue(main.strokeContainer.getChildAt(0) instanceof StrokeAnimationView);
        ((StrokeAnimationView) main.strokeContainer.getChildAt(0)).stopAnimation();
    }

    /** The provider app answering every character with 31 strokes, each a thin slant from (20, 20) to (200, 200). */
    public static class ManyStrokes extends StrokeProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Rows are given by position, so they fit only a seven-column projection in the stub
            // table's order after code. MatrixCursor rejects a row of any other length.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A four-corner outline one unit wide along the diagonal, closed by repeating its
            // first point.
            int[] outline = { 20, 20, 200, 200, 201, 200, 21, 20, 20, 20 };
            // Each value takes two little-endian bytes. The high byte stays 0, which is enough
            // because every value is below 256.
            byte[] blob = new byte[outline.length * 2];
            for (int i = 0; i < outline.length; i++) {
                blob[i * 2] = (byte) outline[i];
            }
            // The query ignores uri and selection, so every character, 学 included, gets the same
            // 31 rows, indexed 0 to 30.
            for (int i = 0; i < 31; i++) {
                cursor.addRow(new Object[] { i, "stroke", 20, 20, 0, 0, blob });
            }
            return cursor;
        }
    }

    @Test
    public void aCharacterOfMoreThanThirtyThinStrokesIsFilledToTheirEnds() throws Exception {
        AppHost.installStrokeProvider();
        // Registered under the authority the app queries, so these rows answer for 学.
        Robolectric.setupContentProvider(ManyStrokes.class, "com.fennolor.strokeprovider");
        MainActivity main = AppHost.showWord("学");
        assertEquals(View.VISIBLE, main.shapeButton.getVisibility());
        main.shapeButton.performClick();
        StrokeAnimationView view = (StrokeAnimationView) main.strokeContainer.getChildAt(0);
        assertEquals(31, view.strokeCount);
        // the fill runs from the start at (40, 40) along the slant, scaled by 2, to its far end
        AppHost.settle(() -> view.fillBitmap != null && view.fillBitmap.getPixel(399, 398) == StrokeAnimationView.pathColor);
        view.stopAnimation();
    }

    @Test
    public void withoutTheProviderAppItsDownloadIsOffered() throws Exception {
        server = StandInServer.start();
        // No provider is installed here, so even 中, which has rows in the stub, gets no shape
        // button.
        UpdateManager.setEnabled(true);
        MainActivity main = AppHost.showWord("中");
        assertEquals(View.GONE, main.shapeButton.getVisibility());

        assertTrue(strokeLink(main, "中"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("stroke.apk", download.getStringExtra("Name"));
        assertEquals(2, download.getIntExtra("Type", 0));
        assertEquals("http://downloads.example/default.aspx?file=Apk/stroke.apk", download.getStringExtra("UrlString"));
    }
}
