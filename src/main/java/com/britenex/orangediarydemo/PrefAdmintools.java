/*
 * Admin screen with one working tool, which removes image files that no entry uses, and a button
 * that opens the system log screen. The layout's other eight buttons are hidden. The removal
 * button opens confirmation dialog 0, and its OK button starts a worker thread. That thread
 * gathers the paths named by attachment rows of existing entries, then deletes image files in
 * MyApp.photoDir that are not in that set. Progress goes to the progress dialog through statusText
 * and handler, and a toast reports the final count.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.database.Cursor;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.MyApp;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class PrefAdmintools extends Activity {
    DiaryDatabase dataHelper;
    /**
     * Written on the worker thread and read by the toast runnable after the loop ends.
     */
    int removedCount;

    /**
     * Button indexes follow this id order. Index 0 is the removal tool and index 9 is the logs
     * screen.
     */
    private static final int[] buttonIds = new int[] {R.id.bt_00, R.id.bt_01, R.id.bt_02, R.id.bt_03, R.id.bt_04, R.id.bt_05, R.id.bt_06, R.id.bt_07, R.id.bt_08, R.id.bt_09};
    private static final int buttonCount = buttonIds.length;
    private Button[] buttons = new Button[buttonCount];

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    
    ProgressDialog progressDialog;
    String statusText = "";
    
    /**
     * Shows whatever statusText holds when the message is handled. If files are deleted quickly,
     * some names may never be displayed.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            progressDialog.setMessage(statusText); 
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        
        dataHelper = new DiaryDatabase(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        
        // Must run before the listeners are set, because it fills the buttons array.
        setupLayout();
        
        //setup event
        buttons[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(0);
            }
        });
        
        buttons[9].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(PrefAdmintools.this, PrefAdmintoolsLogs.class);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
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

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id){ 
        case 0:
            dialog = this.createConfirmDialog();
            break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
    }

    /*
     * Functional Methods
     */
    public AlertDialog createConfirmDialog(){
        AlertDialog.Builder ad=new AlertDialog.Builder(this);
        ad.setTitle("Remove unused image");
        // Fixed English text. The OK button starts the removal with no further check.
        ad.setMessage("Do you really want to run this program?\n\nThis program will delete all the image files not being used by Orange Diary's entry.\n\nRemark\n\n1. Please make the copy of all files in /OrangeDiaryPro/photo folder. This program will remove the unused image files in the folder\n\n");
        ad.setPositiveButton(R.string.share_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                removeBrokenFiles();
            }
        });
        
        ad.setNeutralButton("Email dev.", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                com.britenex.orangediarydemo.mod.admintools.CommonUtils.sendEmail(PrefAdmintools.this);
            }
        });
        
        ad.setNegativeButton(R.string.share_cancel, null);
        return ad.create();
    }    
    
    public void setupLayout(){
        setContentView(R.layout.pref_admin_tools);
        
        ImageView headerImageView = (ImageView) findViewById(R.id.inc001_iv_01);
        TextView headerTextView = (TextView) findViewById(R.id.inc001_tv_01);
        for (int i=0; i<buttons.length; i++){
            buttons[i] = (Button) findViewById(buttonIds[i]);
        }
        headerImageView.setImageResource(R.drawable.ic_menud_settings);

        headerTextView.setText(R.string.share_m_admintools_title);

        buttons[0].setText("Remove unused image files");
        buttons[1].setVisibility(View.GONE);
        buttons[2].setVisibility(View.GONE);
        buttons[3].setVisibility(View.GONE);
        buttons[4].setVisibility(View.GONE);
        buttons[5].setVisibility(View.GONE);
        buttons[6].setVisibility(View.GONE);
        buttons[7].setVisibility(View.GONE);
        buttons[8].setVisibility(View.GONE);
        buttons[9].setText("System logs");
    }
    
    public void removeBrokenFiles() {
        // Indeterminate and cancelable. Cancelling only closes the dialog, and the thread keeps
        // deleting.
        progressDialog = ProgressDialog.show(this, null, "Removing broken files ...", true, true);
        new Thread() {
            public void run() {
                // An image in photoDir is in use when an attachment row of an existing entry
                // (trashed entries and templates included) names it.
                removedCount = 0;
                Set<String> used = new HashSet<String>();
                // Reads only desc1. The noteid IN subquery drops attachment rows whose entry is
                // gone, so files those rows name count as unused and get deleted.
                Cursor c = dataHelper.getDatabase().query(DiaryDatabase.ATTACH, new String[] { "desc1" },
                    "noteid IN (SELECT _id FROM " + DiaryDatabase.NOTE + ")", null, null, null, null);
                while (c.moveToNext()) {
                    // Paths are normalized with getAbsolutePath so they can be compared with the
                    // listed files' absolute paths. A null desc1 is skipped.
                    if (c.getString(0) != null) used.add(new File(c.getString(0)).getAbsolutePath());
                }
                c.close();
                // The database is closed before any file is touched.
                dataHelper.close();
                // listFiles returns null if photoDir is missing or cannot be read. The loop is
                // then skipped and the toast reports 0.
                File[] files = new File(MyApp.photoDir).listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    File f = files[i];
                    // Only regular files whose lowercased name ends in jpg, jpeg, png, gif or bmp
                    // are candidates. For example, IMG_1.JPG lowercases to img_1.jpg and matches,
                    // while note.txt does not. The count rises only when delete returns true.
                    if (f.isFile() && f.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp)$")
                            && !used.contains(f.getAbsolutePath()) && f.delete()) {
                        removedCount++;
                        statusText = "Removed: " + f.getName();
                        handler.sendEmptyMessage(0);
                    }
                }
                // Toasts must be shown on the UI thread, hence runOnUiThread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(PrefAdmintools.this, removedCount + " unused image file(s) removed", Toast.LENGTH_LONG).show();
                    }
                });
                progressDialog.dismiss();
            }
        }.start();
    }    
    
    
}
