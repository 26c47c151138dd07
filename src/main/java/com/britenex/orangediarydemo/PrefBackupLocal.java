/*
 * Lists the backup sets, each stored as a folder, in one directory chosen by the mExtraBackupMode
 * extra, and lets the user make, restore, delete, delete all or share them. onCreate reads the
 * mode and initViews picks the directory and the header icons for it. onResume starts
 * LocalFileListLoader, which fills backupFiles for the list. A click on a set stores its folder
 * name and file paths in fields that the menu dialogs and worker threads then act on. The workers
 * post numbered messages to LocalStatusHandler on the main looper, which closes the progress
 * dialog, reloads the list, or shows the restart or failure dialog.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.utils.FileUtils;
import com.britenex.share.utils.ZipUtils;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PrefBackupLocal extends Activity {
	com.britenex.orangediarydemo.mod.backup.BackupHelper backupHelper;
	com.britenex.share.utils.JobLogger fileUtils;
	/**
	 * backupMode picks one of the cases 0 to 3 in initViews; it stays 0 when the intent has no
	 * extras. selectedPosition is set on each list click.
	 */
	int backupMode, selectedPosition;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    
    /**
     * Read on every resume from key_admintools_unlock. It changes only the label of the first
     * main-menu item.
     */
    boolean adminUnlockedFlag;
	
	/**
	 * Indexed by backupMode when dialog 2 is shown, so it holds one entry per mode 0 to 3. Mode 2
	 * gets the restore message, and modes 1 and 3 share the same text.
	 */
	private static final int modeMessages[]={
		R.string.share_m_backup_transfer_lite_xml_msg,
		R.string.share_m_backup_transfer_demo_xml_msg, 
		R.string.share_m_backup_restore_xml_msg,
		R.string.share_m_backup_transfer_demo_xml_msg
	};
	
	/**
	 * currentDir is set once in initViews. backupFolderName is the folder name of the last set
	 * clicked, and it also becomes the main menu title.
	 */
	String statusMessage="", currentDir, backupFolderName, backupFileName;
	
	/**
	 * A raw list of maps with "name" and "label", replaced whole by LocalFileListLoader. It is
	 * null until the first load; the adapter and updateEmptyView read it only after message 1.
	 */
	ArrayList backupFiles;
	/**
	 * Paths inside the selected set, assigned on each list click and used by sendBackup.
	 */
	File zipFile, attachmentsFile, settingsFile, dataFile;
	boolean operationRunning=false;
	
	ProgressDialog progressDialog;
		
	//ListView
	private ListView fileList;
	
	//Textviews
	private TextView emptyView;
	private TextView currentDirView;
	
	//Imageviews
	private ImageView firstActionView;
	private ImageView secondActionView;
	
	//Progressbar
	private ProgressBar loadingBar;
			
	/**
	 * Bound to the main looper, so worker threads can post results that touch views.
	 */
	final Handler uiHandler = new LocalStatusHandler(this);
	
	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final Bundle extras = getIntent().getExtras();		
		if (extras != null) {
			// getInt returns 0 for a missing key, which is the same as mode 0.
			backupMode = extras.getInt("mExtraBackupMode");
		}
		
		backupHelper = new com.britenex.orangediarydemo.mod.backup.BackupHelper(this, 0);
		fileUtils = new com.britenex.share.utils.JobLogger(MyApp.appContext);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
		
        // initViews switches on backupMode, so the extras must be read before this call.
        initViews();
		
		firstActionView.setOnClickListener( new FirstActionClickListener(this));
		secondActionView.setOnClickListener( new SecondActionClickListener(this));
		fileList.setOnItemClickListener(new FileItemClickListener(this) );
	}
		
    protected void onResume() {
		// Both run before super.onResume. The list is reloaded on every return to this screen, for
		// example from the schedule or log screens.
		readAdminUnlock();
		loadFileList();
		
		super.onResume();
		if( MyApp.debug) Log.e("PrefBackup", "Backup folder: "+ MyApp.backupDir);
    }
    
    protected void onPause() {
		super.onPause();
    }
    
    protected void onDestroy() {
		super.onDestroy();
    }
    
    // Read the admin tools unlock flag
    public void readAdminUnlock() {
		adminUnlockedFlag = prefs.getBoolean("key_admintools_unlock", false);
    }
    
    public void showFileList() {
		// Only "label" is shown, in text2; "name" stays in the map for the click listener.
		SimpleAdapter adapter = new SimpleAdapter( this, backupFiles, R.layout.pref_backup_detail, 
            	new String [] {"label"}, new int [] { R.id.text2});
		fileList.setAdapter( adapter);
    }
	
	//region Options Stuff
    public boolean onCreateOptionsMenu(Menu menu) {
    	if( MyApp.debug) Log.e("PrefBackup", "onCreateOptionsMenu");    	
    	super.onCreateOptionsMenu(menu);
    	return true;
    }
    
	public boolean onPrepareOptionsMenu(Menu menu) {
		if( MyApp.debug) Log.e("PrefBackup", "onPrepareOptionsMenu");
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	    
    public boolean onOptionsItemSelected(MenuItem item) {
    	if( MyApp.debug) Log.e("PrefBackup", "onOptionsItemSelected");
    	return true;
    }
    
	public boolean onContextItemSelected(MenuItem item) {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	//endregion
    
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;
        // Id map: 1 new backup, 2 restore confirm, 3 delete set, 4 delete all, 5 restore failed, 6
        // restart, 10 set menu, 11 extra menu; any other id gives null.
        switch(id) {
        case 1:
            dialog = createLocalBackupDialog();
            break;
        case 2:
            dialog = createRestoreConfirmDialog();
            break;
        case 3:
            dialog = createDeleteBackupDialog();
            break;            
        case 4:
            dialog = createDeleteAllDialog();
            break;            
        case 5:
            dialog = createLocalRestoreDialog();
            break;            
        case 6:
            dialog = createLocalRestartDialog();
            break;            
        case 10:
            dialog = createMainMenuDialog();
            break;
        case 11:
            dialog = createExtraMenuDialog();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case 10:
        	// The same built dialog serves every set, so its title is set to the clicked folder
        	// name on each show.
        	dialog.setTitle( backupFolderName);
        	break;
        case 2:
            // Example: in mode 2 this picks the third entry, the restore message.
            String msg = getString( modeMessages[backupMode]);
            ((AlertDialog)dialog).setMessage( msg );
        	break;
        case 5:
        	// Reuses msg to show the failure resource followed by the statusMessage that
        	// LocalRestoreTask stored.
        	msg = getString( R.string.share_m_backup_restore_failed_message) +"\n\n"+ statusMessage;
        	((AlertDialog)dialog).setMessage( msg );
        	break;
        default:
        	break;
        }
    }
    
    public AlertDialog createExtraMenuDialog() {
    	// The order of these items must match the which values 0, 1 and 2 in
    	// ExtraMenuItemListener.
    	List<String> items = new ArrayList<String>();
    	
		items.add("Delete all backup");
		items.add("Schedule Auto-backup");	
		items.add("Backup log");
    	
    	final String[] itemArray = items.toArray(new String[items.size() ]);
    	
        return new AlertDialog.Builder(this)
            .setTitle( "Extra menu")
            .setItems( itemArray, new ExtraMenuItemListener(this) )
            .setNegativeButton(R.string.share_close, null)
            .create();
    }
    
    public AlertDialog createMainMenuDialog() {
    	List<String> items = new ArrayList<String>();
    	
    	// The label is fixed when the dialog is first built, since onCreateDialog runs once per
    	// id. Either label leads to the same restore confirm.
    	if( adminUnlockedFlag == false)
    		items.add(getString(R.string.share_restore));
    	else
    		items.add("Restore - Advanced mode");
    	
		items.add(getString(R.string.share_delete));
		items.add(getString(R.string.share_share));
    	
    	final String[] itemArray = items.toArray(new String[items.size() ]);
    	
        return new AlertDialog.Builder(this)
            .setTitle( "??")
            .setItems( itemArray, new MainMenuItemListener(this) )
            .setNegativeButton(R.string.share_close, null)
            .create();
    }

    public AlertDialog createDeleteAllDialog() {
        return new AlertDialog.Builder(this)
            .setTitle(R.string.share_delete)
            .setMessage(R.string.share_m_backup_delete_all_msg)
            .setPositiveButton(R.string.share_ok, new LocalDeleteAllConfirmListener(this)  )
            .setNegativeButton(R.string.share_cancel, null)
            .create();
    }
    
    public AlertDialog createDeleteBackupDialog() {
        return new AlertDialog.Builder(this)
            .setTitle(R.string.share_delete)
            .setMessage(R.string.share_m_backup_delete_backup_msg)
            .setPositiveButton(R.string.share_ok, new LocalDeleteBackupConfirmListener(this)  )
            .setNegativeButton(R.string.share_cancel, null)
            .create();
    }
    
    public AlertDialog createLocalRestoreDialog() {
        return new AlertDialog.Builder(this)
            .setTitle(R.string.share_restore)
            .setMessage("??")
            .setPositiveButton(R.string.share_send_to_dev, new LocalSendToDevListener(this))
            .setNegativeButton(R.string.share_close, null)
            .create();
    }
    
    public AlertDialog createLocalRestartDialog() {
        return new AlertDialog.Builder(this)
            .setTitle(R.string.share_restore)
            .setMessage(R.string.share_m_backup_restart_message)
            .setPositiveButton( R.string.share_restart, new LocalRestartListener(this) )
            .create();
    }
    
    public AlertDialog createLocalBackupDialog() {
    	// MyApp.backupDir is inserted into the resource text with String.format.
    	String msg = String.format( getString( R.string.share_m_backup_msg ), MyApp.backupDir );
 	
        return new AlertDialog.Builder(this)
            .setTitle( R.string.share_backup )
            .setMessage( msg )
            .setPositiveButton(R.string.share_ok, new LocalBackupConfirmListener(this))
            .setNeutralButton(R.string.share_schedule, new LocalScheduleListener(this))
            .setNegativeButton(R.string.share_cancel, null)
            .create();
    }

    public AlertDialog createRestoreConfirmDialog() {    	
        return new AlertDialog.Builder(this)
            .setTitle(R.string.share_restore)
            .setMessage("??")
            .setPositiveButton(
                R.string.share_ok, new LocalRestoreConfirmListener(this)
            )
            .setNegativeButton( R.string.share_cancel, null)
            .create();
    }
    
	public void initViews() {
		setContentView(R.layout.shr_pref_backup);
	
		ImageView headerImageView = (ImageView)findViewById(R.id.inc001_iv_01);
		TextView headerTextView = (TextView)findViewById(R.id.inc001_tv_01);
		firstActionView = (ImageView)findViewById(R.id.inc001_iv_02);
		secondActionView = (ImageView)findViewById(R.id.inc001_iv_03);
						
		headerImageView.setImageResource(R.drawable.ic_menud_save);
		currentDirView = (TextView)findViewById(R.id.tv_currDir);
		
		loadingBar = (ProgressBar)findViewById(R.id.pb_01);
		emptyView = (TextView)findViewById(R.id.tv_nodata);
		fileList = (ListView)findViewById(R.id.lv_01);

		// No default case, so currentDir stays null for modes outside 0 to 3 and the
		// currentDir.replaceAll below throws.
		switch( backupMode) {
			// Modes 0 and 3 hide both icons, so a list click is the only action there and it asks
			// to restore.
			case 0:	//lite
				headerTextView.setText( R.string.share_data_transfer );
		 		emptyView.setText( R.string.share_m_backup_transfer_lite_nodata);
		 		currentDir = com.britenex.orangediarydemo.mod.backup.BackupHelper.liteTransferDir;
		 		
				firstActionView.setVisibility( View.GONE);
				secondActionView.setVisibility( View.GONE);
		 		break;
			case 1: //demo
				headerTextView.setText( R.string.share_data_transfer );
	 			emptyView.setText( R.string.share_m_backup_transfer_demo_nodata);
	 			currentDir = com.britenex.orangediarydemo.mod.backup.BackupHelper.demoTransferDir;
	 			
	 			// In mode 1 the first icon opens the help dialog and the second icon is hidden.
	 			firstActionView.setImageResource(R.drawable.ic_menud_letter_help);
	 			secondActionView.setVisibility( View.GONE);
	 			break;
			case 2: //backup
	 			headerTextView.setText( R.string.share_backup_restore );
	 			emptyView.setText( R.string.share_m_backup_backup_nodata);
	 			currentDir = MyApp.backupDir;
	 			
	 			// Only mode 2 offers the add icon, for a new backup, and the extra menu.
	 			firstActionView.setImageResource(R.drawable.ic_menud_add);
	 			secondActionView.setImageResource(R.drawable.ic_menud_more_menu);
	 			
	 			break;
			case 3:
	 			headerTextView.setText( R.string.share_data_transfer );
	 			emptyView.setText( R.string.share_m_backup_transfer_demo_nodata);
	 			currentDir = com.britenex.orangediarydemo.mod.backup.BackupHelper.extraTransferDir;
	 			
				firstActionView.setVisibility( View.GONE);
				secondActionView.setVisibility( View.GONE);
	 			break;
		}
		
		loadingBar.setVisibility( View.GONE);
		// Removes each match of MyApp.baseDir, which replaceAll treats as a regular expression, to
		// show a shorter path.
		currentDirView.setText( currentDir.replaceAll( MyApp.baseDir,""));
	}
	
	public void updateEmptyView() {
		// Called only after message 1, once backupFiles is filled.
		if( backupFiles.size() > 0)
			emptyView.setVisibility( View.GONE);
		else
			emptyView.setVisibility( View.VISIBLE);
	}
	
	public void restoreFromFile() {
		operationRunning=false;
		// Cancelable: cancelling hides the dialog while the restore thread keeps going.
		progressDialog = ProgressDialog.show( this, null, getString(R.string.share_m_backup_restoring), true, true);
		new LocalRestoreTask(this).start();
	}
	
	public void createBackupFiles() {
		// The result comes back as message 2, whose arg1 tells success from failure.
		progressDialog = ProgressDialog.show( this, null, getString(R.string.share_m_backup_creating), true, true);
		new LocalBackupTask(this).start();
	}
	
	public void loadFileList() {
		// Each call opens a new progress dialog, and message 1 closes it. It runs from onResume
		// and again after a backup or delete finishes.
		progressDialog = ProgressDialog.show( this, null, "Retriving file list ...", true, true);
		new LocalFileListLoader(this).start();
	}
		
	public long parseBackupTime(String fileDate) {
		// Returns 0 when the folder name does not parse with BackupHelper.fileDateFormat, and the
		// list label then falls back to the raw name.
		long ret=0;
		try {
			ret = com.britenex.orangediarydemo.mod.backup.BackupHelper.fileDateFormat.parse(fileDate).getTime();
		} catch (ParseException e1) {
			if( MyApp.debug) Log.e("PrefBackup", "file exception1: "+fileDate);				
		}
		return ret;
	}
	
	public void deleteAllFiles() {
		progressDialog = ProgressDialog.show( this, null, "Deleting ...", true, true);
		// Both delete paths end in message 6, which reloads the list.
		new LocalDeleteAllTask(this).start();	
	}
	
	public void deleteBackupFile() {
		progressDialog = ProgressDialog.show( this, null, "Deleting ...", true, true);
		new LocalDeleteBackupTask(this).start();		
	}
	

	public void sendBackup() {
		// Example: a set with the attachments and settings files but no zip gets its data file
		// written if missing. The three files are then zipped into zipFile and the loose files
		// deleted, so a later share finds the zip and skips this step.
		if( zipFile.isFile() == false) {
			if( attachmentsFile.isFile() == true && settingsFile.isFile() == true) {
				// If zip file does not exist & other files exist, create backup zip file.
				if( dataFile.isFile() == false) backupHelper.writeDataFile(dataFile);
				String files[] = { dataFile.getAbsolutePath(), attachmentsFile.getAbsolutePath(), settingsFile.getAbsolutePath() };
				ZipUtils.zip( zipFile, files);
				FileUtils.delete( dataFile);
				FileUtils.delete( attachmentsFile);
				FileUtils.delete( settingsFile);
			}							
		}
		
		// Runs on the main thread. The subject and body both name the set by backupFolderName.
		if( zipFile.isFile() == true) {
			String subject = getString( R.string.app_name) +" backup "+ backupFolderName;
			String body = getString( R.string.app_name) +" backup file. "+ backupFolderName;
        	new com.britenex.share.mod.send.ShareHelper(this).shareFile( subject, body, zipFile, "application/msz");
		} else { // Neither backup zip file exists nor other files
			// Reached when there is no zip and either the attachments or the settings file is
			// missing.
			Toast.makeText(this, "Failed to prepare backup files to send\n\nError code: 145", Toast.LENGTH_LONG).show();
		}
		return;
	}
	
	public void setStatusMessage(String msg) {
		statusMessage=msg;
		// Posts message 4, which only changes the progress text.
		uiHandler.sendEmptyMessage(4);
	}

	// ---- the screen's listeners, handler and worker threads ----

	/** Message 4: progress text; 1 list loaded; 2 backup made (arg1 1 ok); 3 restored; 5 restore failed; 6 deleted. */
	static class LocalStatusHandler extends Handler {
		final PrefBackupLocal activity;

		LocalStatusHandler(PrefBackupLocal activity) {
			super(android.os.Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			// Messages that arrive after finish are dropped, so no views or dialogs are touched.
			if (activity.isFinishing())
				return;
			if (msg.what == 4) {
				if (activity.progressDialog != null)
					activity.progressDialog.setMessage(activity.statusMessage);
				return;
			}
			// Every result message closes the progress dialog first; isShowing skips a dialog the
			// user already cancelled.
			if (activity.progressDialog != null && activity.progressDialog.isShowing())
				activity.progressDialog.dismiss();
			switch (msg.what) {
			case 1:
				activity.showFileList();
				activity.updateEmptyView();
				break;
			case 2:
				// arg1 is 1 when createBackup returned a folder; otherwise the helper's error text
				// is shown. Either way the list reloads under a new progress dialog.
				Toast.makeText(activity, msg.arg1 == 1 ? "Backup created" : "Backup failed. "
						+ activity.backupHelper.errorText(), Toast.LENGTH_LONG).show();
				activity.loadFileList();
				break;
			case 3:
				// On success the restart dialog is shown, and its button hands the activity to
				// BackupHelper.restart.
				activity.showDialog(6);
				break;
			case 5:
				// The failure dialog's message is rebuilt from statusMessage in onPrepareDialog.
				activity.showDialog(5);
				break;
			case 6:
				activity.loadFileList();
				break;
			}
		}
	}

	/** Mode 2: new backup; mode 1: help on the demo data transfer. */
	static class FirstActionClickListener implements View.OnClickListener {
		final PrefBackupLocal activity;

		FirstActionClickListener(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Modes 0 and 3 hide this icon, so neither branch applies to them.
			if (activity.backupMode == 2)
				activity.showDialog(1);
			else if (activity.backupMode == 1)
				new AlertDialog.Builder(activity)
					.setTitle(R.string.pref_data_transfer_demo)
					.setMessage(R.string.share_m_help_feature_data_transfer_demo)
					.setPositiveButton(R.string.share_ok, null)
					.show();
		}
	}

	static class SecondActionClickListener implements View.OnClickListener {
		final PrefBackupLocal activity;

		SecondActionClickListener(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// The icon is shown only in mode 2, so the extra menu opens only there.
			activity.showDialog(11);
		}
	}

	/** Selects a set: mode 2 opens its menu, the transfer modes ask to restore it. */
	static class FileItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		final PrefBackupLocal activity;

		FileItemClickListener(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
			// position indexes backupFiles, which has the same order as the adapter.
			activity.selectedPosition = position;
			activity.backupFolderName = (String) ((java.util.Map) activity.backupFiles.get(position)).get("name");
			// A set is the folder currentDir/name; the four paths below live inside it.
			File set = new File(activity.currentDir, activity.backupFolderName);
			activity.zipFile = new File(set, com.britenex.orangediarydemo.mod.backup.BackupHelper.ZIP_FILE);
			activity.attachmentsFile = new File(set, com.britenex.orangediarydemo.mod.backup.BackupHelper.ATTACHMENTS_FILE);
			activity.settingsFile = new File(set, com.britenex.orangediarydemo.mod.backup.BackupHelper.SETTINGS_FILE);
			activity.dataFile = new File(set, com.britenex.orangediarydemo.mod.backup.BackupHelper.DATA_FILE);
			// Mode 2 opens the set menu, and the transfer modes go straight to the restore
			// confirm.
			activity.showDialog(activity.backupMode == 2 ? 10 : 2);
		}
	}

	/** 0 delete all, 1 schedule, 2 backup log. */
	static class ExtraMenuItemListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupLocal activity;

		ExtraMenuItemListener(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			// These indices follow the item order in createExtraMenuDialog.
			if (which == 0)
				activity.showDialog(4);
			else if (which == 1)
				activity.startActivity(com.britenex.orangediarydemo.mod.backup.BackupHelper.scheduleIntent(activity));
			else if (which == 2)
				activity.startActivity(com.britenex.orangediarydemo.mod.backup.BackupHelper.logIntent(activity));
		}
	}

	/** 0 restore, 1 delete, 2 share. */
	static class MainMenuItemListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupLocal activity;

		MainMenuItemListener(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			// These indices follow the item order in createMainMenuDialog.
			if (which == 0)
				activity.showDialog(2);
			else if (which == 1)
				activity.showDialog(3);
			else if (which == 2)
				activity.sendBackup();
		}
	}

	static class LocalDeleteAllConfirmListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupLocal activity;

		LocalDeleteAllConfirmListener(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.deleteAllFiles();
		}
	}

	static class LocalDeleteBackupConfirmListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupLocal activity;

		LocalDeleteBackupConfirmListener(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.deleteBackupFile();
		}
	}

	static class LocalSendToDevListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupLocal activity;

		LocalSendToDevListener(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			com.britenex.orangediarydemo.mod.backup.BackupHelper.sendToDev(activity, activity.statusMessage);
		}
	}

	static class LocalRestartListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupLocal activity;

		LocalRestartListener(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			com.britenex.orangediarydemo.mod.backup.BackupHelper.restart(activity);
		}
	}

	static class LocalBackupConfirmListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupLocal activity;

		LocalBackupConfirmListener(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.createBackupFiles();
		}
	}

	static class LocalScheduleListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupLocal activity;

		LocalScheduleListener(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.startActivity(com.britenex.orangediarydemo.mod.backup.BackupHelper.scheduleIntent(activity));
		}
	}

	static class LocalRestoreConfirmListener implements android.content.DialogInterface.OnClickListener {
		final PrefBackupLocal activity;

		LocalRestoreConfirmListener(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.restoreFromFile();
		}
	}

	static class LocalRestoreTask extends Thread {
		final PrefBackupLocal activity;

		LocalRestoreTask(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void run() {
			activity.operationRunning = true;
			// Posts message 4, so the progress dialog names the set being restored.
			activity.setStatusMessage(activity.getString(R.string.share_m_backup_restoring) + "\n" + activity.backupFolderName);
			// Restores the set chosen by the last list click.
			boolean ok = activity.backupHelper.restore(new File(activity.currentDir, activity.backupFolderName));
			if (!ok)
				activity.statusMessage = activity.backupHelper.errorText();
			activity.operationRunning = false;
			activity.uiHandler.sendEmptyMessage(ok ? 3 : 5);
		}
	}

	static class LocalBackupTask extends Thread {
		final PrefBackupLocal activity;

		LocalBackupTask(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void run() {
			// Always writes into MyApp.backupDir, which is currentDir in mode 2, the only mode
			// whose dialogs reach this task.
			File set = activity.backupHelper.createBackup(MyApp.backupDir, true);
			// arg1 carries 1 for a created set and 0 for a null result.
			activity.uiHandler.obtainMessage(2, set != null ? 1 : 0, 0).sendToTarget();
		}
	}

	/** Lists the set folders of currentDir, newest first; "label" is the set's date and size. */
	static class LocalFileListLoader extends Thread {
		final PrefBackupLocal activity;

		LocalFileListLoader(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void run() {
			ArrayList<java.util.HashMap<String, Object>> list = new ArrayList<java.util.HashMap<String, Object>>();
			// listFiles returns null for a missing or unreadable directory. The list then stays
			// empty and message 1 shows the empty view.
			File[] sets = new File(activity.currentDir).listFiles();
			if (sets != null) {
				// Sorts in reverse of File's natural order, which compares pathnames.
				java.util.Arrays.sort(sets, java.util.Collections.reverseOrder());
				for (File set : sets) {
					if (!set.isDirectory())
						continue;
					long t = activity.parseBackupTime(set.getName()), size = 0;
					File[] files = set.listFiles();
					for (int i = 0; files != null && i < files.length; i++)
						size += files[i].length();
					java.util.HashMap<String, Object> item = new java.util.HashMap<String, Object>();
					item.put("name", set.getName());
					item.put("label", (t > 0 ? com.britenex.share.utils.DateUtils2.formatDate(MyApp.dateFormat, t) + " "
							+ com.britenex.share.utils.DateUtils2.formatTime(MyApp.timeFormat, t, "h:mm") : set.getName())
							+ " (" + (size + 1023) / 1024 + " KB)");
					list.add(item);
				}
			}
			// The list is replaced whole before message 1 is posted, so the adapter is built from
			// a finished list.
			activity.backupFiles = list;
			activity.uiHandler.sendEmptyMessage(1);
		}
	}

	static class LocalDeleteAllTask extends Thread {
		final PrefBackupLocal activity;

		LocalDeleteAllTask(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void run() {
			File[] sets = new File(activity.currentDir).listFiles();
			// Calls deleteSet on every entry of currentDir, whether it is a folder or a file.
			for (int i = 0; sets != null && i < sets.length; i++)
				com.britenex.orangediarydemo.mod.backup.BackupHelper.deleteSet(sets[i]);
			activity.uiHandler.sendEmptyMessage(6);
		}
	}

	static class LocalDeleteBackupTask extends Thread {
		final PrefBackupLocal activity;

		LocalDeleteBackupTask(PrefBackupLocal activity) {
			this.activity = activity;
		}

		public void run() {
			// Deletes the set from the last list click, then message 6 reloads the list.
			com.britenex.orangediarydemo.mod.backup.BackupHelper.deleteSet(new File(activity.currentDir, activity.backupFolderName));
			activity.uiHandler.sendEmptyMessage(6);
		}
	}
}
