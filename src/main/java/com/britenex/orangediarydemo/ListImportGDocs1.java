/*
 * Takes the user through signing in to Google, choosing a spreadsheet and then a worksheet, and
 * passes the fetched rows to ListImportFile2. navLevel tracks the step: 0 before sign-in with the
 * list hidden, 1 showing spreadsheets and 2 showing worksheets. Each network step runs on its own
 * thread, calls GDocsSource and posts a what code to GDocsHandler on the main looper. The handler
 * then starts the next step, or raises navLevel and redraws the list. Back lowers navLevel one
 * step at a time without reloading. The user name and password are kept in the default shared
 * preferences and refilled into the login dialog.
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
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.dataimport.GDocsSource;

/**
 * Like ListImportFile2, all listeners, threads and the handler are static nested classes that
 * reach this activity through field a and share its package-level fields.
 */
public class ListImportGDocs1 extends Activity {

	
	// ###################################################################################
	// ----- MEMBERS
	// ###################################################################################

	
	// settings
	private SharedPreferences prefs;
	/**
	 * Created once in onCreate and reused by GDocsLoginListener for every save.
	 */
	SharedPreferences.Editor prefsEditor;
	
	// data
	com.britenex.orangediarydemo.mod.dataimport.GDocsSource gdocsSource;
	
	// current state
	long labelId;
	/**
	 * Loaded from preferences when the login dialog is prepared, replaced by the dialog's inputs
	 * on sign-in, and read by GDocsAuthThread.
	 */
	String googleUser;
	String googlePass;
	/**
	 * Selects the adapter in showLevelList, the text in updateEmptyMessage, what a row tap does
	 * and what Back does.
	 */
	int navLevel;
	/**
	 * Row tapped at level 1; both the worksheet load and the row fetch use it, so it must stay
	 * unchanged while level 2 is shown.
	 */
	int sheetIndex;
	/**
	 * Row tapped at level 2, passed with sheetIndex to GDocsSource.loadEntries.
	 */
	int worksheetIndex;
	
    // ui components
	private ImageView helpIcon;
    ProgressDialog progressDialog;
	private ProgressBar loadingBar;
	private TextView currentDirText;
    private TextView noDataText;
	private ListView listView;
	private Button signInButton;
	/**
	 * Both fields are assigned in createLoginDialog, so they are only valid once dialog 0 has been
	 * created.
	 */
	EditText userIdInput;
	EditText passwordInput;
		
	
	// ###################################################################################
	// ----- ACTIVITY HANDLING
	// ###################################################################################

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Has to come before setContentView in initLayout.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle extras = getIntent().getExtras();
		if(extras != null){
			this.labelId = extras.getLong("mSelectedLabel");
		}

		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.prefsEditor = this.prefs.edit();

		this.gdocsSource = new com.britenex.orangediarydemo.mod.dataimport.GDocsSource();

        this.initLayout();
        
        this.listView.setOnItemClickListener(new GDocsItemClickListener(this));
        
        this.helpIcon.setOnClickListener(new GDocsHelpListener(this));
        
        this.signInButton.setOnClickListener(new GDocsSignInListener(this));

        this.onSetup();

        // The activity starts signed out; updateEmptyMessage shows the start text, and no adapter
        // exists until spreadsheets have loaded.
        this.navLevel = 0;
        this.updateEmptyMessage();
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
	@Override
	public void onBackPressed(){
		if(MyApp.debug) Log.e("ListImportGDocs1 - 20121112", "onBackPressed");
		// Level 0 leaves the activity. Level 1 drops back to 0, which hides the list. Level 2
		// drops to 1, which rebinds gdocsSource.spreadsheets as last loaded.
		if(this.navLevel == 0) super.onBackPressed();
		else if(this.navLevel == 1){
        	this.navLevel = 0;
        	this.showLevelList();
        	this.updateEmptyMessage();
		} else {
        	this.navLevel = 1;
        	this.showLevelList();
        	this.updateEmptyMessage();
		}
	}
	public void onSetup(){
	}
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}
	

	// ###################################################################################
	// ----- DATA LOADING-ASYNC
	// ###################################################################################

	
	public void startAuthentication(){
        // Not cancelable, so no second sign-in can start while one is running.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.share_authenticating), true, false);
        new GDocsAuthThread(this).start();
	}
	public void loadSpreadsheets(){
		// Cancelable; the thread still finishes and the handler moves to level 1 when its message
		// arrives.
		this.progressDialog = ProgressDialog.show(this, null, getString(R.string.share_loading), true, true);
        new GDocsSpreadsheetThread(this).start();
	}
	public void loadWorksheets(){
		this.progressDialog = ProgressDialog.show(this, null, getString(R.string.share_loading), true, true);
        new GDocsWorksheetThread(this).start();
	}
	public void loadEntries(){
		// Not cancelable, because a successful fetch goes straight on to ListImportFile2.
		this.progressDialog = ProgressDialog.show(this, null, getString(R.string.share_loading), true, false);
        new GDocsEntriesThread(this).start();
	}
	

	// ###################################################################################
	// ----- HANDLER
	// ###################################################################################

	
    final Handler handler = new GDocsHandler(this);


	// ###################################################################################
	// ----- DIALOGS
	// ###################################################################################

	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert = null;

		// Only id 0 is used here; any other id returns null.
		switch (id) {

        case 0:
			alert = createLoginDialog();
            break;

		}
		return alert;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
        case 0:
        	// load values from preference
			this.googleUser = this.prefs.getString("google_user", "");
			this.googlePass = this.prefs.getString("google_pass", "");
			this.userIdInput.setText(this.googleUser);
			this.passwordInput.setText(this.googlePass);
		}
	}
	public AlertDialog createLoginDialog(){
		LayoutInflater factory = LayoutInflater.from(this);
		final View diagTextLayout = factory.inflate(R.layout.shr_dia_google_login, null);
		this.userIdInput = (EditText)diagTextLayout.findViewById(R.id.dia_et_userid);
		this.passwordInput = (EditText)diagTextLayout.findViewById(R.id.dia_et_password);
		
		return new AlertDialog.Builder(this)
    	.setTitle("Google docs")
    	.setView(diagTextLayout)
    	.setPositiveButton(R.string.share_sign_in, new GDocsLoginListener(this))
    	.setNegativeButton(R.string.share_cancel, null)
    	.create();
	}
	

	// ###################################################################################
	// ----- UI REFRESH
	// ###################################################################################

	
	public void showLevelList(){
		switch(this.navLevel){
		// INVISIBLE rather than GONE, so the list keeps its place in the layout at level 0.
		case 0: this.listView.setVisibility(View.INVISIBLE); break;
		case 1: this.listView.setVisibility(View.VISIBLE);
			// A new adapter is built for each visit to level 1, wrapping the spreadsheets list
			// GDocsSource holds at that moment.
			com.britenex.orangediarydemo.mod.dataimport.SpreadsheetAdapter adapter = new com.britenex.orangediarydemo.mod.dataimport.SpreadsheetAdapter(this, this.gdocsSource.spreadsheets);
			this.listView.setAdapter(adapter);
			break;
		case 2: this.listView.setVisibility(View.VISIBLE);
			com.britenex.orangediarydemo.mod.dataimport.WorksheetAdapter adapter2 = new com.britenex.orangediarydemo.mod.dataimport.WorksheetAdapter(this, this.gdocsSource.worksheets);
			this.listView.setAdapter(adapter2);
			break;
		}
	}
	public void updateEmptyMessage(){
		switch(this.navLevel){
		case 0: this.noDataText.setVisibility(View.VISIBLE);
			this.noDataText.setText(R.string.share_m_imp_main_g_start); break;
		// Calls size() with no null check, so levels 1 and 2 may only be entered once the matching
		// GDocsSource list exists; the handler raises navLevel only after a load message.
		case 1: if(this.gdocsSource.spreadsheets.size() == 0){
				this.noDataText.setVisibility(View.VISIBLE);
				this.noDataText.setText(R.string.share_m_imp_main_g_no_spreadsheet);
			} else this.noDataText.setVisibility(View.GONE);
			break;
		case 2: if(this.gdocsSource.worksheets.size() == 0){
				this.noDataText.setVisibility(View.VISIBLE);
				this.noDataText.setText(R.string.share_m_imp_main_g_no_worksheet);
			} else this.noDataText.setVisibility(View.GONE);
			break;
		}
	}
	

	// ###################################################################################
	// ----- INITIALIZATION
	// ###################################################################################

	
	public void initLayout() {
		
		// The layout shared with ListImportFile2; here inc202_bt_01 becomes the sign-in button.
		this.setContentView(R.layout.shr_list_import_gdocs);
        ImageView iconImg = (ImageView) findViewById(R.id.inc001_iv_01);
        TextView titleText = (TextView) findViewById(R.id.inc001_tv_01);
        this.helpIcon = (ImageView) findViewById(R.id.inc001_iv_02);
        this.loadingBar = (ProgressBar) findViewById(R.id.pb_01);
        this.currentDirText = (TextView) findViewById(R.id.tv_currDir);
        this.noDataText = (TextView) findViewById(R.id.tv_nodata);
        this.listView = (ListView) findViewById(R.id.lv_01);
        this.signInButton = (Button) findViewById(R.id.inc202_bt_01);

        // set title
        iconImg.setImageResource(R.drawable.ic_menud_import);
        titleText.setText(R.string.share_m_imp_main_googlespreadsheet_title);
        this.helpIcon.setImageResource(R.drawable.ic_menud_letter_help);
        
        this.loadingBar.setVisibility(View.GONE);
        // The summary line is not used on this screen, so it stays hidden.
        this.currentDirText.setVisibility(View.GONE);
        this.signInButton.setText(R.string.share_sign_in);
	}
	
	
	// ###################################################################################
	// ----- NESTED CLASSES
	// ###################################################################################
	
	
	static class GDocsItemClickListener implements AdapterView.OnItemClickListener {
		final ListImportGDocs1 a;
		GDocsItemClickListener(ListImportGDocs1 a) { this.a = a; }
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Taps at level 0 are ignored; level 1 loads that spreadsheet's worksheets, and level
			// 2 fetches that worksheet's rows.
			if (a.navLevel == 1) {
				a.sheetIndex = position;
				a.loadWorksheets();
			} else if (a.navLevel == 2) {
				a.worksheetIndex = position;
				a.loadEntries();
			}
		}
	}
	static class GDocsHelpListener implements View.OnClickListener {
		final ListImportGDocs1 a;
		GDocsHelpListener(ListImportGDocs1 a) { this.a = a; }
		public void onClick(View v) {
			new AlertDialog.Builder(a)
				.setTitle(R.string.share_m_imp_main_googlespreadsheet_title)
				.setMessage("Sign in with your Google account, pick a spreadsheet, then a worksheet.\n"
						+ "Its rows are read in the columns the CSV export writes: "
						+ "date (yyyy-MM-dd HH:mm), title, body, labels.")
				.setPositiveButton(R.string.share_ok, null)
				.show();
		}
	}
	static class GDocsSignInListener implements View.OnClickListener {
		final ListImportGDocs1 a;
		GDocsSignInListener(ListImportGDocs1 a) { this.a = a; }
		public void onClick(View v) {
			a.showDialog(0);
		}
	}
	static class GDocsAuthThread extends Thread {
		final ListImportGDocs1 a;
		GDocsAuthThread(ListImportGDocs1 a) { this.a = a; }
		@Override
		public void run() {
			// The boolean result is the only thing passed back: what 0 on success and 1 on
			// failure, with details left in gdocsSource.errorMessage.
			boolean ok = a.gdocsSource.authenticate(a, a.googleUser, a.googlePass);
			a.handler.sendEmptyMessage(ok ? 0 : 1);
		}
	}
	static class GDocsSpreadsheetThread extends Thread {
		final ListImportGDocs1 a;
		GDocsSpreadsheetThread(ListImportGDocs1 a) { this.a = a; }
		@Override
		public void run() {
			a.gdocsSource.loadSpreadsheets();
			// Sent whether or not the load found anything; an empty list then shows the
			// no-spreadsheet text at level 1.
			a.handler.sendEmptyMessage(2);
		}
	}
	static class GDocsWorksheetThread extends Thread {
		final ListImportGDocs1 a;
		GDocsWorksheetThread(ListImportGDocs1 a) { this.a = a; }
		@Override
		public void run() {
			// Reads sheetIndex as the item listener left it, on this worker thread.
			a.gdocsSource.loadWorksheets(a.sheetIndex);
			a.handler.sendEmptyMessage(3);
		}
	}
	/** Fetches the worksheet's rows, which ListImportFile2 then reads through GDocsSource.GDOCS_PATH. */
	static class GDocsEntriesThread extends Thread {
		final ListImportGDocs1 a;
		GDocsEntriesThread(ListImportGDocs1 a) { this.a = a; }
		@Override
		public void run() {
			boolean ok = a.gdocsSource.loadEntries(a.sheetIndex, a.worksheetIndex);
			a.handler.sendEmptyMessage(ok ? 4 : 5);
		}
	}
	/** what 0 signed in, 1 sign-in failed, 2 spreadsheets, 3 worksheets, 4 rows fetched, 5 fetch failed. */
	static class GDocsHandler extends Handler {
		final ListImportGDocs1 a;
		GDocsHandler(ListImportGDocs1 a) {
			// Main looper, so the view changes and startActivity calls in handleMessage run on the
			// UI thread.
			super(Looper.getMainLooper());
			this.a = a;
		}
		@Override
		public void handleMessage(Message msg) {
			// Every message first closes whichever progress dialog the finished step opened.
			if (a.progressDialog != null && a.progressDialog.isShowing()) a.progressDialog.dismiss();
			switch (msg.what) {
			// A successful sign-in leads straight into loading spreadsheets, which opens a new
			// progress dialog.
			case 0: a.loadSpreadsheets(); break;
			case 1: Toast.makeText(a, "Sign-in failed: " + a.gdocsSource.errorMessage, Toast.LENGTH_LONG).show(); break;
			// navLevel is raised only after the list has arrived, so showLevelList binds the new
			// data and Back has a loaded level to return to.
			case 2: a.navLevel = 1; a.showLevelList(); a.updateEmptyMessage(); break;
			case 3: a.navLevel = 2; a.showLevelList(); a.updateEmptyMessage(); break;
			// Only the path extra is sent, so ListImportFile2 gets no label string and its
			// extraLabel is null.
			case 4: a.startActivity(new Intent(a, ListImportFile2.class)
					.putExtra("mSelectedAbsolutePath", GDocsSource.GDOCS_PATH)); break;
			case 5: Toast.makeText(a, "The worksheet could not be read", Toast.LENGTH_LONG).show(); break;
			}
		}
	}
	static class GDocsLoginListener implements DialogInterface.OnClickListener {
		final ListImportGDocs1 a;
		GDocsLoginListener(ListImportGDocs1 a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			// The user name is trimmed and the password is kept exactly as typed.
			a.googleUser = a.userIdInput.getText().toString().trim();
			a.googlePass = a.passwordInput.getText().toString();
			a.prefsEditor.putString("google_user", a.googleUser);
			a.prefsEditor.putString("google_pass", a.googlePass);
			// commit writes synchronously, so the next onPrepareDialog shows these values even if
			// the sign-in then fails.
			a.prefsEditor.commit();
			a.startAuthentication();
		}
	}
}
