/*
 * Runs the version check off the main thread. If a new version exists it asks the manager's
 * handler to show the prompt; otherwise it sends the caller's check-failed message, even when the
 * check simply found nothing, and disables later checks.
 */
package com.dorlavio.dict.ccstudent;

class UpdateCheckThread extends Thread {
	final UpdateManager manager;

	UpdateCheckThread(UpdateManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		// 判断下载地址是否更新
		if (manager.hasNewVersion()) {
			manager.handler.sendEmptyMessage(0);
		} else {
			if (manager.callbackHandler != null) {
				manager.callbackHandler.sendEmptyMessage(manager.checkFailedMsg);
			}
			// 禁止以后检测
			UpdateManager.setEnabled(false);
		}
	}
}
