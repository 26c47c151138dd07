/*
 * Runs one backup for each start request on its own thread, then stops the service for that start
 * id. A run writes a set to the backup folder unless the action is BACKUP_MANUAL; if the stored
 * Dropbox session is linked, it also makes a set and uploads it, and a manual run without a link
 * fails. Failures come through BackupHelper's error code and text, which go to the backup log. On
 * request the result is shown as a notification that opens that log.
 */
package com.britenex.orangediarydemo.mod.backup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.mod.cloud.dropbox.DropboxHelper;

/**
 * Runs a backup on a worker thread. Started by the Dropbox screen ("mExtraAction" BACKUP_MANUAL,
 * "mExtraForceFullOnline": the set goes to Dropbox with its attachments) and by the schedule
 * (action ACTION_BACKUP, "mExtraIncludePhoto": a set in the backup folder, and in Dropbox too
 * when linked). "mExtraShowNotif" posts the result as a notification.
 */
public class BackupService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		new Thread() {
			public void run() {
				// A missing intent runs as a scheduled backup with the default extras.
				runBackup(intent == null ? new Intent() : intent);
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	void runBackup(Intent intent) {
		String action = intent.getStringExtra("mExtraAction");
		boolean forceFullOnline = intent.getBooleanExtra("mExtraForceFullOnline", false);
		// A forced full online run always takes the attachments; otherwise the extra decides, true
		// when absent.
		boolean includePhoto = forceFullOnline || intent.getBooleanExtra("mExtraIncludePhoto", true);
		BackupHelper backupHelper = new BackupHelper(this, 0);
		backupHelper.log("Backup started (" + (action == null ? "scheduled" : action) + ")");

		boolean ok = true;
		if (!"BACKUP_MANUAL".equals(action))
			ok = backupHelper.createBackup(MyApp.backupDir, includePhoto) != null;

		DropboxHelper dropboxHelper = new DropboxHelper(this);
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_dropbox_access_active", false))
			dropboxHelper.restoreSession();
		// The upload is evaluated before ok, so it still runs after a failed local set.
		if (dropboxHelper.linked)
			ok = backupHelper.backupOnline(dropboxHelper, includePhoto) && ok;
		else if ("BACKUP_MANUAL".equals(action)) {
			backupHelper.setError(305, "Not linked to Dropbox.");
			ok = false;
		}

		// errorText reports only the last error set, e.g. 303 after an earlier 101.
		String result = ok ? "Backup completed" : "Backup failed. " + backupHelper.errorText();
		backupHelper.log(result);
		if (intent.getBooleanExtra("mExtraShowNotif", false)) {
			Intent log = BackupHelper.logIntent(this);
			// Notifying under a fixed id replaces the previous run's result notification.
			Notification n = new Notification.Builder(this)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(getString(R.string.share_backup))
					.setContentText(result)
					.setContentIntent(PendingIntent.getActivity(this, 0, log, PendingIntent.FLAG_IMMUTABLE))
					.setAutoCancel(true)
					.getNotification();
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.share_backup, n);
		}
	}
}
