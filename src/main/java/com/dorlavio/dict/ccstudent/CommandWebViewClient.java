/*
 * Catches command URLs inside a WebView and hands them to MainActivity instead of loading them.
 * shouldOverrideUrlLoading strips MainActivity.commandPrefix, picks a handler by the marker pair
 * wrapping the rest, and passes on the text between the markers. That text goes through
 * decodeParameter except in the "!!!" form. The "^^^" form plays a cached video or downloads it
 * first. The other overrides only log or defer to WebViewClient.
 */
package com.dorlavio.dict.ccstudent;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

// 自定义安卓Web视图客户端
class CommandWebViewClient extends WebViewClient {
    /**
     * Target of every dispatched command.
     */
    final MainActivity activity;

    CommandWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.i(MainActivity.logTag, "onPageFinished");
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.i(MainActivity.logTag, "onPageStarted");
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    // boolean值说明是否接收该拦截
    public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
        Log.i(MainActivity.logTag, "url:" + urlStr);
        // False lets the WebView load ordinary URLs itself.
        boolean intercepted = false;
        // locate protocol string
        if (!TextUtils.isEmpty(urlStr) && urlStr.startsWith(MainActivity.commandPrefix)) {
            // Any prefixed URL is consumed, even one whose payload is too short or has no known
            // marker.
            intercepted = true;
            String payload = urlStr.substring(MainActivity.commandPrefixLength);
            // the payload carries a marker of the same kind at each end
            if (!TextUtils.isEmpty(payload) && payload.length() > MainActivity.markerLength * 2) {
                // The length check above keeps at least one character between the two markers.
                String para = payload.substring(MainActivity.markerLength, payload.length() - MainActivity.markerLength);
                String word = "";
                if (payload.startsWith("!!!") && payload.endsWith("!!!")) {
                    // para goes to this handler raw.
                    activity.handleBangCommand(para);
                } else if (payload.startsWith("@@@") && payload.endsWith("@@@")) {
                    word = activity.decodeParameter(para);
                    activity.handleAtCommand(word);
                } else if (payload.startsWith("^^^") && payload.endsWith("^^^")) {
                    word = activity.decodeParameter(para);
                    // Cached under the word's String.hashCode, so "a" maps to "97.mp4".
                    final File videoFile = new File(MainActivity.mediaDir, String.valueOf(word.hashCode()) + ".mp4");
                    // A missing, non-regular or empty file is downloaded; otherwise it is played.
                    if (!videoFile.exists() || !videoFile.isFile() || videoFile.length() <= 0L) {
                        activity.downloadVideo(videoFile, word);
                    } else {
                        activity.playVideo(videoFile);
                    }
                } else if (payload.startsWith("$$$") && payload.endsWith("$$$")) {
                    word = activity.decodeParameter(para);
                    activity.handleDollarCommand(word);
                }
            }
        }
        return intercepted;
    }
}
