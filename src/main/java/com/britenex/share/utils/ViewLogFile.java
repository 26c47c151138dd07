/*
 * Reads the whole log file once, when the screen is created, and shows the empty-log message when
 * that text is empty.
 */
package com.britenex.share.utils;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.britenex.orangediarydemo.R;
import com.britenex.share.mod.file.FileBrowser;

/** Shows the text of the log file "mExtraLogFile" under the title "mExtraLogTitle". */
public class ViewLogFile extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shr_view_log);
		String title = getIntent().getStringExtra("mExtraLogTitle");
		setTitle(title);
		((TextView) findViewById(R.id.tv_title)).setText(title);
		String path = getIntent().getStringExtra("mExtraLogFile");
		// A missing path extra skips reading and counts as an empty log.
		String text = path == null ? "" : FileBrowser.readText(path);
		TextView logText = (TextView) findViewById(R.id.tv_log);
		if (text.length() == 0) logText.setText(R.string.shr2_log_empty);
		else logText.setText(text);
	}
}
