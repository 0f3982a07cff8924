/*
 * Activates a license key on a background thread. It builds a device string from the model and the
 * Wi-Fi MAC, signs it with the key, and sends all three values percent-encoded to the activation
 * service in an HTTP GET. It then decodes the reply into an ActivationResult. On OK it saves the
 * key in shared preferences and writes the signed string as the license file. In every case the
 * result is posted to the caller's handler, so the caller learns the outcome without blocking.
 */
package com.dorlavio.dict.ccstudent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class ActivationThread extends Thread {
	private final Context context;
	private final String licenseKey;
	private final Handler resultHandler;
	/**
	 * The "what" code the caller chose; the ActivationResult travels as the message's obj.
	 */
	private final int resultWhat;

	ActivationThread(Context context, String licenseKey, Handler resultHandler, int resultWhat) {
		this.context = context;
		this.licenseKey = licenseKey;
		this.resultHandler = resultHandler;
		this.resultWhat = resultWhat;
	}

	@Override
	public void run() {
		// LicenseManager.isLicenseValid builds the same string the same way, so the two must stay
		// in step or a stored license will never match.
		String macStr = LicenseManager.getDeviceModel() + LicenseManager.getWifiMac(context) + "_A";
		String localLicenseStr = LicenseManager.signLicense(macStr, licenseKey);

		// Stays empty on a non-200 status or any exception, and parseActivationResult turns an
		// empty reply into FAIL.
		String result = "";
		try {
			HttpClient client = new DefaultHttpClient();
			String url = String.format("http://license.example/license/act/?d=%s&c=%s&s=%s",
					LicenseManager.percentEncode(macStr), LicenseManager.percentEncode(licenseKey),
					LicenseManager.percentEncode(localLicenseStr));
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The signed string also supplies the key for decoding the reply: its first eight
		// characters, see CryptoUtil.decryptDes.
		ActivationResult status = LicenseManager.parseActivationResult(result, localLicenseStr);
		if (ActivationResult.OK == status) {
			SharedPreferences settings = context.getSharedPreferences("PREFERENCES", 0);
			if (settings != null) {
				SharedPreferences.Editor ed = settings.edit();
				if (ed != null) {
					ed.putString("KEY_ACTIVE_CODE", licenseKey);
					ed.commit();
				}
			}
			LicenseManager.writeLicenseFile(localLicenseStr);
		}

		// With a null handler, activation and file writing still happen; only the notification is
		// skipped.
		if (resultHandler != null) {
			Message rm = resultHandler.obtainMessage(resultWhat, status);
			resultHandler.sendMessage(rm);
		}
	}
}
