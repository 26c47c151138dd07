/*
 * Edits the main list's filter: display type 0 (the labels list) or 1 (entries limited by period,
 * count and tags), stored as four shared preferences. onResume reloads the saved values and all
 * tags from the database and sets the radio buttons, number fields and tag button from them. The
 * radio group enables or disables the limit fields, the number fields are checked when they lose
 * focus, and the tag dialog changes a TagFilter held in memory. Save copies the views into the
 * fields, commits them and closes; Cancel closes without writing.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.TagFilter;

public class PrefFilter extends Activity {
	
	/**
	 * One editor for the life of the activity; savePreferences commits through it.
	 */
	private SharedPreferences.Editor prefsEditor;
	private SharedPreferences prefs;
	
	private DiaryDatabase database;
	/**
	 * Refilled from the database on every resume and shared with the tag dialog, whose names and
	 * checked arrays come from it.
	 */
	TagFilter tagFilter; // cached tag list

	/**
	 * Working copies of the four preferences, reloaded in onResume and written by savePreferences.
	 */
	private int displayType;
	int displayPeriod;
	int displayCount;
	private String displayTags;
	
	// views
	private TextView titleText;
	
	private RadioGroup displayTypeGroup;
	private RadioButton showAllRadio;
	private RadioButton limitedRadio;
	EditText periodEdit;
	EditText countEdit;
	Button tagButton;

	private Button saveButton;
	private Button hiddenButton;
	private Button cancelButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		
		database = new DiaryDatabase(this);
		// Starts empty; its tags are loaded in onResume, once the database is open.
		tagFilter = new TagFilter();
		
		// The views must exist before the listeners below are attached to them.
		initViews();
		
		displayTypeGroup.setOnCheckedChangeListener(new DisplayTypeListener(this));
		periodEdit.setOnFocusChangeListener(new PeriodFocusListener(this));
		countEdit.setOnFocusChangeListener(new CountFocusListener(this));
		tagButton.setOnClickListener(new TagButtonListener(this));
		
		saveButton.setOnClickListener(new FilterSaveListener(this));
		cancelButton.setOnClickListener(new FilterCancelListener(this));
		
	}
	
	@Override
	protected void onResume() {		
		database.open();
		
		// Reloaded on every resume, so values typed but not saved are replaced by the saved ones
		// when the activity comes back.
		loadPreferences();
		
		Cursor cursor = database.queryAllTags();
		// Columns 0 and 1 of the tag query feed the filter; the cursor is closed right after,
		// since the filter keeps its own copy.
		tagFilter.loadFromCursor(cursor, 0, 1);
		cursor.close();
		
		// Marks the saved tags as checked, and the button shows the selection as text.
		tagFilter.setSelection(displayTags);
		tagButton.setText(tagFilter.getSelection());
		
		// Type 0 (the labels list) disables the limit fields; type 1 (entries) enables them.
		showAllRadio.setChecked(displayType == 0);
		limitedRadio.setChecked(displayType == 1);
		
		if (displayType == 0) {
			periodEdit.setEnabled(false);
			countEdit.setEnabled(false);
			tagButton.setEnabled(false);
		} else {
			periodEdit.setEnabled(true);
			countEdit.setEnabled(true);
			tagButton.setEnabled(true);
		}
		
		// Ints shown as text; readNumber and savePreferences parse them back.
		periodEdit.setText(displayPeriod + "");
		countEdit.setText(displayCount + "");
		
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
	
	//---------------------------
	// preferences methods
	//---------------------------
	
	public void loadPreferences() {
		// Defaults when nothing is saved: type 1, period 6, count 999, no tags.
		displayType = prefs.getInt("main_display_type", 1);
		displayPeriod = prefs.getInt("main_display_period", 6);
		displayCount = prefs.getInt("main_display_count", 999);
		displayTags = prefs.getString("main_display_tags", "");
	}
	
	//---------------------------
	// Activity methods
	//---------------------------
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	//---------------------------
	// dialog methods
	//---------------------------
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0, the tag dialog, exists; any other id returns null.
		Dialog dialog = null;
		
		switch (id) {
		case 0:
			dialog = createTagDialog();
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	}
	
	/**
	 * Built from the filter's arrays as they are now; TagButtonListener removes the old dialog
	 * first so a fresh one picks up the tags reloaded in onResume.
	 */
	public AlertDialog createTagDialog() {
		
		return new AlertDialog.Builder(PrefFilter.this)
		.setTitle(R.string.share_tag)
		.setMultiChoiceItems(tagFilter.names, tagFilter.checked, new TagChoiceListener(this))
		.setNegativeButton(R.string.share_close, null)
		.create();
	}

	//---------------------------
	// UI methods
	//---------------------------
	
	public void initViews() {
		
		setContentView(R.layout.pref_filter);
		
		titleText = (TextView) findViewById(R.id.tv_title);
		displayTypeGroup = (RadioGroup) findViewById(R.id.rg_01);
		showAllRadio = (RadioButton) findViewById(R.id.rb_01);
		limitedRadio = (RadioButton) findViewById(R.id.rb_02);
		periodEdit = (EditText) findViewById(R.id.et_from);
		countEdit = (EditText) findViewById(R.id.et_count);
		tagButton = (Button) findViewById(R.id.bt_tag);
		saveButton = (Button) findViewById(R.id.inc202_bt_01);
		hiddenButton = (Button) findViewById(R.id.inc202_bt_02);
		cancelButton = (Button) findViewById(R.id.inc202_bt_03);
		
		ImageView iconView = (ImageView) findViewById(R.id.inc001_iv_01);
		TextView titleView = (TextView) findViewById(R.id.inc001_tv_01);

		iconView.setImageResource(R.drawable.ic_menud_filter);
		titleView.setText(R.string.preffilter_title);
		saveButton.setText(R.string.share_save);
		// The middle button of the shared bar is not used in this screen.
		hiddenButton.setVisibility(View.GONE);
		cancelButton.setText(R.string.share_cancel);
		
	}

	//---------------------------
	// business methods
	//---------------------------
	
	public void savePreferences() {

		// The first radio button means type 0, anything else type 1.
		displayType = showAllRadio.isChecked() ? 0 : 1;
		
		String periodString = periodEdit.getText().toString();
		String countString = countEdit.getText().toString();
		
		// Both numbers are parsed in one try: if the period fails, neither changes; if only the
		// count fails, the period is kept. E.g. period "12" and count "abc" store 12 and the
		// previous count.
		try {
			displayPeriod = Integer.parseInt(periodString);
			displayCount = Integer.parseInt(countString);
		} catch (Exception e) {
			// keep the previous values on invalid input
		}
		
		// Read from the filter, so the tags ticked in the dialog are saved even if the button text
		// was not refreshed.
		displayTags = tagFilter.getSelection();
		
		prefsEditor.putInt("main_display_type", displayType);
		prefsEditor.putInt("main_display_period", displayPeriod);
		prefsEditor.putInt("main_display_count", displayCount);
		prefsEditor.putString("main_display_tags", displayTags);
		
		// Committed before finish, so the main list can read the new values once it resumes.
		prefsEditor.commit();
	}
	
	//---------------------------
	// listeners
	//---------------------------
	
	/** Labels (rb_01) disables the limit fields; entries (rb_02) enables them. */
	static class DisplayTypeListener implements RadioGroup.OnCheckedChangeListener {
		final PrefFilter activity;
		DisplayTypeListener(PrefFilter activity) { this.activity = activity; }
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any id other than the first radio button counts as the limited view.
			boolean limited = checkedId != R.id.rb_01;
			activity.periodEdit.setEnabled(limited);
			activity.countEdit.setEnabled(limited);
			activity.tagButton.setEnabled(limited);
		}
	}
	
	/** On leaving a number box: its number, or the previous one put back when it holds none. */
	static int readNumber(EditText edit, int previous) {
		// Empty or non-numeric text, or a number too large for an int, puts the previous value
		// back in the box and keeps it. E.g. clearing a box that held 6 shows 6 again.
		try {
			return Integer.parseInt(edit.getText().toString());
		} catch (NumberFormatException e) {
			edit.setText(previous + "");
			return previous;
		}
	}
	
	static class PeriodFocusListener implements View.OnFocusChangeListener {
		final PrefFilter activity;
		PeriodFocusListener(PrefFilter activity) { this.activity = activity; }
		public void onFocusChange(View v, boolean hasFocus) {
			// Only on losing focus, so a number is checked once the user leaves the box, not while
			// typing.
			if (!hasFocus) activity.displayPeriod = readNumber(activity.periodEdit, activity.displayPeriod);
		}
	}
	
	static class CountFocusListener implements View.OnFocusChangeListener {
		final PrefFilter activity;
		CountFocusListener(PrefFilter activity) { this.activity = activity; }
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) activity.displayCount = readNumber(activity.countEdit, activity.displayCount);
		}
	}
	
	/** The tag dialog is rebuilt each time, since onResume reloads the tag arrays. */
	static class TagButtonListener implements View.OnClickListener {
		final PrefFilter activity;
		TagButtonListener(PrefFilter activity) { this.activity = activity; }
		public void onClick(View v) {
			// Removing first forces onCreateDialog to run again, so the dialog always lists the
			// current tags.
			activity.removeDialog(0);
			activity.showDialog(0);
		}
	}
	
	static class FilterSaveListener implements View.OnClickListener {
		final PrefFilter activity;
		FilterSaveListener(PrefFilter activity) { this.activity = activity; }
		public void onClick(View v) {
			// Saves before finishing, so the values reach the preferences.
			activity.savePreferences();
			activity.finish();
		}
	}
	
	static class FilterCancelListener implements View.OnClickListener {
		final PrefFilter activity;
		FilterCancelListener(PrefFilter activity) { this.activity = activity; }
		public void onClick(View v) {
			activity.finish();
		}
	}
	
	static class TagChoiceListener implements android.content.DialogInterface.OnMultiChoiceClickListener {
		final PrefFilter activity;
		TagChoiceListener(PrefFilter activity) { this.activity = activity; }
		public void onClick(android.content.DialogInterface dialog, int which, boolean isChecked) {
			// The button text follows each tick at once.
			activity.tagFilter.setChecked(which, isChecked);
			activity.tagButton.setText(activity.tagFilter.getSelection());
		}
	}
	
}
