/*
 * Background thread that looks for the picture library archive on each storage path, in the order
 * StorageUtils returns them, and stops at the first path holding it as a regular file. When it
 * finds one, it calls preparePicLibImport, then copyFile between that file and Piclib.zip in
 * dataDir, and toasts the updating message. Otherwise it toasts a not-found message naming
 * Piclib.zip. Either way, progress is shown with 1011 before and hidden with 1012 after.
 */
package com.dorlavio.dict.ccstudent;

import android.os.Message;
import android.text.TextUtils;

import java.io.File;

class PicLibImportThread extends Thread
{
    final MainActivity activity;

    PicLibImportThread(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        this.activity.uiHandler.sendEmptyMessage(1011);

        File externalPiclibFile = null;

        final String[] storePaths = StorageUtils.getStoragePaths(this.activity);
        if (storePaths != null && storePaths.length > 0)
        {
            for (final String storePath : storePaths)
            {
                if (!TextUtils.isEmpty(storePath))
                {
                    externalPiclibFile = new File(storePath, this.activity
                            .resolveFileName("Piclib.zip"));
                    if (externalPiclibFile != null
                            && externalPiclibFile.exists()
                            && externalPiclibFile.isFile())
                    {
                        break;
                    }
                }
            }
        }

        String prompt = null;

        // If no path matched, externalPiclibFile still holds the last candidate tried, or null
        // when there were no paths, so the check is made again here rather than trusting the loop.
        if (externalPiclibFile != null && externalPiclibFile.exists()
                && externalPiclibFile.isFile())
        {
            this.activity.preparePicLibImport();

            CcStudentUtils.copyFile(new File(MainActivity.dataDir,
                    "Piclib.zip"), externalPiclibFile);

            prompt = String.format(this.activity.getString(R.string.msg_updating_piclib));
            final Message msg = this.activity.uiHandler.obtainMessage(
                    1010, prompt);
            this.activity.uiHandler.sendMessage(msg);
        }
        else
        {
            prompt = String.format(
                    this.activity.getString(R.string.msg_piclib_not_exists),
                    "Piclib.zip");
            final Message msg = this.activity.uiHandler.obtainMessage(
                    1010, prompt);
            this.activity.uiHandler.sendMessage(msg);
        }

        this.activity.uiHandler
                .sendEmptyMessage(1012);
    }
}
