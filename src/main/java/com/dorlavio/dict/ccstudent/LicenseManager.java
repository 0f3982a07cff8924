/*
 * Binds a license key to this device. A string made from the model and the Wi-Fi MAC is
 * HMAC-SHA1-signed with the key, and a license is valid when a config file holds exactly that
 * signature. Two copies are kept, one on external storage and a backup under the app data
 * directory; writeLicenseFile writes the backup and then copies it over the external one.
 * ActivationThread relies on the signing, encoding and reply-parsing helpers here, and reading the
 * MAC may switch Wi-Fi on briefly.
 */
package com.dorlavio.dict.ccstudent;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LicenseManager {
	
	private static final String configPath = Environment.getExternalStorageDirectory() + "/pep/StudentDict/config/device.cfg";
	/**
	 * Fixed when this class initializes, from whatever MainActivity.dataDir holds at that moment.
	 */
	public static final String backupConfigPath = MainActivity.dataDir + "device.cfg";
	
	/**
	 * Tries the current MAC first. Only if that is empty does it enable Wi-Fi and poll up to retry
	 * times, 100 ms apart with no wait before the first poll. It switches Wi-Fi back off only if
	 * this call switched it on. With retry 3 it sleeps at most 200 ms on the calling thread, and
	 * it may return null.
	 */
	private static String readWifiMac(Context context, int retry) {
		// 取得wifi管理器
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		boolean enabled = false;
		String macAddr = getMacFromWifi(wm);
		if (TextUtils.isEmpty(macAddr)) {
			enabled = enableWifi(wm);
			for (int i = 0; i < retry; ++i) {
				if (i != 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				macAddr = getMacFromWifi(wm);
				if (!TextUtils.isEmpty(macAddr)) {
					break;
				}
			}
			if (enabled) {
				disableWifi(wm);
			}
		}
		return macAddr;
	}
	
	/**
	 * Makes the external config file a copy of the backup.
	 */
	public static void syncConfigFiles() {
		File source = new File(backupConfigPath);
		CcStudentUtils.deleteFile(new File(configPath));
		CcStudentUtils.copyFile(new File(configPath), source);
	}
	
	/**
	 * The reverse: makes the backup a copy of the external file.
	 */
	public static void syncBackupFiles() {
		File source = new File(configPath);
		CcStudentUtils.deleteFile(new File(backupConfigPath));
		CcStudentUtils.copyFile(new File(backupConfigPath), source);
	}
	
	/**
	 * Compares the whole external file, as a string, with a signature recomputed now, so a changed
	 * model, MAC or key makes the check fail. A missing file or any I/O error gives false.
	 */
	public static boolean isLicenseValid(Context context, String licenseKey) {
		File file = new File(configPath);
		if (file != null && file.exists() && file.isFile()) {
			try {
				InputStream inStream = new FileInputStream(file);
				if (inStream != null) {
					// available() serves as the file size, and the whole file is read in one call.
					byte[] buff = new byte[inStream.available()];
					inStream.read(buff);
					String ll = new String(buff);
					if (!TextUtils.isEmpty(ll)) {
						String l = signLicense(getDeviceModel() + getWifiMac(context) + "_A", licenseKey);
						if (ll.equals(l)) {
							return true;
						}
					}
					inStream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Same check as isLicenseValid, against the backup copy.
	 */
	public static boolean isBackupLicenseValid(Context context, String licenseKey) {
		File file = new File(backupConfigPath);
		if (file != null && file.exists() && file.isFile()) {
			try {
				InputStream inStream = new FileInputStream(file);
				if (inStream != null) {
					byte[] buff = new byte[inStream.available()];
					inStream.read(buff);
					String ll = new String(buff);
					if (!TextUtils.isEmpty(ll)) {
						String l = signLicense(getDeviceModel() + getWifiMac(context) + "_A", licenseKey);
						if (ll.equals(l)) {
							return true;
						}
					}
					inStream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	private static String getMacFromWifi(WifiManager wm) {
		String mac = null;
		WifiInfo info = wm.getConnectionInfo();
		if (info != null && !TextUtils.isEmpty(info.getMacAddress())) {
			// Colons are stripped and letters uppercased, so readings taken at different times
			// compare equal.
			mac = info.getMacAddress().replaceAll(":", "").trim().toUpperCase();
		}
		return mac;
	}
	
	/**
	 * Returns true only if this call asked for Wi-Fi to turn on, so readWifiMac knows whether to
	 * turn it off again. The ENABLING state counts as already on.
	 */
	private static boolean enableWifi(WifiManager manager) {
		int curState = manager.getWifiState();
		if ((curState == WifiManager.WIFI_STATE_ENABLED) || (curState == WifiManager.WIFI_STATE_ENABLING)) {
            return false;
        } else {
            manager.setWifiEnabled(true);
            return true;
        }
    }
	
	private static void disableWifi(WifiManager manager) {
		manager.setWifiEnabled(false);
	}

	/**
	 * Always returns false. The real outcome arrives later as a Message with what = msg and obj =
	 * the ActivationResult.
	 */
	public static boolean activateAsync(Handler handler, int msg, Context context, String code) {
		new ActivationThread(context, code, handler, msg).start();
		return false;
	}

	static String getWifiMac(Context context) {
		return readWifiMac(context, 3);
	}

	/**
	 * The signature is the lowercase hex HMAC-SHA1, keyed by the license code, of the device
	 * string plus a fixed suffix. It is 40 characters long, or empty if the HMAC fails.
	 */
	static String signLicense(String macStr, String licenseCode) {
		StringBuilder sb = new StringBuilder();
		sb.append(macStr).append("temp");
		return hmacSha1(licenseCode, sb.toString());
	}

	/**
	 * Writes the backup copy first, then syncConfigFiles copies it to external storage so both
	 * copies match. Write failures are only logged.
	 */
	static void writeLicenseFile(String license) {
		File file = new File(backupConfigPath);
		if (file != null && file.exists() && file.isFile()) {
			file.delete();
		}
		OutputStream outStream;
		try {
			outStream = new FileOutputStream(file);
			outStream.write(license.getBytes());
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		syncConfigFiles();
	}

	/**
	 * An empty reply, a decrypt error or any unrecognized text yields FAIL; only the three exact
	 * strings map to other values.
	 */
	static ActivationResult parseActivationResult(String result, String deviceCode) {
		ActivationResult status = ActivationResult.FAIL;
		if (!TextUtils.isEmpty(result)) {
			byte[] bytes = Base64.decode(result, Base64.DEFAULT);
			try {
				String res = CryptoUtil.decryptDes(bytes, deviceCode);
				if ("ok".equals(res)) {
					status = ActivationResult.OK;
				} else if ("Cannot activate more device".equals(res)) {
					status = ActivationResult.CANNOT_ACTIVE;
				} else if ("Invalid code".equals(res)) {
					status = ActivationResult.INVALID_CODE;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return status;
	}
	
	static String getDeviceModel() {
		return Build.MODEL;
	}
	
	/**
	 * Encodes every byte as %XX in the default charset, including letters and digits, so "A1"
	 * becomes "%41%31". An empty string gives an empty result.
	 */
	static String percentEncode(String str) {
		StringBuilder sb = new StringBuilder();
		byte[] bytes = str.getBytes();
		if (bytes != null && bytes.length > 0) {
			for (byte b : bytes) {
				sb.append(String.format("%%%02X", b));
			}
		}
		return sb.toString();
	}
	
    /**
     * Returns an empty string when any step throws, and signLicense passes that on unchanged.
     */
    private static String hmacSha1(String key, String value) {
	    String result = "";
	    try {
	        byte[] keyBytes = key.getBytes("UTF-8");
	        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(value.getBytes("UTF-8"));
            result = CryptoUtil.toHex(rawHmac);
        } catch (Exception ignore) {
        }
        return result; 
    }
}
