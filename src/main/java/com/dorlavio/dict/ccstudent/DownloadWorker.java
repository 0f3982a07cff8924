/*
 * Runs forever on a worker thread, taking download tasks one at a time from the shared
 * DownloadService.tasks list. For each task it builds a progress notification at 0%, calls
 * service.downloadFile, and acts on the returned status. On success the temp file is moved into
 * MainActivity.dataDir; on failure or an exception a temp file that passes isExecutable is
 * deleted. Either way the task's outcome is posted to progressHandler as what 1 or 2, the task is
 * removed, and a finished broadcast is sent.
 */
package com.dorlavio.dict.ccstudent;

import android.app.Notification;
import android.os.Message;
import android.widget.RemoteViews;

import java.io.File;

class DownloadWorker implements Runnable {

    final DownloadService service;
    
    public DownloadWorker(DownloadService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Set before the first wait, so other code reading this flag sees the worker as alive even
        // while it is idle.
        DownloadService.serviceRunning = true;
        while (true) {
            synchronized (DownloadService.tasks) {
                if (DownloadService.tasks.isEmpty()) {
                    try {
                        AppLog.logInfo(DownloadService.logTag, "mDownloadList wait!!");
                        // Waits on the tasks monitor until it is notified; after waking, or after
                        // an interrupt, control goes on to getTask(0), and the null check below
                        // covers an empty list.
                        DownloadService.tasks.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // The head task stays in the list during the download and is removed only after its
            // outcome has been reported.
            DownloadTask task = DownloadService.getTask(0);
            if (null != task) {
                task.notification.contentIntent = task.pendingIntent;
                task.notification.contentView = new RemoteViews(service.getPackageName(), R.layout.downloading_progress);
                task.notification.contentView.setTextViewText(R.id.tvDownloadingPackage, service.getString(R.string.string_package_downloading)+" "+task.fileName);
                task.notification.contentView.setTextViewText(R.id.tvProgress, "0%");
                task.notification.contentView.setProgressBar(R.id.download_progress_bar, 100, 0, false);
                task.notification.icon = DownloadService.notifyIcons[0]; 
                task.notification.flags |= Notification.FLAG_AUTO_CANCEL;

                // A what of 1 with arg1 of -1 is the success message; the failure branches below
                // change it to what 2 with a message string id.
                Message msg = service.progressHandler.obtainMessage();
                msg.what = 1;
                msg.obj = task;
                msg.arg1 = -1;

                try {
                    long status = service.downloadFile(task);
                    // A positive status means success. Type 1 renames the temp file into dataDir;
                    // type 2 first deletes an existing regular file of that name, then renames
                    // over it.
                    if (status > 0) {
                        switch (task.type) {
                        case 1:
                            File dataFile = new File(MainActivity.dataDir+task.fileName);
                            task.tempFile.renameTo(dataFile);
                            break;
                        case 2:
                            File oldFile = new File(MainActivity.dataDir+task.fileName);
                            
                            if (oldFile.exists() && oldFile.isFile()) {
                                oldFile.delete();
                            }
                            task.tempFile.renameTo(oldFile);
                            break;
                        default:
                            break;
                        }
                        
                        service.progressHandler.sendMessage(msg);
                        service.sendProgressBroadcast(task, 0);
                    } else {
                        if (task.tempFile != null && task.tempFile.exists() && CcStudentUtils.isExecutable(task.tempFile)) {
                            task.tempFile.delete();
                        }
                        
                        // Status -1 means cancelled, -2 no spec, -3 already exists; any other
                        // value that is not positive is reported as a general failure.
                        if (status == -1L) {
                            msg.arg1 = R.string.string_downloading_cancel;
                        } else if (status == -2L) {
                            msg.arg1 = R.string.string_downloading_nospec;
                        } else if (status == -3L) {
                            msg.arg1 = R.string.string_downloading_exist;
                        } else {
                            msg.arg1 = R.string.string_downloading_failed;
                        }
                        msg.what = 2;
                        service.progressHandler.sendMessage(msg);
                        service.sendProgressBroadcast(task, msg.arg1);
                    }
                    DownloadService.removeTask(task);
                    service.sendFinishedBroadcast(task);                        
                    // 暂停10秒
                    Thread.sleep(10*1000);
                } catch (Exception e) {
                    // Any exception reports a general failure and still removes the task, so the
                    // loop does not retry the same head task.
                    e.printStackTrace();
                    msg.what = 2;
                    msg.arg1 = R.string.string_downloading_failed;
                    service.progressHandler.sendMessage(msg);
                    if (task.tempFile != null && task.tempFile.exists() && CcStudentUtils.isExecutable(task.tempFile)) {
                        task.tempFile.delete();
                    }
                    DownloadService.removeTask(task);
                    service.sendFinishedBroadcast(task);
                }
            }
        }
    }
}
