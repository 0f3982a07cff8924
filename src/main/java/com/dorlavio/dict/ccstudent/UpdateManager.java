/*
 * Singleton that asks a web service for a newer build of this app, prompts the user, downloads the
 * APK and hands it to the installer after matching its package name and signatures. Control runs
 * from checkUpdate through UpdateCheckThread and fetchUpdateInfo, then through UpdateHandler on
 * the main thread to showUpdateDialog. From there DownloadPromptListener calls showProgressDialog,
 * which starts DownloadThread, and installApk runs last. Package-private fields are shared state
 * with those helper classes, and outcomes go back to the caller's handler as the codes passed to
 * checkUpdate.
 */
package com.dorlavio.dict.ccstudent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Arrays;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UpdateManager {
	
	/**
	 * A single eager instance, so fields persist from one check to the next.
	 */
	private static UpdateManager instance = new UpdateManager();
	
    static boolean enabled;
	
	/**
	 * 1 means a forced update whose cancel button exits; any other value lets the user skip. Set
	 * from the op attribute.
	 */
	protected int updateType;
	protected String downloadUrl;
	
	protected String apkFileName;
	
	/**
	 * Polled by DownloadThread after each chunk.
	 */
	boolean downloadCancelled = false;
	String downloadDir;
	Context context;
	
	/**
	 * Handler's no-argument constructor binds to the Looper of the thread that first loads this
	 * class, which must be the main thread for the dialogs to work.
	 */
	final Handler handler = new UpdateHandler(this);
	ProgressBar progressBar;
	private Dialog progressDialog;
	private Dialog promptDialog;
	
	/**
	 * "What" codes chosen by the caller and sent to callbackHandler.
	 */
	int forceUpdateMsg, checkFailedMsg, skipUpdateMsg;
	Handler callbackHandler;
	
	private UpdateInfo strokeProvider;
	
	static {
		enabled = true;
	}
	
	public static UpdateManager getInstance() {
		return instance;
	}
	
	public static void setEnabled(boolean isEnabled) {
		enabled = isEnabled;
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	// 比较两个版本号，判断是否是大版本
	private boolean isMajorVersionNewer(int newVer, int curVer) {
		// The major version is versionCode / 1000. For example, 3012 against 2999 gives 3 > 2,
		// true; 3012 against 3001 gives 3 = 3, false.
		int newMajor = newVer / 1000;
		int currentMajor = curVer / 1000;
		return newMajor > currentMajor;
	}
	
	// 得到当前版本号
	private int getVersionCode() {
		try {
		    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		
		// 0 when the package is not found, which makes any listed version look newer.
		return 0;
	}

	// 显示进度提示框
	final void showProgressDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_DialogWhenLarge));
		builder.setTitle(R.string.update_title_downloading);
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.update_progress, null);
		progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
		builder.setView(v);
		builder.setCancelable(false);
		
		builder.setNegativeButton(updateType == 1 ? R.string.update_action_cancel_and_exit : R.string.update_action_cancel,
				new ForceUpdateListener(this));
		progressDialog = builder.create();
		progressDialog.show();
		// The download starts as soon as the dialog shows, and the dialog's button is the way to
		// cancel it.
		startDownload();
	}

	// 开始下载
	private void startDownload() {
		// Reset here because a cancel left over from before would stop the new thread after its
		// first chunk.
		downloadCancelled = false;
		new DownloadThread(this).start();
	}

	// 安装下载好的APK文件
	final void installApk() {
		// 安装下载好的apk
		File file = new File(downloadDir, apkFileName);
		if (!file.exists()) {
			return;
		}
		// Installs only if the archive's package name is this app's and its signatures equal the
		// installed ones; otherwise it returns without notice.
		if (!isSignedAsCurrentPackage(file)) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	// 校验安装包的包名和签名与当前应用一致
	private boolean isSignedAsCurrentPackage(File apk) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo current = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature arrays element by element, in order.
			return archive != null && context.getPackageName().equals(archive.packageName)
					&& archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, current.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	// 显示更新提示框
	public void showUpdateDialog(Context context) {
		int prompt;
		int neg;
		if (updateType == 1) {
			prompt = R.string.update_prompt_force;
			neg = R.string.update_action_cancel_and_exit;
		} else {
			prompt = R.string.update_prompt_skip;
			neg = R.string.update_action_cancel;
		}
		
		// Kept because showProgressDialog and installApk use this context later.
		this.context = context;
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Light_DialogWhenLarge));
		builder.setTitle(R.string.update_title);
		builder.setMessage(prompt);
		builder.setCancelable(false);
		// 直接下载，不提示
		builder.setPositiveButton(R.string.update_action_download, new DownloadPromptListener(this));
		builder.setNegativeButton(neg, new SkipUpdateListener(this));
		promptDialog = builder.create();
		promptDialog.show();
	}
	
	/*
	 * 检查升级包的信息，如果有更新包则显示更新提示框
	 * callbackHandler如果不为空的话，则升级相关回调由该callbackHandler处理
	 */
	public void checkUpdate(Context context, Handler callbackHandler, int forceUpdateMsg, int checkFailedMsg, int skipUpdateMsg) {
		// Once a check fails or the user skips, enabled stays false for the whole process unless
		// setEnabled(true) is called.
		if (!enabled) {
			return;
		}
		this.context = context;
		this.callbackHandler = callbackHandler;
		this.forceUpdateMsg = forceUpdateMsg;
		this.checkFailedMsg = checkFailedMsg;
		this.skipUpdateMsg = skipUpdateMsg;
		new UpdateCheckThread(this).start();
	}

	// 标记下载中止

	public void cancelDownload() {
		downloadCancelled = true;
	}

	/**
	 * Runs on UpdateCheckThread. Returns true only when a non-empty download URL was found, and
	 * stores that URL for DownloadThread.
	 */
	public boolean hasNewVersion() {
		if (!CcStudentUtils.isNetworkConnected(context)) {
			return false;
		}

		// 获取版本升级信息
		String downloadUrl = fetchUpdateInfo();
		// 判断是否有新版本
		if (!TextUtils.isEmpty(downloadUrl)) {
			this.downloadUrl = downloadUrl;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Reads apk entries under the first ckpl element. An entry for this app counts only if ver and
	 * op are present and ver exceeds the installed versionCode. op becomes updateType, forced to 1
	 * when the thousands part rises. Later qualifying entries overwrite earlier ones. Returns the
	 * url found, or an empty string.
	 */
	public String fetchUpdateInfo() {
		String url = "";
		String xml = CcStudentUtils.postStrKey("http://update.example/SoftwareUpdateservice/SoftwareUpdateService.asmx/GetSoftwareVersion", "StudentDictUPDATE");
		xml = CcStudentUtils.parseUrlFromXml(xml);
		if (TextUtils.isEmpty(xml)) {
			return url;
		}

		Document doc = Jsoup.parse(xml, "");
		if (doc != null) {
			Element ckpl = doc.getElementsByTag("ckpl").first();
			if (ckpl != null) {
				Elements apks = ckpl.getElementsByTag("apk");
				for (Element apk : apks) {
					if (apk == null) {
						continue;
					}
					String pkgName = "";
					if (apk.hasAttr("pkgname")) {
						pkgName = apk.attr("pkgname");
						if (TextUtils.isEmpty(pkgName)) {
							pkgName = "";
						}
					}
					String ver = "";
					if (apk.hasAttr("ver")) {
						ver = apk.attr("ver");
						if (TextUtils.isEmpty(ver)) {
							ver = "";
						}
					}
					String op = "";
					if (apk.hasAttr("op")) {
						op = apk.attr("op");
						if (TextUtils.isEmpty(op)) {
							op = "";
						}
					}
					if (context.getPackageName().equals(pkgName)) {
						if (TextUtils.isEmpty(ver) || (TextUtils.isEmpty(op))) {
							continue;
						}
						// 解析版本号的属性
						int version = Integer.valueOf(ver).intValue();
						if (version > getVersionCode()) {
							updateType = Integer.valueOf(op).intValue();
							// 如果有大版本更新
							if ((updateType != 1)
									&& isMajorVersionNewer(version, getVersionCode())) {
								// 强制升级大版本
								updateType = 1;
							}
							if (apk.hasAttr("url")) {
								url = apk.attr("url");
							} else {
								url = "";
							}
							if (!TextUtils.isEmpty(url)) {
								if (apk.hasAttr("name")) {
									// Only the last path segment of name is kept, so "a/b.apk" is
									// stored as "b.apk".
									apkFileName = new File(apk.attr("name")).getName();
									if (TextUtils.isEmpty(apkFileName)) {
										apkFileName = "";
									}
								} else {
									apkFileName = "";
								}
							}
						}
					} else if ("com.fennolor.strokeprovider".equals(pkgName)) {
						// 没有版本号的条目记为0，版本号只用于记录
						int providerVersion = TextUtils.isEmpty(ver) ? 0 : Integer.valueOf(ver).intValue();
						String providerUrl = "";
						if (apk.hasAttr("url")) {
							providerUrl = apk.attr("url");
						}
						String size = "";
						if (apk.hasAttr("size")) {
							size = apk.attr("size");
						}
						// An entry without a url is ignored, and a later entry with a url replaces
						// an earlier one.
						if (!TextUtils.isEmpty(providerUrl)) {
							strokeProvider = new UpdateInfo("com.fennolor.strokeprovider", providerUrl, providerVersion, size);
						}
					}
				}
			}
		}
		return url;
	}

	/**
	 * Null until fetchUpdateInfo has seen a stroke provider entry with a URL.
	 */
	public UpdateInfo getStrokeProvider() {
		return strokeProvider;
	}

}
