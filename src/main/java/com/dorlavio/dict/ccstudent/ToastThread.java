package com.dorlavio.dict.ccstudent;

import android.os.Handler;
import android.os.Looper;

/**
 * Shows the reset-failed toast from a background thread. A toast needs a Looper, so this thread
 * prepares its own.
 */
class ToastThread extends Thread {
	final AppContextHolder host;

	ToastThread(AppContextHolder host) {
		this.host = host;
	}

	@Override
	public void run() {
		Looper.prepare();
		CcStudentUtils.showToast(host.context, R.string.pwd_reset_failed);
		// ends the loop once the short toast has had its time, so the thread ends too
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Looper.myLooper().quit();
			}
		}, 2000);
		Looper.loop();
	}
}
