/*
 * Lets the user choose an export format for a set of diary entries and then starts
 * UploaderGDocsService to do the upload. The extras decide which entries: one label, a search
 * selection or all notes. onResume opens the database, reloads the account and format preferences,
 * queries the entries into the cursor, gathers their attachment names and redraws the summary;
 * onPause closes the cursor and then the database. Each change of the format radio group is stored
 * as key_export_gdocs_type. startUploadService maps that choice to format 4 or 1 and forwards the
 * selection extras, so the service can run the same query itself.
 */
package com.britenex.orangediarydemo.mod.googleapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.ListEntry;
import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.LabelManager;
import com.britenex.orangediarydemo.data.MyApp;

import java.util.ArrayList;
import java.util.List;

public class UploaderGDocs extends Activity{
	
	// services
	private SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	private DiaryDatabase dataHelper;
	private EntryStore entryHelper;
	/**
	 * Opened by queryEntries, which closes any earlier cursor first; onPause closes it as well.
	 */
	private Cursor cursor;
	
	// intent extras
	private int exportMode;
	private String selectedLabel;
	private String searchSelection;
	private String[] searchArgs;
	private String searchDesc;
	
	// prefs stuff
	private String userName, password;
	int exportType;
	/**
	 * Used directly as an index into ListEntry.sortOrders.
	 */
	private int sortOrder;
	
	// ui controls
	private TextView accountText, selectionText, attachmentText;
	private Button accountButton, uploadButton, hiddenButton, cancelButton;
	private RadioGroup formatGroup;
	
	// data
	private List imageNames;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			exportMode = bundle.getInt("mSelectedDispMode");
			selectedLabel = bundle.getString("mSelectedLabel");
			searchSelection = bundle.getString("mExtraSearchSelStr");
			searchArgs = bundle.getStringArray("mExtraSearchSelArgs");
			searchDesc = bundle.getString("mExtraSearchSelDesc");
		}//if(bundle...
		// core services
		dataHelper = new DiaryDatabase(this);
		entryHelper = new EntryStore(this, dataHelper);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		initViews();
		accountButton.setOnClickListener(new OnClickListener(){@Override public void onClick(View v){
			Intent optIntent = new Intent(getApplicationContext(), PrefsGoogleAccount.class);
			startActivity(optIntent);
		}});
		formatGroup.setOnCheckedChangeListener(new OnCheckedChangeListener(){@Override public void onCheckedChanged(RadioGroup group, int checkedId){
			// rb_00 stores 0 and any other checked id stores 1; updateSummary then reads the
			// checked button again.
			prefsEditor.putInt("key_export_gdocs_type", checkedId == R.id.rb_00 ? 0 : 1).commit();
			updateSummary();
		}});
		uploadButton.setOnClickListener(new OnClickListener(){@Override public void onClick(View v){
			startUploadService();
		}});
		cancelButton.setOnClickListener(new OnClickListener(){@Override public void onClick(View v){
			finish();
		}});
	}//-----

	@Override
	protected void onResume(){
		// services
		dataHelper.open();
		loadPrefs();
		updateAccount();
		queryEntries();
		collectImageNames();
		updateSummary();
		// Runs after updateSummary. If this changes the checked button, the listener stores the
		// choice and redraws the summary again.
		formatGroup.check(exportType == 0 ? R.id.rb_00 : R.id.rb_01);
		super.onResume();
	}//-----
	
	@Override
	protected void onPause(){
		if(cursor != null){
			// Closed before the database it belongs to.
			cursor.close();
		}//if(...
		dataHelper.close();
		super.onPause();
	}//-----
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}//-----

	/**
	 * collect required prefs data for later operation
	 */
	public void loadPrefs(){
		userName = prefs.getString("google_user", "");
		password = prefs.getString("google_pass", "");
		exportType = prefs.getInt("key_export_gdocs_type", 0);
		sortOrder = prefs.getInt("listentry_sort_order", 0);
	}//-----
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected Dialog onCreateDialog(int id){ return null; }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog){}


	/**
	 * initialize UI controls
	 */
	public void initViews(){
		setContentView(R.layout.view_gdocs_uploader);
		// header area
		final ImageView iconImg = (ImageView) findViewById(R.id.inc001_iv_01);
		final TextView titleText = (TextView) findViewById(R.id.inc001_tv_01);
		iconImg.setImageResource(R.drawable.logo_gdrive);
		titleText.setText("Google drive uploader");
		// body area
		accountButton = (Button) findViewById(R.id.bt_user);
		accountText = (TextView) findViewById(R.id.tv_account);
		selectionText = (TextView) findViewById(R.id.tv_selection);
		formatGroup = (RadioGroup) findViewById(R.id.rg_00);
		attachmentText = (TextView) findViewById(R.id.tv_attachment);
		// bottom area
		uploadButton = (Button) findViewById(R.id.inc202_bt_01);
		hiddenButton = (Button) findViewById(R.id.inc202_bt_02);
		cancelButton = (Button) findViewById(R.id.inc202_bt_03);
		// A placeholder until updateAccount sets the real text in onResume.
		accountButton.setText("???");
		uploadButton.setText("Upload");
		hiddenButton.setVisibility(View.GONE);
		cancelButton.setText(R.string.share_cancel);
	}//-----
	
	/**
	 * database query for export items
	 */
	public void queryEntries(){
		if(cursor != null){
			cursor.close();
		}//if(...
		String[]		columns			= com.britenex.orangediarydemo.data.EntryRecord.COLUMNS;
		// sortOrder indexes sortOrders directly, so the pref must lie within that array's range.
		String			order			= ListEntry.sortOrders[sortOrder];
		switch(exportMode){
		case 0: // selected label
			// In mode 0 selectedLabel must not be null; the default label stands for all notes.
			if(selectedLabel.equals(LabelManager.DEFAULT_LABEL)){ // all notes mode
				cursor = dataHelper.fetchEntries(columns, order);
			}else{
				cursor = dataHelper.queryByLabel(columns, selectedLabel, order);
			}//if(...
			break;
		case 1: // search result
			// The selection and its arguments are passed exactly as the extras gave them.
			cursor = dataHelper.query(columns, searchSelection, searchArgs, order);
			break;
		case 2: // all notes
			cursor = dataHelper.fetchEntries(columns, order);
			break;
		default:
		}//switch(...
	}//-----
	
	/**
	 * collect attached image list
	 */
	public void collectImageNames(){
		imageNames = new ArrayList();
		int cursorSize = cursor.getCount();
		for(int i=0; i<cursorSize; i++){
			cursor.moveToPosition(i);
			String[] projection = {"desc1"};
			// Column 0 of EntryRecord.COLUMNS is read as the entry id for the attachment query.
			long id = cursor.getLong(0);
			String selection = "0,1"; 
			Cursor attCursor = dataHelper.queryAttachments(projection, id, selection, null);
			int attCount = attCursor.getCount();
			for(int j=0; j<attCount; j++){
				attCursor.moveToPosition(j);
				imageNames.add(attCursor.getString(0));
			}//for(...
			// Each attachment cursor is closed before the next entry is read.
			attCursor.close();
		}//for(...
	}//-----
	
	/**
	 * update selection UI
	 */
	public void updateSummary(){
		StringBuilder selBuilder = new StringBuilder();
		// For example, 12 queried entries show "Number of items: 12" followed by any search
		// description.
		selBuilder.append("Number of items: " + cursor.getCount() + "<br>");
		if(searchDesc != null){
			selBuilder.append(searchDesc);
		}//if(searchDesc...
		selectionText.setText(Html.fromHtml(selBuilder.toString()));
		StringBuilder attBuilder = new StringBuilder();
		// Attachment names are listed only for the rb_00 format; the other format exports text
		// only.
		if(formatGroup.getCheckedRadioButtonId() == R.id.rb_00){
			int imageCount = imageNames.size();
			if(imageCount > 0){
				attBuilder.append("Number of images: " + imageNames.size() + "<br>");
				// The photo directory is shown relative to baseDir, and each file is shown without
				// the photo directory.
				attBuilder.append(" " + MyApp.photoDir.replaceAll(MyApp.baseDir, "") + "/...<br>");
				for(int i=0; i<imageCount; i++){
					attBuilder.append(" \u2022 " + ((String) imageNames.get(i)).replaceAll(MyApp.photoDir + "/", "") + "<br>");
				}//for(...
			}else{
				attBuilder.append("No image found.<br>");
			}//if(imageCount...
		}else{
			attBuilder.append("Only the text portion of item is exported<br>");
		}//if(formatGroup...
		attachmentText.setText(Html.fromHtml(attBuilder.toString()));
	}//-----
	
	/**
	 * update account UI
	 */
	public void updateAccount(){
		accountText.setVisibility(View.GONE);
		// Upload is possible only when both user and password are stored.
		if(userName.length() > 0 && password.length() > 0){
			accountButton.setTextColor(Color.rgb(0x22, 0x80, 0x00));
			accountButton.setText(userName);
			accountText.setText(userName);
			uploadButton.setEnabled(true);
		}else{
			accountButton.setTextColor(Color.rgb(0xff, 0x40, 0x40));
			accountButton.setText("No account set");
			accountText.setText("No account set");
			uploadButton.setEnabled(false);
		}//if(...
	}//-----
	
	/**
	 * start database export service
	 */
	public void startUploadService(){
		// rb_00 maps to 4 and the other button to 1, matching the 0 and 1 stored in
		// key_export_gdocs_type.
		int format = 4;
		if(formatGroup.getCheckedRadioButtonId() == R.id.rb_00){
			format = 4;
		}else{
			format = 1;
		}//if(...
		Intent exportIntent = new Intent(this, UploaderGDocsService.class);
		exportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		exportIntent.putExtra("mExtraExportFormat", format);
		exportIntent.putExtra("mSelectedDispMode", exportMode);
		exportIntent.putExtra("mSelectedLabel", selectedLabel);
		exportIntent.putExtra("mExtraSearchSelStr", searchSelection);
		exportIntent.putExtra("mExtraSearchSelArgs", searchArgs);
		exportIntent.putExtra("mExtraSearchSelDesc", searchDesc);
		// startService returns at once; the export goes on in the service even after this activity
		// finishes.
		startService(exportIntent);
		Toast.makeText(this, "Background job started", Toast.LENGTH_SHORT).show();
	}//-----
	
}//class-end
//end-of-file
