/*
 * Main-thread handler that updates a DownloadTask's notification when a download completes or
 * fails, and stops the owning DownloadService on failure or any other message code.
 */
package com.dorlavio.dict.ccstudent;

import android.app.Notification;
import android.os.Handler;
import android.os.Message;

class DownloadHandler extends Handler {

	final DownloadService service;

	DownloadHandler(DownloadService service) {
		this.service = service;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// The cast runs before the switch, so every message sent here must carry a DownloadTask or
		// null in obj, even one that only stops the service.
		DownloadTask task = (DownloadTask) msg.obj;
		switch (msg.what) {
		// Completion uses the sixth entry of notifyIcons, plays the default sound and shows 100%;
		// the service keeps running.
		case 1:
			task.notification.icon = DownloadService.notifyIcons[5];
			task.notification.defaults = Notification.DEFAULT_SOUND;
			task.notification.contentView.setTextViewText(R.id.notify_title, service.getString(R.string.notify_download_complete) + " " + task.title);
			task.notification.contentView.setTextViewText(R.id.notify_progress, "100%");
			service.showNotification(task);
			break;
		case 2:
			task.notification.icon = R.drawable.download;
			task.notification.defaults = Notification.DEFAULT_SOUND;
			// arg1 may carry a specific error string resource; -1 selects the generic failure
			// text.
			int resId = (msg.arg1 != -1) ? msg.arg1 : R.string.notify_download_failed;
			task.notification.contentView.setTextViewText(R.id.notify_title, service.getString(resId) + " " + task.title);
			task.notification.contentView.setTextViewText(R.id.notify_progress, "0%");
			service.showNotification(task);
			service.stopSelf();
			break;
		default:
			service.stopSelf();
			break;
		}
	}
}
