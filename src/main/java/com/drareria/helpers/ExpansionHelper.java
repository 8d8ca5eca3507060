package com.drareria.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * ExpansionHelper is a helper class that return versions and OBBs sizes.
 * Versions are specified in 'assets/exp_versions' file and sizes in
 * 'assets/exp_sizes' file. Each file contains the value for the main OBB file
 * on the first line and the value for the patch OBB file on the second line.
 *
 * For example, 'assets/exp_versions':
 * 		2
 * 		29
 */
public class ExpansionHelper {

	private static final String TAG = "ExpansionHelper";

	private static final String FILE_SIZES = "exp_sizes";
	private static final String FILE_VERSIONS = "exp_versions";

	/**
	 * Returns a main OBBs file version.
	 * @param context current application context.
	 * @return version of main file if succeeded, -1 otherwise.
	 */
	public static int getVersionMain(Context context) {
		// The long is narrowed to int, so a value above Integer.MAX_VALUE wraps; -1 on failure is
		// kept as -1.
		return (int) readLong(context, FILE_VERSIONS, true);
	}

	/**
	 * Returns a patch OBBs file version.
	 * @param context current application context.
	 * @return version of patch file if succeeded, -1 otherwise.
	 */
	public static int getVersionPatch(Context context) {
		return (int) readLong(context, FILE_VERSIONS, false);
	}

	/**
	 * Returns a main OBBs file size.
	 * @param context current application context.
	 * @return size of main OBBs file if succeeded, -1 otherwise.
	 */
	public static long getSizeMain(Context context) {
		return readLong(context, FILE_SIZES, true);
	}

	/**
	 * Returns a patch OBBs file size.
	 * @param context current application context.
	 * @return size of patch OBBs file if succeeded, -1 otherwise.
	 */
	public static long getSizePatch(Context context) {
		return readLong(context, FILE_SIZES, false);
	}

	/**
	 * Checks that exp_sizes and exp_versions files exists in assets directory.
	 * @param context current application context.
	 * @return true if both files exists, false otherwise.
	 */
	public static boolean isExpSizesAndExpVersionsFiles(Context context) {
		// Both files must exist because the caller builds the OBB path from the version file and
		// may also read sizes.
		return isFileInAssets(context, FILE_VERSIONS) && isFileInAssets(context, FILE_SIZES);
	}

	/**
	 * Returns true if file exists in assets directory.
	 * @param context current application context.
	 * @param name of the file.
	 * @return true if file exists, false otherwise.
	 */
	public static boolean isFileInAssets(Context context, String name) {
		// Opening the asset is the only existence test used; any IOException counts as "not
		// present".
		AssetManager manager = context.getAssets();
		InputStream in = null;
		try {
			in = manager.open(name);
		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The stream reference is non-null only if open() succeeded, so this reports existence
		// even when close() itself failed.
		return in != null;
	}

	/**
	 * Reads first/second line from file and covert result to Long.
	 * @param context current application context.
	 * @param name of the file.
	 * @param main true to use first line, use second otherwise.
	 * @return value if succeeded, -1 otherwise.
	 */
	private static long readLong(Context context, String name, boolean main) {
		AssetManager manager = context.getAssets();
		InputStream in = null;
		InputStreamReader reader_in = null;
		BufferedReader reader = null;
		String value = null;
		try {
			in = manager.open(name);
			reader_in = new InputStreamReader(in, "UTF-8");
			reader = new BufferedReader(reader_in);
			// Skips the main line so the next read returns the patch line; with a one-line file
			// the next read gives null and -1 is returned.
			if (!main) reader.readLine();
			value = reader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the outermost reader first also closes the wrapped streams; the later
				// closes then act on already-closed streams.
				if (reader != null) reader.close();
				if (reader_in != null) reader_in.close();
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Null covers a missing file, an IOException and a file too short for the requested line.
		if (value == null) {
			Log.e(TAG, "readLong(): bad file format \"" + name + "\"");
			return -1;
		}
		// A line that is no number, spaces included, gives -1 as well.
		try {
			return Long.valueOf(value);
		} catch (NumberFormatException e) {
			Log.e(TAG, "readLong(): bad file format \"" + name + "\"");
			return -1;
		}
	}
}
