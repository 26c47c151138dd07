/*
 * Screen for the auto-export switch, stored under key_export_auto, plus a button that opens the
 * backup log screen. onResume reads the stored value, with default true, into the toggle, and each
 * user click on the toggle commits its new state. The database is opened in onCreate and closed in
 * onDestroy. exportEntries walks every entry through EntryStore.exportEntry and counts each result
 * as success or failure from the returned string. startInit runs exportEntries on a worker thread
 * behind a progress dialog.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryRecord;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.MediaHelper;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.utils.FileUtils;

public class PrefAutoExport extends Activity {
    private DiaryDatabase dataHelper;
    private EntryStore entryExporter;
    private MediaHelper photoStore;

    ProgressDialog progressDialog;
    
    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    
    /**
     * Both counts are reset at the start of each exportEntries run and are shown by handler.
     */
    int exportedCount;
    private int failedCount;
    
    boolean autoExportEnabled;

    ToggleButton autoExportToggle;
    private Button browseButton;
    
    /**
     * Example message for 3 successes and 1 failure: "3 entries successed, 1 failed!".
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            progressDialog.setMessage(String.valueOf(exportedCount) + " entries successed, " + String.valueOf(failedCount) + " failed!");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        
        prefs = PreferenceManager.getDefaultSharedPreferences(this); 
        prefsEditor = prefs.edit();
        
        dataHelper = new DiaryDatabase(this);
        entryExporter = new EntryStore(this, dataHelper);
        photoStore = new MediaHelper(this);
        
        setupLayout();

        //setup event
        autoExportToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });  
        
        // The state is saved on click rather than on checked change, so the setChecked call in
        // onResume does not write the value back.
        autoExportToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (autoExportToggle.isEnabled()){
                    boolean isChecked = autoExportToggle.isChecked();
                    prefsEditor.putBoolean("key_export_auto", isChecked).commit();
                }
            }
        });  
        
        browseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(PrefAutoExport.this, com.britenex.share.mod.backup.PrefBackupLog.class);
                i.putExtra("mExtraBackupLogAbsolutePath", com.britenex.orangediarydemo.mod.backup.BackupInfo.logPath);
                startActivity(i);
            }
        });
        
        // Opened last in onCreate and closed only in onDestroy. exportEntries depends on it being
        // open.
        dataHelper.open();
    }

    @Override
    protected void onResume() {
        // Must run before setChecked, which shows the value it loads.
        loadSettings();            
        autoExportToggle.setChecked(autoExportEnabled);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        dataHelper.close();
        
        super.onDestroy();
    }

    /*
     * Save and restore instance State
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * UI Methods
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    public void loadSettings(){
        // A missing key counts as enabled.
        this.autoExportEnabled = prefs.getBoolean("key_export_auto", true);
    }    
    
    @Override
    protected Dialog onCreateDialog(int id) {
        return null;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
    }

    /*
     * Functional Methods
     */
    public void setupLayout(){
        setContentView(R.layout.pref_autoexport);
        
        ImageView headerImageView = (ImageView) findViewById(R.id.inc001_iv_01);
        TextView headerTextView = (TextView) findViewById(R.id.inc001_tv_01);
        autoExportToggle = (ToggleButton) findViewById(R.id.tb_01);

        TextView statusText = (TextView) findViewById(R.id.inc202_tv_01);
        browseButton = (Button) findViewById(R.id.inc202_bt_01);
        
        headerImageView.setImageResource(R.drawable.ic_menud_export);

        headerTextView.setText(R.string.prefexport2_title);

        statusText.setText("");
        browseButton.setText(R.string.prefexport2_browse);
    }
    

    public void startInit() {
        // Cancelable. Cancelling only hides the dialog, and the export thread keeps running.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.prefexport2_init), true, true);
        new Thread() {
            public void run() {
                exportEntries();
                progressDialog.dismiss();
            }
        }.start();
    }
    
    public void exportEntries() {
        // Before any entry is exported, photoDir and a pattern for names ending in .jpg, .png,
        // .gif, .bmp or .xml (any case) are passed to FileUtils.deleteMatchingFiles.
        FileUtils.deleteMatchingFiles(MyApp.photoDir, "([^\\s]+(\\.(?i)(jpg|png|gif|bmp|xml))$)");
        failedCount = 0;
        exportedCount = 0;
        
        EntryRecord entry = new EntryRecord();
        
        String[] columnNames = EntryRecord.COLUMNS;
        Cursor cursor = dataHelper.fetchEntries(columnNames, null);
   
        int cursorCount = cursor.getCount();
        // Visits positions 0 to count-1 in order. An empty cursor leaves both counts at 0.
        for (int i = 0; i < cursorCount; i++) {
            cursor.moveToPosition(i);
            entry.readCursor(cursor);
            
            String path = entryExporter.exportEntry(entry.id, entry.photo, entry.date, entry.time, entry.category);
            
            // substring(0, 7) requires every returned path to have at least 7 characters.
            // "Failed!" is exactly 7 characters, so a result starting with it counts as a failure
            // and anything else counts as a success. For example, "Failed! no file" adds to
            // failedCount.
            String s = path.substring(0, 7);
            if (s.equals("Failed!")) failedCount++;
            else exportedCount++;
        }
        // Closed after the loop, so the cursor stays open for the whole export.
        cursor.close();
    }    
    
}
