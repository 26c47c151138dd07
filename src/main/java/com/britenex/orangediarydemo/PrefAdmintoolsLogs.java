/*
 * Shows two log files in one text view, the job log at MyApp.logPath and then the backup log at
 * BackupInfo.logPath. They are separated by a blank line, and each has a "== title ==" line above
 * it.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.backup.BackupInfo;
import com.britenex.share.mod.file.FileBrowser;

/**
 * The app's logs: the job log (reminders, uploads) and the backup log.
 */
public class PrefAdmintoolsLogs extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pref_admintools_logs);
		((ImageView) findViewById(R.id.inc001_iv_01)).setImageResource(R.drawable.ic_menud_settings);
		((TextView) findViewById(R.id.inc001_tv_01)).setText(R.string.settings_logs_title);

		((TextView) findViewById(R.id.tv_01)).setText(section(R.string.settings_logs_job, MyApp.logPath)
				+ "\n\n" + section(R.string.settings_logs_backup, BackupInfo.logPath));
	}

	/**
	 * Reads the whole file as text. An empty result is replaced by the empty-log string, so a
	 * missing log still gets a visible section, e.g. "== <title> ==\n" followed by that string.
	 */
	private String section(int titleId, String path) {
		String text = FileBrowser.readText(path);
		if (text.length() == 0) text = getString(R.string.shr2_log_empty);
		return "== " + getString(titleId) + " ==\n" + text;
	}
}
