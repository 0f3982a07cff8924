/*
 * Main-thread dispatcher for UpdateManager. Message 0 shows the update prompt, 1 sets the download
 * progress from arg1, and 2 starts installation; other codes are ignored.
 */
package com.dorlavio.dict.ccstudent;

import android.os.Handler;
import android.os.Message;

class UpdateHandler extends Handler {
	final UpdateManager manager;

	UpdateHandler(UpdateManager manager) {
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 0:
			manager.showUpdateDialog(manager.context);
			break;
		case 1:
			if (manager.progressBar != null) {
				manager.progressBar.setProgress(msg.arg1);
			}
			break;
		case 2:
			manager.installApk();
			break;
		default:
			break;
		}
	}
}
