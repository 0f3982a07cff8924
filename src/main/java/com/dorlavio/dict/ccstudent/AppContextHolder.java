package com.dorlavio.dict.ccstudent;

import android.content.Context;

/**
 * Holds the application context and shows a notice before an uncaught exception ends the app.
 */
class AppContextHolder implements Thread.UncaughtExceptionHandler {
	/**
	 * Created once, so every caller shares one holder and one handler.
	 */
	private static final AppContextHolder instance = new AppContextHolder();

	Context context;

	private Thread.UncaughtExceptionHandler previousHandler;

	static AppContextHolder getInstance() {
		return instance;
	}

	void init(Context context) {
		this.context = context;
		final Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// a second init in the same process keeps the handler found the first time
		if (current != this) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		new ToastThread(this).start();
		// gives the toast a moment before the previous handler ends the process
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// When no handler was set before, nothing here ends the process.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
