/*
 * Returns a temporary photo file inside the app-specific external pictures directory, or inside
 * the internal cache directory when external storage is unavailable. The directory is created
 * first, so callers can write to the returned File straight away.
 */
package com.jallebex.patient.utils;

import android.content.Context;
import android.os.Environment;

import com.jallebex.patient.GlobalEnvironment;

import java.io.File;

/**
 * 本应用的文件位置。
 */
public class FileManager {

	/**
	 * 临时照片文件：应用外部存储的图片目录，不可用时为应用缓存目录。
	 */
	public static File getPhotoTmpFile(String name) {
		Context context = GlobalEnvironment.getAppContext();
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = context.getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, name);
	}
}
