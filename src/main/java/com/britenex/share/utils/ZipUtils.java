package com.britenex.share.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a zip.
 */
public class ZipUtils {

	/**
	 * Writes zipFile holding each file of paths under its own name (no folders). Returns false
	 * when a file can't be read or the zip can't be written.
	 */
	public static boolean zip(File zipFile, String[] paths) {
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
			byte[] buf = new byte[8192];
			for (String path : paths) {
				File f = new File(path);
				out.putNextEntry(new ZipEntry(f.getName()));
				InputStream in = new FileInputStream(f);
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				in.close();
				out.closeEntry();
			}
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
