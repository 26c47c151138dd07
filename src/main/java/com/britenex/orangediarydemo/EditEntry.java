/*
 * Runs a screen that creates or edits one diary entry. onCreate reads the intent extras and opens
 * the database. It loads the tag list into tagSelection, then either seeds a new EntryRecord with
 * id -1 from the extras and preferences, or reads the stored row and its tags into entry. The
 * entry object and tagSelection are the shared state: the date, time, icon and tag dialogs write
 * into them, and they are built lazily through showDialog and onCreateDialog. saveEntry copies the
 * two text fields into entry, inserts or updates the row, then hands tagSelection to saveTags.
 * onResume reopens the template cursor that onPause closes, and onPause saves when auto-save is
 * on.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.adapter.EntryAdapter;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryRecord;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.IconStore;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.data.TagFilter;
import com.britenex.share.mod.chooser.LabelChooserDialog;
import com.britenex.share.mod.picker.DatePickerDialog;
import com.britenex.share.mod.picker.TimePickerDialog;
import com.britenex.share.mod.theme.ThemeColors;
import com.britenex.share.utils.DateUtils2;

import java.util.Calendar;
import java.util.List;

public class EditEntry extends Activity {

	/** Logging stuff ***/
	private static final String LOG_TAG = "EditEntry";


	/** Constants ***/
	private static final int DIALOG_DATE = 0;
	/**
	 * Ids given to showDialog and removeDialog; onCreateDialog and dismissDialogs switch on them,
	 * so each value must stay distinct.
	 */
	private static final int DIALOG_TIME = 1;
	private static final int DIALOG_ICON = 4;
	private static final int DIALOG_TAG = 2;
	private static final int DIALOG_TEMPLATE = 3;

	/** Usual dependencies ***/
	private DiaryDatabase database;
	private Display display;
	private EntryStore entryStore;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	/**
	 * Template rows for the chooser: opened in onResume, closed in onPause, and read by
	 * createTemplateDialog and TemplateButtonListener.
	 */
	Cursor templateCursor;

	/**
	 * From the auto_save preference (false when unset); when set, onPause saves and initViews
	 * hides the save and cancel buttons.
	 */
	private boolean autoSave;


	/** For creating a new entry **/
	private int quickCreate;
	/**
	 * Launch values, used only when selectedId is -1 to seed a new entry; a zero time, zero marker
	 * id or empty tag leaves the default in place. quickCreate is checked in onResume.
	 */
	private long extraTime;
	private int extraMarkerId;
	private String extraTag;
	/**
	 * Icon index from default_groupid (81 when unset), given to new entries and to the fallback
	 * when the requested row is not found.
	 */
	private int defaultGroupId;

	private Button tagButton;
	private EditText titleEdit;
	private EditText bodyEdit;
	private Button dateButton;
	private Button timeButton;
	ImageView starIcon;

	private Button saveButton;
	private Button templateButton;
	private Button cancelButton;
	private LinearLayout saveCancelLayout;


	public static final String[] LABELS = new String[]{"Tag", "Image marker", "Date & Time"};
	public static final int LABEL_COUNT = LABELS.length;
	String markerLinkLabel; //User preference
	public static final String CAMERA_DIR = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";


	/**
	 * Holds the tag names and a parallel checked array; the tag dialog edits that array in place
	 * and saveEntry passes the whole object to saveTags.
	 */
	TagFilter tagSelection;
	IconStore iconSet;
	/**
	 * The entry being edited; an id of -1 means it has not been inserted yet.
	 */
	EntryRecord entry;
	private long selectedId;



	/**
	 * Removing a managed dialog makes the next showDialog build it again through onCreateDialog
	 * instead of reusing a stale instance; onPause and onConfigurationChanged rely on this.
	 */
	public void dismissDialogs() {
		removeDialog(DIALOG_DATE);
		removeDialog(DIALOG_TIME);
		removeDialog(DIALOG_ICON);
		removeDialog(DIALOG_TAG);
		removeDialog(DIALOG_TEMPLATE);
	}



	/****************************************************************************************************
	 *    LIFECYCLE
	 */


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initViews calls setContentView, or the window feature request is
		// rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(MyApp.debug) Log.e(LOG_TAG, "onCreate");

		// Read parameters
		Bundle extras = getIntent().getExtras();
		// Without extras every launch field keeps its Java default, e.g. selectedId 0 and extraTag
		// null.
		if(extras != null)
		{
			selectedId = extras.getLong("mSelectedId");
			quickCreate = extras.getInt("mQuickCreate");
			extraTime = extras.getLong("mExtraTime");
			extraMarkerId = extras.getInt("mExtraMarkerid");
			extraTag = extras.getString("mSelectedLabel");
		}
		if(MyApp.debug) Log.e(LOG_TAG, "mSelectedId:" + selectedId +
				", mExtraTag:" + extraTag);


		// Usual dependencies
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The helper is created here, but onCreate opens it only after the views and listeners are
		// set up; onDestroy closes it.
		database = new DiaryDatabase(this);
		entryStore = new EntryStore(this, database);
		tagSelection = new TagFilter();
		iconSet = new IconStore(this);

		// Load preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		autoSave = prefs.getBoolean("auto_save", false);
		defaultGroupId = prefs.getInt("default_groupid", 81);

		markerLinkLabel = prefs.getString("marker_link_to_label", "0");


		// Initialize Views
		initViews();

		// Register listeners etc
		dateButton.setOnClickListener(new DateButtonListener(this));
		// Registered after initViews because the buttons are looked up there; each listener keeps
		// a reference to this activity.
		timeButton.setOnClickListener(new TimeButtonListener(this));
		tagButton.setOnClickListener(new TagButtonListener(this));
		templateButton.setOnClickListener(new TemplateButtonListener(this));
		starIcon.setOnClickListener(new StarIconListener(this));
		saveButton.setOnClickListener(new SaveButtonListener(this));
		cancelButton.setOnClickListener(new CancelButtonListener(this));



		// Open database and do other stuff
		database.open();

		// Load all tags
		Cursor tagCursor = database.queryAllTags();
		// The tag cursor is read once into tagSelection and closed straight away; only
		// tagSelection is used afterwards.
		tagSelection.loadFromCursor(tagCursor, 0, 1);
		tagCursor.close();


		entry = new EntryRecord();
		// New entry: the icon starts at defaultGroupId and each extra overrides only when positive
		// or non-empty. Example: extraMarkerId 0 keeps defaultGroupId, extraMarkerId 5 sets icon
		// 5.
		if(selectedId == -1) {
			entry.id = -1;
			entry.icon = defaultGroupId;

			// Handle extra values
			if(extraTime > 0)
				entry.time = extraTime;
			if(extraMarkerId > 0)
				entry.icon = extraMarkerId;
			if(extraTag != null && extraTag.length() > 0)
				entry.tags.add(extraTag);
		} else {
			// Load selected entry
			String[] columns = EntryRecord.COLUMNS;
			// The cursor is closed on both branches below, whether or not a row came back.
			Cursor data = database.fetchEntry(columns, selectedId);

			if(data.moveToFirst()) {
				entry.readCursor(data);
				entry.tags = entryStore.loadTags(selectedId);

				data.close();
			} else {
				// Is this possible at all?
				data.close();

				// No row for the id: the user is told and the icon falls back to defaultGroupId;
				// the other fields keep EntryRecord's starting values.
				Toast.makeText(this, R.string.noteedit_no_requested_note, Toast.LENGTH_LONG).show();
				entry.icon = defaultGroupId;
			}
		}

		// Ticks the entry's tags before any tag dialog or the tag button reads tagSelection.
		tagSelection.setSelected(entry.tags);
		titleEdit.setText(entry.title);
		bodyEdit.setText(entry.body);
		if(MyApp.SHOW_STAR_ICON) {
			starIcon.setVisibility(View.VISIBLE);
			// entry.icon is used directly as an index into IconStore.ICONS, so it must lie within
			// that array.
			starIcon.setImageResource(IconStore.ICONS[entry.icon]);
		} else {
			starIcon.setVisibility(View.GONE);
		}
	}








	protected void onResume() {
		if(MyApp.debug) Log.e(LOG_TAG, "onResume");
		hookBeforeResume();

		// Reopened on every resume because onPause closes it.
		templateCursor = entryStore.getTemplates();

		// Update icon
		if(MyApp.SHOW_STAR_ICON) {
			starIcon.setVisibility(View.VISIBLE);
			starIcon.setImageResource(IconStore.ICONS[entry.icon]);
		} else {
			starIcon.setVisibility(View.GONE);
		}

		// Update buttons
		updateDateTimeButtons();
		updateTagButton();

		// Quick create with a template: open the template chooser
		if(quickCreate == 11) {
			// An empty template set gets a toast instead of an empty chooser.
			if(templateCursor.getCount() == 0) {
				String noteToUser =
					"No template found\n" +
					"Please create one in \"Template\" section in \"Settings\" and try again";

				Toast.makeText(this, noteToUser, Toast.LENGTH_LONG).show();
			} else {
				showDialog(DIALOG_TEMPLATE);
			}
			// Asked once: a later resume neither reopens the chooser nor repeats the toast.
			quickCreate = 0;
		}

		super.onResume();
	}








	protected void onPause() {
		if(MyApp.debug) Log.e(LOG_TAG, "onPause");

		// Dialogs are dropped before pausing so they are rebuilt on return; the template dialog
		// holds the cursor that is closed just below.
		dismissDialogs();

		// Should we save the entry?
		if(autoSave)
			saveEntry();

		// Closing here and reopening in onResume means no template cursor stays open while the
		// screen is paused.
		if(templateCursor != null)
			templateCursor.close();

		super.onPause();
	}






	protected void onDestroy() {
		if(MyApp.debug) Log.e(LOG_TAG, "onDestroy");
		// Pairs with database.open in onCreate.
		database.close();

		super.onDestroy();
	}








	/**
	 * Hook run at the start of onResume().
	 */
	public void hookBeforeResume() {}








	public Object onRetainNonConfigurationInstance() {
		if(MyApp.debug) Log.e(LOG_TAG, "onRetainNonConfigurationInstance");

		// Nothing is carried across a recreate through this call.
		return null;
	}





	/**
	 * Only the view state is stored, through super, so typed text outlives a recreate.
	 */
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		if(MyApp.debug) Log.e(LOG_TAG, "onSaveInstanceState");
	}



	public void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		if(MyApp.debug) Log.e(LOG_TAG, "onRestoreInstanceState");
	}







	/**
	 * The date and time text is refreshed, then the dialogs are dropped so they are rebuilt for
	 * the new configuration.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if(MyApp.debug) Log.e(LOG_TAG, "onConfigurationChanged");

		// UI elements that could be affected by the change of configuration
		updateDateTimeButtons();


		/*
		 * Re-create dialogs
		 */
		dismissDialogs();

		super.onConfigurationChanged(newConfig);
	}






	/****************************************************************************************************
	 *    MENU OPTIONS
	 */


	/*
	 * Main menu
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}




	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);


		return true;
	}




	public boolean onOptionsItemSelected(MenuItem item) {
		// Reports every item as handled without acting on it.
		return true;
	}







	public boolean onContextItemSelected(MenuItem item) {

		return true;
	}







	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}















	/****************************************************************************************************
	 *    DIALOG RELATED
	 */



	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id until removeDialog clears it; an unknown id yields
		// null.
		if(MyApp.debug) Log.e(LOG_TAG, "onCreateDialog");

		Dialog dialog = null;

		switch (id) {
			case DIALOG_DATE:
				dialog = createDateDialog();
				break;

			case DIALOG_TIME:
				dialog = createTimeDialog();
				break;

			case DIALOG_TAG:
				dialog = createTagDialog();
				break;

			case DIALOG_TEMPLATE:
				dialog = createTemplateDialog();
				break;

			case DIALOG_ICON:
				dialog = createIconDialog();
				break;

			default:
				break;
		}

		return dialog;
	}












	/**
	 * Runs before each show of a dialog, so the date and time pickers start at entry.time even
	 * though they are built with placeholder values.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		Calendar calendar = Calendar.getInstance();

		if(MyApp.debug) Log.e(LOG_TAG, "onPrepareDialog");

		switch (id) {
			case DIALOG_DATE:
				calendar.setTimeInMillis(entry.time);
				((DatePickerDialog) dialog).setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				break;

			case DIALOG_TIME:
				calendar.setTimeInMillis(entry.time);
				((TimePickerDialog) dialog).setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
				break;

			default:
				break;
		}
	}




	public Dialog createTemplateDialog() {
		// The adapter reads the templateCursor that is open when the dialog is built; a row click
		// passes its row id to loadEntry through TemplateItemClickListener.
		ListAdapter templateAdapter = new EntryAdapter(this, R.layout.list_note_detail, templateCursor, 1);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.diag_lv, null);
		ListView templateList = (ListView) view.findViewById(R.id.lv_01);

		templateList.setAdapter(templateAdapter);
		templateList.setBackgroundColor(Color.BLACK);
		templateList.setOnItemClickListener(new TemplateItemClickListener(this));

		return new AlertDialog.Builder(this)
		.setTitle(R.string.share_template)
		.setView(view)
		.setNegativeButton(R.string.share_close, null).create();
	}



	/**
	 * Return the icon chooser dialog with the entry's current icon selected
	 */
	public AlertDialog createIconDialog() {
		int[] groupIcons = IconStore.ICONS;
		String[] groupLabels = iconSet.iconNames;
		List groupIds = iconSet.availableIcons;

		// Passed as the preselected id; StarIconListener rebuilds this dialog on each tap, so
		// later icon changes show up here.
		int id = entry.icon;
		String title = getString(R.string.share_icons);
		return new LabelChooserDialog(this, title, groupIcons, groupLabels, groupIds, id,
				new IconChooserListener(this));
	}






	/**
	 * onPrepareDialog replaces these values with entry.time before each show.
	 */
	public DatePickerDialog createDateDialog() {
		// Construct it with placeholder defaults
		return new DatePickerDialog(this, new DateSetListener(this), 1999, 2, 28);
	}






	public TimePickerDialog createTimeDialog() {
		// timeFormat 1 gives a 24-hour picker; any other value gives a 12-hour one.
		boolean is24h = (MyApp.timeFormat == 1);

		// Construct with placeholder defaults
		return new TimePickerDialog(this, new TimeSetListener(this), 11, 59, is24h);
	}






	/**
	 * TagChoiceListener writes each toggle back into the same tagSelection.checked array;
	 * TagButtonListener rebuilds this dialog before each show.
	 */
	public AlertDialog createTagDialog() {
		return new AlertDialog.Builder(this)
		.setTitle(R.string.share_tag)
		.setMultiChoiceItems(tagSelection.names, tagSelection.checked, new TagChoiceListener(this))
		.setNegativeButton(R.string.share_close, null)
		.create();
	}






	/****************************************************************************************************
	 *    DATA MANIPULATION
	 */











	/**
	 * Updates or creates an entry in the database
	 */
	public void saveEntry()
	{
		// Only the text fields are copied here; time and icon are already kept in entry by their
		// listeners, and tags stay in tagSelection.
		entry.title = titleEdit.getText().toString();
		entry.body = bodyEdit.getText().toString();


		// A negative id means not yet inserted. After a successful insert the new row id is kept,
		// so a later save, such as an auto-save on pause, updates the row instead of inserting
		// again.
		if (entry.id < 0) {
			// Add the new entry, return row ID
			long rowId = entryStore.insert(entry);

			// Tag links need the row id, so they are written only after the insert succeeds.
			if(rowId > 0) {
				entry.id = rowId;

				// Add tag references
				entryStore.saveTags(tagSelection, entry.id);


				// Success toasts show only with auto-save on; without it the save button closes
				// the screen instead.
				if(autoSave)
					Toast.makeText(this, R.string.noteedit_entry_created, Toast.LENGTH_SHORT).show();

			} else {
				Toast.makeText(this, R.string.noteedit_note_save_fail, Toast.LENGTH_SHORT).show();
			}
		} else {
			// Update the existing entry
			int rowsUpdated = entryStore.update(entry);

			// Tags are rewritten only when the entry row was updated; a zero count shows the
			// failure toast and leaves the tags alone.
			if (rowsUpdated > 0) {
				// Update tag references
				entryStore.saveTags(tagSelection, entry.id);
				
				if(autoSave)
					Toast.makeText(this, R.string.noteedit_entry_saved, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.noteedit_note_save_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}














	/**
	 * Fills all the input fields from the data in the database with some ID
	 * @param entryId - the entry ID of the data to be filled
	 */
	public void loadEntry(long entryId)
	{
		// Applies a stored template over the editor. Only a non-negative icon, a non-empty tag
		// list, and a non-empty title or body overwrite the current values, so blank template
		// fields keep what is already there. The entry's id and time are never taken from the
		// template.
		EntryRecord source;
		String[] columns = EntryRecord.COLUMNS;
		Cursor cursor = database.fetchEntry(columns, entryId);

		if(cursor.moveToFirst()) {
			source = new EntryRecord();

			source.readCursor(cursor);
			// Tags are looked up by the id read back from the row.
			source.tags = entryStore.loadTags(source.id);

			// Do we have an updated icon?
			if(source.icon >= 0) {
				entry.icon = source.icon;

				if(MyApp.SHOW_STAR_ICON) {
					starIcon.setVisibility(View.VISIBLE);
					starIcon.setImageResource(IconStore.ICONS[entry.icon]);
				} else {
					starIcon.setVisibility(View.GONE);
				}
			}


			if(source.tags != null && source.tags.size() > 0) {
				// Replaces the tag list, re-ticks tagSelection and refreshes the button; a
				// template without tags leaves the current choice untouched.
				entry.tags = source.tags;
				tagSelection.setSelected(entry.tags);
				updateTagButton();
			}

			if(source.title != null && source.title.length() > 0) {
				entry.title = source.title;
				titleEdit.setText(entry.title);
			}

			if(source.body != null && source.body.length() > 0) {
				entry.body = source.body;
				bodyEdit.setText(entry.body);
			}
		}

		// Closed whether or not a row was found.
		cursor.close();
	}






	/*
	 * Updates the date and time buttons with the new date and time
	 */
	public void updateDateTimeButtons()
	{

		// The date text is the date in MyApp.dateFormat, then a space, then entry.time formatted
		// with pattern E.
		String newDate = DateUtils2.formatDate(MyApp.dateFormat, entry.time) + " " +
		DateUtils2.formatWithPattern(this, "E", entry.time);
		String newTime = DateUtils2.formatTime(MyApp.timeFormat, entry.time, "h:mm");


		dateButton.setText(newDate);
		timeButton.setText(newTime);
	}









	/*
	 * Updates the tag button with the new tags
	 */
	public void updateTagButton()
	{
		// The summary is built from the current ticks in tagSelection.
		String tagSummary = tagSelection.getSummary();

		tagButton.setText(tagSummary);
	}





	/****************************************************************************************************
	 *    VIEW INITIALIZATION
	 */



	public void initViews() 
	{
		// Must follow requestWindowFeature in onCreate; every findViewById below depends on this
		// layout.
		setContentView(R.layout.edit_note1);
	
		// setupHeader looks up header views, so it needs the layout set just above.
		setupHeader();

		/* Find widgets */
		dateButton = (Button) findViewById(R.id.bt_date);
		timeButton = (Button) findViewById(R.id.bt_time);
		tagButton = (Button) findViewById(R.id.bt_tag);
		starIcon = (ImageView) findViewById(R.id.iv_star);
		titleEdit = (EditText) findViewById(R.id.et_title);
		bodyEdit = (EditText) findViewById(R.id.et_body01);
		saveCancelLayout = (LinearLayout) findViewById(R.id.ll_save_cancel);

		// Save/template/cancel buttons are sub-widgets
		saveButton = (Button) saveCancelLayout.findViewById(R.id.inc202_bt_01);
		// These three buttons are looked up inside saveCancelLayout rather than in the whole
		// window.
		templateButton = (Button) saveCancelLayout.findViewById(R.id.inc202_bt_02);
		cancelButton = (Button) saveCancelLayout.findViewById(R.id.inc202_bt_03);


		// Set labels
		saveButton.setText(R.string.share_save);
		templateButton.setText(R.string.share_template);
		cancelButton.setText(R.string.share_cancel);



		// Hide/show stuff
		if(autoSave) {
			// INVISIBLE keeps the space the buttons take up; with auto-save, leaving the screen
			// saves through onPause. The template button stays usable.
			saveButton.setVisibility(View.INVISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
		}
	}








	public void setupHeader()
	{
		LinearLayout headerLayout = (LinearLayout) findViewById(R.id.ll_00);
		LinearLayout labelLayout = (LinearLayout) findViewById(R.id.ll_01);
		TextView header = (TextView) findViewById(R.id.inc003_tv_header);
		TextView label = (TextView) findViewById(R.id.inc003_tv_label);


		// Uses the MyApp.themeIndex row of the palette: column 0 for the header background and
		// column 8 for its text.
		headerLayout.setBackgroundColor(ThemeColors.colors[MyApp.themeIndex][0]);
		// Header backgrounds are indexed by the same MyApp.themeIndex as the color palette.
		labelLayout.setBackgroundResource(ThemeColors.headerBackgrounds[MyApp.themeIndex]);
		header.setTextColor(ThemeColors.colors[MyApp.themeIndex][8]);

		String titleString = "Entry editor";

		header.setText(titleString);
		label.setVisibility(View.GONE);
	}

	// ----- nested classes -----

	static class DateButtonListener implements View.OnClickListener {
		/**
		 * The listeners are static nested classes that hold the activity explicitly and call back
		 * into it.
		 */
		final EditEntry a;

		DateButtonListener(EditEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Not removed first: the date dialog is reused, and onPrepareDialog resets it to
			// entry.time.
			a.showDialog(DIALOG_DATE);
		}
	}

	static class TimeButtonListener implements View.OnClickListener {
		final EditEntry a;

		TimeButtonListener(EditEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.showDialog(DIALOG_TIME);
		}
	}

	static class TagButtonListener implements View.OnClickListener {
		final EditEntry a;

		TagButtonListener(EditEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Rebuilt so that it shows the checked state after a template was applied.
			a.removeDialog(DIALOG_TAG);
			a.showDialog(DIALOG_TAG);
		}
	}

	static class TemplateButtonListener implements View.OnClickListener {
		final EditEntry a;

		TemplateButtonListener(EditEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Checks for null as well, since the cursor exists only after the first onResume.
			if (a.templateCursor == null || a.templateCursor.getCount() == 0)
				Toast.makeText(a, "No template found\n"
						+ "Please create one in \"Template\" section in \"Settings\" and try again",
						Toast.LENGTH_LONG).show();
			else
				a.showDialog(DIALOG_TEMPLATE);
		}
	}

	static class StarIconListener implements View.OnClickListener {
		final EditEntry a;

		StarIconListener(EditEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Rebuilt so the chooser preselects the current entry.icon.
			a.removeDialog(DIALOG_ICON);
			a.showDialog(DIALOG_ICON);
		}
	}

	/** Saves, hands the entry id back to the caller (ViewEntry reads mSelectedId) and closes. */
	static class SaveButtonListener implements View.OnClickListener {
		final EditEntry a;

		SaveButtonListener(EditEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.saveEntry();
			// A failed insert keeps id -1, so the screen stays open with the failure toast.
			if (a.entry.id > 0) {
				Intent r = new Intent();
				r.putExtra("mSelectedId", a.entry.id);
				a.setResult(Activity.RESULT_OK, r);
				a.finish();
			}
		}
	}

	static class CancelButtonListener implements View.OnClickListener {
		final EditEntry a;

		CancelButtonListener(EditEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Nothing is saved here; the typed text is discarded unless onPause auto-saves it.
			a.setResult(Activity.RESULT_CANCELED);
			a.finish();
		}
	}

	/** Applies the chosen template; the id is the template's row id. */
	static class TemplateItemClickListener implements AdapterView.OnItemClickListener {
		final EditEntry a;

		TemplateItemClickListener(EditEntry a) {
			this.a = a;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			a.loadEntry(id);
			// Done with the template mode, so a later onResume does not reopen the chooser.
			a.quickCreate = 0;
			// Dropped so the next template chooser is built again from the cursor that is current
			// then.
			a.removeDialog(DIALOG_TEMPLATE);
		}
	}

	static class IconChooserListener implements LabelChooserDialog.Callback {
		final EditEntry a;

		IconChooserListener(EditEntry a) {
			this.a = a;
		}

		public void itemSelected(int iconId) {
			// The chosen id becomes an index into IconStore.ICONS here and in every later icon
			// display.
			a.entry.icon = iconId;
			if (MyApp.SHOW_STAR_ICON)
				a.starIcon.setImageResource(IconStore.ICONS[a.entry.icon]);
			a.removeDialog(DIALOG_ICON);
		}

		public void cancel() {
			a.removeDialog(DIALOG_ICON);
		}
	}

	static class DateSetListener implements DatePickerDialog.OnDateSetListener {
		final EditEntry a;

		DateSetListener(EditEntry a) {
			this.a = a;
		}

		public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
			// Starts from the current entry time so that only year, month and day change. Example:
			// an entry at 14:30 moved to another day stays at 14:30.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(a.entry.time);
			c.set(year, monthOfYear, dayOfMonth);
			a.entry.time = c.getTimeInMillis();
			a.updateDateTimeButtons();
		}
	}

	static class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
		final EditEntry a;

		TimeSetListener(EditEntry a) {
			this.a = a;
		}

		public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute) {
			// Only hour and minute are replaced; the date, seconds and milliseconds keep their
			// previous values.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(a.entry.time);
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			a.entry.time = c.getTimeInMillis();
			a.updateDateTimeButtons();
		}
	}

	/** The tick is kept in tagSelection; saveEntry writes it with the entry. */
	static class TagChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
		final EditEntry a;

		TagChoiceListener(EditEntry a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			// which is the item position, matching the order of tagSelection.names and checked.
			a.tagSelection.checked[which] = isChecked;
			a.updateTagButton();
		}
	}
}
