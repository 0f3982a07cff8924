package com.dorlavio.dict.ccstudent;

import android.os.Looper;

class ToastThread extends Thread {
	final AppContextHolder host;

	ToastThread(AppContextHolder host) {
		this.host = host;
	}

	@Override
	public void run() {
		Looper.prepare();
		CcStudentUtils.showToast(host.context, R.string.pwd_reset_failed);
		Looper.loop();
	}
}
