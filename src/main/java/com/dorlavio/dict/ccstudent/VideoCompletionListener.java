/*
 * Finishes the HZTActivity when its media player reports the end of playback, so the screen closes
 * once the video completes.
 */
package com.dorlavio.dict.ccstudent;

import android.media.MediaPlayer;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    final HZTActivity activity;

    VideoCompletionListener(HZTActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        this.activity.finish();
    }
}
