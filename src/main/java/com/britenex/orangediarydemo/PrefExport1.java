/*
 * Lets the user pick what to export (the entries, or the task or expense lists), a format and a
 * target, then builds the export on a worker thread and reports the outcome on the main thread.
 * onCreate reads the target from the launching intent and the saved e-mail and Google settings
 * from shared preferences. The buttons open numbered dialogs whose choices set sourceIndex,
 * formatIndex and the saved addresses or account, and the worker reads those fields later.
 * startExport or runExportInBackground shows a progress dialog and starts an ExportWorker, which
 * writes a file under MyApp.exportDir or uploads a Google document and posts the result to
 * ExportHandler. The handler closes the dialog, records whether the Google account worked, and for
 * the e-mail target passes the written file to a send chooser.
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
import android.database.Cursor;
import android.os.Bundle;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.ExportHeader;
import com.britenex.orangediarydemo.mod.googleapi.DocsUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Exports the entries to a file, Google Docs, or email.
 *
 */
public class PrefExport1 extends Activity {
	
	/**
	 * Opened in onResume and closed in onPause; buildExportText and the worker read the entries
	 * through it.
	 */
	private DiaryDatabase database;
	/**
	 * Source 1 is read through exportTask and source 2 through exporter: each is asked for its
	 * lists, then for one list's text at a time.
	 */
	com.britenex.orangediarydemo.mod.task.ExportTask exportTask;
	com.britenex.orangediarydemo.mod.expn.EntryExporter exporter;
	com.britenex.orangediarydemo.mod.index.EntryIndex entryIndex;

	private SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * Loaded from preferences in onCreate and replaced by the save listeners; an empty string
	 * means not set, which startExport and refreshTargetLabel check.
	 */
	String defaultEmailTo;
	String defaultEmailCc;
	String googleUser;
	String googlePass;

	private int sortOrder;

	/**
	 * Labels of the source and format dialogs, indexed by sourceIndex and formatIndex.
	 * ExportWorker uses the same indexes to pick the file name prefix and the extension, so the
	 * resource arrays and its tables must keep the same order.
	 */
	String[] sourceNames;
	String[] formatNames;
	int sourceIndex = 0;
	/**
	 * The default 1 picks HTML for the entries source.
	 */
	int formatIndex = 1;
	int exportTarget = 1; // 1 = default email, 2 = google account
	
	/**
	 * Set by ExportWorker just before it writes the file, and read back by ExportHandler to attach
	 * that file to the e-mail.
	 */
	String exportDir;
	String exportName;
	
	/**
	 * Shown on the main thread before a worker starts and dismissed by ExportHandler.
	 */
	ProgressDialog progressDialog;
	final Handler progressHandler = new ExportHandler(this);
	
	// dialog views
	EditText googleUserEdit;
	EditText googlePassEdit;
	EditText emailToEdit;
	EditText emailCcEdit;

	// main views
	Button sourceButton;
	Button formatButton;
	private TextView summaryText;
	private Button targetButton;
	private Button exportButton;
	private TextView currentDirText;

	/**
	 * True only after an upload with the saved account has succeeded; reset by
	 * GoogleLoginSaveListener and used to colour the target button.
	 */
	private boolean googleValidated;	
	
	//---------------------------
	// Activity methods
	//---------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Without extras the field keeps its initial 1 (e-mail); with extras but no such key,
		// getInt gives 0, the file-only target.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			exportTarget = extras.getInt("mExtraExportTarget");
		}

		database = new DiaryDatabase(this);
		exportTask = new com.britenex.orangediarydemo.mod.task.ExportTask(this, database);
		exporter = new com.britenex.orangediarydemo.mod.expn.EntryExporter(this, database);

		// One editor is kept for the life of the activity, and every writer commits through it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		
		defaultEmailTo = prefs.getString("default_email_to", "");
		defaultEmailCc = prefs.getString("default_email_cc", "");
		googleUser = prefs.getString("google_user", "");
		googlePass = prefs.getString("google_pass", "");
		googleValidated = prefs.getBoolean("google_user_validated", false);
		sortOrder = prefs.getInt("listentry_sort_order", 0);
		
		sourceNames = getResources().getStringArray(R.array.export_source);
		formatNames = getResources().getStringArray(R.array.export_format);
		
		// The views must exist before the listeners below are attached to them.
		initViews();
		
		sourceButton.setOnClickListener(new SourceClickListener(this));
		formatButton.setOnClickListener(new FormatClickListener(this));
		targetButton.setOnClickListener(new TargetClickListener(this));
		exportButton.setOnClickListener(new ExportClickListener(this));
		
	}
	
	/**
	 * Reopens the database each time the activity comes back, and reapplies the button labels from
	 * the current indexes and settings.
	 */
	@Override
	protected void onResume() {
		database.open();
		
		sourceButton.setText(sourceNames[sourceIndex]);
		formatButton.setText(formatNames[formatIndex]);
		refreshTargetLabel();
		
		super.onResume();
		
	}
	
	@Override
	protected void onPause() {
		// Pairs with the open in onResume.
		database.close();
		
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
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}
	
	//---------------------------
	// dialog methods
	//---------------------------
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids: 0 source list, 1 format list, 3 Google login, 4 default e-mail; any other id
		// returns null.
		Dialog dialog = null;
		
		switch (id) {
		case 0:
			dialog = new AlertDialog.Builder(PrefExport1.this)
					.setTitle(R.string.prefexport_source)
					.setItems(R.array.export_source, new SourceChoiceListener(this))
					.create();
			break;
		case 1:
			dialog = new AlertDialog.Builder(PrefExport1.this)
					.setTitle(R.string.prefexport_format)
					.setItems(R.array.export_format, new FormatChoiceListener(this))
					.create();
			break;
		case 3:
			dialog = createGoogleLoginDialog();
			break;
			
		case 4:
			dialog = createDefaultEmailDialog();
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) { // called every time before the dialog is opened
		
		// A dialog is created once per id, so its fields are refilled here from the saved values;
		// text changed and then cancelled is therefore gone the next time the dialog opens.
		switch(id) {
			case 3:
				googleUserEdit.setText(googleUser);
				googlePassEdit.setText(googlePass);
				
				break;
				
			case 4:
				emailToEdit.setText(defaultEmailTo);
				emailCcEdit.setText(defaultEmailCc);
				break;
		}
	}
	
	/**
	 * Keeps the inflated fields in googleUserEdit and googlePassEdit, which onPrepareDialog fills
	 * and GoogleLoginSaveListener reads.
	 */
	public AlertDialog createGoogleLoginDialog() {
		
		LayoutInflater inflater = LayoutInflater.from(PrefExport1.this);
		final View textEntryView = inflater.inflate(R.layout.shr_dia_google_login, null);
		googleUserEdit = (EditText) textEntryView.findViewById(R.id.dia_et_userid);    	
		googlePassEdit = (EditText) textEntryView.findViewById(R.id.dia_et_password);
		
		return new AlertDialog.Builder(PrefExport1.this)
		.setTitle("Google docs")
		.setView(textEntryView)
		.setPositiveButton(R.string.share_save, new GoogleLoginSaveListener(this))
		.setNegativeButton(R.string.share_cancel, null)
		.create();
		
	}
	
	/**
	 * Keeps the inflated fields in emailToEdit and emailCcEdit, which onPrepareDialog fills and
	 * EmailSaveListener reads.
	 */
	public AlertDialog createDefaultEmailDialog() {
		
		LayoutInflater inflater = LayoutInflater.from(PrefExport1.this);
		final View textEntryView = inflater.inflate(R.layout.diag_default_email, null);
		emailToEdit = (EditText) textEntryView.findViewById(R.id.dia_et_emailto);    	
		emailCcEdit = (EditText) textEntryView.findViewById(R.id.dia_et_emailcc);
		
		return new AlertDialog.Builder(PrefExport1.this)
		.setTitle("Default email")
		.setView(textEntryView)
		.setPositiveButton(R.string.share_save, new EmailSaveListener(this))
		.setNegativeButton(R.string.share_cancel, null)
		.create();
	}
	
	//---------------------------
	// UI Methods
	//---------------------------
	
	public void initViews() {
		setContentView(R.layout.shr_pref_export1);
		
		ImageView iconView = (ImageView) findViewById(R.id.inc001_iv_01);
		TextView titleView = (TextView) findViewById(R.id.inc001_tv_01);
		currentDirText = (TextView) findViewById(R.id.tv_currDir);
		sourceButton = (Button) findViewById(R.id.bt_01);
		formatButton = (Button) findViewById(R.id.bt_02);
		summaryText = (TextView) findViewById(R.id.tv_03);
		targetButton = (Button) findViewById(R.id.bt_03);
		exportButton = (Button) findViewById(R.id.inc202_bt_01);

		iconView.setImageResource(R.drawable.ic_menud_export);
		titleView.setText(R.string.share_export);
		exportButton.setText(R.string.share_export);
		
		// Shows the export folder relative to the app folder by removing the MyApp.baseDir text
		// from the path.
		currentDirText.setText(MyApp.exportDir.replaceAll(MyApp.baseDir, ""));
	}
	
	/**
	 * Rebuilds the target button and summary from the fields; called from onResume, after each
	 * save and after each Google result.
	 */
	public void refreshTargetLabel() {
		if (exportTarget == 1) {
			String label = "Email to: " + defaultEmailTo + "\n"
						 + "Email cc: " + defaultEmailCc;
			targetButton.setText(label);
			summaryText.setText(R.string.share_m_exp1_defaultemail);
			
		} else if (exportTarget == 2) {
			// A saved password is shown as a fixed row of bullets, so its length does not show; an
			// empty one shows nothing.
			String passCharacters = "";
			if (googlePass.length() == 0) {
				passCharacters = "";
			} else {
				passCharacters = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022"; // bullets masking the password
			}
			
			String label = "User: " + googleUser + "\n"
					     + "Pass: " + passCharacters;
			targetButton.setText(label);
			
			// Green when both user and password are set and the last upload worked, near black
			// when both are set but not yet confirmed, red when either is empty.
			if (googleUser != null && googleUser.length() > 0
					&& googlePass != null && googlePass.length() > 0) {
				
				if (googleValidated) {
					targetButton.setTextColor(0xFF228000); // green
				} else {
					targetButton.setTextColor(0xFF121212); // near black
				}
				
			} else {
				targetButton.setTextColor(0xFFFF4040); // light red
			}
			
			summaryText.setText(R.string.share_m_exp1_googleaccount);
			
		} else {
			summaryText.setVisibility(View.GONE);
			targetButton.setVisibility(View.GONE);
		}
		
	}

	//---------------------------
	// business methods
	//---------------------------
	
	public void startExport() {
		
		// A Google export needs both user and password; if either is empty the login dialog opens
		// instead and no worker starts.
		if (exportTarget == 2
				&& (googleUser.length() <= 0 || googlePass.length() <= 0)) {
			
			Toast.makeText(PrefExport1.this, R.string.share_m_exp1_userid_required, Toast.LENGTH_LONG).show();
			showDialog(3);
			
		} else {
						
			// Indeterminate and cancelable: cancelling only closes the dialog, the worker keeps
			// running and the handler still reports its result.
			progressDialog = ProgressDialog.show(
						PrefExport1.this, 
						null, 
						getString(R.string.share_exporting), true, true);
							
			Thread thread = new ExportWorker(this);
			thread.start();
		}
	}
	

	/**
	 * Joins the export text of every entry in the saved list sort order; called on the worker
	 * thread. Only the HTML format (index 1) gets a header here, and ExportWorker adds the XML
	 * wrapper for index 2.
	 */
	public String buildExportText() {
		
		EntryStore repository = new EntryStore(this, database);
		
		StringBuffer buffer = new StringBuffer();
		
		if (formatIndex == 1) {
			buffer.append(ExportHeader.headerFor(formatIndex));
		}
		
		String fields[] = com.britenex.orangediarydemo.data.EntryRecord.COLUMNS;
		// The saved int indexes ListEntry.sortOrders; this local string hides the field of the
		// same name inside the method.
		String sortOrder = ListEntry.sortOrders[this.sortOrder];
		Cursor cursor = database.fetchEntries(fields, sortOrder);
		int count = cursor.getCount();
		
		// Moves by position from 0 to count - 1; with no entries the result is only the header, or
		// an empty string.
		for (int i = 0; i < count; i++) {
			
			cursor.moveToPosition(i);
			buffer.append(repository.fromCursor(cursor).toExportText(formatIndex));
		}
			
		cursor.close();
		
		return buffer.toString();
		
	}
	
	/**
	 * Same worker path as startExport, but without the check for Google credentials.
	 */
	public void runExportInBackground() {
		
		progressDialog = ProgressDialog.show(PrefExport1.this, null, getString(R.string.share_exporting), true, true);
						
		Thread thread = new ExportRunner(this);
		thread.start();

	}	
	
	//---------------------------
	// nested classes
	//---------------------------

	/** Ends the export: what 1 = done (obj the file or document), 0 = failed (obj the reason). */
	static class ExportHandler extends Handler {
		final PrefExport1 a;

		/**
		 * Bound to the main looper, so handleMessage runs on the UI thread whichever thread posts
		 * the message.
		 */
		ExportHandler(PrefExport1 a) {
			super(Looper.getMainLooper());
			this.a = a;
		}

		@Override
		public void handleMessage(Message msg) {
			// The dialog may already be closed if the user cancelled it.
			if (a.progressDialog != null && a.progressDialog.isShowing()) a.progressDialog.dismiss();
			boolean ok = msg.what == 1;
			// Only the Google target records the outcome: success marks the account as validated,
			// failure clears the mark, and the button is recoloured.
			if (a.exportTarget == 2) {
				a.googleValidated = ok;
				a.prefsEditor.putBoolean("google_user_validated", ok).commit();
				a.refreshTargetLabel();
			}
			// For the e-mail target a written file opens a send chooser; in every other case,
			// including any failure, a toast shows the path, the upload result or the error text.
			if (ok && a.exportTarget == 1) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				// Empty addresses are left out rather than added as blank recipients.
				if (a.defaultEmailTo.length() > 0) i.putExtra(Intent.EXTRA_EMAIL, new String[] { a.defaultEmailTo });
				if (a.defaultEmailCc.length() > 0) i.putExtra(Intent.EXTRA_CC, new String[] { a.defaultEmailCc });
				i.putExtra(Intent.EXTRA_SUBJECT, a.getString(R.string.app_name) + " " + a.exportName);
				// Attaches the exact file the worker wrote, rebuilt from exportDir and exportName.
				i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(a.exportDir, a.exportName)));
				a.startActivity(Intent.createChooser(i, a.getString(R.string.share_export)));
			} else {
				Toast.makeText(a, (ok ? "Exported: " : "Export failed: ") + msg.obj, Toast.LENGTH_LONG).show();
			}
		}
	}

	static class SourceClickListener implements View.OnClickListener {
		final PrefExport1 a;

		SourceClickListener(PrefExport1 a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.showDialog(0);
		}
	}

	static class FormatClickListener implements View.OnClickListener {
		final PrefExport1 a;

		FormatClickListener(PrefExport1 a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.showDialog(1);
		}
	}

	static class TargetClickListener implements View.OnClickListener {
		final PrefExport1 a;

		TargetClickListener(PrefExport1 a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Target 1 opens the e-mail dialog and 2 the login dialog; target 0 opens nothing.
			if (a.exportTarget == 1) a.showDialog(4);
			else if (a.exportTarget == 2) a.showDialog(3);
		}
	}

	static class ExportClickListener implements View.OnClickListener {
		final PrefExport1 a;

		ExportClickListener(PrefExport1 a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.startExport();
		}
	}

	static class SourceChoiceListener implements DialogInterface.OnClickListener {
		final PrefExport1 a;

		SourceChoiceListener(PrefExport1 a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// which is the tapped row, so it indexes sourceNames directly.
			a.sourceIndex = which;
			a.sourceButton.setText(a.sourceNames[which]);
		}
	}

	static class FormatChoiceListener implements DialogInterface.OnClickListener {
		final PrefExport1 a;

		FormatChoiceListener(PrefExport1 a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Only the index and label change; the next export reads formatIndex.
			a.formatIndex = which;
			a.formatButton.setText(a.formatNames[which]);
		}
	}

	/** Stores the Google account; it counts as not validated until an upload succeeds. */
	static class GoogleLoginSaveListener implements DialogInterface.OnClickListener {
		final PrefExport1 a;

		GoogleLoginSaveListener(PrefExport1 a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The user id is trimmed, but the password is kept as typed, so leading or trailing
			// spaces stay part of it.
			a.googleUser = a.googleUserEdit.getText().toString().trim();
			a.googlePass = a.googlePassEdit.getText().toString();
			a.googleValidated = false;
			a.prefsEditor.putString("google_user", a.googleUser);
			a.prefsEditor.putString("google_pass", a.googlePass);
			a.prefsEditor.putBoolean("google_user_validated", false);
			// Committed at once, so the values persist even if the activity closes right after.
			a.prefsEditor.commit();
			a.refreshTargetLabel();
		}
	}

	static class EmailSaveListener implements DialogInterface.OnClickListener {
		final PrefExport1 a;

		EmailSaveListener(PrefExport1 a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Both addresses are trimmed; an empty one is later left out of the e-mail intent.
			a.defaultEmailTo = a.emailToEdit.getText().toString().trim();
			a.defaultEmailCc = a.emailCcEdit.getText().toString().trim();
			a.prefsEditor.putString("default_email_to", a.defaultEmailTo);
			a.prefsEditor.putString("default_email_cc", a.defaultEmailCc);
			a.prefsEditor.commit();
			a.refreshTargetLabel();
		}
	}

	/**
	 * Builds the export of the chosen source in the chosen format and delivers it: a file in
	 * MyApp.exportDir (target 0, and the attachment of the e-mail, target 1) or a Google document
	 * (target 2).
	 */
	static class ExportWorker extends Thread {
		final PrefExport1 a;

		ExportWorker(PrefExport1 a) {
			this.a = a;
		}

		@Override
		public void run() {
			// Stays 0 (failure) unless the file is written or the upload returns a value; any
			// exception sends its text as the reason.
			int what = 0;
			String result;
			try {
				// For the entries only format 1 counts as HTML; for the lists every format except
				// 3 does. E.g. source 1 with format 0 gives html true, a .html name and rules
				// between the lists.
				boolean html = a.sourceIndex == 0 ? a.formatIndex == 1 : a.formatIndex != 3;
				String text = a.sourceIndex == 0 ? a.buildExportText() : listsText(html);
				if (a.sourceIndex == 0 && a.formatIndex == 2) // one root around the entries
					text = ExportHeader.headerFor(2) + "<entries>\n" + text + "</entries>\n";
				// The entries take the extension from the format index (0 csv, 1 html, 2 xml, 3
				// txt); the lists take .html or .txt from the HTML flag. E.g. source 0 with format
				// 2 gives entries_ plus the timestamp plus .xml.
				String ext = a.sourceIndex == 0 ? new String[] { "csv", "html", "xml", "txt" }[a.formatIndex]
						: html ? "html" : "txt";
				// Prefix from the source index, then the local time in the pattern
				// yyyyMMdd_HHmmss.
				String name = new String[] { "entries", "tasks", "expenses" }[a.sourceIndex] + "_"
						+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				// For Google, a null result from upload means failure and the uploader's
				// errorMessage becomes the reason; any other value counts as success.
				if (a.exportTarget == 2) {
					DocsUploader docs = new DocsUploader(a, a.googleUser, a.googlePass);
					result = docs.upload(name, text, html);
					if (result == null) result = docs.errorMessage;
					else what = 1;
				} else {
					// Both are set before the write, so ExportHandler can attach this exact file.
					a.exportDir = MyApp.exportDir;
					a.exportName = name + "." + ext;
					File file = new File(a.exportDir, a.exportName);
					// Creates any missing parent folders before the file is opened.
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					// The whole text is written as UTF-8 in one call, replacing any file with the
					// same name.
					out.write(text.getBytes("UTF-8"));
					out.close();
					result = file.getAbsolutePath();
					what = 1;
				}
			} catch (Exception e) {
				result = e.toString();
			}
			// Message what 1 carries the path or upload result, and what 0 the reason for the
			// failure.
			a.progressHandler.obtainMessage(what, result).sendToTarget();
		}

		/** Every task list (source 1) or expense list (source 2), one after another. */
		String listsText(boolean html) {
			// Source 1 reads task lists through exportTask, any other source here reads through
			// exporter; column 0 of each row is the id passed to toHtml.
			Cursor c = a.sourceIndex == 1
					? a.exportTask.queryLists(DiaryDatabase.defaultSelection, null)
					: a.exporter.queryLists(DiaryDatabase.defaultSelection, null);
			StringBuilder sb = new StringBuilder();
			while (c.moveToNext()) {
				String list = a.sourceIndex == 1 ? a.exportTask.toHtml(a.formatIndex, c.getLong(0))
						: a.exporter.toHtml(a.formatIndex, c.getLong(0));
				// A null list is skipped; lists are separated by a rule in HTML or by a blank line
				// in text.
				if (list != null) sb.append(list).append(html ? "<hr>\n" : "\n\n");
			}
			c.close();
			return sb.toString();
		}
	}

	/** The same export, started by runExportInBackground. */
	static class ExportRunner extends ExportWorker {
		ExportRunner(PrefExport1 a) {
			super(a);
		}
	}
}
