/*
 * Reuses the log viewer for the backup log. The path and title extras are put on the intent before
 * super.onCreate runs, so they are there when the superclass starts.
 */
package com.britenex.share.mod.backup;

import android.os.Bundle;

import com.britenex.orangediarydemo.R;
import com.britenex.share.utils.ViewLogFile;

/** Shows the backup log "mExtraBackupLogAbsolutePath". */
public class PrefBackupLog extends ViewLogFile {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("mExtraLogFile", getIntent().getStringExtra("mExtraBackupLogAbsolutePath"));
		getIntent().putExtra("mExtraLogTitle", getString(R.string.shr2_backup_log));
		super.onCreate(savedInstanceState);
	}
}
