/*
 * When the video is prepared, logs its duration and size, focuses the video view and enables the
 * button only if the view can pause. After 50 ms it sends message 1 to activity.handler to start
 * playback.
 */
package com.dorlavio.dict.ccstudent;

import android.media.MediaPlayer;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    final HZTActivity activity;

    VideoPreparedListener(HZTActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        AppLog.logInfo(HZTActivity.TAG, " " + player.getDuration() + " " + player.getVideoWidth() + " " + player.getVideoHeight());
        activity.videoView.requestFocus();
        activity.closeButton.setEnabled(activity.videoView.canPause());
        activity.handler.sendEmptyMessageDelayed(1, 50);
    }
}
