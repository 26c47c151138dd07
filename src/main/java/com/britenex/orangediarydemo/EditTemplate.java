/*
 * Runs a screen that creates, edits or deletes one entry template: a title, a body, an icon index
 * and a set of tags. onCreate reads mSelectedId and loads the tag list into tagSelection. For a
 * positive id it fills the fields from the stored row, while -1 starts a blank template with no
 * icon. groupId and tagSelection hold the icon and tag ticks, which the icon and tag dialogs
 * change. saveTemplate reads them, together with the two text fields, to insert or update the row
 * and then rewrite its tags. Nothing is written on pause; only the save and delete buttons change
 * stored data.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.IconStore;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.data.TagFilter;
import com.britenex.share.mod.chooser.LabelChooserDialog;

import java.util.ArrayList;
import java.util.List;

public class EditTemplate extends Activity {

	private static final String LOG_TAG = "EditTemplate";




	
	private TextView headerText;
	private Button cancelButton;
	private Button saveButton;
	private Button deleteButton;

	Button tagButton;
	private ImageView starIcon;
	private EditText titleEdit;
	private EditText bodyEdit;

	/**
	 * Tag list read from storage for an existing template; used only to tick tagSelection.
	 */
	private List tags = new ArrayList();


	EntryStore entryStore;
	TagFilter tagSelection;
	IconStore iconSet;
	



	// Dependencies
	private DiaryDatabase database;
	private SharedPreferences prefs;

	// State variables
	private long selectedId;
	/**
	 * Starts as the launch id; saveTemplate replaces it with the new row id after an insert, while
	 * selectedId keeps the launch value for the header.
	 */
	long entryId;
	private String titleText, bodyText;
	/**
	 * -1 means no icon; any other value is an index into IconStore.ICONS.
	 */
	int groupId;
	private int defaultGroupId;


	/**
	 * Ids for showDialog and removeDialog, switched on in onCreateDialog; each must stay distinct.
	 */
	private static final int DIALOG_ICON = 0;
	private static final int DIALOG_TAG = 1;
	private static final int DIALOG_DELETE = 2;
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView in initViews.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(MyApp.debug) Log.e(LOG_TAG, "onCreate");

		Bundle extras = getIntent().getExtras();

		// Without extras, selectedId stays 0. That matches neither branch below, so the title
		// and body stay null and groupId stays 0.
		if(extras != null) {
			selectedId = extras.getLong("mSelectedId");
		}
		entryId = selectedId;
		if(MyApp.debug) Log.e(LOG_TAG, "Extras: mExtraEntryId:" + entryId);


		// Usual dependencies
		database = new DiaryDatabase(this);
		entryStore = new EntryStore(this, database);
		tagSelection = new TagFilter();
		iconSet = new IconStore(this);

		// Load preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Used only when a positive id finds no row.
		defaultGroupId = prefs.getInt("default_groupid", 81);

		// initViews reads selectedId to choose the header text and hide the delete button, so it
		// must run after the extras are read.
		initViews();


		/* Register listeners */
		tagButton.setOnClickListener(new TemplateTagButtonListener(this));
		starIcon.setOnClickListener(new TemplateStarIconListener(this));
		saveButton.setOnClickListener(new TemplateSaveButtonListener(this));
		deleteButton.setOnClickListener(new DeleteButtonListener(this));
		cancelButton.setOnClickListener(new TemplateCancelButtonListener(this));

		// Open the database
		database.open();

		// Load all tags
		Cursor tagCursor = database.queryAllTags();
		tagSelection.loadFromCursor(tagCursor, 0, 1);
		tagCursor.close();


		// Read by position below: 0 title, 1 body and 3 groupid.
		String[] columns = new String[] {"title", "body", "created", "groupid"};
		// -1 is a new template: empty text and no icon.
		if(entryId == -1) {
			titleText = "";
			bodyText = "";
			groupId = -1;
		}
		else if(entryId > 0) {
			Cursor cursor = database.fetchEntry(columns, entryId);

			if(cursor.moveToFirst()) {
				titleText = cursor.getString(0);
				bodyText = cursor.getString(1);
				groupId = cursor.getInt(3);
				tags = entryStore.loadTags(entryId);
				tagSelection.setSelected(tags);
			} else {
				// The row was not found: the user is told, the body is cleared and the default
				// icon is used.
				Toast.makeText(this, R.string.noteedit_no_requested_note, Toast.LENGTH_LONG).show();
				bodyText = "";
				groupId = defaultGroupId;
			}

			cursor.close();
		}


		// Needs groupId from the branches above to pick the image.
		updateStar();
		tagButton.setText(tagSelection.getSummary());
		titleEdit.setText(titleText);
		bodyEdit.setText(bodyText);
	}







	protected void onResume() {
		if(MyApp.debug) Log.e(LOG_TAG, "onResume");
		hookBeforeResume();


		super.onResume();
	}




	public void hookBeforeResume() {
	}








	protected void onPause() {
		if(MyApp.debug) Log.e(LOG_TAG, "onPause");

		super.onPause();
	}











	protected void onDestroy() {
		// Pairs with database.open in onCreate.
		database.close();
		if(MyApp.debug) Log.e(LOG_TAG, "onDestroy");

		super.onDestroy();
	}











	public Object onRetainNonConfigurationInstance() {
		if(MyApp.debug) Log.e(LOG_TAG, "onRetainNonConfigurationInstance");


		return null;
	}




	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		if(MyApp.debug) Log.e(LOG_TAG, "onSaveInstanceState");
	}



	public void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		if(MyApp.debug) Log.e(LOG_TAG, "onRestoreInstanceState");
	}














	public void onConfigurationChanged(Configuration newConfig) {
		if(MyApp.debug) Log.e(LOG_TAG, "onConfigurationChanged");

		/*
		 * Re-create dialogs
		 */
		removeDialog(DIALOG_ICON);
		// Removed so the dialogs are rebuilt for the new configuration the next time they are
		// shown.
		removeDialog(DIALOG_DELETE);
		removeDialog(DIALOG_TAG);

		super.onConfigurationChanged(newConfig);
	}











	/****************************************************************************************************
	 *
	 *      MENUS
	 * 
	 ****************************************************************************************************/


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


		return true;
	}







	/*
	 * Context menu
	 */
	public boolean onContextItemSelected(MenuItem item) {


		return true;
	}








	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}














	/****************************************************************************************************
	 *
	 *      DIALOGS
	 * 
	 ****************************************************************************************************/



	protected Dialog onCreateDialog(int id) {
		// Built once per id until removeDialog clears it; an unknown id yields null.
		Dialog dialog = null;
		if(MyApp.debug) Log.e(LOG_TAG, "onCreateDialog");

		switch (id) {
			case DIALOG_ICON:
				dialog = createIconDialog();
				break;

			case DIALOG_TAG:
				dialog = createTagDialog();
				break;

			case DIALOG_DELETE:
				dialog = createDeleteDialog();
				break;


			default:
				break;
		}

		return dialog;
	}











	protected void onPrepareDialog(int id, Dialog dialog) {
		if(MyApp.debug) Log.e(LOG_TAG, "onPrepareDialog");
	}






	/**
	 * Return the dialog that confirms deleting the template
	 */
	public AlertDialog createDeleteDialog() {
		// Only the OK button deletes; cancel just dismisses the dialog.
		return new AlertDialog.Builder(this)
		.setTitle(R.string.share_delete)
		.setMessage(R.string.preftrash_delete_template)
		.setPositiveButton(R.string.share_ok, new DeleteConfirmListener(this))
		.setNegativeButton(R.string.share_cancel, null)
		.create();
	}







	/**
	 * Return the icon chooser dialog with the template's current icon selected
	 */
	public AlertDialog createIconDialog() {
		int[] groupImages = IconStore.ICONS;
		String[] groupLabels = iconSet.iconNames;
		List groupIds = iconSet.availableIcons;

		// Preselects the current icon, or -1 when none is set.
		int id = groupId;

		AlertDialog diag = new LabelChooserDialog(this, null, groupImages, groupLabels, groupIds, id,
				new TemplateIconChooserListener(this));


		// When an icon is already set, give the user a "delete" button
		if(groupId > -1) {
			// Offered only for an icon of 0 or more, because -1 already means no icon.
			diag.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.share_delete), new IconDeleteListener(this));
		}

		return diag;
	}









	/**
	 * Return the tag selection dialog that lists tags a user can pick
	 */
	public AlertDialog createTagDialog() {
		// TemplateTagChoiceListener writes each toggle into tagSelection.checked, the same array
		// that backs these checkboxes.
		return new AlertDialog.Builder(this)
		.setTitle(R.string.share_tag)
		.setMultiChoiceItems(tagSelection.names, tagSelection.checked, new TemplateTagChoiceListener(this))
		.setNegativeButton(R.string.share_close, null)
		.create();
	}














	/****************************************************************************************************
	 *
	 *      DATABASE
	 * 
	 ****************************************************************************************************/


	public void saveTemplate() {
		// Icon and tags come from groupId and tagSelection, which the dialogs maintain; only the
		// text is read from the views here.
		String title = titleEdit.getText().toString();
		String content = bodyEdit.getText().toString();
		int icon = groupId;

		// A negative id inserts; any other value updates the row with that id.
		if(entryId < 0) {
			long rowId = entryStore.insertTemplate(title, content, icon);

			if(rowId > 0) {
				entryId = rowId;
				// Tags are linked only after the insert returns a row id.
				entryStore.saveTags(tagSelection, entryId);
			} else {
				Toast.makeText(this, R.string.share_creation_failed, Toast.LENGTH_SHORT).show();
			}
		} else {
			int rowsAffected = entryStore.updateTemplate(entryId, title, content, icon);

			if(rowsAffected > 0) {
				entryStore.saveTags(tagSelection, entryId);
			} else {
				Toast.makeText(this, R.string.share_update_failed, Toast.LENGTH_SHORT).show();
			}

		}
	}






	/****************************************************************************************************
	 *
	 *      VIEWS
	 * 
	 ****************************************************************************************************/





	public void initViews() {
		setContentView(R.layout.edit_template);
	
		setupHeader();

		/* Find widgets */
		tagButton = (Button) findViewById(R.id.bt_tag);
		starIcon = (ImageView) findViewById(R.id.iv_star);
		titleEdit = (EditText) findViewById(R.id.et_title);
		bodyEdit = (EditText) findViewById(R.id.et_body01);

		saveButton = (Button) findViewById(R.id.inc202_bt_01);
		deleteButton = (Button) findViewById(R.id.inc202_bt_02);
		cancelButton = (Button) findViewById(R.id.inc202_bt_03);


		// Set labels
		saveButton.setText(R.string.share_save);
		deleteButton.setText(R.string.share_delete);
		cancelButton.setText(R.string.share_cancel);



		// Set the header text
		if(selectedId == -1) {
			// Header text and delete button follow the launch id: a new template has nothing to
			// delete.
			headerText.setText(R.string.share_new_template);

			deleteButton.setVisibility(View.GONE);
		} else {
			headerText.setText(R.string.share_edit_template);
		}

	}







	public void setupHeader() {
		LinearLayout headerLayout = (LinearLayout) findViewById(R.id.ll_01);
		// Kept in a field because initViews sets its text after this method returns, so
		// setupHeader must run first.
		headerText = (TextView) findViewById(R.id.inc003_tv_header);
		TextView label = (TextView) findViewById(R.id.inc003_tv_label);


		label.setVisibility(View.GONE);
		headerLayout.setBackgroundResource(R.drawable.bar_pref);
		headerText.setTextColor(0xff121212);
	}





	/**
	 * -1 shows the empty placeholder drawable; any other value indexes IconStore.ICONS.
	 */
	public void updateStar() {
		if(MyApp.SHOW_STAR_ICON) {
			starIcon.setVisibility(View.VISIBLE);
			if(groupId == -1)
				starIcon.setImageResource(R.drawable.empty1);
			else
				starIcon.setImageResource(IconStore.ICONS[groupId]);
		} else {
			starIcon.setVisibility(View.GONE);
		}
	}

	// ----- nested classes -----

	static class TemplateTagButtonListener implements View.OnClickListener {
		final EditTemplate a;

		TemplateTagButtonListener(EditTemplate a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Not rebuilt first; the reused dialog still shows the ticks because they live in
			// tagSelection.checked.
			a.showDialog(DIALOG_TAG);
		}
	}

	static class TemplateStarIconListener implements View.OnClickListener {
		final EditTemplate a;

		TemplateStarIconListener(EditTemplate a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Rebuilt: the selection and the delete button depend on groupId.
			a.removeDialog(DIALOG_ICON);
			a.showDialog(DIALOG_ICON);
		}
	}

	static class TemplateSaveButtonListener implements View.OnClickListener {
		final EditTemplate a;

		TemplateSaveButtonListener(EditTemplate a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.saveTemplate();
			// A failed insert leaves entryId at -1 and the screen open.
			if (a.entryId > 0)
				a.finish();
		}
	}

	static class DeleteButtonListener implements View.OnClickListener {
		final EditTemplate a;

		DeleteButtonListener(EditTemplate a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Asks for confirmation before anything is deleted.
			a.showDialog(DIALOG_DELETE);
		}
	}

	static class TemplateCancelButtonListener implements View.OnClickListener {
		final EditTemplate a;

		TemplateCancelButtonListener(EditTemplate a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Closes without saving; text, icon and tag changes are dropped.
			a.finish();
		}
	}

	/** Deletes the template row and its tags. */
	static class DeleteConfirmListener implements DialogInterface.OnClickListener {
		final EditTemplate a;

		DeleteConfirmListener(EditTemplate a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The screen closes right after, without setting a result.
			a.entryStore.deleteTrash(a.entryId);
			a.finish();
		}
	}

	static class TemplateIconChooserListener implements LabelChooserDialog.Callback {
		final EditTemplate a;

		TemplateIconChooserListener(EditTemplate a) {
			this.a = a;
		}

		public void itemSelected(int iconId) {
			// Stored as the icon index and shown at once; it is saved only when saveTemplate runs.
			a.groupId = iconId;
			a.updateStar();
			a.removeDialog(DIALOG_ICON);
		}

		public void cancel() {
			a.removeDialog(DIALOG_ICON);
		}
	}

	/** Takes the icon off the template (-1, shown as the empty placeholder). */
	static class IconDeleteListener implements DialogInterface.OnClickListener {
		final EditTemplate a;

		IconDeleteListener(EditTemplate a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			a.groupId = -1;
			a.updateStar();
			a.removeDialog(DIALOG_ICON);
		}
	}

	static class TemplateTagChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
		final EditTemplate a;

		TemplateTagChoiceListener(EditTemplate a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			a.tagSelection.checked[which] = isChecked;
			// The button text is refreshed here directly, after each toggle.
			a.tagButton.setText(a.tagSelection.getSummary());
		}
	}
}
