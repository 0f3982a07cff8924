/*
 * Gates use of the app behind a remaining-count screen. onCreate reads the count from an encrypted
 * hex file in the external storage's Android/data directory. It shows the count inside the tip
 * text and relabels the exit button when the count has run out. readRemainingCount and
 * decrementCount share that file and the remainingCount field, and decrementCount rewrites the
 * file from the field, so the field must already hold the current value, which onCreate sets.
 * Clicks and handler messages go to ActivationClickListener and ActivationHandler, both built with
 * this activity, which can reach its package-private views and count.
 */
package com.dorlavio.dict.ccstudent;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.SeeData;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivationActivity extends Activity {
	
	RelativeLayout layoutHome;
	RelativeLayout layoutActivate;
	private TextView tipView;
	EditText codeInput;
	Button buttonStart;
	Button buttonExit;
	Button buttonSubmit;
	Button buttonCancel;
	TextView countView;
	private ProgressBar progressBar;
	/**
	 * Number of uses left, loaded in onCreate and lowered one at a time by decrementCount; nothing
	 * here stops it going below zero, and onCreate treats any value of zero or less as used up.
	 */
	int remainingCount = 0;
	
	private View.OnClickListener clickListener = new ActivationClickListener(this);
	
	Handler uiHandler = new ActivationHandler(this);


	/**
	 * 获取SD卡上的配置文件
	 */
	private File getConfigFile() {
		String destDirPath = Environment.getExternalStorageDirectory() + "/Android/data/";
		File destDir = new File(destDirPath);
		if (!destDir.exists()) {
			// The directory is created on demand so decrementCount can open the file for writing;
			// the mkdirs result is not checked, and a failed write lands in decrementCount's
			// caught FileNotFoundException.
			destDir.mkdirs();
		}
		return new File(destDir, ".cfg");
	}

	final void setControlsEnabled(boolean enabled) {
		// A true argument marks a busy state: the code field and submit/cancel buttons are
		// disabled and the progress bar shown; false re-enables them and hides the bar.
		boolean on = !enabled;
		codeInput.setEnabled(on);
		buttonSubmit.setEnabled(on);
		buttonCancel.setEnabled(on);
		progressBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
	
	private int readRemainingCount() {
		File fileSdCardMem = getConfigFile();
		if (!fileSdCardMem.exists() || !fileSdCardMem.isFile()) {
			// No file means nothing has been consumed yet, so the starting allowance of 5 is
			// returned.
			return 5;
		}
		// Stays 0 if the read comes up short or an IOException is caught, so an unreadable file
		// counts as no uses left.
		int count = 0;
		try {
			FileInputStream is = new FileInputStream(fileSdCardMem);
			if (is != null) {
				int length = is.available();
				byte[] buffer = new byte[length];
				// The file holds encrypted bytes written as hex text by decrementCount; they are
				// hex-decoded, decrypted and the plaintext parsed as a decimal count.
				if (is.read(buffer) == length) {
					SeeData.initialize("");
					byte[] content = SeeData.SeeDecryptData(CcStudentUtils.hexToBytes(new String(buffer)));
					count = Integer.parseInt(new String(content));
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return count;
	}
	
	final void decrementCount() {
		File fileConfig = getConfigFile();
		if (fileConfig.exists() && fileConfig.isFile()) {
			CcStudentUtils.deleteFile(fileConfig);
		}
		// The old file is deleted before the new value is written, e.g. a count of 5 becomes 4 and
		// the encrypted, hex-encoded "4" replaces the previous content.
		remainingCount -= 1;

		SeeData.initialize("");
		byte[] content = SeeData.SeeEncryptData(String.valueOf(remainingCount).getBytes(), "", 1);
		String encrypt = CcStudentUtils.bytesToHex(content);

		FileOutputStream os;
		try {
			os = new FileOutputStream(fileConfig);
			os.write(encrypt.getBytes());
			os.flush();
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// While the code-entry panel is showing, Back returns to the home panel with its
		// start/exit buttons instead of leaving the activity.
		if (layoutActivate.getVisibility() == View.VISIBLE) {
			buttonStart.setVisibility(View.VISIBLE);
			buttonExit.setVisibility(View.VISIBLE);
			buttonSubmit.setVisibility(View.GONE);
			buttonCancel.setVisibility(View.GONE);
			layoutActivate.setVisibility(View.GONE);
			layoutHome.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation);

		layoutHome = (RelativeLayout)findViewById(R.id.activation_layout_home);
		layoutActivate = (RelativeLayout)findViewById(R.id.activation_layout_input);
		tipView = (TextView)findViewById(R.id.activation_tip);
		codeInput = (EditText)findViewById(R.id.activation_input);
		buttonStart = (Button) findViewById(R.id.activation_start);
		buttonExit = (Button) findViewById(R.id.activation_exit);
		buttonSubmit = (Button) findViewById(R.id.activation_submit);
		buttonCancel = (Button) findViewById(R.id.activation_cancel);
		countView = (TextView)findViewById(R.id.activation_count);
		progressBar = (ProgressBar)findViewById(R.id.activation_progressbar);
		
		buttonStart.setOnClickListener(clickListener);
		buttonExit.setOnClickListener(clickListener);
		buttonSubmit.setOnClickListener(clickListener);
		buttonCancel.setOnClickListener(clickListener);
		
		// Must run before the tip text is built and before any decrementCount call, since both use
		// this field.
		remainingCount = readRemainingCount();
		
		String front = getString(R.string.tip_front);
		String back = getString(R.string.tip_back);
		// The count is padded with spaces and styled larger and red; e.g. with 3 left the spans
		// cover " 3 ", from the end of front to the start of back.
		String count = " " + remainingCount + " ";
		SpannableStringBuilder style = new SpannableStringBuilder(front);
		int start = style.length();
		style.append(count);
		int end = style.length();
		style.append(back);
		style.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.activation_activated_count_size)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tipView.setText(style);

		// With no uses left the exit button gets the plain exit label.
		if (remainingCount <= 0) {
			buttonExit.setText(R.string.exit);
		}
		
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Analytics session calls are paired: pause here, resume in onResume.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
