package com.britenex.share.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes text files.
 */
public class FileHelper {

	/**
	 * Writes text to the file in UTF-8, appending when append is true, otherwise replacing it;
	 * newLine adds a line break after the text. Returns false when the file can't be written.
	 */
	public static boolean writeText(File file, String text, boolean append, boolean newLine) {
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
			w.write(text);
			if (newLine) w.write("\n");
			w.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
