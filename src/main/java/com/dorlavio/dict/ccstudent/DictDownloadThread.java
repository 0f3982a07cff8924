/*
 * Background thread that downloads a dictionary archive by name into zipFile and reports to
 * MainActivity's uiHandler. It posts 1011 first and 1012 last, which MainMessageHandler turns into
 * showing and hiding the progress view. In between it posts 1013 with the file when FileDownloader
 * succeeds, which leads to installDict, or 1010 with a failure string resource in arg1, which is
 * shown as a toast.
 */
package com.dorlavio.dict.ccstudent;

import android.os.Message;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class DictDownloadThread extends Thread
{
    final MainActivity activity;

    private final String dictName;

    private final File zipFile;

    DictDownloadThread(MainActivity activity, String dictName, File zipFile)
    {
        this.activity = activity;
        this.dictName = dictName;
        this.zipFile = zipFile;
    }

    @Override
    public void run()
    {
        this.activity.uiHandler
                .sendEmptyMessage(1011);

        String dictNameUrl = this.dictName;

        // names containing multibyte characters must be URL-encoded
        if (this.dictName.length() != this.dictName.getBytes().length)
        {
            try
            {
                // A plain ASCII name has as many bytes as characters, so it goes into the URL
                // unchanged; if encoding fails, the raw name is used.
                dictNameUrl = URLEncoder.encode(this.dictName, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        final String url = "http://downloads.example/default.aspx?file=DictRes/"
                + dictNameUrl + ".zip";
        final boolean downloaded = FileDownloader.downloadFile(url,
                this.zipFile);
        if (downloaded)
        {
            final Message msg = this.activity.uiHandler.obtainMessage(
                    1013, this.zipFile);
            this.activity.uiHandler.sendMessage(msg);
        }
        else
        {
            final Message msg = this.activity.uiHandler.obtainMessage(
                    1010, R.string.msg_download_failure, 0);
            this.activity.uiHandler.sendMessage(msg);
        }

        this.activity.uiHandler
                .sendEmptyMessage(1012);
    }
}
