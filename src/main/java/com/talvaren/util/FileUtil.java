/*
 * Storage helpers: setMkdir returns the app's external files folder, creating it when missing and
 * throwing IOException when there is none or it cannot be made. checkSDCard reports whether
 * external storage is mounted.
 */
package com.talvaren.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	/** Makes, if needed, the SDK's folder on external storage and returns its path. */
	public static String setMkdir(Context context) throws IOException {
		File dir = context.getExternalFilesDir(null);
		// A folder that already exists passes without mkdirs; a null folder means no external
		// storage.
		if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
			throw new IOException("no external storage folder");
		}
		return dir.getPath();
	}

	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
