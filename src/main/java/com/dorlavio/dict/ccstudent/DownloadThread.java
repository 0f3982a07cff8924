/*
 * Downloads the update APK that UpdateManager names into the "download" folder of external
 * storage, and reports progress and completion through the manager's handler. If storage is not
 * mounted it does nothing. The loop checks manager.downloadCancelled after each chunk, so a cancel
 * stops it after the chunk in progress. Message 2, which triggers installation, is sent only when
 * the stream ends.
 */
package com.dorlavio.dict.ccstudent;

import android.os.Environment;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class DownloadThread extends Thread {
	final UpdateManager manager;

	DownloadThread(UpdateManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		try {
			// 判断SD卡是否存在，并且是否具有读写权限
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// Kept on the manager because installApk later rebuilds the file path from
				// downloadDir and apkFileName.
				manager.downloadDir = Environment.getExternalStorageDirectory() + File.separator + "download";
				URL url = new URL(manager.downloadUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// getContentLength returns -1 when the server sends no length, and the computed
				// percentage then comes out negative.
				int length = conn.getContentLength();
				InputStream ins = conn.getInputStream();
				File file = new File(manager.downloadDir);
				if (!file.exists()) {
					file.mkdir();
				}
				// 删除之前就存在的更新包
				File apkFile = new File(manager.downloadDir, manager.apkFileName);
				if (apkFile.exists()) {
					apkFile.delete();
				}
				// 输出流
				apkFile = new File(manager.downloadDir, manager.apkFileName);
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				// 缓存
				byte buf[] = new byte[1024];
				// 写入到文件中
				do {
					int readBytes = ins.read(buf);
					// read returns -1 at end of stream. Only this path sends the install message,
					// so a cancelled download never reaches installApk.
					if (readBytes <= 0) {
						// 下载完成，通知安装
						manager.handler.sendEmptyMessage(2);
						break;
					}
					count += readBytes;
				    // Example: 51200 of 102400 bytes gives 0.5 * 100 = 50.
				    int progress = (int) (((float) count / length) * 100);
				    // 更新进度
				    Message msg = manager.handler.obtainMessage(1);
				    msg.arg1 = progress;
				    manager.handler.sendMessage(msg);
				    fos.write(buf, 0, readBytes);
				} while (!manager.downloadCancelled);

				fos.flush();
			    fos.close();
			    ins.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
