package com.dorlavio.dict.ccstudent;

import android.app.Notification;
import android.app.PendingIntent;

import java.io.File;

/**
 * One queued download of DownloadService; tasks are the same task when their ids are equal.
 */
class DownloadTask {
	int id;
	int type;
	String action;
	String productName;
	String fileName;
	String title;
	String url;
	File directory;
	File tempFile;
	long downloadedSize;
	int totalSize;
	Notification notification;
	PendingIntent pendingIntent;
	boolean paused;
	final Object lock = new Object();

	@Override
	public boolean equals(Object o) {
		// Only id counts, so a task is found whatever its state; MainActivity uses the hash of the
		// file name as id.
		return o instanceof DownloadTask && ((DownloadTask) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
