package com.britenex.share.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copy, delete and naming helpers.
 */
public class FileUtils {

	/** Deletes the file; true when it is gone. */
	public static boolean delete(File file) {
		return file.delete() || !file.exists();
	}

	/**
	 * A name not yet used in dir: the name itself, or "base_1.ext", "base_2.ext" ... when taken.
	 */
	public static String uniqueName(String dir, String name) {
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		String result = name;
		for (int i = 1; new File(dir, result).exists(); i++) {
			result = base + "_" + i + ext;
		}
		return result;
	}

	/** Copies src to dst, making dst's folder when missing. Returns false on failure. */
	public static boolean copy(File src, File dst) {
		try {
			if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Deletes the files directly in dir whose name matches the regex. Returns how many. */
	public static int deleteMatchingFiles(String dir, String regex) {
		int count = 0;
		File[] files = new File(dir).listFiles();
		if (files == null) return 0;
		for (File f : files) {
			if (f.isFile() && f.getName().matches(regex) && f.delete()) count++;
		}
		return count;
	}
}
