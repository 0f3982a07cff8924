/*
 * Positive-button handler of the update prompt: it closes the prompt and opens the progress
 * dialog, which in turn starts the download.
 */
package com.dorlavio.dict.ccstudent;

import android.content.DialogInterface;

class DownloadPromptListener implements DialogInterface.OnClickListener {
	final UpdateManager manager;

	DownloadPromptListener(UpdateManager manager) {
		this.manager = manager;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		manager.showProgressDialog();
	}
}
