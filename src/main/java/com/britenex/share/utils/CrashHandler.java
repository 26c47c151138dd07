package com.britenex.share.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.britenex.orangediarydemo.R;
import com.britenex.share.mod.file.FileBrowser;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps the stack trace of an uncaught exception in a report file. On the next start, run()
 * offers to send that report (the user chooses where) and then removes it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final Activity activity;
	private Thread.UncaughtExceptionHandler previous;
	private File reportFile;

	/** Built before the activity is attached, so it only keeps the activity. */
	public CrashHandler(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Remembers the handler in place (called on after writing a report) and, when an earlier
	 * crash left a report, asks whether to send it.
	 */
	public void run() {
		previous = Thread.getDefaultUncaughtExceptionHandler();
		// A handler left by an earlier start of the screen is skipped, not chained.
		if (previous instanceof CrashHandler) previous = ((CrashHandler) previous).previous;
		reportFile = new File(activity.getFilesDir(), "crash_report.txt");
		if (!reportFile.isFile()) return;

		final String report = FileBrowser.readText(reportFile.getPath());
		new AlertDialog.Builder(activity)
			.setTitle(R.string.shr_crash_title)
			.setMessage(R.string.shr_crash_message)
			.setPositiveButton(R.string.shr_crash_send, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.shr_crash_title));
					i.putExtra(Intent.EXTRA_TEXT, report);
					activity.startActivity(Intent.createChooser(i, activity.getString(R.string.shr_crash_send)));
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
		reportFile.delete();
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		if (reportFile != null) FileHelper.writeText(reportFile, sw.toString(), false, false);
		if (previous != null) previous.uncaughtException(thread, ex);
	}
}
