/*
 * Toggles the activity's video on each click: a playing video is paused and the button shows the
 * play label; otherwise playback starts and the button shows the pause label.
 */
package com.dorlavio.dict.ccstudent;

import android.view.View;

class PlayPauseClickListener implements View.OnClickListener {
    final HZTActivity activity;

    PlayPauseClickListener(HZTActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if(this.activity.videoView.isPlaying()) {
            this.activity.closeButton.setText(R.string.video_play);
            this.activity.videoView.pause();
        } else {
            this.activity.closeButton.setText(R.string.video_pause);
            this.activity.videoView.start();
        }
    }
}
