/*
 * Negative-button handler of the update prompt. For a forced update (type 1) it sends the caller's
 * force-update message. Otherwise it sends the skip message and disables further update checks.
 */
package com.dorlavio.dict.ccstudent;

import android.content.DialogInterface;

class SkipUpdateListener implements DialogInterface.OnClickListener {
	final UpdateManager manager;

	SkipUpdateListener(UpdateManager manager) {
		this.manager = manager;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (manager.updateType == 1) {
			if (manager.callbackHandler != null) {
				manager.callbackHandler.sendEmptyMessage(manager.forceUpdateMsg);
			}
		} else {
			if (manager.callbackHandler != null) {
				manager.callbackHandler.sendEmptyMessage(manager.skipUpdateMsg);
			}
			// 禁止以后检测
			UpdateManager.setEnabled(false);
		}
	}
}
