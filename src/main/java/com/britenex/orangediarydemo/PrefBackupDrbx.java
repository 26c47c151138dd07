/*
 * Lets the user link the app to a Dropbox account and back up, restore or delete backups stored
 * there. onResume reads the saved access flag, restores the Dropbox session and starts two worker
 * threads. One reads the account text into linkInfo. The other finds the newest online backup and
 * stores it in latestBackupDate and latestBackupTime. Button clicks open managed dialogs by
 * numeric id, and their confirm listeners either start BackupService or start a worker thread. The
 * worker threads write fields of this activity and post numbered messages to StatusHandler, which
 * updates the views on the main thread.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.backup.BackupService;
import com.britenex.share.utils.DateUtils2;

import java.text.ParseException;

public class PrefBackupDrbx extends Activity {
	/**
	 * Built with this activity and 0. Its errorCode and errorMessage fill the latest-backup line
	 * when no backup name is known, and its errorText is copied into statusMessage after a failed
	 * restore.
	 */
	com.britenex.orangediarydemo.mod.backup.BackupHelper backupHelper;
	/**
	 * Its linked field and dropboxAccessActive must both be true for any part of this screen to
	 * treat Dropbox as linked.
	 */
	com.britenex.share.mod.cloud.dropbox.DropboxHelper dropboxHelper;
    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * statusMessage is appended to the text of the restore-failed dialog and passed to sendToDev.
     * latestBackupDate holds the newest backup name; it is null until LatestBackupChecker finds
     * one, and updateLinkStatus treats null or empty as no backup.
     */
    String statusMessage="", latestBackupDate;
    long latestBackupTime;
       
    /**
     * operationRunning is true only while DeleteAllTask or RestoreTask is inside its helper call.
     * dropboxAccessActive mirrors the key_dropbox_access_active preference.
     */
    boolean operationRunning=false, dropboxAccessActive;
    ProgressDialog progressDialog;
    /**
     * Account text from BackupStatusLoader. While it is empty the link button shows no second
     * line, and unlinking empties it again.
     */
    String linkInfo="";
    	
	//Textviews
	private TextView latestBackupView;
	
	//Buttons
	private Button linkButton;
	private Button backupButton;
	private Button restoreButton;
	private Button deleteButton;
	private Button scheduleButton;
	private Button backupLogButton;
			
	/**
	 * Bound to the main looper, so messages posted by the worker threads are handled where views
	 * may be touched.
	 */
	final Handler uiHandler = new StatusHandler(this);
			
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);		
		// Must come before setContentView, which initViews calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		backupHelper = new com.britenex.orangediarydemo.mod.backup.BackupHelper(this, 0);
		dropboxHelper = new com.britenex.share.mod.cloud.dropbox.DropboxHelper(this);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A single editor is shared by the link and unlink listeners, and each put through it is
        // followed by commit.
        prefsEditor = prefs.edit();
        
        // Assigns the button fields, so it must run before the listeners below are attached.
        initViews();
		
		linkButton.setOnClickListener(new LinkClickListener(this));
		backupButton.setOnClickListener(new BackupClickListener(this));
		restoreButton.setOnClickListener(new RestoreClickListener(this) );
		deleteButton.setOnClickListener(new DeleteClickListener(this) );
		scheduleButton.setOnClickListener(new ScheduleClickListener(this) );
		backupLogButton.setOnClickListener(new BackupLogClickListener(this) );
	}
	
    @Override
    protected void onResume() {
		super.onResume();
		// Read again on every resume and false when the key is unset, so a fresh install shows the
		// unlinked state.
		dropboxAccessActive = prefs.getBoolean( "key_dropbox_access_active", false);
		if( dropboxAccessActive == true) {
			// The session is restored before updateLinkStatus and the two threads test
			// dropboxHelper.linked.
			dropboxHelper.restoreSession();
		}
		// Runs with the latestBackupDate of the previous check. startLatestBackupCheck then clears
		// it and shows the checking line until message 1 arrives.
		updateLinkStatus();
		startLatestBackupCheck();
		refreshBackupInfo();
    }	
	
    @Override
    protected void onPause() {
		super.onPause();
    }
    
    @Override
    protected void onDestroy() {
		super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}	
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        return;
    }
    
    //region Options Stuff
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
    	return true;
    }
    
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		return true;
	}
	    
    public boolean onOptionsItemSelected(MenuItem item) {
		return true;
    }
    //endregion
    
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;
        // Id map: 0 link, 1 unlink, 10 backup, 20 restore, 21 restore failed, 22 restart, 30
        // delete all; any other id gives null. The activity builds each id once and reuses that
        // dialog on later shows.
        switch(id) {
        case 10:
            dialog = createBackupDialog();
            break;
        case 0:
            dialog = createLinkDialog();
            break;
        case 1:
            dialog = createUnlinkDialog();
            break;
        case 30:
            dialog = createDeleteAllDialog();
            break;            
        case 20:
            dialog = createRestoreDialog();
            break;            
        case 21:
            dialog = createRestoreFailedDialog();
            break;            
        case 22:
            dialog = createRestartDialog();
            break;            
        default:
            dialog = null;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Only dialog 21 changes between shows. Its message is rebuilt each time from the failure
        // resource and the current statusMessage, which overwrites the text set when it was built.
        switch(id) {
        case 21:
        	String msg = getString( R.string.share_m_backup_restore_failed_message) +"\n\n"+ statusMessage;
        	((AlertDialog)dialog).setMessage( msg );
        	break;
        default:
        	break;
        }
    }
    
    public AlertDialog createRestoreFailedDialog() {
        return new AlertDialog.Builder(this)
            .setTitle(R.string.share_restore)
            .setMessage("??")
            .setPositiveButton(R.string.share_send_to_dev, new SendToDevListener(this))
            .setNegativeButton(R.string.share_close, null)
            .create();
    }    
    
    public AlertDialog createRestartDialog() {
        // Has only a restart button, which hands the activity to BackupHelper.restart.
        return new AlertDialog.Builder(this)
            .setTitle(R.string.share_restore)
            .setMessage(R.string.share_m_backup_restart_message)
            .setPositiveButton( R.string.share_restart, new RestartListener(this) )
            .create();
    }
    
    public AlertDialog createLinkDialog() {
        return new AlertDialog.Builder(this)
            .setTitle( "Dropbox" )
            .setMessage(R.string.share_m_autobackup_dropbox_link)
            .setPositiveButton(R.string.share_link, new LinkConfirmListener(this))
            .setNegativeButton(R.string.share_cancel, null)
            .create();
    }
    
    public AlertDialog createUnlinkDialog() {
        return new AlertDialog.Builder(this)
            .setTitle( "Dropbox" )
            .setMessage(R.string.share_m_autobackup_dropbox_unlink_message)
            .setPositiveButton(R.string.share_unlink, new UnlinkConfirmListener(this))
            .setNegativeButton(R.string.share_cancel, null)
            .create();
    }
    
    public AlertDialog createBackupDialog() {
        return new AlertDialog.Builder(this)
            .setTitle( R.string.share_backup )
            .setMessage( "All user data (text and attached images) will be copied to Dropbox.\n\n"+
            		"If you want to automate this job, schedule background service with \"Schedule\" button.\n\n" )
            .setPositiveButton(R.string.share_ok, new BackupConfirmListener(this))
            .setNegativeButton(R.string.share_cancel, null)
            .create();
    }

    public AlertDialog createDeleteAllDialog() {
        return new AlertDialog.Builder(this)
            .setTitle( R.string.share_delete_all )
            .setMessage( "All the backup data in Dropbox will be deleted.\n\n"+
            		"Do you want to continue?\n\n" )
            .setPositiveButton(R.string.share_ok, new DeleteAllConfirmListener(this))
            .setNegativeButton(R.string.share_cancel, null)
            .create();
    }
    
    public AlertDialog createRestoreDialog() {
        return new AlertDialog.Builder(this)
            .setTitle( R.string.share_restore )
            .setMessage( "All backup data (text and attached images) will be downloaded from Dropbox.\n\n"+
            		"Restore rebuilds your database. It will (" +
            		"1) remove all current data "+
            		"and (2) import data from the backup\n\n"+
            		"Please use with caution.")
            .setPositiveButton(R.string.share_ok, new RestoreConfirmListener(this))
            .setNegativeButton(R.string.share_cancel, null)
            .create();
    }
    
	public void initViews() {
		// The layout must be set before findViewById. Every view field used elsewhere in this
		// activity is assigned in this method.
		setContentView(R.layout.shr_pref_backup_online);

		ImageView headerImageView = (ImageView)findViewById(R.id.inc001_iv_01);
		TextView headerTextView = (TextView)findViewById(R.id.inc001_tv_01);
		latestBackupView = (TextView)findViewById(R.id.tv_latest);
		linkButton = (Button)findViewById(R.id.bt_00);
		backupButton = (Button)findViewById(R.id.bt_01);
		restoreButton = (Button)findViewById(R.id.bt_02);
		deleteButton = (Button)findViewById(R.id.bt_03);
		scheduleButton = (Button)findViewById(R.id.bt_04);
		backupLogButton = (Button)findViewById(R.id.bt_05);
						
		headerImageView.setImageResource(R.drawable.ic_menud_save);
		headerTextView.setText( R.string.share_m_backup_restore_online);
						
		backupButton.setText( R.string.share_backup );
		restoreButton.setText( R.string.share_restore );
		deleteButton.setText( R.string.share_delete );
		scheduleButton.setText( R.string.share_schedule );
		backupLogButton.setText( R.string.share_m_backup_backuplog );
	}
	
	public void refreshBackupInfo() {
		// Its result arrives later as message 5, which redraws the link button with linkInfo.
		new BackupStatusLoader(this).start();
	}
	
	public void startLatestBackupCheck() {
		// Clearing both fields first means that if the check finds no name, message 1 shows the
		// helper's error instead of an old date.
		latestBackupTime = 0;
		latestBackupDate = null;
		showCheckingStatus();
		new LatestBackupChecker(this).start();
	}
	
	public void showCheckingStatus() {
		// Same test as in updateLinkStatus, so the line stays hidden whenever the screen is
		// unlinked.
		if( dropboxAccessActive && dropboxHelper.linked == true) {
			latestBackupView.setVisibility(View.VISIBLE);
			latestBackupView.setText("Checking latest backup...");
		} else
			latestBackupView.setVisibility(View.GONE);
	}
	
	public void updateLinkStatus() {
		long t,d,h,m;
		String dur;
		
		// In the linked branch, backup is always enabled, but restore and delete are enabled only
		// when a latest backup name is known.
		if( dropboxAccessActive && dropboxHelper.linked == true) {
			linkButton.setTextColor( 0xFF228000 );
			linkButton.setText("Dropbox link established." +(linkInfo.length() > 0 ? "\n("+linkInfo+")" : "") );
			
			backupButton.setEnabled(true);
			latestBackupView.setVisibility(View.VISIBLE);
			if( latestBackupDate != null && latestBackupDate.length() > 0) {						
				// Elapsed milliseconds since the newest backup. The int casts below fit, since the
				// days, hours and minutes values are small.
				t = System.currentTimeMillis() - latestBackupTime;
				d = (int) (t / (24*3600*1000) ); //days
				h = (int) ((t % (24*3600*1000) ) / (3600*1000) ); //hours
				m = (int) ((t% (3600 * 1000) ) / (60 * 1000) ); //min
				// Examples: t = 2,700,000 gives d 0, h 0, m 45 and "45 min ago."; t = 5,400,000
				// gives h 1 and "1 hrs ago."; t = 90,000,000 gives d 1 and "Yesterday.". Minutes
				// are shown only when h is 0.
				if( d == 0) {
					if( h==0) 
						dur=m+" min ago. ";
					else
						dur=h+" hrs ago. ";
				} else if( d == 1) {
					dur="Yesterday. ";
				} else {
					dur=d+" days ago. ";
				}								
				
				// Appends the date, the short weekday from pattern "EE" and the time, each
				// formatted with the app-wide formats in MyApp.
				dur += DateUtils2.formatDate(MyApp.dateFormat, latestBackupTime)+" "
				+ DateUtils2.formatWithPattern(PrefBackupDrbx.this, "EE", latestBackupTime) +", "
				+ DateUtils2.formatTime( MyApp.timeFormat, latestBackupTime, "h:mm");
				latestBackupView.setText("Latest backup: "+dur);
				
				restoreButton.setEnabled(true);
				deleteButton.setEnabled(true);
				
			} else {
				// Reached when no name is known, for example after the checker found none, or on
				// resume before a new check has run.
				latestBackupView.setText( "Error "+backupHelper.errorCode +". "+ backupHelper.errorMessage);
				
				restoreButton.setEnabled(false);
				deleteButton.setEnabled(false);
			}
		} else {
			// In the unlinked branch, all three Dropbox actions are disabled and the latest-backup
			// line is hidden.
			linkButton.setTextColor( 0xFFFF4040 );
			linkButton.setText("Not linked to Dropbox");
			
			backupButton.setEnabled(false);
			restoreButton.setEnabled(false);
			deleteButton.setEnabled(false);
			
			latestBackupView.setVisibility(View.GONE);
		}
	}

	public void startBackupService() {
		// The backup itself runs in BackupService. No progress dialog or handler message follows;
		// only the toast confirms the start, and the three extras are read by the service.
		Intent serviceIntent = new Intent(this, BackupService.class);
		serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);	
		serviceIntent.putExtra("mExtraAction", "BACKUP_MANUAL");
		serviceIntent.putExtra("mExtraShowNotif", true);
		serviceIntent.putExtra("mExtraForceFullOnline", true);					
		startService(serviceIntent);
		Toast.makeText(this, "Background backup job started", Toast.LENGTH_SHORT).show();
	}
	
	public void deleteAllBackups() {
		// Reset here; the worker sets it true once it begins its call.
		operationRunning=false;
		// The dialog is cancelable. Cancelling only hides it while the thread keeps running, and
		// StatusHandler's isShowing check then skips the dismiss.
		progressDialog = ProgressDialog.show(this, null, getString(R.string.share_m_backup_delete_all), true, true);
		new DeleteAllTask(this).start();
	}	
	
	public void restoreBackup() {
		operationRunning=false;
		progressDialog = ProgressDialog.show(this, null, getString(R.string.share_m_backup_restoring), true, true);
		new RestoreTask(this).start();
	}

	public void setStatusMessage(String msg) {
		// The text is stored before message 0 is posted, so the handler reads the new value. This
		// lets a worker thread change the progress text without touching views itself.
		statusMessage=msg;
		uiHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Returns 0 when the name does not parse with BackupHelper.fileDateFormat. The ParseException
	 * is logged only when MyApp.debug is set.
	 */
	public long parseBackupTime(String fileDate) {
		long ret=0;
		try {
			ret = com.britenex.orangediarydemo.mod.backup.BackupHelper.fileDateFormat.parse(fileDate).getTime();
		} catch (ParseException e1) {
			if( MyApp.debug) Log.e("PrefBackupDrbx", "file exception1: "+fileDate);				
		}
		return ret;
	}	

	// ---- the screen's listeners, handler and worker threads ----

	/** Message 0: progress text; 1 link state or latest backup known; 2 deleted; 3 restored; 4 restore failed; 5 link info loaded. */
	static class StatusHandler extends Handler {
		final PrefBackupDrbx activity;

		StatusHandler(PrefBackupDrbx activity) {
			super(android.os.Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// Messages that arrive after finish are dropped, so a closing activity gets no view
			// updates or dialogs.
			if (activity.isFinishing())
				return;
			if (msg.what == 0) {
				if (activity.progressDialog != null)
					activity.progressDialog.setMessage(activity.statusMessage);
				return;
			}
			if (msg.what == 1 || msg.what == 5) {
				// link info alone must not end the "checking" text of a check still running
				boolean checking = msg.what == 5 && activity.latestBackupDate == null
						&& "Checking latest backup...".contentEquals(activity.latestBackupView.getText());
				// Example: the account text arrives while latestBackupDate is still null and the
				// view shows the checking line. updateLinkStatus writes the error line, and
				// showCheckingStatus puts the checking line back.
				activity.updateLinkStatus();
				if (checking)
					activity.showCheckingStatus();
				return;
			}
			// Messages 2, 3 and 4 all close the progress dialog first. The isShowing check avoids
			// dismissing one the user has already cancelled.
			if (activity.progressDialog != null && activity.progressDialog.isShowing())
				activity.progressDialog.dismiss();
			if (msg.what == 2)
				activity.startLatestBackupCheck();
			else if (msg.what == 3)
				activity.showDialog(22);
			else if (msg.what == 4)
				activity.showDialog(21);
		}
	}

	static class LinkClickListener implements View.OnClickListener {
		final PrefBackupDrbx activity;

		LinkClickListener(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Uses the same linked test as updateLinkStatus: a linked screen opens unlink dialog
			// 1, otherwise link dialog 0 opens.
			activity.showDialog(activity.dropboxAccessActive && activity.dropboxHelper.linked ? 1 : 0);
		}
	}

	static class BackupClickListener implements View.OnClickListener {
		final PrefBackupDrbx activity;

		BackupClickListener(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.showDialog(10);
		}
	}

	static class RestoreClickListener implements View.OnClickListener {
		final PrefBackupDrbx activity;

		RestoreClickListener(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.showDialog(20);
		}
	}

	static class DeleteClickListener implements View.OnClickListener {
		final PrefBackupDrbx activity;

		DeleteClickListener(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.showDialog(30);
		}
	}

	static class ScheduleClickListener implements View.OnClickListener {
		final PrefBackupDrbx activity;

		ScheduleClickListener(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.startActivity(com.britenex.orangediarydemo.mod.backup.BackupHelper.scheduleIntent(activity));
		}
	}

	static class BackupLogClickListener implements View.OnClickListener {
		final PrefBackupDrbx activity;

		BackupLogClickListener(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.startActivity(com.britenex.orangediarydemo.mod.backup.BackupHelper.logIntent(activity));
		}
	}

	static class SendToDevListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupDrbx activity;

		SendToDevListener(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			com.britenex.orangediarydemo.mod.backup.BackupHelper.sendToDev(activity, activity.statusMessage);
		}
	}

	static class RestartListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupDrbx activity;

		RestartListener(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			com.britenex.orangediarydemo.mod.backup.BackupHelper.restart(activity);
		}
	}

	static class LinkConfirmListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupDrbx activity;

		LinkConfirmListener(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.dropboxHelper.startLink();
			// Whatever linked holds right after startLink returns is kept as the access flag and
			// committed, and onResume reads it back.
			activity.dropboxAccessActive = activity.dropboxHelper.linked;
			activity.prefsEditor.putBoolean("key_dropbox_access_active", activity.dropboxAccessActive).commit();
			activity.updateLinkStatus();
			// Both background reads are started again; each returns without posting if the screen
			// is still unlinked.
			activity.startLatestBackupCheck();
			activity.refreshBackupInfo();
		}
	}

	static class UnlinkConfirmListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupDrbx activity;

		UnlinkConfirmListener(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.dropboxHelper.unlink();
			// The preference is committed false before the field changes, so a later onResume also
			// sees the unlinked state.
			activity.prefsEditor.putBoolean("key_dropbox_access_active", false).commit();
			activity.dropboxAccessActive = false;
			// Emptied so that a later link does not show the old account line.
			activity.linkInfo = "";
			activity.updateLinkStatus();
		}
	}

	static class BackupConfirmListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupDrbx activity;

		BackupConfirmListener(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.startBackupService();
		}
	}

	static class DeleteAllConfirmListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupDrbx activity;

		DeleteAllConfirmListener(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.deleteAllBackups();
		}
	}

	static class RestoreConfirmListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupDrbx activity;

		RestoreConfirmListener(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.restoreBackup();
		}
	}

	/** Reads the account text into linkInfo. */
	static class BackupStatusLoader extends Thread {
		final PrefBackupDrbx activity;

		BackupStatusLoader(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void run() {
			// Returns without posting when unlinked, which leaves the link button as
			// updateLinkStatus set it.
			if (!(activity.dropboxAccessActive && activity.dropboxHelper.linked))
				return;
			activity.linkInfo = activity.dropboxHelper.getAccountInfo();
			// The shared field is written before message 5 is posted, so the handler sees the new
			// text.
			activity.uiHandler.sendEmptyMessage(5);
		}
	}

	/** Finds the newest backup in Dropbox; on failure the helper holds the error. */
	static class LatestBackupChecker extends Thread {
		final PrefBackupDrbx activity;

		LatestBackupChecker(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void run() {
			if (!(activity.dropboxAccessActive && activity.dropboxHelper.linked))
				return;
			// A null name leaves both fields as startLatestBackupCheck cleared them, so message 1
			// leads to the error line.
			String name = activity.backupHelper.findLatestOnline(activity.dropboxHelper);
			if (name != null) {
				// The time is stored before the name, because updateLinkStatus tests the name and
				// then reads the time.
				activity.latestBackupTime = activity.parseBackupTime(name);
				activity.latestBackupDate = name;
			}
			// Posted whether or not a name was found, so the checking line is always replaced.
			activity.uiHandler.sendEmptyMessage(1);
		}
	}

	static class DeleteAllTask extends Thread {
		final PrefBackupDrbx activity;

		DeleteAllTask(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void run() {
			// The flag brackets only the deleteAll call.
			activity.operationRunning = true;
			activity.dropboxHelper.deleteAll();
			activity.operationRunning = false;
			activity.uiHandler.sendEmptyMessage(2);
		}
	}

	/** Downloads the newest backup and restores it. */
	static class RestoreTask extends Thread {
		final PrefBackupDrbx activity;

		RestoreTask(PrefBackupDrbx activity) {
			this.activity = activity;
		}

		public void run() {
			activity.operationRunning = true;
			boolean ok = activity.backupHelper.restoreOnline(activity.dropboxHelper);
			if (!ok)
				activity.statusMessage = activity.backupHelper.errorText();
			activity.operationRunning = false;
			// Message 3 opens restart dialog 22; message 4 opens failure dialog 21.
			activity.uiHandler.sendEmptyMessage(ok ? 3 : 4);
		}
	}
}
