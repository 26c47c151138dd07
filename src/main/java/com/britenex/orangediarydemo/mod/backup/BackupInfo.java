package com.britenex.orangediarydemo.mod.backup;

import com.britenex.orangediarydemo.data.MyApp;

/**
 * Where the backup jobs write their log (shown by PrefBackupLog).
 */
public class BackupInfo {

	/** The backup log, beside the job log in the base folder. */
	public static String logPath = MyApp.baseDir + "/log/backup.log";
}
