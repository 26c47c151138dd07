/*
 * Shows one diary entry read-only: its title, body, date, icon, reminder, tags and a gallery of
 * attachments. It also lets the user change the date, time, icon and tags, add or remove
 * attachments, share, and page through a list of entries. onCreate reads the launch extras, or
 * builds a new entry at once from a shared intent, and opens the database. onResume then loads the
 * entry, scans its images for missing thumbnails and binds the attachment cursor; when no entry
 * exists yet, it instead launches a picker whose result comes back through onActivityResult to
 * saveAttachment, which first inserts the entry. Dialogs are built through showDialog and
 * onCreateDialog and refreshed in onPrepareDialog, and the static nested listener classes act on
 * the activity's package-private fields. Thumbnails are made on a background thread, which posts
 * back to a handler that re-binds the gallery.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.adapter.AttachTypeAdapter;
import com.britenex.orangediarydemo.adapter.AttachmentAdapter;
import com.britenex.orangediarydemo.data.Attachment;
import com.britenex.orangediarydemo.data.AttachmentStore;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryRecord;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.IconStore;
import com.britenex.orangediarydemo.data.LabelManager;
import com.britenex.orangediarydemo.data.MediaHelper;
import com.britenex.orangediarydemo.data.TagFilter;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.alarm.AlarmScheduler;
import com.britenex.orangediarydemo.mod.expn.EntryExporter;
import com.britenex.orangediarydemo.mod.task.ExportTask;
import com.britenex.orangediarydemo.util.AdHelper;
import com.britenex.orangediarydemo.util.EntryShareHelper;
import com.britenex.orangediarydemo.util.IntentLogger;
import com.britenex.share.mod.chooser.LabelChooserDialog;
import com.britenex.share.mod.file.ListFilePickr;
import com.britenex.share.mod.picker.DatePickerDialog;
import com.britenex.share.mod.picker.TimePickerDialog;
import com.britenex.share.mod.recorder.SoundRecorder;
import com.britenex.share.mod.send.ShareHelper;
import com.britenex.share.mod.theme.ThemeColors;
import com.britenex.share.utils.DateUtils2;
import com.britenex.share.utils.FileUtils;
import com.britenex.share.utils.FormatUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Nearly all state sits in fields shared with the nested listener classes. selectedId is -1 while
 * no entry exists, and onResume, onActivityResult and saveAttachment each test for that value.
 */
public class ViewEntry extends Activity {
	/**
	 * Preference keys for the two optional toolbar elements. Index i matches screenElemShown[i]
	 * and case i in applyScreenElement: 0 is the add button and 1 the edit-mode button.
	 */
	public static final String[] viewerElemKeys = { "showhide_viewer_elem0",
			"showhide_viewer_elem1" };
	public static final int viewerElemCount = viewerElemKeys.length;

	/**
	 * loadNote reads by position, so the order here must match the NOTE_*_INDEX constants below.
	 * The groupid column holds the entry's icon index.
	 */
	private static final String[] noteColumns = { "title", "body", "created",
			"groupid", "remindertime", "zint0" };

	// dialog ids
	private static final int DIALOG_DELETE_ENTRY = 0;
	private static final int DIALOG_ICON = 3;
	private static final int DIALOG_SHARE = 5;
	private static final int DIALOG_SCREEN_SETTINGS = 6;
	private static final int DIALOG_ADD_ATTACHMENT = 11;
	private static final int DIALOG_DELETE_CHOICE = 12;
	private static final int DIALOG_ATTACHMENT_PREVIEW = 13;
	private static final int DIALOG_MISSING_FILE = 14;
	private static final int DIALOG_DELETE_ITEM = 15;
	private static final int DIALOG_DATE = 19;
	private static final int DIALOG_TIME = 20;
	private static final int DIALOG_TASK_LIST = 31;
	private static final int DIALOG_EXPENSE_LIST = 33;
	private static final int DIALOG_NEW_LIST = 35;
	private static final int DIALOG_NEW_TAG = 40;
	private static final int DIALOG_TAGS = 41;
	// options menu
	private static final int MENU_DELETE = 1;
	private static final int MENU_EDIT = 2;
	private static final int MENU_TAG = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_SCREEN_SETTINGS = 5;
	/**
	 * Opens the submenu that holds ADD_ATTACHMENT and ADD_REMINDER; onOptionsItemSelected gives it
	 * no action of its own.
	 */
	private static final int MENU_ITEM_REM_ATT = 30;
	private static final int ADD_ATTACHMENT = 31;
	private static final int ADD_REMINDER = 32;
	// attachment context menu
	private static final int ATTACHMENT_EDIT = 40;
	private static final int ATTACHMENT_DETAIL = 41;
	private static final int ATTACHMENT_REMOVE = 42;
	private static final int ATTACHMENT_SHARE = 43;
	private static final int THUMB_REBUILD = 44;
	// request codes
	private static final int TAKE_PHOTO = 0;
	private static final int PICK_PHOTO = 1;
	private static final int PICK_VIDEO = 2;
	private static final int PICK_RECORDING = 3;
	private static final int PICK_AUDIO = 4;
	private static final int PICK_FILE = 5;
	private static final int PICK_TASK_LIST = 6;
	private static final int PICK_EXPENSE_LIST = 7;
	/**
	 * Codes 10 and 11 lie outside the attachment types. They open the editor to create an entry
	 * instead of attaching anything.
	 */
	private static final int NEW_TEXT_ENTRY = 10;
	private static final int NEW_TEMPLATE_ENTRY = 11;
	// attachment types
	private static final int CAMERA = 0;
	/**
	 * These values index AttachmentStore.typeIcons, AttachmentStore.typeTitles and
	 * MyApp.attachTypeNames, so a type must stay within 0 to 7.
	 */
	private static final int IMAGE = 1;
	private static final int VIDEO = 2;
	private static final int RECORD = 3;
	private static final int AUDIO = 4;
	private static final int FILE = 5;
	private static final int TODO = 6;
	private static final int EXPN = 7;
	// list types
	private static final int LIST_TASK = 0;
	// note cursor columns
	private static final int NOTE_TITLE_INDEX = 0;
	private static final int NOTE_BODY_INDEX = 1;
	private static final int NOTE_CREATED_INDEX = 2;
	/**
	 * Reads the groupid column, which this screen uses as the icon index into IconStore.ICONS.
	 */
	private static final int NOTE_STAR_INDEX = 3;
	private static final int NOTE_REMINDER_INDEX = 4;
	private static final int NOTE_REMINDER_TYPE_INDEX = 5;

	DiaryDatabase dbHelper;
	EntryStore entryStore;
	AttachmentStore attachmentStore;
	LabelManager labelManager;
	/**
	 * Holds the label names and their check states for the tag dialog. It is replaced by a fresh
	 * filter after a new label is created, so that the label appears in the list.
	 */
	TagFilter tagPicker;
	AlarmScheduler alarmScheduler;
	IconStore iconStore;
	private SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	private Display display;
	/**
	 * The labels of the shown entry as loaded from the database. The picker's checks are reset
	 * from this list after each load or save.
	 */
	private List tagList = new ArrayList();
	// Cursors
	Cursor taskCursor;
	/**
	 * The task and expense cursors feed the list-picker dialogs. Each pick replaces them after
	 * closing the old one, and onDestroy closes whatever is left.
	 */
	Cursor expenseCursor;
	/**
	 * Backs the gallery adapter. GalleryItemClickListener.select moves it to build the current
	 * attachment, and refreshAttachments reopens it.
	 */
	Cursor attachmentCursor;
	// note
	private String noteTitle;
	private String noteBody;
	/**
	 * The entry's creation time in milliseconds. The date and time pickers start from it, and
	 * saveNote writes it back.
	 */
	long noteCreated;
	/**
	 * A reminder is shown only while this lies in the future. reminderType 0 picks the
	 * notification icon and any other value the alarm icon.
	 */
	long reminderTime;
	int reminderType;
	/**
	 * Used as the index into IconStore.ICONS for the star view, and written back as the entry's
	 * icon by saveNote.
	 */
	int noteGroupId;
	// elements
	private boolean[] screenElemShown = { true, true };
	/**
	 * The ids of the list the entry was opened from. notePosition points into it and moves with
	 * the previous and next buttons.
	 */
	private long noteIdArray[];
	/**
	 * -1 means no entry exists yet (quick create). saveAttachment inserts the entry and then sets
	 * this field.
	 */
	long selectedId;
	// states
	private int quickCreate;
	/**
	 * These apply only to an entry created here. extraTime replaces the current time when it is
	 * positive. extraMarkerId replaces the default icon when it is zero or more; a missing extra
	 * reads as 0. extraLabel is added as a tag when it is not empty.
	 */
	private long extraTime;
	private int extraMarkerId;
	private String extraLabel;
	// Preferences
	private int defaultGroupId;
	private int textColor;
	private int titleTextSize;
	private int bodyTextSize;
	private int textTypeface;
	private int todoSortOrder;
	private int expnSortOrder;
	private int thumbnailChoice;
	private boolean hyperlinkEnabled;
	String markerLinkLabel;
	// attachments
	private Gallery attachGallery;
	private int notePosition;

	/**
	 * Set by launchPicker before the camera starts. It is also kept in preferences so that
	 * saveAttachment can find it when the camera returns.
	 */
	private String photoFilePath;
	private String voiceFilePath;
	/**
	 * Holds either the picked file's path (PICK_FILE) or a task or expense list id as a decimal
	 * string (set by attachList). saveAttachment copies it into Attachment.path.
	 */
	String generalFilePath;
	private long photoTime;
	private long voiceTime;

	private TextView dateView;
	private TextView timeView;
	private TextView titleView;
	private TextView bodyView;
	private TextView reminderView;
	private ScrollView bodyScroll;
	// buttons
	private ImageView addButton;
	private ImageView prevButton;
	private ImageView nextButton;
	private ImageView modeButton;
	ImageView starView;
	private LinearLayout attachLayout;
	private LinearLayout attachFooterLayout;
	private TextView tagView;
	private LinearLayout remTagLayout;
	// dialog preview
	ImageView thumbView;
	TextView previewTitle;
	TextView previewContent;
	/**
	 * fillPreview sets this when the file exists or the list renders. The preview's View button
	 * opens the attachment only when it is true.
	 */
	boolean hasPreview;
	//dialogs
	EditText labelEditText;
	/**
	 * The current attachment. GalleryItemClickListener.select sets it from the gallery, or
	 * saveAttachment builds it new. Every dialog and context-menu action on an attachment reads
	 * it.
	 */
	Attachment attachment;
	/**
	 * The gallery selection that refreshAttachments restores when it is in range. navigateNote
	 * sets it to -1 so another entry's index is not reused.
	 */
	int attachPosition;
	/**
	 * Image paths of the current entry that lack a thumbnail. prepareThumbnails or the rebuild
	 * action fills it, and generateMissingThumbs reads it.
	 */
	private List missingThumbs;
	boolean pendingRefresh;
	/**
	 * 0 (LIST_TASK) for a task list and 1 for an expense list. It picks the new-list dialog's
	 * title and which store NewListSaveListener writes to.
	 */
	int listType;
	private boolean multiNote;

	/**
	 * Created on the main thread, so messages from the thumbnail threads are handled there.
	 */
	final Handler uiHandler = new ViewEntryHandler(this);
	/**
	 * Set in onPause and cleared in onResume. generateMissingThumbs and the handler read it to
	 * stop work while the activity is not in front.
	 */
	boolean paused;

	/**
	 * Drops the cached dialog instances so that onCreateDialog builds each one again the next time
	 * it is shown. Called after a configuration change so that layouts match the new
	 * configuration.
	 */
	public void removeDialogs() {
		removeDialog(DIALOG_DELETE_ENTRY);
		removeDialog(DIALOG_DATE);
		removeDialog(DIALOG_TIME);
		removeDialog(DIALOG_TAGS);
		removeDialog(DIALOG_ICON);
		removeDialog(DIALOG_SHARE);
		removeDialog(DIALOG_SCREEN_SETTINGS);
		removeDialog(DIALOG_ADD_ATTACHMENT);
		removeDialog(DIALOG_DELETE_CHOICE);
		removeDialog(DIALOG_ATTACHMENT_PREVIEW);
		removeDialog(DIALOG_MISSING_FILE);
		removeDialog(DIALOG_TASK_LIST);
		removeDialog(DIALOG_EXPENSE_LIST);
		removeDialog(DIALOG_NEW_LIST);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setupViews, because a window feature can only be requested before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (MyApp.debug)
			Log.e("ViewNote1", "onCreate-start");

		Intent i = getIntent();
		String curAction = i.getAction();
		// A share from another app creates a new entry right away. handleSharedIntent then sets
		// selectedId, so onResume shows the new entry.
		if (curAction != null && curAction.equals(Intent.ACTION_SEND))
			handleSharedIntent(i);
		else {
			Bundle bd = this.getIntent().getExtras();
			if (bd != null) {
				// Missing keys read as null, 0 or 0L. An entry opened from a list passes the
				// list's ids and this entry's position in them, for paging.
				noteIdArray = bd.getLongArray("mSelectedNoteIdArray");
				notePosition = bd.getInt("mSelectedNotePosition");
				selectedId = bd.getLong("mSelectedId");
				quickCreate = bd.getInt("mQuickCreate");
				extraTime = bd.getLong("mExtraTime");
				extraMarkerId = bd.getInt("mExtraMarkerid");
				extraLabel = bd.getString("mSelectedLabel");
			}
		}

		// For example, ids {5, 9, 12} with position 1 turn multiNote on, and selectedId becomes 9
		// below. A single id or an out-of-range position keeps the id passed in mSelectedId.
		if (noteIdArray != null && noteIdArray.length > 1 && notePosition >= 0
				&& notePosition <= noteIdArray.length - 1)
			multiNote = true;
		else
			multiNote = false;

		if (MyApp.debug)
			Log.e("ViewNote1", "Extras: Id" + selectedId + ", Type: " + quickCreate
					+ ", Created: " + extraTime + ", Tag: " + extraLabel
					+ ", Marker: " + extraMarkerId);

		display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		dbHelper = new DiaryDatabase(this);
		entryStore = new EntryStore(this, dbHelper);
		attachmentStore = new AttachmentStore(this, dbHelper);
		alarmScheduler = new AlarmScheduler(this);
		iconStore = new IconStore(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is shared by the whole activity and its listeners; each writer commits its
		// own changes.
		prefsEditor = prefs.edit();
		
		// Text styling is read here, before setupViews, because setupViews applies it to the title
		// and body once, at creation.
		defaultGroupId = prefs.getInt("default_groupid", 81);
    	textColor = prefs.getInt("default_textcolor", 0xff121212);
    	titleTextSize = prefs.getInt("default_textsizet", 20);
    	bodyTextSize = prefs.getInt("default_textsizeb", 16);
    	textTypeface = prefs.getInt("default_texttype", 0);

    	markerLinkLabel = prefs.getString("marker_link_to_label", "0");
    	hyperlinkEnabled = prefs.getBoolean("hyperlink_enabled", true);
    	
		// setupViews needs the preferences above, and its views must exist before the listeners
		// below are attached to them.
		setupViews();

		modeButton.setOnClickListener(new ModeClickListener(this));
		starView.setOnClickListener(new StarClickListener(this));
		tagView.setOnClickListener(new TagClickListener(this));
		reminderView.setOnClickListener(new ReminderClickListener(this));
		addButton.setOnClickListener(new AddClickListener(this));
		attachGallery.setOnItemClickListener(new GalleryItemClickListener(this));
		attachGallery.setOnCreateContextMenuListener(new GalleryContextMenuListener(this));

		if (multiNote)
			selectedId = noteIdArray[notePosition];

		// The database opens before LabelManager builds the tag filter and before onResume
		// queries. It stays open until onDestroy.
		dbHelper.open();
		labelManager = new LabelManager(this, dbHelper);
		tagPicker = labelManager.createTagFilter();
		
		new AdHelper(this).showNotice(false);

		if (MyApp.debug)
			Log.e("ViewNote1", "onCreate-end");

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (MyApp.debug)
			Log.e("ViewNote1", "onResume-start");
		paused = false;
		// Read again on every resume, so toolbar visibility and list sort orders follow changes
		// made elsewhere.
		loadPreferences();

		int i;
		for (i = 0; i < viewerElemCount; i++)
			applyScreenElement(i, screenElemShown[i]);

		// With no entry yet, the picker chosen by quickCreate starts, and the entry is created
		// when its result arrives. Otherwise the thumbnail scan runs before the attachment cursor
		// is bound, and its thread re-binds the gallery once thumbnails are written.
		if (selectedId == -1)
			launchPicker(quickCreate);
		else {
			prepareThumbnails();
			loadNote();
			refreshAttachments();
			updateNavButtons();
		}
	}

	@Override
	protected void onPause() {
		if (MyApp.debug)
			Log.e("ViewNote1", "onPause");
		// Set before super.onPause so that a running thumbnail loop stops at its next file.
		paused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (MyApp.debug)
			Log.e("ViewNote1", "onDestroy");
		// Cursors are closed before the database they came from.
		if (attachmentCursor != null)
			attachmentCursor.close();
		if (taskCursor != null)
			taskCursor.close();
		if (expenseCursor != null)
			expenseCursor.close();
		dbHelper.close();
		super.onDestroy();
	}

	public void loadPreferences() {
		int i;
		for (i = 0; i < viewerElemCount; i++)
			screenElemShown[i] = prefs.getBoolean(viewerElemKeys[i], true);
		
		todoSortOrder = prefs.getInt("todo_sort_order", 0);
		expnSortOrder = prefs.getInt("expn_sort_order", 0);
		thumbnailChoice = prefs.getInt("key_thumbnail_choice", 2);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		if (MyApp.debug)
			Log.e("ViewNote1", "onRetainNonConfigurationInstance");
		// Nothing is carried across recreation; onResume reloads everything from the database.
		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (MyApp.debug)
			Log.e("ViewNote1", "onSaveInstanceState");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (MyApp.debug)
			Log.e("ViewNote1", "onRestoreInstanceState");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (MyApp.debug)
			Log.e("ViewNote1", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// The date and time formats depend on orientation, so the header is drawn again. Cached
		// dialogs are dropped so they are rebuilt for the new configuration.
		updateDateTime();
		removeDialogs();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		SubMenu sm;

		// The order values 1 to 6 set the menu order: edit, delete, tag, the attachment and
		// reminder submenu, share, screen settings.
		menu.add(0, MENU_EDIT, 1, R.string.share_edit).setIcon(
				R.drawable.ic_menud_edit);
		menu.add(0, MENU_DELETE, 2, R.string.share_delete).setIcon(
				R.drawable.ic_menud_delete);
		menu.add(0, MENU_TAG, 3, R.string.share_tag).setIcon(
				R.drawable.ic_menud_tag);
		sm = menu.addSubMenu(0, MENU_ITEM_REM_ATT, 4,
				R.string.common1_rematt).setIcon(R.drawable.ic_menud_attrem);
		sm.add(0, ADD_ATTACHMENT, 3, R.string.share_attachment);
		sm.add(0, ADD_REMINDER, 4, R.string.share_reminder);
		menu.add(0, MENU_SHARE, 5, R.string.share_share).setIcon(
				R.drawable.ic_menud_share);
		menu.add(0, MENU_SCREEN_SETTINGS, 6, R.string.share_scr_settings)
				.setIcon(R.drawable.ic_menud_scr_setting);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = new Intent();

		switch (item.getItemId()) {
		case MENU_EDIT:
			i.setClass(this, EditEntry.class);
			// EditEntry receives the id. On return, onResume reloads the entry, so the edits
			// appear.
			i.putExtra("mSelectedId", selectedId);
			startActivity(i);
			break;
		case MENU_DELETE:
			showDialog(DIALOG_DELETE_ENTRY);
			break;
		case MENU_TAG:
			// Removing first forces the tag dialog to be rebuilt with the tags stored now.
			removeDialog(DIALOG_TAGS);
			showDialog(DIALOG_TAGS);
			break;
		case ADD_ATTACHMENT:
			showDialog(DIALOG_ADD_ATTACHMENT);
			break;
		case ADD_REMINDER:
			// Hands the entry's current reminder to the scheduler, as the reminder line's tap
			// does.
			alarmScheduler.setReminder(selectedId, reminderTime, reminderType);
			break;
		case MENU_SHARE:
			showDialog(DIALOG_SHARE);
			break;
		case MENU_SCREEN_SETTINGS:
			showDialog(DIALOG_SCREEN_SETTINGS);
			break;
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// GalleryContextMenuListener has already set the current attachment when the menu opened.
		switch (item.getItemId()) {
		case ATTACHMENT_EDIT:
			MediaHelper.open(this, attachment);
			break;
		case ATTACHMENT_DETAIL:
			showDialog(DIALOG_ATTACHMENT_PREVIEW);
			break;
		case ATTACHMENT_REMOVE:
			// Chooses between the single delete prompt and the link-or-all choice, based on the
			// attachment type.
			PreviewDeleteListener.ask(this);
			break;
		case ATTACHMENT_SHARE:

			ShareHelper sh = new ShareHelper(this);
			int type = attachment.type;

			// Images are shared through the list path and other files one at a time. Task and
			// expense lists never reach this point, because their menu has no share item.
			if (type == CAMERA || type == IMAGE) {
				List l = new ArrayList();
				l.add(attachment.path);
				sh.shareList("", "", l);
			} else {
				sh.shareFile("", "", new File(attachment.path));
			}
			break;
		case THUMB_REBUILD:
			File source = new File(attachment.path);
			// The thumbnail is named as MediaHelper writes it: entry id, an underscore, then the
			// source file name. The old thumbnail is deleted, and a rebuild starts only if the
			// source still exists and the thumbnail is really gone.
			File thumb = MediaHelper.thumbFile(selectedId, attachment.path);
			boolean deleted = FileUtils.delete(thumb);
			// Re-binding right away removes the deleted thumbnail from view before the rebuild
			// writes a new one.
			refreshAttachments();

			if (MyApp.debug)
				Log.e("ViewNote1", "re-generating thumb: " + attachment.path + ", "
						+ thumb.isFile() + ", " + deleted);

			if (source.isFile() && !thumb.isFile()) {
				// A fresh one-item list replaces the field. A thread already inside
				// generateMissingThumbs keeps the list it read when it started.
				missingThumbs = new ArrayList();
				missingThumbs.add(attachment.path);
				new ThumbnailRebuildThread(this).start();
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		if (MyApp.debug)
			Log.e("ViewNote1", "onActivityResult-start: requestCode:" + requestCode
					+ ", resultCode: " + resultCode);
		if (MyApp.debug)
			IntentLogger.log("ViewNote1", intent);

		// On cancel or failure, a quick create that never got an entry has nothing to show, so the
		// activity closes. An existing entry stays as it was.
		if (resultCode != Activity.RESULT_OK) {
			if (selectedId == -1)
				finish();
			return;
		}

		switch (requestCode) {
		// The camera returns no usable data here; the file path was fixed in launchPicker.
		case TAKE_PHOTO:
			saveAttachment(null, requestCode);
			break;
		case PICK_PHOTO:
		case PICK_VIDEO:
		case PICK_RECORDING:
		case PICK_AUDIO:
			// Media pickers must return a content or file uri. Each missing piece gets its own
			// error toast and nothing is saved.
			if (intent == null) {
				Toast.makeText(this,
						"Error 200\n" + "Intent not received",
						Toast.LENGTH_LONG).show();
				return;
			}
			Uri uri = intent.getData();
			if (uri == null) {
				Toast.makeText(this,
						"Error 201\n" + "Content uri not received",
						Toast.LENGTH_LONG).show();
				return;
			}
			String uriStr = uri.toString();
			if (uriStr == null || uriStr.length() == 0) {
				Toast.makeText(this,
						"Error 202\n" + "Content uri not received",
						Toast.LENGTH_LONG).show();
				return;
			}
			saveAttachment(uri, requestCode);
			break;
		case PICK_FILE:
			// ListFilePickr returns the chosen path in this extra, and saveAttachment checks that
			// the file exists.
			Bundle extras = intent.getExtras();
			if (extras != null) {
				generalFilePath = extras.getString("mExtrageneralFile");
			} else
				Toast.makeText(this,
						"Error 204\n" + "Intent,extra not received",
						Toast.LENGTH_LONG).show();
			saveAttachment(null, requestCode);
			break;
		case NEW_TEXT_ENTRY:
		case NEW_TEMPLATE_ENTRY:
			// The editor returns the id of the entry it created. onResume runs after this, so it
			// loads that entry instead of launching the picker again.
			extras = intent.getExtras();
			if (extras != null)
				selectedId = extras.getLong("mSelectedId");
			else
				Toast.makeText(this,
						"Error 203\n" + "Intent,extra not received",
						Toast.LENGTH_LONG).show();
			break;
		}
		if (MyApp.debug)
			Log.e("ViewNote1", "onActivityResult-end");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called once per id until removeDialog clears it. Unknown ids return null.
		Dialog dDialog = null;
		switch (id) {
		case DIALOG_SHARE:
			dDialog = createShareDialog();
			break;
		case DIALOG_DELETE_ENTRY:
			dDialog = createDeleteDialog();
			break;
		case DIALOG_DATE:
			dDialog = createDatePickerDialog();
			break;
		case DIALOG_TIME:
			dDialog = createTimePickerDialog();
			break;
		case DIALOG_ATTACHMENT_PREVIEW:
			dDialog = createPreviewDialog();
			break;
		case DIALOG_TASK_LIST:
			dDialog = createTaskDialog();
			break;
		case DIALOG_EXPENSE_LIST:
			dDialog = createExpenseDialog();
			break;
		case DIALOG_NEW_LIST:
			dDialog = createListDialog();
			break;
		case DIALOG_MISSING_FILE:
			dDialog = createMissingFileDialog();
			break;
		case DIALOG_DELETE_CHOICE:
			dDialog = createDeleteLinkDialog();
			break;
		case DIALOG_DELETE_ITEM:
			dDialog = createDeleteItemDialog();
			break;
		case DIALOG_ICON:
			dDialog = createIconDialog();
			break;
		case DIALOG_TAGS:
			dDialog = createTagDialog();
			break;
		case DIALOG_ADD_ATTACHMENT:
			dDialog = createAttachmentDialog();
			break;
		case DIALOG_SCREEN_SETTINGS:
			dDialog = createScreenDialog();
			break;
		case DIALOG_NEW_TAG:
			dDialog = createLabelDialog();
			break;
		}

		return dDialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Runs each time a cached dialog is shown, so anything that changes with the entry or the
		// attachment is set here and not in the builders.
		Calendar cal = Calendar.getInstance();
		String title, message;

		switch (id) {
		case DIALOG_DATE:
			// The pickers are built with fixed placeholder values. Here they are reset to the
			// entry's own date and time on every show.
			cal.setTimeInMillis(noteCreated);
			((DatePickerDialog) dialog).setDate(cal.get(Calendar.YEAR), cal
					.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			break;
		case DIALOG_TIME:
			cal.setTimeInMillis(noteCreated);
			((TimePickerDialog) dialog)
					.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			break;
		case DIALOG_ATTACHMENT_PREVIEW:
			fillPreview();
			break;
		case DIALOG_MISSING_FILE:
			// Task and expense lists have no file path to show, so they get the general message.
			// Other types put their path in place of the xxxxx marker in the string.
			if (attachment.type != TODO && attachment.type != EXPN) {
				title = getString(R.string.noteedit_file_not_found);
				((AlertDialog) dialog).setTitle(title);
				message = getString(R.string.noteedit_no_attachment).replace(
						"xxxxx", attachment.path);
				((AlertDialog) dialog).setMessage(message);
			} else {
				title = getString(R.string.noteedit_file_not_found);
				((AlertDialog) dialog).setTitle(title);
				message = getString(R.string.noteedit_no_general);
				((AlertDialog) dialog).setMessage(message);
			}
			break;
		case DIALOG_NEW_TAG:
			// Cleared on every show, so a name typed earlier does not come back.
			labelEditText.setText("");
			break;
		}
	}

	/**
	 * labelEditText is kept in a field because NewLabelSaveListener reads it and onPrepareDialog
	 * clears it.
	 */
	public AlertDialog createLabelDialog() {

		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.diag_et1, null);
		labelEditText = (EditText) textEntryView.findViewById(R.id.et_01);

		return new AlertDialog.Builder(this)
				.setTitle(R.string.listlabel_new_label)
				.setView(textEntryView)
				.setPositiveButton(R.string.share_save,
						new NewLabelSaveListener(this))
				.setNegativeButton(R.string.share_cancel, null).create();
	}

	/**
	 * The tapped item index goes to ShareOptionListener, which maps it to a way of sharing.
	 */
	public AlertDialog createShareDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_share)
				.setItems(R.array.listnote_share_option_item,
						new ShareOptionListener(this)).create();
	}

	/**
	 * Preselects the entry's current icon. StarClickListener removes the dialog before each show,
	 * so the preselection is current.
	 */
	public AlertDialog createIconDialog() {
		String title = getString(R.string.share_icons);
		return new LabelChooserDialog(this, title, IconStore.ICONS, iconStore.iconNames,
				iconStore.availableIcons, noteGroupId, new IconSelectListener(this));
	}

	/**
	 * taskCursor must be queried first, which launchPicker does. Rows are labelled by their ztxt1
	 * column, a tap attaches that list, and the Add button opens the new-list dialog.
	 */
	public AlertDialog createTaskDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_task)
				.setCursor(taskCursor, new TaskListSelectListener(this), "ztxt1")
				.setPositiveButton(R.string.share_add,
						new TaskListAddListener(this))
				.setNegativeButton(R.string.share_close, null).create();
	}

	public AlertDialog createExpenseDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_expense)
				.setCursor(expenseCursor, new ExpenseListSelectListener(this),
						"ztxt1")
				.setPositiveButton(R.string.share_add,
						new ExpenseListAddListener(this))
				.setNegativeButton(R.string.share_close, null).create();
	}

	/**
	 * The title follows listType when the dialog is built. Both Add listeners remove this dialog
	 * before showing it, so it is rebuilt with the right title.
	 */
	public AlertDialog createListDialog() {

		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.diag_et1, null);
		final EditText title = (EditText) textEntryView.findViewById(R.id.et_01);

		String prefix = listType == LIST_TASK ? "New task list"
				: "New expense list";

		return new AlertDialog.Builder(this)
				.setTitle(prefix)
				.setView(textEntryView)
				.setPositiveButton(R.string.share_save,
						new NewListSaveListener(this, title))
				.setNegativeButton(R.string.share_cancel, null).create();
	}

	/**
	 * Each checkbox change is applied and saved at once by ScreenElementListener, so the dialog
	 * has only a Close button.
	 */
	public AlertDialog createScreenDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_screen_settings)
				.setMultiChoiceItems(R.array.screen_elements_desc,
						screenElemShown, new ScreenElementListener(this))
				.setNegativeButton(R.string.share_close, null).create();
	}

	public AlertDialog createDeleteDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_delete)
				.setMessage(R.string.common1_delete_entry_msg)
				.setPositiveButton(R.string.share_ok,
						new DeleteEntryListener(this))
				.setNegativeButton(R.string.share_cancel, null).create();
	}

	/**
	 * 1999, 2, 28 are only starting values; onPrepareDialog replaces them with the entry's date
	 * before each show.
	 */
	public DatePickerDialog createDatePickerDialog() {
		return new DatePickerDialog(this,
				new DateSetListener(this),
				1999, 2, 28);
	}

	public TimePickerDialog createTimePickerDialog() {
		// 11:59 is a placeholder that onPrepareDialog replaces. The last argument is true only
		// when MyApp.timeFormat is 1.
		return new TimePickerDialog(this,
				new TimeSetListener(this), 11, 59,
				MyApp.timeFormat == 1);
	}

	/**
	 * The title and message set here are replaced in onPrepareDialog with text that fits the
	 * current attachment.
	 */
	public AlertDialog createMissingFileDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.noteedit_file_not_found)
				.setMessage(R.string.noteedit_no_attachment)
				.setPositiveButton(R.string.share_delete,
						new MissingFileDeleteListener(this))
				.setNegativeButton(R.string.share_cancel, null).create();
	}

	/**
	 * The positive button removes only the link, and the neutral button also deletes the file or
	 * list.
	 */
	public AlertDialog createDeleteLinkDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_delete)
				.setMessage(R.string.noteedit_item_del_msg)
				.setPositiveButton(R.string.share_delete_link, new DeleteLinkListener(this))
				.setNeutralButton(R.string.share_delete_all, new DeleteAllListener(this))
				.setNegativeButton(R.string.share_cancel, null).create();
	}

	public AlertDialog createDeleteItemDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_delete)
				.setMessage(R.string.share_m_dia_item_will_delete)
				.setPositiveButton(R.string.share_ok,
						new DeleteItemListener(this))
				.setNegativeButton(R.string.share_cancel, null).create();
	}

	/**
	 * Checks are loaded from the database each time the dialog is built. Ticking only changes the
	 * picker in memory; Save writes the tags, and Add opens the new-label dialog.
	 */
	public AlertDialog createTagDialog() {
		List sTagList = entryStore.loadTags(selectedId);
		tagPicker.setSelected(sTagList);
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_tag)
				.setMultiChoiceItems(tagPicker.getNames(), tagPicker.getChecked(),
						new TagCheckListener(this))
				.setPositiveButton(R.string.share_save,
						new TagSaveListener(this))
				.setNeutralButton(R.string.share_add, new TagAddListener(this))
				.setNegativeButton(R.string.share_close, null).create();
	}

	public Dialog createAttachmentDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.diag_gv, null);
		GridView gv = (GridView) view.findViewById(R.id.gv_01);
		// Every grid position is an attachment type, and AttachTypeClickListener passes it
		// straight to launchPicker as a request code.
		gv.setAdapter(new AttachTypeAdapter(this, 1, -1));
		gv.setNumColumns(3);
		gv.setOnItemClickListener(new AttachTypeClickListener(this));

		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_attachment).setView(view)
				.setNegativeButton(R.string.share_close, null).create();
	}

	/**
	 * The three views are kept in fields because fillPreview fills them from onPrepareDialog on
	 * every opening.
	 */
	public AlertDialog createPreviewDialog() {

		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.shr_dia_attach_preview,
				null);

		thumbView = (ImageView) view.findViewById(R.id.iv_thumbnail);
		previewTitle = (TextView) view.findViewById(R.id.tv_title);
		previewContent = (TextView) view.findViewById(R.id.tv_content);

		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_m_item_detail)
				.setView(view)
				.setPositiveButton(R.string.share_view, new PreviewViewListener(this))
				.setNeutralButton(R.string.share_delete, new PreviewDeleteListener(this))
				.setNegativeButton(R.string.share_close, null).create();
	}

	/**
	 * Builds an HTML summary of the current attachment according to its type. hasPreview is set
	 * when the file exists or the list renders; otherwise the text says the attachment is missing.
	 * The grey labels use font tags that Html.fromHtml renders.
	 */
	public void fillPreview() {

		hasPreview = false;

		String title = attachment.title;	
		String content = "";
		
		switch (attachment.type)
		{
		
		case IMAGE:
		case CAMERA:
			
			String time;
			
			if (attachment.path != null && attachment.path.length() > 0) {
				// The base directory is cut from the shown path to shorten it; debug builds show
				// the full path.
				String path = attachment.path.replaceAll(MyApp.baseDir, "");
				if (MyApp.debug)
					path = attachment.path;

				File file = new File(attachment.path);
				if (file.isFile()) {

					// The whole bitmap is decoded only to read its width and height, and it is
					// recycled right away. A file that fails to decode shows Not available.
					Bitmap b = BitmapFactory.decodeFile(attachment.path);
					String resolution;
					if (b != null)
						resolution = b.getWidth() + " x " + b.getHeight();
					else
						resolution = "Not available";
					if (b != null)
						b.recycle();

					// The time shown is the file's modification time. Files copied in by
					// saveAttachment keep the time of their source.
					time = DateUtils2.formatDateTime(this,
							file.lastModified(), MyApp.dateFormat,
							MyApp.timeFormat, "E", "h:mm", true, false
									, true);
					String size = FormatUtils.formatSize(file.length());

					content = "<font color='#bbbbbb'>"
						+ getString(R.string.share_image_size)
						+ ": </font>" + resolution
						+ "<br><font color='#bbbbbb'>"
						+ getString(R.string.share_size)
						+ ": </font>" + size + "<br><font color='#bbbbbb'>"
						+ getString(R.string.share_time)
						+ ": </font>" + time + "<br><font color='#bbbbbb'>"
						+ getString(R.string.share_file)
						+ ": </font><br>" + path;
					
					hasPreview = true;
				} else {
					content = "<font color='#bbbbbb'>"
						+ getString(R.string.share_file)
						+ ": </font><br>" + path
						+ "<br><br>" + getString(R.string.noteedit_no_attachment);
				}
			} else {
				content = getString(R.string.share_file) + ": " + attachment.path
						+ "<br><br>"
						+ getString(R.string.noteedit_no_attachment);
			}
			break;
			
		case VIDEO:
		case RECORD:
		case AUDIO:
			if (attachment.path != null && attachment.path.length() > 0) {
				String path = attachment.path.replaceAll(MyApp.baseDir, "");
				File file = new File(attachment.path);
				if (file.isFile()) {
					
					// FormatUtils.formatDuration turns the length from MediaHelper into the shown
					// duration text.
					int length = MediaHelper.getDuration(attachment.path);
					time = DateUtils2.formatDateTime(this,
							file.lastModified(), MyApp.dateFormat,
							MyApp.timeFormat, "E", "h:mm", true, false
									, true);
					String duration = FormatUtils.formatDuration(length);
					String size = FormatUtils.formatSize(file.length());
					hasPreview = true;

					content = "<font color='#bbbbbb'>"
						+ getString(R.string.share_size)
						+ ": </font>" + size + "<br><font color='#bbbbbb'>"
						+ getString(R.string.noteedit_duration)
						+ ": </font>" + duration + "<br><font color='#bbbbbb'>"
						+ getString(R.string.share_time)
						+ ": </font>" + time + "<br><font color='#bbbbbb'>"
						+ getString(R.string.share_file)
						+ ": </font><br>" + path;
					
				} else {
					content = "<font color='#bbbbbb'>"
						+ getString(R.string.share_file)
						+ ": </font><br>" + path
						+ "<br><br>" + getString(R.string.noteedit_no_attachment);
				}
			} else {
				content = getString(R.string.share_file) + ": " + attachment.path
						+ "<br><br>"
						+ getString(R.string.noteedit_no_attachment);
			}
			break;
			
		case FILE:
			
			if (attachment.path != null && attachment.path.length() > 0) {
				String path = attachment.path.replaceAll(MyApp.baseDir, "");
				File file = new File(attachment.path);
				if (file.isFile()) {
					
					// A file shows its own name as the title, the part after the last slash:
					// /a/b/report.pdf gives report.pdf.
					title = attachment.path.substring(
							attachment.path.lastIndexOf("/") + 1);
					time = DateUtils2.formatDateTime(this,
							file.lastModified(), MyApp.dateFormat,
							MyApp.timeFormat, "E", "h:mm", true, false
									, true);
					String size = FormatUtils.formatSize(file.length());
					hasPreview = true;

					content = "<font color='#bbbbbb'>"
						+ getString(R.string.share_size)
						+ ": </font>" + size + "<br><font color='#bbbbbb'>"
						+ getString(R.string.share_time)
						+ ": </font>" + time + "<br><font color='#bbbbbb'>"
						+ getString(R.string.share_file)
						+ ": </font><br>" + path;
					
				} else {
					content = "<font color='#bbbbbb'>"
						+ getString(R.string.share_file)
						+ ": </font><br>" + path
						+ "<br><br>" + getString(R.string.noteedit_no_attachment);
				}
			} else {
				content = getString(R.string.share_file) + ": " + attachment.path
						+ "<br><br>"
						+ getString(R.string.noteedit_no_attachment);
			}
			break;
			
		case TODO:
			
			title = getString(R.string.share_tasks);
			if (attachment.path != null && attachment.path.length() > 0) {
				
				// A task attachment's path holds the list id. A null result from toHtml is treated
				// as a missing list.
				long listId = Long.parseLong(attachment.path);
				content = new ExportTask(this, dbHelper).toHtml(0, listId);
				if (content != null) {
					hasPreview = true;	
				} else {
					content = getString(R.string.noteedit_todo_list)
							+ "<br><br>" + getString(R.string.noteedit_no_attachment);
				}
			} else {
				content = getString(R.string.noteedit_todo_list)
						+ "<br><br>" + getString(R.string.noteedit_no_attachment);
			}
			break;
			
		case EXPN:
			
			title = getString(R.string.share_expenses);
			if (attachment.path != null && attachment.path.length() > 0) {
				
				long listId = Long.parseLong(attachment.path);
				content = new EntryExporter(this, dbHelper).toHtml(0, listId);
				if (content != null) {
					hasPreview = true;	
				} else {
					content = getString(R.string.noteedit_expense_list)
							+ "<br><br>" + getString(R.string.noteedit_no_attachment);
				}
			} else {
				content = getString(R.string.noteedit_expense_list)
						+ "<br><br>" + getString(R.string.noteedit_no_attachment);
			}
			break;
		}
		
		// The icon is looked up by type, so the type must be within 0 to 7.
		int resource = AttachmentStore.typeIcons[attachment.type];
        thumbView.setImageResource(resource);
		previewTitle.setText(title);
        previewContent.setText(Html.fromHtml(content));
	}

	/**
	 * Starts whatever gathers an attachment for the given request code, and the result comes back
	 * to onActivityResult under the same code. The two list codes open in-app dialogs instead, and
	 * codes 10 and 11 open the editor to create a new entry.
	 */
	public void launchPicker(int type)
	{
		if (MyApp.debug)
			Log.e("ViewNote1", "launchPickrPre ===============================");
		
		Intent i = new Intent();
		String name;
		boolean internalRecorder;
		Uri uri;
		
		switch (type)
		{
		
		case TAKE_PHOTO:
			photoTime = System.currentTimeMillis();
			// The name pattern is a two-digit year, month and day, an underscore, then the hour
			// (00 to 23), minute and second, which keeps names in time order.
			name = DateFormat.format("yyMMdd_kkmmss", photoTime).toString();
			name += ".jpg";
			photoFilePath = MyApp.photoDir + File.separator + name;
			// Committed before the camera starts, so the path survives if this activity is
			// destroyed while the camera app runs.
			prefsEditor.putString("key_attachment_photo_file_path", photoFilePath);
			prefsEditor.commit();
			uri = Uri.fromFile(new File(photoFilePath));
			i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			// Tells the camera app where to write the full image.
			i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(i, type);
			break;
			
		case PICK_PHOTO:
			i.setAction(Intent.ACTION_PICK);
			i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, type);
			break;
			
		case PICK_VIDEO:
			i.setAction(Intent.ACTION_PICK);
			i.setType("video/*");
			startActivityForResult(i, type);
			break;
			
		case PICK_RECORDING:
			// With the internal recorder off, the system recorder is tried first. SoundRecorder is
			// the fallback when starting it throws, for example when no app handles the action.
			internalRecorder = prefs.getBoolean("enable_internal_recorder", false);
			
			if (MyApp.debug) Log.e("ViewNote1", "Internal recorder: " + internalRecorder);
			
			if (internalRecorder) {
				voiceTime = System.currentTimeMillis();
				name = DateFormat.format("yyMMdd_kkmmss", voiceTime).toString();
				name += ".3gpp";
				voiceFilePath = MyApp.audioDir + File.separator + name;
				i.setClass(this, SoundRecorder.class);
				// SoundRecorder is told which file to record into, under the app's audio folder.
				i.putExtra("mExtraVoiceFile", voiceFilePath);	
				startActivityForResult(i, type);
			} else {
				try {
					i.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
					startActivityForResult(i, type);	
				}
				catch (Exception e) {
					voiceTime = System.currentTimeMillis();
					name = DateFormat.format("yyMMdd_kkmmss", voiceTime).toString();
					name += ".3gpp";
					voiceFilePath = MyApp.audioDir + File.separator + name;
					i.setClass(this, SoundRecorder.class);
					i.putExtra("mExtraVoiceFile", voiceFilePath);	
					startActivityForResult(i, type);
				}
			}
			break;
			
		case PICK_AUDIO:
			i.setAction(Intent.ACTION_PICK);
			i.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, type);
			break;
			
		case PICK_FILE:
			i.setClass(this, ListFilePickr.class);
			startActivityForResult(i, type);
			break;
			
		case PICK_TASK_LIST:
			// The old cursor is closed before the new query. removeDialog forces the list dialog
			// to be rebuilt around the new cursor, since a cached dialog would still hold the
			// closed one.
			ExportTask writer = new ExportTask(this, dbHelper);
			if (taskCursor != null)
				taskCursor.close();
			// The saved sort preference indexes ExportTask.sortOrders, so it must stay within that
			// array.
			taskCursor = writer.queryLists(DiaryDatabase.defaultSelection, ExportTask.sortOrders[todoSortOrder]);
			removeDialog(DIALOG_TASK_LIST);
			showDialog(DIALOG_TASK_LIST);
			break;
			
		case PICK_EXPENSE_LIST:
			EntryExporter exporter = new EntryExporter(this, dbHelper);
			if (expenseCursor != null)
				expenseCursor.close();
			expenseCursor = exporter.queryLists(DiaryDatabase.defaultSelection, EntryExporter.sortOrders[expnSortOrder]);
			removeDialog(DIALOG_EXPENSE_LIST);
			showDialog(DIALOG_EXPENSE_LIST);
			break;
			
		case NEW_TEXT_ENTRY:
		case NEW_TEMPLATE_ENTRY:
			i.setClass(this,
					EditEntry.class);
			// -1 asks the editor for a new entry. The quick-create extras are forwarded only when
			// they are set.
			i.putExtra("mSelectedId", -1L);
			i.putExtra("mQuickCreate", quickCreate);
			if (extraTime > 0)
				i.putExtra("mExtraTime", extraTime);

			if (extraMarkerId >= 0)
				i.putExtra("mExtraMarkerid", extraMarkerId);

			if (extraLabel != null && extraLabel.length() > 0)
				i.putExtra("mSelectedLabel", extraLabel);

			startActivityForResult(i, type);
			break;
			
		}
	}

	/**
	 * Turns a picker result into an Attachment for selectedId and saves it. type is the request
	 * code, which equals the attachment type. Any failed step leaves success false and ends in a
	 * file-not-found toast. On success, an entry is created first if none exists yet.
	 */
	public void saveAttachment(Uri uri, int type) {
		
		if (MyApp.debug) Log.e("ViewNote1", "launchPickrPost");

		long now;
		Cursor cursor;
		String title, filename, file;
		boolean success = false;
		File f, b;
		attachment = new Attachment();
		attachment.type = type;

		switch (type) {
		case TAKE_PHOTO:
			
			// Unless the in-memory path contains the BarcodeExp text, the path saved by
			// launchPicker is read back, and the stored value is cleared so that the next photo
			// cannot reuse it.
			if (photoFilePath == null || !photoFilePath.contains("BarcodeExp")) {
				photoFilePath = prefs.getString("key_attachment_photo_file_path", "");
				prefsEditor.putString("key_attachment_photo_file_path", "");
				prefsEditor.commit();
			}
			
			file = photoFilePath;
			if (new File(file).isFile()) {
				// The title uses the capture time from launchPicker in the same pattern as the
				// file name.
				title = "Photo "
						+ DateFormat.format("yyMMdd_kkmmss", photoTime).toString();
				attachment.title = title;
				attachment.path = file;
				success = true;
			} else
				Toast.makeText(ViewEntry.this,
						"Error 301\n" + "Photo file not found", Toast.LENGTH_LONG)
						.show();
			break;
			
		case PICK_PHOTO:
		case PICK_VIDEO:
		case PICK_RECORDING:
		case PICK_AUDIO:
			
			String uriItem = uri.toString();
			if (MyApp.debug)
				Log.e("ViewNote1", "uriString: " + uriItem);
			
			// A content uri is resolved through the media store. A file uri is used directly. Any
			// other prefix is refused.
			if (uriItem.contains("content:")) {
				// managedQuery ties the cursor to the activity's lifecycle. Column 0 of
				// mediaProjection is read as the title and column 1 as the file path.
				cursor = managedQuery(uri, AttachmentStore.mediaProjection, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					filename = cursor.getString(1);
					if (filename != null && filename.length() > 0) {
						title = cursor.getString(0);
						attachment.title = title;
						attachment.path = filename;
						success = true;
					} else
						Toast.makeText(ViewEntry.this,
								"Error 312\n" + "Received empty file name",
								Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(ViewEntry.this,
							"Error 313\n" + "Problme in received content id",
							Toast.LENGTH_LONG).show();
			} else if (uriItem.contains("file:")) {
				try {
					URI parsed = new URI(uriItem);
					File fl = new File(parsed);
					// A file uri that resolves inside the app's private data directory is refused
					// by throwing into the catch, which shows Error 315.
					if (isInAppDataDir(fl))
						throw new IOException(fl.getPath());
					title = AttachmentStore.typeTitles[type];
					attachment.title = title;
					attachment.path = fl.getAbsolutePath();
					success = true;
				} catch (Exception e) {
					Toast.makeText(ViewEntry.this,
							"Error 315\n" + "Failed to verify the the received file",
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			} else
				Toast.makeText(ViewEntry.this,
						"Error 316\n" + "Unknown uri prefix\n" + uriItem,
						Toast.LENGTH_LONG).show();

			// Multimedia type
			if (success) {
				f = new File(attachment.path);
				if (f.isFile()) {
					// Images and recordings outside the app's own photo or audio folder are copied
					// into it, and the attachment then points at the copy. Videos stay where they
					// are.
					if (type == IMAGE || type == CAMERA) {
						if (!f.getParent().equals(MyApp.photoDir)) {
							// copy to local
							file = FileUtils.uniqueName(MyApp.photoDir, f.getName());

							b = new File(MyApp.photoDir, file);
							FileUtils.copy(f, b);
				
							if (b.isFile()) {
								// The copy keeps the source's modification time, which fillPreview
								// later shows as the file time.
								b.setLastModified(f.lastModified());
								attachment.path = b.getAbsolutePath();
								success = true;
							} else {
								Toast.makeText(
										ViewEntry.this,
										"Error 317\n"
												+ "Failed to copy the selected image to local folder",
										Toast.LENGTH_LONG).show();
								success = false;
							}
						}
					} else if (type == RECORD || type == AUDIO) {
						if (!f.getParent().equals(MyApp.audioDir)) {
							// copy to local
							file = FileUtils.uniqueName(MyApp.audioDir, f.getName());

							b = new File(MyApp.audioDir, file);
							FileUtils.copy(f, b);

							if (b.isFile()) {
								b.setLastModified(f.lastModified());
								attachment.path = b.getAbsolutePath();
								success = true;
							} else {
								Toast.makeText(
										ViewEntry.this,
										"Error 317\n"
												+ "Failed to copy the selected audio to local folder",
										Toast.LENGTH_LONG).show();
								success = false;
							}
						}
					}
				} else {
					Toast.makeText(ViewEntry.this,
							"Error 314\n" + "Multimedia file not found",
							Toast.LENGTH_LONG).show();
					success = false;
				}
			}
			break;
			
		case PICK_FILE:

			if (new File(generalFilePath).isFile()) {
				attachment.title = getString(R.string.share_file);
				attachment.path = generalFilePath;
				success = true;
			} else {
				Toast.makeText(ViewEntry.this,
						"Error 321\n" + "Selected file not found", Toast.LENGTH_LONG)
						.show();
				success = false;
			}
			break;
			
		case PICK_TASK_LIST:
			
			attachment.title = getString(R.string.share_task);
			attachment.path = generalFilePath;
			success = true;
			break;
			
		case PICK_EXPENSE_LIST:
			
			attachment.title = getString(R.string.share_expense);
			attachment.path = generalFilePath;
			success = true;
			break;
		}
		
		//Save new attachment
		if (success) {
			// With no entry yet (quick create), one is made now, titled after the attachment's
			// kind. The switch gives fixed English titles for the known types;
			// MyApp.attachTypeNames supplies the title only for a type outside these cases.
			if (selectedId == -1) {
				now = System.currentTimeMillis();
				String source = MyApp.attachTypeNames[type];
				switch (type) {
				case CAMERA:
					source = "Camera";
					break;
				case IMAGE:
					source = "Image";
					break;
				case VIDEO:
					source = "Video";
					break;
				case RECORD:
					source = "Voice";
					break;
				case AUDIO:
					source = "Audio";
					break;
				case FILE:
					source = "File";
					break;
				case TODO:
					source = "Task";
					break;
				case EXPN:
					source = "Expense";
					break;
				}

				// A positive extraTime backdates the new entry; otherwise it gets the current
				// time.
				if (extraTime > 0)
					now = extraTime;

				int groupId = defaultGroupId;
				if (extraMarkerId >= 0)
					groupId = extraMarkerId;

                // The new entry starts with an empty body, and its id becomes the current entry
                // for the attachment row below.
                selectedId = entryStore.insert(source, "", now, groupId);

				if (extraLabel != null && extraLabel.length() > 0) {
					String tag = this.extraLabel;
					dbHelper.addLabelToEntry(selectedId, tag);
				}
			}
			
			// The attachment is linked to the entry here, so that rows saved for a just-created
			// entry point at it.
			attachment.entryId = selectedId;
			long returned = attachmentStore.save(attachment);
			attachment.id = returned;

			// attachPosition is set to the cursor's last row. For media results, onResume's
			// refreshAttachments then selects it. Lists are saved from a dialog with no resume to
			// follow, so they update visibility and select here.
			if (returned > 0 && attachmentCursor != null && attachGallery != null) {
				attachmentCursor.requery();
				attachPosition = attachmentCursor.getCount() - 1;
				if (type == TODO || type == EXPN) {
					updateAttachVisibility();
					attachGallery.setSelection(attachPosition, true);	
				}
			}
		} else
			Toast.makeText(ViewEntry.this,
					getString(R.string.noteedit_file_not_found) + "\n"
							+ attachment.path, Toast.LENGTH_LONG).show();
	}

	/**
	 * Portrait (width less than height) gets the short date, an abbreviated weekday and small bold
	 * text. Landscape gets the long date, the full weekday and large text. The time follows
	 * MyApp.timeFormat.
	 */
	public void updateDateTime() {
		
		String date, time;

		if (display.getWidth() < display.getHeight()) {
			date = DateUtils2.formatShortDate(MyApp.dateFormat, noteCreated);
			time = DateUtils2.formatWithPattern(this, "EE", noteCreated) + " • "
					+ DateUtils2.formatTime(MyApp.timeFormat, noteCreated, "h:mm");	
			timeView.setTextAppearance(this, android.R.style.TextAppearance_Small);
			timeView.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			date = DateUtils2.formatLongDate(this, noteCreated);
			time = DateUtils2.formatWithPattern(this, "EEEEE", noteCreated) + " • "
					+ DateUtils2.formatTime(MyApp.timeFormat, noteCreated, "h:mm");
			timeView.setTextAppearance(this, android.R.style.TextAppearance_Large);
			timeView.setTypeface(Typeface.DEFAULT_BOLD);
		}

		// The text appearance sets a colour too: the theme's comes back.
		timeView.setTextColor(ThemeColors.colors[MyApp.themeIndex][7]);
		dateView.setText(date);
		timeView.setText(time);

	}

	/**
	 * Shows the reminder only while its time is still ahead, and the tag line only when the
	 * picker's summary is not empty. The row holding both is hidden when neither shows.
	 */
	public void updateReminderAndTag() {
		
		boolean set = false;
		int resource;
		
		if (reminderTime > System.currentTimeMillis()) {
			set = true;
			String date = DateUtils2.formatDate(MyApp.dateFormat, reminderTime)
					+ " "
					+ DateUtils2.formatWithPattern(this, "EE", reminderTime) + ", "
					+ DateUtils2.formatTime(MyApp.timeFormat, reminderTime, "h:mm");
			reminderView.setVisibility(View.VISIBLE);
			reminderView.setText(date);

			// icons
			resource = reminderType == 0 ? R.drawable.ic_tiny_notif_yellow
					: R.drawable.ic_tiny_alarm_yellow;
			Drawable icon = getResources().getDrawable(resource);
			reminderView.setCompoundDrawablesWithIntrinsicBounds(icon, null,
					null, null);
		} else
			reminderView.setVisibility(View.GONE);

		String tags = tagPicker.getSummary();

		if (tags != null && tags.length() > 0) {
			set = true;
			tagView.setVisibility(View.VISIBLE);
			tagView.setText(tags);
		} else
			tagView.setVisibility(View.GONE);

		if (set)
			remTagLayout.setVisibility(View.VISIBLE);
		else
			remTagLayout.setVisibility(View.GONE);

	}

	/**
	 * INVISIBLE keeps the buttons' space, so the header does not shift. For example, with 3 ids,
	 * position 0 hides previous, position 2 hides next, and position 1 shows both.
	 */
	public void updateNavButtons() {
		if (noteIdArray != null && noteIdArray.length > 1) {
			if (notePosition == 0)
				prevButton.setVisibility(View.INVISIBLE);
			else
				prevButton.setVisibility(View.VISIBLE);

			if (notePosition == noteIdArray.length - 1)
				nextButton.setVisibility(View.INVISIBLE);
			else
				nextButton.setVisibility(View.VISIBLE);
		} else {
			prevButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Creates an entry at once from an ACTION_SEND intent: the subject becomes the title and the
	 * text the body, in the default icon group. An image stream, from a content or file uri, is
	 * copied into the photo folder and attached; other stream types are ignored. It runs before
	 * onCreate sets up the fields, so it uses its own database helper and stores and closes the
	 * helper at the end.
	 */
	public void handleSharedIntent(Intent i) {
		
		DiaryDatabase dbHelper = new DiaryDatabase(this);
		EntryStore entryStore = new EntryStore(this, dbHelper);
		AttachmentStore attStore = new AttachmentStore(this, dbHelper);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		long createdTime = System.currentTimeMillis();
		String title = "", body = "";
		int groupId = prefs.getInt("default_groupid", 81);
		
		// An empty subject or text leaves the title or body empty, and the entry is still created.
		if (i.hasExtra(Intent.EXTRA_SUBJECT)) {
			String t = i.getStringExtra(Intent.EXTRA_SUBJECT);
			if (t != null && t.length() > 0)
				title = t;
		}
		if (i.hasExtra(Intent.EXTRA_TEXT)) {
			CharSequence s;
			s = i.getCharSequenceExtra(Intent.EXTRA_TEXT);
			if (s != null && s.length() > 0)
				body = "" + s;
		}

		// Saving note
		dbHelper.open();
		long insertId = entryStore.insert(title, body, createdTime,
				groupId);
		
		if (insertId > 0) {
			if (i.hasExtra(Intent.EXTRA_STREAM)) {
				
				Uri stream;
				String path = "";
				String fileTitle = "";
				boolean success = false;
				String type = i.getType();
				String mime = "";
				// Keeps the part before the slash: image/png gives image. A null type leaves mime
				// empty, so no stream is imported.
				if (type != null)
					mime = type.substring(0, type.indexOf("/"));
				stream = (Uri) i.getParcelableExtra(Intent.EXTRA_STREAM);
				String streamStr = stream.toString();
				
				if (MyApp.debug)
					Log.e("ViewNote1", "Type: " + type + ", Stream: " + stream);
				
				// get image path
				if (mime.equals("image") && streamStr.contains("content:")) {			
					String[] proj = { "_id", "_data", "_size", "mime_type",
							"title", "date_added", "_display_name" };
					
					// All columns are queried because providers differ in which of the proj names
					// they offer; proj only supplies the names to look for.
					Cursor cursor = getContentResolver().query(stream, null, null, null, null);
					
					if (cursor != null && cursor.moveToFirst()) {
						
						String[] columnNames = cursor.getColumnNames();
						
						if (MyApp.debug) for (int c = 0; c < cursor.getColumnCount(); c++) {
							Log.e("ViewNote1", "Column " + c + ": " + columnNames[c]);
						}
						
						// The media title is preferred, then _display_name, and the file name is
						// used later if both are empty.
						// A provider may leave out any of these columns (getColumnIndex gives -1).
						if (cursor.getColumnIndex(proj[4]) >= 0 && !cursor.isNull(cursor.getColumnIndex(proj[4]))) {
							fileTitle = cursor.getString(cursor
									.getColumnIndex(proj[4]));
						} else
							if (cursor.getColumnIndex(proj[6]) >= 0 && !cursor.isNull(cursor.getColumnIndex(proj[6]))) {
								fileTitle = cursor.getString(cursor
										.getColumnIndex(proj[6]));
						}
						if (cursor.getColumnIndex(proj[1]) >= 0 && !cursor.isNull(cursor.getColumnIndex(proj[1]))) {
							path = cursor.getString(cursor
									.getColumnIndex(proj[1]));
							// The path must be an existing file outside the app's private data
							// directory; otherwise Error 400 is shown and nothing is attached.
							if (new File(path).isFile()
									&& !isInAppDataDir(new File(path))) {
								success = true;
							} else {
								Toast.makeText(
										this,
										"Error 400."
												+ "Cannot import image!\n"
												+ path, Toast.LENGTH_LONG).show();
							}
						}
					}
					else {							
						Toast.makeText(
								this,
								"Error 401\nCannot import image!",
								Toast.LENGTH_LONG).show();
							
					}
					if (cursor != null)
						cursor.close();

				}
				else if (mime.equals("image") && streamStr.contains("file:")) {
					
					try {
						File imageFile = new File(new URI(streamStr));
						if (imageFile.isFile() && !isInAppDataDir(imageFile)) {
							path = imageFile.getAbsolutePath();
							success = true;
						}
						else {	
							Toast.makeText(
									this,
									"Error 403\nCannot import image!", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Toast.makeText(
								this,
								"Error 404\nCannot import image!", Toast.LENGTH_LONG).show(); 
					}
				}
				
				//Import success
				if (success) {
					File attachmentFile = new File(path);
					File attFile;
					
					// An image outside the photo folder is copied in first; one already inside is
					// attached where it is.
					if (!attachmentFile.getParent().equals(
							MyApp.photoDir)) {
						String fileName = FileUtils.uniqueName(
								MyApp.photoDir, attachmentFile.getName());
						attFile = new File(
								MyApp.photoDir,
								fileName);
						FileUtils.copy(attachmentFile, attFile);
						
						if (attFile.isFile()) {
							path = attFile.getAbsolutePath();
							// With no title from the provider, the file name becomes the
							// attachment's title.
							if (fileTitle.length() == 0)
								fileTitle = attachmentFile.getName();
							attStore.add(
									insertId, fileTitle, path, IMAGE);
						} else {
							Toast.makeText(ViewEntry.this,
									"Error 404\n" + "Failed to bring image into local folder",
									Toast.LENGTH_LONG).show();
						}
					} else {
						if (fileTitle.length() == 0)
							fileTitle = attachmentFile.getName();
						attStore.add(insertId,
								fileTitle, path, IMAGE);
					}
				}
			}
		}
		else {
			// A failed insert closes the activity. The code below still runs and closes the
			// helper.
			Toast.makeText(this, "Error 403\nCreation failed",
					Toast.LENGTH_LONG).show();
			this.finish();
		}
		dbHelper.close();
		
		// Setting selectedId and clearing the quick-create state makes onResume show this entry
		// instead of launching a picker.
		selectedId = insertId;
		quickCreate = 0;
		extraTime = 0;
		extraLabel = null;
	}

	/**
	 * Resolves both paths canonically, so forms like a/../b or symbolic links are compared by
	 * their real location. For example, with data directory /data/data/app, /data/data/app/files/x
	 * counts as inside, and /data/data/app2/x does not, because of the separator added before the
	 * prefix test.
	 */
	private boolean isInAppDataDir(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir)
					.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir)
					|| path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as inside, so the caller refuses it.
			return true;
		}
	}

	/**
	 * This is synchronized so the load-time thread and the rebuild thread never generate
	 * thumbnails for this activity at the same time. The list, its count and the entry id are read
	 * once at the start: moving to another entry replaces both fields meanwhile.
	 */
	public synchronized void generateMissingThumbs() {
		
		if (MyApp.debug)
			Log.e("ViewNote1", "generateThmBck - start");

		MediaHelper helper = new MediaHelper(this);
		// The field and the entry id are copied into locals once, so paging to another entry
		// during the loop cannot mix lists or ids.
		List thumbs = missingThumbs;
		long entryId = selectedId;
		int count = thumbs.size();
		String fileUri, tx;
		int r;
		
		//Generate thumbs
		for (int i = 0; i < count; i++) {
			// paused is checked before each file, so leaving the activity stops the loop between
			// thumbnails. Files left over are found again by prepareThumbnails on the next resume.
			if (!paused) {
				fileUri = (String) thumbs.get(i);
				// Writes the thumbnail under the entry id captured at the start. The returned code
				// is only logged.
				r = helper.createThumbnail(fileUri, entryId);

				tx = "Created missing Thumb:" + r + ", " + fileUri;

				if (MyApp.debug)
					Log.e("ViewNote1", tx);

				// A gc request and a 200 ms sleep follow each thumbnail, spacing out the bitmap
				// work.
				System.gc();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}

			} else {
				if (MyApp.debug)
					Log.e("ViewNote1", "mforceCloseThread:" + paused);
				break;
			}
		}

		if (MyApp.debug)
			Log.e("ViewNote1", "generateThmBck - end");
	}

	/**
	 * dir -1 moves back and any other value moves forward. At either end the position is clamped
	 * back and nothing reloads; for example, 3 ids at position 2 moving forward gives 3, which is
	 * clamped to 2. A real move runs the same reload sequence as onResume.
	 */
	public void navigateNote(int dir) {
		// No gallery index carries over to the next entry.
		attachPosition = -1;
		if (dir == -1) {
			notePosition--;
			if (notePosition < 0)
				notePosition = 0;
			else {
				selectedId = noteIdArray[notePosition];
				prepareThumbnails();
				loadNote();
				refreshAttachments();
				updateNavButtons();
			}
		} else {
			notePosition++;
			if (notePosition >= noteIdArray.length)
				notePosition = noteIdArray.length - 1;
			else {
				selectedId = noteIdArray[notePosition];
				prepareThumbnails();
				loadNote();
				refreshAttachments();
				updateNavButtons();
			}
		}
	}

//	Setup views
	
	public void setupViews() {
		
		// The theme is set before the content view so that the inflated views use it.
		setTheme(R.style.MyLightTheme);
		setContentView(R.layout.view_note1);

		setupHeaderViews();
		remTagLayout = (LinearLayout) findViewById(R.id.ll_rem_tag);
		reminderView = (TextView) findViewById(R.id.tv_reminder);
		tagView = (TextView) findViewById(R.id.tv_tag);
		starView = (ImageView) findViewById(R.id.iv_star);
		titleView = (TextView) findViewById(R.id.tv_title);
		bodyScroll = (ScrollView) findViewById(R.id.sv_01);
		bodyView = (TextView) findViewById(R.id.tv_body01);
		modeButton = (ImageView) findViewById(R.id.iv_mode);
		attachGallery = (Gallery) findViewById(R.id.ga_01);
		addButton = (ImageView) findViewById(R.id.iv_add);

		// Size, colour and typeface come from the preferences read in onCreate, and apply to the
		// title and body alike.
		titleView.setTextSize(titleTextSize);
		titleView.setTextColor(textColor);
		titleView.setTypeface(ThemeColors.getTypeface(this, textTypeface));
		attachLayout = (LinearLayout) findViewById(R.id.ln_01);
		attachGallery.setAnimationDuration(2000);
		attachFooterLayout = (LinearLayout) findViewById(R.id.ln_02);
		// Lets the body text view scroll by itself, and the link mask turns web addresses, email
		// addresses, phone numbers and map addresses into taps.
		bodyView.setMovementMethod(new ScrollingMovementMethod());
		bodyView.setTextSize(bodyTextSize);
		bodyView.setTextColor(textColor);
		bodyView.setTypeface(ThemeColors.getTypeface(this, textTypeface));
		// Web addresses, email, phone numbers and map addresses.
		if (hyperlinkEnabled)
			bodyView.setAutoLinkMask(Linkify.ALL);
	}

	/**
	 * Finds the header views and colours them from the current theme: ThemeColors row
	 * MyApp.themeIndex gives column 0 for the header background and column 7 for the date and time
	 * text.
	 */
	public void setupHeaderViews() {
		LinearLayout headerTopLayout = (LinearLayout) findViewById(R.id.ll_01);
		LinearLayout dateLayout = (LinearLayout) findViewById(R.id.ll_date_emo);
		dateView = (TextView) findViewById(R.id.tv_date);
		timeView = (TextView) findViewById(R.id.tv_time);
		prevButton = (ImageView) findViewById(R.id.iv_prev);
		nextButton = (ImageView) findViewById(R.id.iv_next);

		headerTopLayout.setBackgroundColor(ThemeColors.colors[MyApp.themeIndex][0]);
		dateLayout.setBackgroundResource(ThemeColors.headerBackgrounds[MyApp.themeIndex]);

		dateView.setTextColor(ThemeColors.colors[MyApp.themeIndex][7]);
		timeView.setTextColor(ThemeColors.colors[MyApp.themeIndex][7]);

		dateView.setOnClickListener(new DateClickListener(this));
		timeView.setOnClickListener(new TimeClickListener(this));
		prevButton.setOnClickListener(new PrevClickListener(this));
		nextButton.setOnClickListener(new NextClickListener(this));

	}

	/**
	 * Also records the choice in screenElemShown, which the screen dialog reads for its checks.
	 * GONE removes the element's space, not just its image.
	 */
	public void applyScreenElement(int pos, boolean visible) {
		screenElemShown[pos] = visible;
		switch (pos) {
		case 0:
			if (visible)
				addButton.setVisibility(View.VISIBLE);
			else
				addButton.setVisibility(View.GONE);
			break;
		case 1:
			if (visible)
				modeButton.setVisibility(View.VISIBLE);
			else
				modeButton.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Reads the entry's fields by position from noteColumns, loads its tags into the picker, then
	 * redraws the header, reminder, tags, text and icon.
	 */
	public void loadNote() {
		
		String[] projection = noteColumns;
		Cursor cursor = dbHelper.fetchEntry(projection, selectedId);

		// An id with no row, for example an entry deleted elsewhere, shows a toast and finishes.
		// The views below are still filled from the fields as they were.
		if (cursor.moveToFirst()) {
			noteTitle = cursor.getString(NOTE_TITLE_INDEX);
			noteBody = cursor.getString(NOTE_BODY_INDEX);
			noteCreated = cursor.getLong(NOTE_CREATED_INDEX);
			noteGroupId = cursor.getInt(NOTE_STAR_INDEX);
			reminderTime = cursor.getLong(NOTE_REMINDER_INDEX);
			reminderType = cursor.getInt(NOTE_REMINDER_TYPE_INDEX);
			tagList = entryStore.loadTags(selectedId);
			tagPicker.setSelected(tagList);
		} else {
			Toast.makeText(this, R.string.noteedit_no_requested_note,
					Toast.LENGTH_LONG).show();
			finish();
		}
		cursor.close();

		updateDateTime();
		updateReminderAndTag();

		titleView.setText(noteTitle);
		bodyView.setText(noteBody);

		// set star/icon image
		if (MyApp.SHOW_STAR_ICON)
			starView.setImageResource(
					IconStore.ICONS[noteGroupId]);
		else
			starView.setImageResource(R.drawable.bullet_square_yellow);
	}

	/**
	 * Rebuilds the gallery from a fresh attachment cursor for selectedId, closing the old one
	 * first, and restores attachPosition when it is still in range.
	 */
	public void refreshAttachments() {
		
		if (MyApp.debug)
			Log.e("ViewNote1", "refreshGa01 - start");

		if (attachmentCursor != null)
			attachmentCursor.close();

		String[] columns = AttachmentStore.columns;
		attachmentCursor = dbHelper.queryAttachments(columns, selectedId);

		int size = attachmentCursor.getCount();
		AttachmentAdapter adapter = new AttachmentAdapter(this,
				R.layout.view_note1_item_detail1, attachmentCursor);

		attachGallery.setAdapter(adapter);
		// -1 or a position beyond the new count leaves the gallery's own default selection.
		if (attachPosition >= 0 && attachPosition < size)
			attachGallery.setSelection(attachPosition, true);
		updateAttachVisibility();
	}

	/**
	 * With no cursor or no rows, the gallery and its header and footer are hidden; otherwise all
	 * three are shown.
	 */
	public void updateAttachVisibility() {
		if(attachmentCursor == null || attachmentCursor.getCount() == 0) {
			attachLayout.setVisibility(View.GONE);
			attachFooterLayout.setVisibility(View.GONE);
			attachGallery.setVisibility(View.GONE);
		} else {
			attachLayout.setVisibility(View.VISIBLE);
			attachFooterLayout.setVisibility(View.VISIBLE);
			attachGallery.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Lists the current entry's camera and image attachments whose source exists but whose
	 * thumbnail does not, and starts a background thread to make them.
	 */
	public void prepareThumbnails()
	{
		if (MyApp.debug)
			Log.e("ViewNote1", "preprocessing001 - start");

		missingThumbs = new ArrayList();

		String fileName;
		int type;

		String[] projection = { "_id", "seq", "desc1" };
		// The type filter 0,1,3,4 selects camera, image, voice and audio rows.
		Cursor cursor = dbHelper.queryAttachments(projection, selectedId, "0,1,3,4", null);
		int count = cursor.getCount();
		for (int i = 0; i < count; i++) {
			cursor.moveToPosition(i);
			type = cursor.getInt(1);
			fileName = cursor.getString(2);

			if (MyApp.debug)
				Log.e("ViewNote1", "preprocessing001: fileuri:" + fileName);

			// Only camera and picked images get thumbnails, even though the query also returns
			// voice and audio. A thumbnail is named by entry id plus the source file name; for
			// example, entry 42 with "a.jpg" gives thumbDir/42_a.jpg.
			if (type == CAMERA || type == IMAGE) {
				File up = new File(fileName);
				File thum = MediaHelper.thumbFile(selectedId, fileName);

				// Zero-length files are deleted: an empty source then counts as gone, and an empty
				// thumbnail as missing, so it is rebuilt.
				if (up.isFile() && up.length() == 0)
					FileUtils.delete(up);

				if (thum.isFile() && thum.length() == 0)
					FileUtils.delete(thum);

				if (up.isFile() && !thum.isFile()) {
					missingThumbs.add(fileName);
					if (MyApp.debug)
						Log.e("ViewNote1", "preprocessing001: thumb:" + fileName);
				}

			}
		}
		cursor.close();

		if (MyApp.debug)
			Log.e("ViewNote1",
					"preprocessing001: updateCount:"
							+ 0);

		if (MyApp.debug)
			Log.e("ViewNote1",
					"preprocessing001: missingCount:"
							+ missingThumbs.size());

		// background process
		if (missingThumbs.size() > 0) {

			// The thread runs generateMissingThumbs and then posts to uiHandler, which re-binds
			// the gallery.
			new ThumbnailThread(this).start();
		}
	}

	// ----- nested classes -----

	/** Runs UI work for the thumbnail threads: the gallery is re-bound once thumbnails are written. */
	static class ViewEntryHandler extends Handler {
		/**
		 * A weak reference lets a queued message reach a destroyed activity without keeping it in
		 * memory.
		 */
		final WeakReference<ViewEntry> ref;

		ViewEntryHandler(ViewEntry a) {
			ref = new WeakReference<ViewEntry>(a);
		}

		@Override
		public void handleMessage(Message msg) {
			ViewEntry a = ref.get();
			// Skips the refresh when the activity is paused or finishing, since onResume re-binds
			// the gallery anyway.
			if (a != null && !a.paused && !a.isFinishing())
				a.refreshAttachments();
		}
	}

	/**
	 * Runs generateMissingThumbs off the main thread, then sends message 0 so the handler re-binds
	 * the gallery with the new thumbnails.
	 */
	static class ThumbnailThread extends Thread {
		final ViewEntry a;

		ThumbnailThread(ViewEntry a) {
			this.a = a;
		}

		@Override
		public void run() {
			a.generateMissingThumbs();
			a.uiHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Behaves exactly like ThumbnailThread. The rebuild action starts this type with a one-item
	 * list.
	 */
	static class ThumbnailRebuildThread extends ThumbnailThread {
		ThumbnailRebuildThread(ViewEntry a) {
			super(a);
		}
	}

	static class ModeClickListener implements View.OnClickListener {
		final ViewEntry a;

		ModeClickListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Opens the editor for the shown entry; onResume reloads it on return.
			Intent i = new Intent(a, EditEntry.class);
			i.putExtra("mSelectedId", a.selectedId);
			a.startActivity(i);
		}
	}

	static class StarClickListener implements View.OnClickListener {
		final ViewEntry a;

		StarClickListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Removed first so the icon dialog is rebuilt with the entry's current icon
			// preselected.
			a.removeDialog(DIALOG_ICON);
			a.showDialog(DIALOG_ICON);
		}
	}

	static class TagClickListener implements View.OnClickListener {
		final ViewEntry a;

		TagClickListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Removed first so the tag dialog is rebuilt with the tags stored now.
			a.removeDialog(DIALOG_TAGS);
			a.showDialog(DIALOG_TAGS);
		}
	}

	static class ReminderClickListener implements View.OnClickListener {
		final ViewEntry a;

		ReminderClickListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Hands the entry's current reminder to the scheduler, the same action as the menu's
			// reminder item.
			a.alarmScheduler.setReminder(a.selectedId, a.reminderTime, a.reminderType);
		}
	}

	static class AddClickListener implements View.OnClickListener {
		final ViewEntry a;

		AddClickListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.showDialog(DIALOG_ADD_ATTACHMENT);
		}
	}

	static class DateClickListener implements View.OnClickListener {
		final ViewEntry a;

		DateClickListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.showDialog(DIALOG_DATE);
		}
	}

	static class TimeClickListener implements View.OnClickListener {
		final ViewEntry a;

		TimeClickListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.showDialog(DIALOG_TIME);
		}
	}

	static class PrevClickListener implements View.OnClickListener {
		final ViewEntry a;

		PrevClickListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Moves to the previous entry; the button is invisible at position 0.
			a.navigateNote(-1);
		}
	}

	static class NextClickListener implements View.OnClickListener {
		final ViewEntry a;

		NextClickListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Moves to the next entry; the button is invisible at the last position.
			a.navigateNote(1);
		}
	}

	/** A tap in the gallery opens the attachment, or tells that its file or list is gone. */
	static class GalleryItemClickListener implements AdapterView.OnItemClickListener {
		final ViewEntry a;

		GalleryItemClickListener(ViewEntry a) {
			this.a = a;
		}

		/**
		 * Makes the tapped attachment current, then checks that its target exists: a task or
		 * expense list must render, and any other type needs an existing file.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			select(a, position);
			Attachment t = a.attachment;
			boolean found;
			// Lists store their id in the path, so existence is tested by rendering them to HTML.
			if (t.type == TODO)
				found = new ExportTask(a, a.dbHelper).toHtml(0, Long.parseLong(t.path)) != null;
			else if (t.type == EXPN)
				found = new EntryExporter(a, a.dbHelper).toHtml(0, Long.parseLong(t.path)) != null;
			else
				found = t.path != null && new File(t.path).isFile();
			if (found)
				MediaHelper.open(a, t);
			else
				a.showDialog(DIALOG_MISSING_FILE);
		}

		/** Makes the attachment at this gallery position the current one. */
		static void select(ViewEntry a, int position) {
			// The attachment cursor must be bound and the position must come from the gallery,
			// which shows the same cursor.
			a.attachPosition = position;
			a.attachmentCursor.moveToPosition(position);
			a.attachment = AttachmentStore.fromCursor(a.attachmentCursor);
		}
	}

	static class GalleryContextMenuListener implements View.OnCreateContextMenuListener {
		final ViewEntry a;

		GalleryContextMenuListener(ViewEntry a) {
			this.a = a;
		}

		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The gallery supplies AdapterContextMenuInfo, whose position is the long-pressed
			// item.
			int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			GalleryItemClickListener.select(a, position);
			int t = a.attachment.type;
			menu.setHeaderTitle(a.attachment.title);
			// The item ids are handled in onContextItemSelected.
			menu.add(0, ATTACHMENT_EDIT, 1, R.string.share_view);
			menu.add(0, ATTACHMENT_DETAIL, 2, R.string.share_m_item_detail);
			menu.add(0, ATTACHMENT_REMOVE, 3, R.string.share_delete);
			// Task and expense attachments hold a list id, not a file, and only images have
			// thumbnails.
			if (t != TODO && t != EXPN)
				menu.add(0, ATTACHMENT_SHARE, 4, R.string.share_share);
			if (t == CAMERA || t == IMAGE)
				menu.add(0, THUMB_REBUILD, 5, R.string.viewentry_rebuild_thumb);
		}
	}

	static class NewLabelSaveListener implements DialogInterface.OnClickListener {
		final ViewEntry a;

		NewLabelSaveListener(ViewEntry a) {
			this.a = a;
		}

		/**
		 * Adds a typed label to the shown entry and rebuilds the picker so the label appears in
		 * the tag dialog.
		 */
		public void onClick(DialogInterface dialog, int which) {
			String name = a.labelEditText.getText().toString().trim();
			// Blank names are ignored, as are taps while no entry exists yet.
			if (name.length() == 0 || a.selectedId == -1)
				return;
			a.labelManager.ensureLabel(name);
			a.dbHelper.addLabelToEntry(a.selectedId, name);
			// A new picker lists the new label; the tag dialog is rebuilt from it.
			a.tagPicker = a.labelManager.createTagFilter();
			// Reloads the entry's tags so the picker's checks and the tag line match the database.
			TagSaveListener.reloadTags(a);
			// The cached tag dialog still lists the old labels, so it is dropped and rebuilt on
			// its next show.
			a.removeDialog(DIALOG_TAGS);
		}
	}

	/** Items of listnote_share_option_item: 0 send as text, 1 send with the entry's images. */
	static class ShareOptionListener implements DialogInterface.OnClickListener {
		final ViewEntry a;

		ShareOptionListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				// Shares the title and body as one text, separated by a blank line.
				EntryShareHelper.share(a, a.selectedId, a.noteTitle + "\n\n" + a.noteBody);
				break;
			case 1:
				// Shares title, body and the file paths of the entry's images in one send.
				new ShareHelper(a).shareList(a.noteTitle, a.noteBody, a.entryStore.imagePaths(a.selectedId));
				break;
			case 2: // post to Blogger: the entry, its labels and images
				List<String> paths = a.entryStore.imagePaths(a.selectedId);
				Intent blog = new Intent(a, com.britenex.orangediarydemo.mod.googleapi.UploaderBlogger.class);
				blog.putExtra("mSelectedId", a.selectedId);
				// Labels are joined into one comma-separated string, for example work, travel.
				blog.putExtra("mExtraBloggerLabel", android.text.TextUtils.join(", ", a.entryStore.loadTags(a.selectedId)));
				blog.putExtra("mExtraBloggerTitle", a.noteTitle);
				blog.putExtra("mExtraBloggerBody", a.noteBody);
				blog.putExtra("mExtraBloggerImage", paths.toArray(new String[0]));
				a.startActivity(blog);
				break;
			}
		}
	}

	static class IconSelectListener implements LabelChooserDialog.Callback {
		final ViewEntry a;

		IconSelectListener(ViewEntry a) {
			this.a = a;
		}

		/**
		 * Saves the chosen icon with the entry, then reloads it so the star view updates.
		 */
		public void itemSelected(int iconId) {
			a.noteGroupId = iconId;
			DateSetListener.saveNote(a);
			a.loadNote();
			a.removeDialog(DIALOG_ICON);
		}

		public void cancel() {
			a.removeDialog(DIALOG_ICON);
		}
	}

	static class TaskListSelectListener implements DialogInterface.OnClickListener {
		final ViewEntry a;

		TaskListSelectListener(ViewEntry a) {
			this.a = a;
		}

		/**
		 * which is the row position in taskCursor; the row's _id is the list id that gets
		 * attached.
		 */
		public void onClick(DialogInterface dialog, int which) {
			a.taskCursor.moveToPosition(which);
			long listId = a.taskCursor.getLong(a.taskCursor.getColumnIndex("_id"));
			attachList(a, listId, PICK_TASK_LIST);
		}

		/** Attaches a task or expense list; a quick create gets its entry here, so it is shown. */
		static void attachList(ViewEntry a, long listId, int type) {
			a.generalFilePath = String.valueOf(listId);
			a.saveAttachment(null, type);
			// selectedId above 0 means an entry exists now, possibly just created by
			// saveAttachment, and the full reload shows it with the new attachment.
			if (a.selectedId > 0) {
				a.prepareThumbnails();
				a.loadNote();
				a.refreshAttachments();
				a.updateNavButtons();
			}
		}
	}

	static class TaskListAddListener implements DialogInterface.OnClickListener {
		final ViewEntry a;

		TaskListAddListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Marks the next new list as a task list; the rebuilt dialog takes its title from
			// this.
			a.listType = LIST_TASK;
			a.removeDialog(DIALOG_NEW_LIST);
			a.showDialog(DIALOG_NEW_LIST);
		}
	}

	static class ExpenseListSelectListener implements DialogInterface.OnClickListener {
		final ViewEntry a;

		ExpenseListSelectListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// which is the row position in expenseCursor; the row's _id is the list id that gets
			// attached.
			a.expenseCursor.moveToPosition(which);
			long listId = a.expenseCursor.getLong(a.expenseCursor.getColumnIndex("_id"));
			TaskListSelectListener.attachList(a, listId, PICK_EXPENSE_LIST);
		}
	}

	static class ExpenseListAddListener implements DialogInterface.OnClickListener {
		final ViewEntry a;

		ExpenseListAddListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// 1 marks the next new list as an expense list.
			a.listType = 1;
			a.removeDialog(DIALOG_NEW_LIST);
			a.showDialog(DIALOG_NEW_LIST);
		}
	}

	static class NewListSaveListener implements DialogInterface.OnClickListener {
		final ViewEntry a;
		final EditText title;

		NewListSaveListener(ViewEntry a, EditText title) {
			this.a = a;
			this.title = title;
		}

		/**
		 * Creates a list with the typed name, or a default name when blank, and attaches it at
		 * once.
		 */
		public void onClick(DialogInterface dialog, int which) {
			String name = title.getText().toString().trim();
			if (a.listType == LIST_TASK) {
				if (name.length() == 0)
					name = "New task list";
				long listId = new ExportTask(a, a.dbHelper).insertList(name);
				// The cached picker's cursor does not include the new list, so the picker is
				// dropped; launchPicker queries again on the next pick.
				a.removeDialog(DIALOG_TASK_LIST);
				TaskListSelectListener.attachList(a, listId, PICK_TASK_LIST);
			} else {
				if (name.length() == 0)
					name = "New expense list";
				long listId = new EntryExporter(a, a.dbHelper).insertList(name);
				a.removeDialog(DIALOG_EXPENSE_LIST);
				TaskListSelectListener.attachList(a, listId, PICK_EXPENSE_LIST);
			}
		}
	}

	static class ScreenElementListener implements DialogInterface.OnMultiChoiceClickListener {
		final ViewEntry a;

		ScreenElementListener(ViewEntry a) {
			this.a = a;
		}

		/**
		 * Applies the choice at once and commits it under the matching key, which loadPreferences
		 * reads on the next resume.
		 */
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			a.applyScreenElement(which, isChecked);
			a.prefsEditor.putBoolean(viewerElemKeys[which], isChecked).commit();
		}
	}

	/** Moves the entry to the trash ('T'), from where it can be recovered. */
	static class DeleteEntryListener implements DialogInterface.OnClickListener {
		final ViewEntry a;

		DeleteEntryListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			a.entryStore.updateTrash(a.selectedId, "T");
			a.finish();
		}
	}

	static class DateSetListener implements DatePickerDialog.OnDateSetListener {
		final ViewEntry a;

		DateSetListener(ViewEntry a) {
			this.a = a;
		}

		/**
		 * Only year, month and day change; hour, minute and seconds carry over from the old time.
		 * Months count from 0 as in Calendar, matching the values onPrepareDialog sets.
		 */
		public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(a.noteCreated);
			c.set(year, monthOfYear, dayOfMonth);
			a.noteCreated = c.getTimeInMillis();
			saveNote(a);
			a.updateDateTime();
		}

		/** Stores the shown entry's title, body, date and icon. */
		static void saveNote(ViewEntry a) {
			// Writes title, body, time and icon from the in-memory fields. Callers change one
			// field first and the rest are written back as loaded.
			EntryRecord r = new EntryRecord();
			r.id = a.selectedId;
			r.title = a.noteTitle;
			r.body = a.noteBody;
			r.time = a.noteCreated;
			r.icon = a.noteGroupId;
			a.entryStore.update(r);
		}
	}

	static class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
		final ViewEntry a;

		TimeSetListener(ViewEntry a) {
			this.a = a;
		}

		/**
		 * Only hour and minute change; the date and seconds carry over. The entry is saved and the
		 * header redrawn.
		 */
		public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(a.noteCreated);
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			a.noteCreated = c.getTimeInMillis();
			DateSetListener.saveNote(a);
			a.updateDateTime();
		}
	}

	/** The file or list is gone: the dead attachment row (and any thumbnail) is removed. */
	static class MissingFileDeleteListener extends DeleteAllListener {
		MissingFileDeleteListener(ViewEntry a) {
			super(a);
		}
	}

	/** Removes only the attachment row; the file or list stays. */
	static class DeleteLinkListener implements DialogInterface.OnClickListener {
		final ViewEntry a;

		DeleteLinkListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			remove(a, false);
		}

		/** Removes the current attachment row; with all, also its file or list and thumbnail. */
		static void remove(ViewEntry a, boolean all) {
			Attachment t = a.attachment;
			a.attachmentStore.delete(t.id);
			if (all) {
				if (t.type == TODO)
					new ExportTask(a, a.dbHelper).deleteList(Long.parseLong(t.path));
				else if (t.type == EXPN)
					new EntryExporter(a, a.dbHelper).deleteList(Long.parseLong(t.path));
				else {
					FileUtils.delete(new File(t.path));
					FileUtils.delete(MediaHelper.thumbFile(t.entryId, t.path));
				}
			}
			// Re-binds the gallery so the removed row disappears.
			a.refreshAttachments();
		}
	}

	/** Removes the attachment row and its file or list. */
	static class DeleteAllListener implements DialogInterface.OnClickListener {
		final ViewEntry a;

		DeleteAllListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			DeleteLinkListener.remove(a, true);
		}
	}

	/** Camera, image, voice and audio files are the app's own copies: row, file and thumbnail go. */
	static class DeleteItemListener extends DeleteAllListener {
		DeleteItemListener(ViewEntry a) {
			super(a);
		}
	}

	static class TagCheckListener implements DialogInterface.OnMultiChoiceClickListener {
		final ViewEntry a;

		TagCheckListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			// Only changes the in-memory picker; TagSaveListener writes the tags.
			a.tagPicker.setChecked(which, isChecked);
		}
	}

	static class TagSaveListener implements DialogInterface.OnClickListener {
		final ViewEntry a;

		TagSaveListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Stores the picker's checked labels for the entry, then reloads so the tag line shows
			// them.
			a.entryStore.saveTags(a.tagPicker, a.selectedId);
			reloadTags(a);
		}

		/**
		 * Reads the tags back from the database into tagList and the picker, then redraws the
		 * reminder and tag row.
		 */
		static void reloadTags(ViewEntry a) {
			a.tagList = a.entryStore.loadTags(a.selectedId);
			a.tagPicker.setSelected(a.tagList);
			a.updateReminderAndTag();
		}
	}

	static class TagAddListener implements DialogInterface.OnClickListener {
		final ViewEntry a;

		TagAddListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Opens the new-label dialog on top; onPrepareDialog empties its field.
			a.showDialog(DIALOG_NEW_TAG);
		}
	}

	/** The grid shows the attachment types 0 to 7 in order, so the position is the type. */
	static class AttachTypeClickListener implements AdapterView.OnItemClickListener {
		final ViewEntry a;

		AttachTypeClickListener(ViewEntry a) {
			this.a = a;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The grid is closed first; the chosen picker or list dialog then opens in its place.
			a.dismissDialog(DIALOG_ADD_ATTACHMENT);
			a.launchPicker(position);
		}
	}

	static class PreviewViewListener implements DialogInterface.OnClickListener {
		final ViewEntry a;

		PreviewViewListener(ViewEntry a) {
			this.a = a;
		}

		/**
		 * Opens the attachment only when fillPreview found it; otherwise the missing-file dialog
		 * offers to remove the row.
		 */
		public void onClick(DialogInterface dialog, int which) {
			if (a.hasPreview)
				MediaHelper.open(a, a.attachment);
			else
				a.showDialog(DIALOG_MISSING_FILE);
		}
	}

	static class PreviewDeleteListener implements DialogInterface.OnClickListener {
		final ViewEntry a;

		PreviewDeleteListener(ViewEntry a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Routes to the delete prompt that fits the attachment's type.
			ask(a);
		}

		/**
		 * Camera, image, voice and audio attachments get the single delete prompt. All other types
		 * get the choice between removing the link and deleting everything.
		 */
		static void ask(ViewEntry a) {
			int t = a.attachment.type;
			if (t == CAMERA || t == IMAGE || t == RECORD || t == AUDIO)
				a.showDialog(DIALOG_DELETE_ITEM);
			else
				a.showDialog(DIALOG_DELETE_CHOICE);
		}
	}
}
