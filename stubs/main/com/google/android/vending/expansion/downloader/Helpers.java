/*
 * Stand-in for the expansion-file downloader library, which no registry serves: expansion file
 * names and places, and the texts of the download screen.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {
	private static final float MEGABYTE = 1024 * 1024;

	/** main.<version>.<package>.obb or patch.<version>.<package>.obb */
	public static String getExpansionAPKFileName(Context context, boolean main, int version) {
		return (main ? "main." : "patch.") + version + "." + context.getPackageName() + ".obb";
	}

	/** <external storage>/Android/obb/<package> */
	public static File getSaveFileFolder(Context context) {
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
	}

	/**
	 * Whether the expansion folder holds the file with exactly this size; a file of another size
	 * is deleted when asked.
	 */
	public static boolean doesFileExist(Context context, String file_name, long size, boolean delete_on_mismatch) {
		File file = new File(getSaveFileFolder(context), file_name);
		if (!file.exists())
			return false;
		if (file.length() == size)
			return true;
		if (delete_on_mismatch)
			file.delete();
		return false;
	}

	/** bytes per millisecond as kilobytes per second */
	public static String getSpeedString(float bytes_per_ms) {
		// Locale.US keeps a decimal point; the library formats in the default locale.
		return String.format(Locale.US, "%.2f", bytes_per_ms * 1000 / 1024);
	}

	/** milliseconds as h:mm:ss, or m:ss under an hour */
	public static String getTimeRemaining(long ms) {
		long seconds = ms / 1000;
		if (seconds < 3600)
			return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/** "x MB / y MB" */
	public static String getDownloadProgressString(long progress, long total) {
		return String.format(Locale.US, "%.2f MB / %.2f MB", progress / MEGABYTE, total / MEGABYTE);
	}
}
