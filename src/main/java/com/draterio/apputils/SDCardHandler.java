package com.draterio.apputils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * File helpers for the external storage, where the app keeps its pictures.
 */
public final class SDCardHandler {
	private SDCardHandler() {}

	public static boolean deleteFile(String fileName) {
		return new File(fileName).delete();
	}

	public static boolean fileExists(String fileName) {
		return new File(fileName).isFile();
	}

	public static long getFileSize(String fileName) {
		return new File(fileName).length();
	}

	/**
	 * Returns a name, relative to the external storage, that no file has yet:
	 * path/prefix_time.type, with a counter added while the name is taken.
	 */
	public static String createUniqueFileName(String path, String prefix, String type) throws IOException {
		File root = getExternalStorage();
		String base = path + "/" + prefix + "_" + System.currentTimeMillis();
		String name = base + "." + type;
		for (int i = 1; new File(root, name).exists(); i++) {
			name = base + "_" + i + "." + type;
		}
		return name;
	}

	/**
	 * Creates the file, and its folders, under the external storage and returns its absolute path.
	 */
	public static String createExternalStorageFile(String fileName) throws IOException {
		File file = new File(getExternalStorage(), fileName);
		File folder = file.getParentFile();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create folder " + folder);
		}
		if (!file.exists() && !file.createNewFile()) {
			throw new IOException("Cannot create file " + file);
		}
		return file.getAbsolutePath();
	}

	private static File getExternalStorage() throws IOException {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new IOException("External storage is not mounted");
		}
		return Environment.getExternalStorageDirectory();
	}
}
