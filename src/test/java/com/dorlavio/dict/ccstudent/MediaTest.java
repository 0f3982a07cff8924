/*
 * Tests the voice, video and picture features of the main screen, plus the video screen
 * HZTActivity. Speech goes to Android's TextToSpeech and is read back from its shadow. Videos are
 * cached in MainActivity.mediaDir under the hash of the word and are fetched from a StandInServer
 * only when missing. The picture library is copied from external storage into the data folder, and
 * showing an entry writes out the pictures that entry names, taken from the library.
 */
package com.dorlavio.dict.ccstudent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private static File videoOf(String word) {
        // String.hashCode of a one-character word is its char value, so 中 (U+4E2D) maps to
        // 20013.mp4.
        return new File(MainActivity.mediaDir, word.hashCode() + ".mp4");
    }

    @Test
    public void theVoiceButtonAndThePronunciationLinkSayTheShownWord() throws Exception {
        MainActivity main = AppHost.showWord("中");
        // The button speaks the word whose entry is shown.
        main.findViewById(R.id.buttonVoice).performClick();
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("中", shadowOf(speech).getLastSpokenText());

        // Cleared so the next check sees only what the link says.
        shadowOf(speech).clearLastSpokenText();
        // A pinyin link is consumed and speaks the shown word 中, not the pinyin.
        assertTrue(shadowOf(main.contentWebView).getWebViewClient().shouldOverrideUrlLoading(main.contentWebView,
                MainActivity.commandPrefix + "!!!zhong1!!!"));
        assertEquals("中", shadowOf(speech).getLastSpokenText());
    }

    @Test
    public void aMissingVideoIsDownloadedThenPlayed() throws Exception {
        // Only this test needs the server; the finally block stops it even when an assertion
        // fails.
        StandInServer server = StandInServer.start();
        try {
            MainActivity main = AppHost.showWord("中");
            main.findViewById(R.id.buttonVideo).performClick();
            Intent[] started = new Intent[1];
            // The video starts only after the download, so the started activity is polled for.
            AppHost.settle(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
            assertEquals(HZTActivity.class.getName(), started[0].getComponent().getClassName());
            assertEquals(videoOf("中").getAbsolutePath(), started[0].getStringExtra("VideoPath"));
            // The server names its file by the character; the cached copy goes under the hash
            // name.
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/Video/中.mp4").toPath()),
                    Files.readAllBytes(videoOf("中").toPath()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aCachedVideoPlaysWithoutADownload() throws Exception {
        MainActivity main = AppHost.showWord("大");
        // Any bytes will do: an existing cache file lets the button start the player with no
        // waiting.
        Files.write(videoOf("大").toPath(), new byte[] { 1, 2, 3 });
        main.findViewById(R.id.buttonVideo).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(videoOf("大").getAbsolutePath(), started.getStringExtra("VideoPath"));

        // without a server the download fails and nothing is played
        main = AppHost.showWord("人");
        main.findViewById(R.id.buttonVideo).performClick();
        String failure = main.getString(R.string.msg_download_failure);
        AppHost.settle(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theVideoScreenPlaysPausesAndClosesAtTheEnd() throws Exception {
        File video = new File(MainActivity.mediaDir, "1.mp4");
        Files.write(video.toPath(), new byte[] { 1 });
        // Registers a 1000 ms clip with no preparation delay for the file's path, so a MediaPlayer
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HZTActivity.class).putExtra("VideoPath", video.getAbsolutePath());
        HZTActivity activity = Robolectric.buildActivity(HZTActivity.class, intent).setup().get();
        // Lets the screen hand the path to its VideoView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ShadowVideoView videoView = shadowOf(activity.videoView);
        assertEquals(video.getAbsolutePath(), videoView.getVideoPath());

        // The test prepares a player itself and hands it to the prepared listener the screen set
        // on its VideoView.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getAbsolutePath());
        player.prepare();
        videoView.getOnPreparedListener().onPrepared(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Once prepared, the video plays and the button offers pause.
        assertEquals(activity.getString(R.string.video_pause), activity.closeButton.getText().toString());
        assertTrue(activity.videoView.isPlaying());

        // The same button toggles: pressing it while the video plays pauses it and relabels the
        // button play.
        activity.closeButton.performClick();
        assertEquals(activity.getString(R.string.video_play), activity.closeButton.getText().toString());
        assertFalse(activity.videoView.isPlaying());

        // Reaching the end closes the screen.
        videoView.getOnCompletionListener().onCompletion(player);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePictureLibraryIsImportedAndEntriesShowItsPictures() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        StorageManager storage = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        // The storage root is registered as a mounted volume, so the app can look for Piclib.zip
        // on it.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", root, "SD", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).build());
        MainActivity main = AppHost.openMainScreen();

        // With no library on the volume yet, the button only shows a toast naming the missing
        // file.
        main.findViewById(R.id.buttonPicLib).performClick();
        String missing = String.format(main.getString(R.string.msg_piclib_not_exists), "Piclib.zip");
        AppHost.settle(() -> missing.equals(ShadowToast.getTextOfLatestToast()));

        // 花's entry names the picture "jpg_16_32.jpg": 32 bytes at offset 16 of the library
        byte[] library = new byte[64];
        for (int i = 0; i < library.length; i++) {
            library[i] = (byte) i;
        }
        Files.write(new File(root, "Piclib.zip").toPath(), library);
        File picture = new File(MainActivity.mediaDir, "jpg_16_32.jpg");
        // Thirty-two zero bytes are written first, so the final check sees the picture rewritten
        // from the library.
        Files.write(picture.toPath(), new byte[32]);
        main.findViewById(R.id.buttonPicLib).performClick();
        String importing = main.getString(R.string.msg_updating_piclib);
        AppHost.settle(() -> importing.equals(ShadowToast.getTextOfLatestToast()));
        // The library is copied into the data folder unchanged.
        assertArrayEquals(library, Files.readAllBytes(new File(MainActivity.dataDir, "Piclib.zip").toPath()));

        AppHost.type(main, "花", "花");
        assertTrue(AppHost.page(main).contains("<img src=\"jpg_16_32.jpg\""));
        // Bytes 16 to 47 of the library, whose values here are 16 to 47, now make up the picture.
        assertArrayEquals(Arrays.copyOfRange(library, 16, 48), Files.readAllBytes(picture.toPath()));
    }
}
