package com.dorlavio.dict.ccstudent;

/**
 * An apk that the update server lists beside the app, such as the stroke provider.
 */
class UpdateInfo {
	final String packageName;
	final String downloadUrl;
	final int versionCode;
	final String size;

	UpdateInfo(String packageName, String downloadUrl, int versionCode, String size) {
		this.packageName = packageName;
		this.downloadUrl = downloadUrl;
		this.versionCode = versionCode;
		this.size = size;
	}
}
