/*
 * Lists the diary records read from one source and imports one or all of them into the diary
 * database. The source path comes in the intent extras: a CSV file path, or GDocsSource.GDOCS_PATH
 * for rows that ListImportGDocs1 has already fetched. onCreate opens the database and starts a
 * worker thread that fills importSource.entries. Worker threads report back through
 * ImportFileHandler on the main looper: message 0 binds the list, and message 1 reports how many
 * entries were made. A row tap records selectedIndex and opens the detail dialog, which can import
 * that one record. The import-all button asks for confirmation and then imports the whole list.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.data.DiaryDatabase;

/**
 * Every listener, worker thread and the handler is a static nested class that holds this activity
 * in field a and reads or writes its package-level fields directly, so those fields are the state
 * shared between the UI thread and the worker threads.
 */
public class ListImportFile2 extends Activity {

	
	// ###################################################################################
	// ----- MEMBERS
	// ###################################################################################

	
    // database
    private DiaryDatabase dataHelper;
	
	// data
	com.britenex.orangediarydemo.mod.dataimport.ImportSource importSource;
	/**
	 * Import worker built on the shared dataHelper; its cancelled flag is cleared before each
	 * import starts and set again in onPause.
	 */
	com.britenex.orangediarydemo.data.ImportTask importer;
	
	// current state
	String selectedPath;
	private long importParamLong;
	private String importParamString;
	
    // ui components
    private ImageView helpIcon;
    /**
     * Replaced by each of loadEntries, importEntries and startImport, and dismissed by
     * ImportFileHandler when the worker's message arrives.
     */
    ProgressDialog progressDialog;
	private ProgressBar loadingBar;
	private TextView currentDirText;
    private TextView noDataText;
	private ListView listView;
	private Button importAllButton;
	
	// detail dialog
	private TextView detailText;
	/**
	 * Position of the last tapped row; onPrepareDialog reads it for dialog 1, and
	 * ImportFileStartImportThread turns it into a one-element range of the entries.
	 */
	int selectedIndex;
	
	/**
	 * Label handed to ImportTask.importEntries; the load thread copies it from importParamString,
	 * so it is null when the extras carry no "mExtraImportParamS1".
	 */
	String extraLabel;
	/**
	 * Passed to every importEntries call; this class never assigns it, so within this class it
	 * keeps its default of 0.
	 */
	int extraMarkerId;
	
	
	// ###################################################################################
	// ----- ACTIVITY HANDLING
	// ###################################################################################

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // A window feature must be requested before any content is set, so this has to run before
        // initLayout calls setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle extras = getIntent().getExtras();
		// Without extras selectedPath stays null, and initLayout then fails calling equals on it,
		// so a caller must always pass "mSelectedAbsolutePath".
		if(extras != null){
			this.selectedPath = extras.getString("mSelectedAbsolutePath");
			this.importParamLong = extras.getLong("mExtraImportParamL1");
			this.importParamString = extras.getString("mExtraImportParamS1");
		}
		if(MyApp.debug) Log.e("ListImportFile2 - 20121112", "File:" + this.selectedPath);

		// The database helper is created first because ImportTask takes it as a constructor
		// argument; both work on the same connection.
		this.dataHelper = new DiaryDatabase(this);
		this.importSource = new com.britenex.orangediarydemo.mod.dataimport.ImportSource(this);
        this.importer = new com.britenex.orangediarydemo.data.ImportTask(this, this.dataHelper);

        // Must run before the listeners are attached, since it is what assigns helpIcon,
        // importAllButton and listView.
        this.initLayout();
        
        this.helpIcon.setOnClickListener(new ImportFileHelpListener(this));
        
        this.importAllButton.setOnClickListener(new ImportFileImportAllListener(this));
        
        this.listView.setOnItemClickListener(new ImportFileItemClickListener(this));

        // Opened before loading starts and closed only in onDestroy, so it stays open while an
        // import thread may be writing through the importer.
        this.dataHelper.open();
        this.onSetup();

        this.loadEntries();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		// ask a running import to stop
		this.importer.cancelled = true;
		// Blocks the UI thread for 100 ms after raising the flag, which gives a running import
		// thread a short window to notice it before the pause completes.
		try { Thread.sleep(100); } catch (InterruptedException e) {}
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		this.dataHelper.close();
		super.onDestroy();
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
		// Drops the cached managed dialogs so the next showDialog call rebuilds them through
		// onCreateDialog; that rebuild also re-inflates detailText for the new configuration.
		this.removeDialog(2);
		this.removeDialog(1);
	}
	

	// ###################################################################################
	// ----- UI REFRESH
	// ###################################################################################

	
	public void bindEntryAdapter(){
		// The adapter wraps importSource.entries as it stands after load, so a new adapter is
		// bound after each load message instead of the old one being notified.
		com.britenex.orangediarydemo.mod.dataimport.EntryAdapter adapter = new com.britenex.orangediarydemo.mod.dataimport.EntryAdapter(this, this.importSource.entries);
		this.listView.setAdapter(adapter);
	}
	

	// ###################################################################################
	// ----- DIALOGS
	// ###################################################################################

	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert = null;

		// Ids 1 and 2 are the only ones shown by this activity; any other id falls through and
		// returns null.
		switch (id) {
		case 1:
			alert = createDetailDialog();
			break;
			
		case 2:
			alert = createImportAllDialog();
			break;
		}
		return alert;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
        case 1:
        	// onPrepareDialog runs on every showDialog(1), so the detail text follows the latest
        	// selectedIndex even though the dialog itself is cached; the entry's HTML is rendered
        	// through Html.fromHtml.
        	String s = this.importSource.entries.get(this.selectedIndex).getDetailHtml();
			this.detailText.setText(Html.fromHtml(s));
		}
	}
	/**
	 * Create entry detail dialog
	 */
	public AlertDialog createDetailDialog(){
		// ui inflation
		LayoutInflater factory = LayoutInflater.from(this);
		final View diagTextLayout = factory.inflate(R.layout.diag_tv, null);
		// Kept in a field because onPrepareDialog fills it each time the dialog is shown, not only
		// when it is first built.
		this.detailText = (TextView)diagTextLayout.findViewById(R.id.tv_01);
		return new AlertDialog.Builder(this)
    	.setTitle(R.string.share_m_imp_item_detail)
    	.setView(diagTextLayout)
    	.setPositiveButton(R.string.share_import, new ImportFileDetailImportListener(this))
    	.setNegativeButton(R.string.share_close, null)
    	.create();
	}
	public AlertDialog createImportAllDialog(){
		return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.share_import_all)
			.setMessage("Entire file content will be imported.")
			.setPositiveButton(R.string.share_ok, new ImportFileConfirmListener(this))
			.setNegativeButton(R.string.share_cancel, new ImportFileCancelListener(this))
			.create();
	}
	
	
	// ###################################################################################
	// ----- LIST ENTRIES
	// ###################################################################################

	
	public void loadEntries(){
		// The last argument makes the loading dialog cancelable, so Back can hide it while the
		// load thread keeps running; the import dialogs below pass false.
		progressDialog = ProgressDialog.show(this, null, getString(R.string.share_loading), true, true);
        new ImportFileLoadThread(this).start();
	}
	

	// ###################################################################################
	// ----- IMPORT ENTRIES
	// ###################################################################################

	
	public void importEntries(){
		// Not cancelable, so the user cannot leave the progress dialog while every record is being
		// written.
		progressDialog = ProgressDialog.show(this, null, getString(R.string.share_importing), true, false);
        new ImportFileImportThread(this).start();
	}
	

	// ###################################################################################
	// ----- HANDLER
	// ###################################################################################

	
    final Handler handler = new ImportFileHandler(this);
	

	// ###################################################################################
	// ----- HELPER
	// ###################################################################################

	
	/**
	 * Launch import task
	 */
	public void startImport(){
		// Same non-cancelable progress as importEntries, but the thread started here imports only
		// the record at selectedIndex.
		progressDialog = ProgressDialog.show(this, null, getString(R.string.share_importing), true, false);
        new ImportFileStartImportThread(this).start();
	}
	/**
	 * Initialize ui
	 */
	public void initLayout() {
		// The same layout as ListImportGDocs1; here the inc202_bt_01 button serves as import-all
		// instead of sign-in.
		this.setContentView(R.layout.shr_list_import_gdocs);
        ImageView iconImg = (ImageView) findViewById(R.id.inc001_iv_01);
        TextView titleText = (TextView) findViewById(R.id.inc001_tv_01);
        this.helpIcon = (ImageView) findViewById(R.id.inc001_iv_02);
        this.loadingBar = (ProgressBar) findViewById(R.id.pb_01);
        this.currentDirText = (TextView) findViewById(R.id.tv_currDir);
        this.noDataText = (TextView) findViewById(R.id.tv_nodata);
        this.listView = (ListView) findViewById(R.id.lv_01);
        this.importAllButton = (Button) findViewById(R.id.inc202_bt_01);
        
        // set title
        String title = (this.selectedPath.equals(com.britenex.orangediarydemo.mod.dataimport.GDocsSource.GDOCS_PATH)) ?
        		"Entries (Google Docs)" : "Entries (CSV File)";

        iconImg.setImageResource(R.drawable.ic_menud_import);
        titleText.setText(title);
        this.helpIcon.setImageResource(R.drawable.ic_menud_letter_help);
        this.noDataText.setText(R.string.share_no_item);
        
        // The inline progress bar is hidden for good, because progress is shown through
        // progressDialog.
        this.loadingBar.setVisibility(View.GONE);
        this.currentDirText.setTextColor(Color.WHITE);
        this.importAllButton.setText(R.string.share_import_all);
        this.listView.setFastScrollEnabled(true);
	}
	

	// ###################################################################################
	// ----- HELPER
	// ###################################################################################

	
	public void updateSummary(){
		// A null list and an empty list both show the no-data text and hide the summary line.
		if(this.importSource.entries == null || this.importSource.entries.size() == 0){
			this.noDataText.setVisibility(View.VISIBLE);
			this.currentDirText.setVisibility(View.GONE);
		} else {
			this.noDataText.setVisibility(View.GONE);
			this.currentDirText.setVisibility(View.VISIBLE);

			// For Google rows only the count is shown; for a file the path comes first, so a file
			// "notes.csv" with 12 records shows "• notes.csv" on one line and "• Total records:
			// 12" on the next.
			if(this.selectedPath.equals(com.britenex.orangediarydemo.mod.dataimport.GDocsSource.GDOCS_PATH)) this.currentDirText.setText("\u2022 Total records: " +
					this.importSource.entries.size());
			else this.currentDirText.setText("\u2022 " + this.selectedPath +
					"\n\u2022 Total records: " +
					this.importSource.entries.size());
		}
	}
	
	
	// ###################################################################################
	// ----- NESTED CLASSES
	// ###################################################################################
	
	
	static class ImportFileHelpListener implements View.OnClickListener {
		final ListImportFile2 a;
		ImportFileHelpListener(ListImportFile2 a) { this.a = a; }
		public void onClick(View v) {
			new AlertDialog.Builder(a)
				.setTitle(R.string.share_import)
				.setMessage("One record a line, in the columns the CSV export writes:\n"
						+ "date (yyyy-MM-dd HH:mm), title, body, labels (comma separated).\n"
						+ "A first line starting with \"Date\" is taken as a header.")
				.setPositiveButton(R.string.share_ok, null)
				.show();
		}
	}
	static class ImportFileImportAllListener implements View.OnClickListener {
		final ListImportFile2 a;
		ImportFileImportAllListener(ListImportFile2 a) { this.a = a; }
		public void onClick(View v) {
			// Only opens the confirmation dialog; the import itself starts from
			// ImportFileConfirmListener.
			a.showDialog(2);
		}
	}
	static class ImportFileItemClickListener implements AdapterView.OnItemClickListener {
		final ListImportFile2 a;
		ImportFileItemClickListener(ListImportFile2 a) { this.a = a; }
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Must be set before showDialog, because onPrepareDialog reads it to pick the entry
			// whose detail it shows.
			a.selectedIndex = position;
			a.showDialog(1);
		}
	}
	/** Imports the record shown. */
	static class ImportFileDetailImportListener implements DialogInterface.OnClickListener {
		final ListImportFile2 a;
		ImportFileDetailImportListener(ListImportFile2 a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			// Clears a flag that onPause may have left raised, so the new single-record import is
			// not treated as cancelled from the start.
			a.importer.cancelled = false;
			a.startImport();
		}
	}
	/** Imports every record. */
	static class ImportFileConfirmListener implements DialogInterface.OnClickListener {
		final ListImportFile2 a;
		ImportFileConfirmListener(ListImportFile2 a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			// When nothing was loaded, the button press does nothing beyond the dialog closing.
			if (a.importSource.entries == null) return;
			a.importer.cancelled = false;
			a.importEntries();
		}
	}
	static class ImportFileCancelListener implements DialogInterface.OnClickListener {
		final ListImportFile2 a;
		ImportFileCancelListener(ListImportFile2 a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
	/** Reads the records; the label to give the imported entries comes with the extras. */
	static class ImportFileLoadThread extends Thread {
		final ListImportFile2 a;
		ImportFileLoadThread(ListImportFile2 a) { this.a = a; }
		@Override
		public void run() {
			// The label is copied on the worker thread before loading, so it is already in place
			// when any import thread later reads extraLabel.
			a.extraLabel = a.importParamString;
			// Blocking read of the source; it fills importSource.entries and possibly
			// importSource.error, which the handler reads once message 0 arrives.
			a.importSource.load(a.selectedPath);
			a.handler.sendEmptyMessage(0);
		}
	}
	/** Imports every record. */
	static class ImportFileImportThread extends Thread {
		final ListImportFile2 a;
		ImportFileImportThread(ListImportFile2 a) { this.a = a; }
		@Override
		public void run() {
			// n is the count ImportTask returns, carried to the UI thread in arg1.
			int n = a.importer.importEntries(a.importSource.entries, a.extraLabel, a.extraMarkerId);
			a.handler.obtainMessage(1, n, 0).sendToTarget();
		}
	}
	/** what 0: records read; 1: import done (arg1 the number of entries made). */
	static class ImportFileHandler extends Handler {
		final ListImportFile2 a;
		ImportFileHandler(ListImportFile2 a) {
			// Bound to the main looper, so handleMessage runs on the UI thread and may touch views
			// even though the messages come from worker threads.
			super(Looper.getMainLooper());
			this.a = a;
		}
		@Override
		public void handleMessage(Message msg) {
			// The loading dialog may already have been cancelled with Back, so it is dismissed
			// only if it is still showing.
			if (a.progressDialog != null && a.progressDialog.isShowing()) a.progressDialog.dismiss();
			if (msg.what == 0) {
				a.bindEntryAdapter();
				a.updateSummary();
				// An error is shown in addition to whatever records were bound, not instead of
				// them.
				if (a.importSource.error != null)
					Toast.makeText(a, "Not imported: " + a.importSource.error, Toast.LENGTH_LONG).show();
			} else {
				// Every what other than 0 is taken as an import result; an arg1 of 3 shows "3
				// entries imported".
				Toast.makeText(a, msg.arg1 + " entries imported", Toast.LENGTH_LONG).show();
			}
		}
	}
	/** Imports the record at selectedIndex. */
	static class ImportFileStartImportThread extends Thread {
		final ListImportFile2 a;
		ImportFileStartImportThread(ListImportFile2 a) { this.a = a; }
		@Override
		public void run() {
			// subList(i, i + 1) is a one-element view, so the single-record case goes through the
			// same importEntries method as import-all.
			int n = a.importer.importEntries(a.importSource.entries.subList(a.selectedIndex, a.selectedIndex + 1),
					a.extraLabel, a.extraMarkerId);
			a.handler.obtainMessage(1, n, 0).sendToTarget();
		}
	}
}
