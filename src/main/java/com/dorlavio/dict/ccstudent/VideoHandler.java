/*
 * Runs video steps for HZTActivity, chosen by message.what, on the looper of the thread that
 * created the handler. Code 0 decrypts the file named in message.obj in place and sets it as the
 * video path. Code 1 starts playback, shows the pause label and sends message 3 through
 * activity.handler after 500 ms. Code 2 pauses and shows the play label. Code 3 only redraws the
 * button. Code 4 pauses, rewinds to the start and shows the replay label. Other codes are ignored.
 */
package com.dorlavio.dict.ccstudent;

import android.os.Handler;
import android.os.Message;

import com.fennolor.drm.DrmNativeCalls;

class VideoHandler extends Handler {
    final HZTActivity activity;

    VideoHandler(HZTActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                String videoUrl = ((String) message.obj);
                new DrmNativeCalls().decryptfile(videoUrl, "");
                this.activity.videoView.setVideoPath(videoUrl);
                break;
            case 1:
                this.activity.closeButton.setText(R.string.video_pause);
                this.activity.videoView.start();
                this.activity.closeButton.postInvalidate();
                this.activity.handler.sendEmptyMessageDelayed(3, 500);
                break;
            case 2:
                this.activity.closeButton.setText(R.string.video_play);
                this.activity.videoView.pause();
                break;
            case 3:
                this.activity.closeButton.postInvalidate();
                break;
            case 4:
                this.activity.closeButton.setText(R.string.video_replay);
                this.activity.videoView.pause();
                this.activity.videoView.seekTo(0);
                break;
            default:
                break;
        }
    }
}
