package com.drareria.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * AppVersionHelper is a helper class that retrieves version info of the package.
 */
public class AppVersionHelper {

	private static final String TAG = "AppVersionHelper";

	/**
	 * Returns the android:versionCode of the package, which is the number 
	 * used to determine whether one version is more recent than another.
	 * @param context current application context
	 * @return code if succeeded, 0 otherwise
	 */
	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup throws, so callers cannot tell a failed lookup from a
		// real version code of 0.
		int code = 0;
		PackageManager manager = context.getPackageManager();
		try {
			// Flags 0 requests no optional PackageInfo fields; only the version fields are read.
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			code = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * Returns the android:versionName of the package, which string describing version
	 * specifically for the users.
	 * @param context current application context
	 * @return versionName if succeeded, null otherwise
	 */
	public static String getVersionName(Context context) {
		// Stays null when the lookup throws or the manifest declares no versionName, so callers
		// must handle null.
		String name = null;
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			name = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}
}
