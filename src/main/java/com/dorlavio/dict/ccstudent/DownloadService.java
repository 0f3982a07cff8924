/*
 * Runs file downloads on a background worker. onStartCommand turns each start intent into a
 * DownloadTask and appends it to the static tasks list. It then either starts one DownloadWorker
 * thread or wakes a thread waiting on that list. downloadFile streams a task's URL into a temp
 * file, updates the task's notification and sends progress broadcasts as the percentage rises, and
 * blocks while the task is paused. Broadcasts go to the task's own action string with a cmd extra:
 * 11 for progress, 12 for a text message, 13 for finished.
 */
package com.dorlavio.dict.ccstudent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadService extends Service {

	static String logTag = "DownloadService";

	/**
	 * Queue shared with the worker thread; the static synchronized accessors lock on the class
	 * object, while onStartCommand notifies on the list itself.
	 */
	static ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
	/**
	 * Set once the worker thread has been started, so later start requests only enqueue.
	 */
	static boolean serviceRunning = false;

	private NotificationManager notificationManager = null;
	private StudentDictApplication app;
	final Handler progressHandler = new DownloadHandler(this);

	public synchronized static int getTaskCount() {
		return tasks.size();
	}

	private int computePercent(long downloadedSize, int totalSize) {
		// Float division avoids integer truncation before scaling, e.g. 8192 of 32768 bytes gives
		// 0.25 * 100 = 25.
		return (int)((float)downloadedSize / totalSize * 100);
	}

	public synchronized static DownloadTask getTask(int index) {
		// An index outside the list yields null instead of an exception.
		if (index >= 0 && index < tasks.size()) {
			return tasks.get(index);
		}
		return null;
	}

	void sendProgressBroadcast(DownloadTask task, int messageId) {// messageId为0表示发送下载进度；messageId不为0表示发送提示消息messageId
		// Tasks without an action string send no broadcasts at all.
		if (!TextUtils.isEmpty(task.action)) {
			Intent intent = new Intent();
			intent.setAction(task.action);
			intent.putExtra("BroadcastID", task.id);
			if (messageId == 0) {
				intent.putExtra("cmd", 11);
				intent.putExtra("BroadcastProgress", task.downloadedSize);
				intent.putExtra("BroadcastMax", task.totalSize);
			} else {
				intent.putExtra("cmd", 12);
				intent.putExtra("BroadcastMessage", getString(messageId));
			}
			sendBroadcast(intent);
		}
	}

	public synchronized static void removeTask(DownloadTask task) {
		int pos = tasks.indexOf(task);
		if (pos >= 0 && pos < tasks.size()) {
			tasks.remove(pos);
		}
	}

	public synchronized static boolean hasTask(int id) {
		// Builds a probe carrying only the id; contains matches through DownloadTask.equals, so
		// the result depends on that method comparing ids.
		DownloadTask task = new DownloadTask();
		task.id = id;
		return tasks.contains(task);
	}

	/** Notification图标 **/
	public static final int[] notifyIcons = new int[] {
			R.drawable.icon1,
			R.drawable.icon2,
			R.drawable.icon3,
			R.drawable.icon4,
			R.drawable.icon5,
			R.drawable.icon
	};

	final void showNotification(DownloadTask task) {
		// Every task uses the same notification id, so each call replaces the single download
		// notification rather than adding one per task.
		notificationManager.notify(R.id.app_notification_id, task.notification);// 向通知栏发出通知
	}

	final void sendFinishedBroadcast(DownloadTask task) {
		if (!TextUtils.isEmpty(task.action)) {
			Intent intent = new Intent();
			intent.setAction(task.action);
			intent.putExtra("BroadcastID", task.id);
			intent.putExtra("cmd", 13);
			sendBroadcast(intent);
		}
	}

	public synchronized static void addTask(DownloadTask task) {
		tasks.add(task);
	}

	public long downloadFile(DownloadTask task) throws IOException, InterruptedException {
        // Returns -1 for HTTP 404 or a missing stream, -2 when the reported size exceeds free SD
        // card space, otherwise the bytes written; other failures propagate as IOException, and an
        // interrupt while paused as InterruptedException.
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;

        // Reset first so progress from an earlier run of the same task object does not carry into
        // this one.
        task.downloadedSize = 0;
        task.totalSize = 0;

		try {
			URL url = new URL(task.url);
			connection = (HttpURLConnection)url.openConnection();

			connection.setRequestProperty("User-Agent", "PacificHttpClient");
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(20 * 1000);

			// getContentLength gives -1 when the server sends no length; the space check and
			// percentage use the value as is.
			task.totalSize = connection.getContentLength();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
	            return -1;
	        }
			if (CcStudentUtils.getSdCardAvailableSize() < task.totalSize) {
				return -2;
			}

			String fileName = "";
			String header = connection.getHeaderField("content-disposition");
			if (header != null && !header.equals("")) {
				// Header text arrives as ISO-8859-1 characters; turning them back into bytes and
				// decoding as UTF-8 recovers non-ASCII file names.
				String header_utf8 = new String(header.getBytes("ISO-8859-1"), "utf8");
				// The greedy leading .* makes the group capture everything after the last
				// filename=, e.g. "attachment; filename=a%20b.zip" gives "a%20b.zip", decoded to
				// "a b.zip"; the name is only logged.
				Pattern pattern = Pattern.compile(".*filename=(.*)");
				Matcher matcher = pattern.matcher(header_utf8);
				if (matcher.find()) {
					fileName = matcher.group(1);
					if (!TextUtils.isEmpty(fileName)) {
						fileName = URLDecoder.decode(fileName);
					}
				}
			}
			AppLog.logInfo(logTag, "filename=" + fileName + "   mProductName=" + task.productName);
			AppLog.logInfo(logTag, task.productName);

			// 创建临时下载文件，每次下载都从头写入
			task.tempFile = new File(task.directory.getPath(), "temp");
			if (!task.tempFile.exists()) {
				File file = new File(task.tempFile.getParent());
				if (!file.exists()) {
					file.mkdirs();
				}
				// A failed createNewFile is only logged; the FileOutputStream below creates or
				// truncates the file itself.
				try {
					task.tempFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			input = connection.getInputStream();
			output = new FileOutputStream(task.tempFile, false);

            if (input == null) {
                return -1;
            }

            byte[] buffer = new byte[1024*16];
            int offset = 0;
            int percent = 0;
            int old_percent = 0;
            while ((offset = input.read(buffer)) > 0) {
            	output.write(buffer, 0, offset);
            	task.downloadedSize += offset;
            	percent = computePercent(task.downloadedSize, task.totalSize);
            	// old_percent rises by one per update, so updates happen only while it does not
            	// exceed percent; e.g. percent jumping from 0 to 3 triggers updates on later
            	// chunks until old_percent reaches 4, about one update per percentage point
            	// overall.
            	if (percent >= old_percent) {
            		old_percent++;
            		// The icon cycles through the six drawables, e.g. 37% picks index 37 % 6 = 1.
            		task.notification.icon = notifyIcons[percent % 6];
            		task.notification.contentView.setTextViewText(R.id.message,
            				new StringBuilder(getString(R.string.item_files_download)).append("  ").append(task.productName).append("  ").toString());
            		task.notification.contentView.setTextViewText(R.id.percent, String.valueOf(percent)+"%");
            		task.notification.contentView.setProgressBar(R.id.progress, 100, percent, false);
            		showNotification(task);
            		sendProgressBroadcast(task, 0);
            	}
            	// Checked after every chunk; when paused, the thread sleeps on task.lock until
            	// another thread notifies that lock.
            	synchronized (task.lock) {
            		if (task.paused) {
            			AppLog.logInfo(logTag, task.productName + " lock.wait!!!!!!!");
            			task.lock.wait();
            			AppLog.logInfo(logTag, task.productName + " lock.notify!!!!!!!");
            		}
            	}
            }

		} finally {
			// These closes run on every exit, including the early -1 and -2 returns.
			if (connection != null) {
				connection.disconnect();
			}
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
		}

        return task.downloadedSize;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		stopSelf();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent creates no task.
		if (intent == null || intent.equals(null)) {
			return super.onStartCommand(intent, flags, startId);
		}

		app = (StudentDictApplication)getApplication();

		DownloadTask task = new DownloadTask();
		task.action = intent.getStringExtra("BroadcastAction");
		task.id = intent.getIntExtra("Id", 0);
		task.productName = intent.getStringExtra("Name");
		task.url = intent.getStringExtra("UrlString");
		task.type = intent.getIntExtra("Type", 0);
		task.fileName = task.title = task.productName;

		// Without mounted external storage the request is dropped: no task, broadcast or
		// notification.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {// 判断SD卡是否正常挂载
			task.directory = new File(Environment.getExternalStorageDirectory(), MainActivity.downloadDir);
			notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			task.notification = new Notification();
			task.pendingIntent = PendingIntent.getActivity(DownloadService.this, 0, new Intent(DownloadService.this, DownloadService.class), 0);// 创建Notification的PendingIntent
			addTask(task);
			// Only the first request starts the worker; after that, if this task took the list
			// from empty to one entry, notify wakes a thread waiting on tasks.
			if (!serviceRunning) {
				serviceRunning = true;
				new Thread(new DownloadWorker(this)).start();
			} else {
				if (getTaskCount() == 1) {
					synchronized(tasks) {
						tasks.notify();
					}
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


}
