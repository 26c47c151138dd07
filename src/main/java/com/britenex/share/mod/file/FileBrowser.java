package com.britenex.share.mod.file;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The files of one folder: its sub-folders, then the files whose extension is in the filter
 * (extensions between spaces, e.g. " txt xml "; null lists every file).
 */
public class FileBrowser {

	public List<File> files = new ArrayList<File>();
	final String filter;

	public FileBrowser(Context context, String filter) {
		this.filter = filter;
	}

	/** dir is the folder the caller lists; nothing is read until load(dir). */
	public FileBrowser(Context context, String dir, String filter) {
		this(context, filter);
	}

	/** Lists dirPath into files: folders first, then the matching files, each by name. */
	public void load(String dirPath) {
		List<File> folders = new ArrayList<File>();
		List<File> found = new ArrayList<File>();
		File[] all = new File(dirPath).listFiles();
		if (all != null) {
			Arrays.sort(all);
			for (File f : all) {
				if (f.getName().startsWith(".")) continue;
				if (f.isDirectory()) folders.add(f);
				else if (matches(f.getName())) found.add(f);
			}
		}
		folders.addAll(found);
		files = folders;
	}

	boolean matches(String name) {
		if (filter == null) return true;
		int dot = name.lastIndexOf('.');
		return dot >= 0 && filter.toLowerCase().contains(" " + name.substring(dot + 1).toLowerCase() + " ");
	}

	public boolean isDirectory(int i) {
		return files.get(i).isDirectory();
	}

	public String getPath(int i) {
		return files.get(i).getAbsolutePath();
	}

	public String getName(int i) {
		return files.get(i).getName();
	}

	public String getDetailHtml(int i) {
		File f = files.get(i);
		return "<b>" + f.getName() + "</b><br>" + f.length() + " bytes<br>"
				+ DateFormat.getDateTimeInstance().format(new Date(f.lastModified()));
	}

	public String readContent(int i) {
		return readText(getPath(i));
	}

	/** The whole file as UTF-8 text, or "" when it can't be read. */
	public static String readText(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "";
		}
	}
}
