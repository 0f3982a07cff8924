/*
 * Lists storage volume paths. From API 14 on it calls StorageManager's getVolumePaths by
 * reflection; before that, and when the method cannot be found, it returns only the external
 * storage directory.
 */
package com.dorlavio.dict.ccstudent;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageUtils {
	public static String[] getStoragePaths(Context context) {
		String[] volumePaths = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StorageManager sm = (StorageManager) context
					.getSystemService(Context.STORAGE_SERVICE);
			Method getVolumePathsMethod = null;
			try {
				// getVolumePaths is a hidden StorageManager method reached by reflection. If
				// lookup fails, only the primary external storage directory is reported.
				getVolumePathsMethod = sm.getClass().getMethod("getVolumePaths");
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return new String[] { Environment.getExternalStorageDirectory().toString() };
			}
			// If invoke throws any of the three exceptions caught here, volumePaths stays null.
			try {
				volumePaths = (String[]) getVolumePathsMethod.invoke(sm);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			volumePaths = new String[] { Environment
					.getExternalStorageDirectory().toString() };
		}

		// This can be null, so callers must check the result before using it.
		return volumePaths;
	}
}
