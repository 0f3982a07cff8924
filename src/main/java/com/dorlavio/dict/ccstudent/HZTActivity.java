/*
 * Plays a video whose path arrives in the "VideoPath" intent extra, and encrypts that file when
 * the activity pauses. onCreate inflates the layout, finds the views and attaches the video and
 * button listeners. When the path names an existing regular file, it then posts message 0 with the
 * path to VideoHandler. onPause encrypts the file through DrmNativeCalls and clears videoFile and
 * playing. The analytics agent is told of pauses and resumes, and the push agent of app start.
 */
package com.dorlavio.dict.ccstudent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import com.fennolor.drm.DrmNativeCalls;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;

public class HZTActivity extends Activity
{
    final static String TAG = HZTActivity.class.getSimpleName();

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, which is
     * the main thread, so video messages run alongside the UI.
     */
    final Handler handler = new VideoHandler(this);

    /**
     * Set whenever the extra is non-empty, even when no file exists at that path, and cleared on
     * every onPause.
     */
    private File videoFile;

    private boolean playing;

    private WebView webView;

    /**
     * Package-private so that listener classes in this package can reach it.
     */
    VideoView videoView;

    private Button replayButton;

    Button closeButton;

    private void initViews()
    {
        this.webView = (WebView) findViewById(R.id.webView);
        this.videoView = (VideoView) findViewById(R.id.videoView);
        this.replayButton = (Button) findViewById(R.id.buttonReplay);
        this.closeButton = (Button) findViewById(R.id.buttonClose);
    }

    private void setListeners()
    {
        this.videoView.setOnCompletionListener(new VideoCompletionListener(this));
        this.videoView.setOnPreparedListener(new VideoPreparedListener(this));

        this.replayButton.setOnClickListener(new FinishClickListener(this));
        this.closeButton.setOnClickListener(new PlayPauseClickListener(this));
    }

    private void playVideoFromIntent()
    {
        Intent intent = this.getIntent();
        if (intent != null)
        {
            String videoPath = intent.getStringExtra("VideoPath");
            if (!TextUtils.isEmpty(videoPath))
            {
                this.videoFile = new File(videoPath);
                if (this.videoFile != null && this.videoFile.exists()
                        && this.videoFile.isFile())
                {
                    final Message msg = this.handler
                            .obtainMessage(0);
                    msg.obj = videoPath;
                    // Posting instead of starting at once defers playback to a later pass of the
                    // message loop, 50 ms on, after onCreate has returned.
                    this.handler.sendMessageDelayed(msg, 50);
                }
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hzt);

        this.initViews();
        this.setListeners();
        this.playVideoFromIntent();

    	PushAgent.getInstance(this).onAppStart();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        AppLog.logInfo(HZTActivity.TAG, "onPause");

        if (this.videoFile != null && this.videoFile.isFile()
                && this.videoFile.isFile())
        {
            new DrmNativeCalls().encryptfile(this.videoFile.getAbsolutePath(), "");
        }

        // Because the field is cleared here, a second pause without a new intent being read
        // encrypts nothing.
        this.videoFile = null;
        this.playing = false;

        super.onPause();
    	MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume()
    {
        AppLog.logInfo(HZTActivity.TAG, "onResume");

        super.onResume();
    	MobclickAgent.onResume(this);
    }

}
