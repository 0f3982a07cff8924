/*
 * Dialog button listener that deletes any earlier stroke.apk in dataDir, then starts downloading
 * it from the URL in the given UpdateInfo.
 */
package com.dorlavio.dict.ccstudent;

import android.content.DialogInterface;

import java.io.File;

class StrokeDownloadListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    private final UpdateInfo updateInfo;

    StrokeDownloadListener(MainActivity activity, UpdateInfo updateInfo)
    {
        this.activity = activity;
        this.updateInfo = updateInfo;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        // The path is joined by plain string concatenation, so dataDir must end with a path
        // separator for the file to land inside it.
        final File file = new File(MainActivity.dataDir + "stroke.apk");
        if (file.exists() && file.isFile())
        {
            CcStudentUtils.deleteFile(file);
        }

        this.activity.startDownload(2, "stroke.apk",
                this.updateInfo.downloadUrl);
    }
}
