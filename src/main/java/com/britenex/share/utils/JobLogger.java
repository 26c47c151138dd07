package com.britenex.share.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.File;

/**
 * Appends timestamped lines to a job log file, which ViewLogFile shows.
 */
public class JobLogger {

	private final String filePath;

	/** Logs to the file at path. */
	public JobLogger(String path) {
		filePath = path;
	}

	/** Logs to "job.log" in the app's files folder. */
	public JobLogger(Context context) {
		this(new File(context.getFilesDir(), "job.log").getAbsolutePath());
	}

	/** Appends "MM/dd kk:mm:ss line"; level is the caller's severity (0 = normal). */
	public void log(int level, String line) {
		log(line);
	}

	/** Appends "MM/dd kk:mm:ss line". */
	public void log(String line) {
		File file = new File(filePath);
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		FileHelper.writeText(file, DateFormat.format("MM/dd kk:mm:ss", System.currentTimeMillis()) + " " + line, true, true);
	}

	/** The path of the log file. */
	public String getFilePath() {
		return filePath;
	}
}
