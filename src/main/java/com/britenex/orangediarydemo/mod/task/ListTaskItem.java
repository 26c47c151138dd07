/*
 * Shows the items of one task list from DiaryDatabase and lets the user add, tick off, edit,
 * reorder, move, date and delete items, and rename, delete or bulk-check the whole list. onCreate
 * reads the list id from the intent, opens the database, loads the saved preferences and binds the
 * item cursor to the list view, and onResume refreshes the header with the list name and its done
 * / all count. Menus and header buttons open dialogs by numeric id through showDialog, and the
 * context menu first copies the pressed row into the edit fields that later dialogs and their
 * listeners read. The static nested listeners keep a reference to this activity, write through
 * taskDao, and then requery or rebuild the cursors so the list and the header count stay in step.
 */
package com.britenex.orangediarydemo.mod.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.mod.picker.DatePickerDialog;
import com.britenex.share.mod.picker.TimePickerDialog;
import com.britenex.share.mod.theme.ThemeColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ListTaskItem extends Activity {
	/** display options menu : string-array R.array.shr_m_task_item_disp_option */
	static final String[] displayOptionKeys = { "todo_disp_option1" };
	private static final int displayOptionCount = displayOptionKeys.length;
	private SharedPreferences prefs;
	/**
	 * Shared by the listeners, which commit each change at once so the choice survives the next
	 * loadSettings.
	 */
	SharedPreferences.Editor prefsEditor;
	public Calendar calendar = Calendar.getInstance();
			
	/**
	 * Stays -1 when the intent has no extras; if extras exist without the key, Bundle.getLong
	 * returns 0 instead.
	 */
	private long headerId = -1;
	String listName = "";
	private int listType;
	long listModified;
	/**
	 * Index into ExportTask.sortOrders, used only to order the lists offered by the move dialog.
	 */
	private int listSortOrder;
	/**
	 * Index into ExportTask.ITEM_SORT_ORDERS; the value 6 also makes dialog 101 use the
	 * manual-order layout with the position field and up / down buttons.
	 */
	int itemSortOrder;
	boolean[] displayOptionChecked = new boolean[displayOptionCount];
	
	DiaryDatabase diaryDb;
	ExportTask taskDao;
	/**
	 * Holds either the single row of this list (from loadHeader) or the lists offered as move
	 * targets (from createMoveItemDialog); whichever replaces it closes the previous cursor first.
	 */
	Cursor listCursor;
	/**
	 * The listeners read rows by adapter position, so this cursor must be the one bound to the
	 * list view for positions to match the rows on screen.
	 */
	Cursor itemCursor;
	TaskItemAdapter itemAdapter;
	
	TextView seqText;
	private ImageView upButton;
	private ImageView downButton;
	EditText newTaskInput;
	private ImageView addButton;
	private ListView listView;
	private TextView emptyView;
	private TextView nameText;
	private TextView progressText;

	int editPosition; // list position
	long editItemId; // row id, -1 for a new item
	String editItemText;
	int itemIndex; // position shown in the sequence field
	long pendingId;
	long listId;
	EditText itemEditText;
	EditText renameEditText;
	/**
	 * Due time in milliseconds, 0 meaning none; it also carries the chosen day from the date
	 * picker to the time picker.
	 */
	long dueTime;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (MyApp.debug) Log.e("ListTaskItem", "onCreate");
		
		Bundle b = getIntent().getExtras();
		// The list to show arrives as an extra; all later queries use this id.
		if(b != null){ headerId = b.getLong("mSelectedHeaderId"); }
		diaryDb = new DiaryDatabase(this);
		taskDao = new ExportTask(this, diaryDb);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		// initLayout assigns the views, so it must run before the listeners are attached to them.
		initLayout();
		
		addButton.setOnClickListener(new AddButtonClickListener(this)); 
		listView.setOnItemClickListener(new ListItemClickListener(this));	
		listView.setOnCreateContextMenuListener(new ListContextMenuListener(this));
		
		// The database must be open before loadItems queries it.
		diaryDb.open();		
		// listId is not reassigned after this, so loadHeader's use of headerId and the other
		// methods' use of listId refer to the same list.
		listId = headerId;
		loadSettings();
		loadItems();
	}

	@Override
	protected void onResume() {
		if (MyApp.debug) Log.e("ListTaskItem", "onResume");
		
		// onResume follows onCreate, so this is where the header is filled the first time; it also
		// rereads the preferences each time the screen comes back.
		loadSettings();
		loadHeader();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (MyApp.debug) Log.e("ListTaskItem", "onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (MyApp.debug) Log.e("ListTaskItem", "onDestroy");
		// Cursors are closed before the database that produced them.
		if(itemCursor != null) itemCursor.close();
		if(listCursor != null) listCursor.close();
		diaryDb.close();
		super.onDestroy();
	}

	public void loadSettings(){
		// The stored values are used directly as array indexes in loadItems and
		// createMoveItemDialog.
		listSortOrder = prefs.getInt("todo_sort_order", 0);
		itemSortOrder = prefs.getInt("todo_item_sort_order", 0);
		for(int i=0; i<displayOptionCount; i++){
			displayOptionChecked[i] = prefs.getBoolean(displayOptionKeys[i], false); 
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		if (MyApp.debug) Log.e("ListTaskItem", "onRetainNonConfigurationInstance");
		// Nothing is carried across a restart, so a recreated activity requeries everything in
		// onCreate.
		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (MyApp.debug) Log.e("ListTaskItem", "onSaveInstanceState");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (MyApp.debug) Log.e("ListTaskItem", "onRestoreInstanceState");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (MyApp.debug) Log.e("ListTaskItem", "onConfigurationChanged");
		// The Android framework calls this only when the activity handles the change itself;
		// dropping the cached item-edit and delete dialogs makes the next showDialog rebuild them
		// for the new configuration.
		removeDialog(101);
		removeDialog(102);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Ids 20 and 10 only open their submenus and fall to the default branch in
		// onOptionsItemSelected.
		SubMenu smMore = menu.addSubMenu(0, 20, 0, R.string.share_m_expn_listmore)
			.setIcon(R.drawable.ic_menud_m_edit);
		smMore.add(1, 21,	0, R.string.share_m_task_rename_list);
		smMore.add(1, 22, 0, R.string.share_m_task_delete_list);
		smMore.add(1, 23,	0, R.string.share_m_task_check_uncheck);
		menu.add(0, 0, 		0, R.string.share_m_task_new_task)
			.setIcon(R.drawable.ic_menud_add);
		SubMenu smSettings = menu.addSubMenu(0, 10, 0, R.string.share_scr_settings)
			.setIcon(R.drawable.ic_menud_scr_setting);
		smSettings.add(1, 11, 0, R.string.share_display_option);
		smSettings.add(1, 12, 	  0, R.string.share_sort_option);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				// Sets the new-item state before the dialog is rebuilt, because
				// createNewItemDialog and createEditItemDialog pick their buttons from editItemId
				// at creation time.
				editPosition = -1;
				editItemId = -1;
				editItemText = "";
				removeDialog(101);
				showDialog(101);
				break;
			// Rename is rebuilt on each opening; onPrepareDialog then fills in the current list
			// name.
			case 21:	removeDialog(104);	showDialog(104);	break;
			case 22:	showDialog(105);		break;
			case 23:	showDialog(113);		break;
			case 11:	showDialog(111); break;
			case 12:	showDialog(112);		break;
			default: break;
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) { // ContextMenu
		switch (item.getItemId()) {
			// These ids come from ListContextMenuListener, which has already stored the pressed
			// row in editPosition, editItemId, editItemText and dueTime.
			case 100:
				removeDialog(101); showDialog(101);	break;
			case 101:
				removeDialog(108); showDialog(108); break;
			case 102:
				removeDialog(109); showDialog(109); break;
			case 103:
				removeDialog(102); showDialog(102); break;
			default: break;
		}
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		if (MyApp.debug) Log.e("ListTaskItem", "onCreateDialog");
		Dialog dialog = null;
		switch (id) {
			case 101: // 항목 편집. 
				// The layout is chosen only when the dialog is created, so callers call
				// removeDialog(101) before showDialog(101) to pick up a changed sort order or a
				// new/edit state.
				dialog = (itemSortOrder == 6) ? createEditItemDialog() : createNewItemDialog();	
				break;
			case 111: 	dialog = createDisplayOptionDialog();	break;
			case 112: 		dialog = createSortOrderDialog();		break;
			case 104: 	dialog = createRenameListDialog();		break;
			case 105: 	dialog = createDeleteListDialog();		break;
			case 102: 	dialog = createDeleteItemDialog();		break;
			case 108: 		dialog = createMoveItemDialog();		break;
			case 113: 		dialog = createCheckDialog();			break;
			case 109:	dialog = createDueDatePickerDialog(); 	break;
			case 110:	dialog = createDueTimePickerDialog(); 	break;
				
			case 900: dialog = createListMoreDialog(); break;
			case 901: dialog = createSettingsDialog(); break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (MyApp.debug) Log.e("ListTaskItem", "onPrepareDialog");
		final Calendar calendar = Calendar.getInstance();
		switch(id){
			case 101: {
				if(editItemId == -1) {
					dialog.setTitle(R.string.share_m_task_new_task);
				} else { dialog.setTitle(R.string.share_update); }
				// manual order: the dialog also shows the item's position in the list
				if(itemSortOrder == 6){
					// In manual order a new item starts at the end and an edited item at its own
					// row; with 4 items a new one gets index 4 and shows "5", and editing the row
					// at position 2 shows "3".
					int iPos = editPosition;
					if(editItemId == -1){
						iPos = itemCursor.getCount();
						itemEditText.setText("");
					} else {
						itemEditText.setText(editItemText);
					} itemIndex = iPos;
					seqText.setText(""+(iPos + 1));
					// Leaves the switch here so the plain text setup below is skipped for the
					// manual-order dialog.
					break;
				}
				if(editItemId == -1){
					itemEditText.setText("");
				} else {
					itemEditText.setText(editItemText);
				}
				break;
			}
			case 104: {
				renameEditText.setText(listName);
				break;
			}
			case 109: {
				// No due time set yet, so the picker opens on today's date.
				if(dueTime == 0){ 
					calendar.setTimeInMillis(System.currentTimeMillis());
				} else {
					calendar.setTimeInMillis(dueTime);
				}
				 ((DatePickerDialog) dialog).setDate(calendar.get(Calendar.YEAR), 
						calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				break;
			}
			case 110: {
				// DueDateSetListener stores the chosen day in dueTime just before it opens this
				// dialog, so the picker starts at that day's time of day.
				calendar.setTimeInMillis(dueTime);
				((TimePickerDialog) dialog)
					.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
				break;
			}
		}
	}
	
	public AlertDialog createListMoreDialog(){
		List<String> items = new ArrayList<String>();
		items.add(getString(R.string.share_m_task_rename_list));
		items.add(getString(R.string.share_m_task_delete_list));
		items.add(getString(R.string.share_m_task_check_uncheck));
		// The order of these entries must match the which values tested in ListMoreItemListener: 0
		// rename, 1 delete, any other check / uncheck.
		String[] strings = items.toArray(new String[items.size()]);
		return new AlertDialog.Builder(this).setTitle(R.string.share_m_expn_listmore)
			.setItems(strings, new ListMoreItemListener(this)).create();
	}
	
	public AlertDialog createSettingsDialog(){
		List<String> items = new ArrayList<String>();
		items.add(getString(R.string.share_display_option));
		items.add(getString(R.string.share_sort_option));
		// The order must match SettingsItemListener: 0 opens the display options, anything else
		// the sort order.
		String[] strings = items.toArray(new String[items.size()]);
		return new AlertDialog.Builder(this).setTitle(R.string.share_scr_settings)
			.setItems(strings, new SettingsItemListener(this)).create();
	}

	public AlertDialog createCheckDialog() {
		// Row 0 of the array checks all items and row 1 unchecks them, as CheckItemListener reads
		// which == 0.
		return new AlertDialog.Builder(this)
			.setTitle(R.string.share_m_task_check)
			.setItems(R.array.shr_m_task_check_items, new CheckItemListener(this)).create();
	}
	
	public AlertDialog createSortOrderDialog() {
		// The current itemSortOrder is pre-selected; the chosen row index is stored as the new
		// sort order, so the array rows must line up with ExportTask.ITEM_SORT_ORDERS.
		return new AlertDialog.Builder(this)
			.setTitle(R.string.share_sort_option)
			.setSingleChoiceItems(R.array.shr_m_task_item_sort_order, itemSortOrder, new SortOrderListener(this))
			.setNegativeButton(R.string.share_close, null).create();
	}

	public DatePickerDialog createDueDatePickerDialog() {
		// The initial date is replaced in onPrepareDialog each time the dialog is shown; the third
		// button clears the due time.
		DatePickerDialog dialog = new DatePickerDialog(this, new DueDateSetListener(this), 1999, 2, 28);
		dialog.setButton3(getString(R.string.share_delete), new DueDateDeleteListener(this));
		return dialog;
	}

	public TimePickerDialog createDueTimePickerDialog() {
		// A 24-hour picker when MyApp.timeFormat is 1; the start time is replaced in
		// onPrepareDialog.
		TimePickerDialog dialog = new TimePickerDialog(this, new DueTimeSetListener(this), 11, 59, MyApp.timeFormat == 1);
			dialog.setButton3(getString(R.string.share_delete), new DueTimeDeleteListener(this));
		return dialog;
	}

	public AlertDialog createRenameListDialog() {
		// renameEditText is kept in a field so onPrepareDialog and RenameListSaveListener can
		// reach the text box of this dialog.
		View v = LayoutInflater.from(this).inflate(R.layout.diag_et1, null);
		renameEditText = (EditText) v.findViewById(R.id.et_01); 
		return new AlertDialog.Builder(this).setTitle(R.string.share_m_task_rename_list)
			.setView(v) 
			.setPositiveButton(R.string.share_save, new RenameListSaveListener(this))
			.setNegativeButton(R.string.share_cancel, null).create();
	}

	public AlertDialog createDeleteListDialog(){
		// Confirming deletes the list and closes the screen, since there is nothing left to show.
		return new AlertDialog.Builder(this)
			.setTitle(R.string.share_delete)
			.setMessage(R.string.share_m_task_delete_list_msg)
			.setPositiveButton(R.string.share_delete, new DeleteListConfirmListener(this))
			.setNegativeButton(R.string.share_cancel, null).create();
	}

	public AlertDialog createDeleteItemDialog(){
		// Deletes the row stored in editItemId by the context menu.
		return new AlertDialog.Builder(this).setTitle(R.string.share_delete)
			.setMessage(R.string.share_m_task_delete_expense)
			.setPositiveButton(R.string.share_ok, new DeleteItemConfirmListener(this))
			.setNegativeButton(R.string.share_cancel, null).create();
	}

	public AlertDialog createMoveItemDialog(){
		// This replaces listCursor, closed first, with the lists offered as move targets. The rows
		// are labelled by their ztxt1 column.
		if(listCursor != null) listCursor.close();
		listCursor = taskDao.queryLists(
			DiaryDatabase.TASK_LIST, listId, ExportTask.sortOrders[listSortOrder]);
		// MoveItemListener reads the chosen row from listCursor before its reload lets loadHeader
		// swap the cursor back to the list row.
		return new AlertDialog.Builder(this).
			setTitle(R.string.share_m_task_move_item_to_other)
			.setCursor(listCursor, new MoveItemListener(this), "ztxt1").create();
	}

	// editItemId == -1 means a new item
	public AlertDialog createNewItemDialog(){
		// itemEditText always points at the text box of the item dialog built last, which is the
		// one on screen.
		View v = LayoutInflater.from(this).inflate(R.layout.diag_et2, null);
		itemEditText = (EditText) v.findViewById(R.id.et_01);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle("??")
			.setView(v)
			.setPositiveButton(R.string.share_save, new NewItemSaveListener(this))
			.setNegativeButton(R.string.share_cancel, new NewItemCancelListener(this));
		// The delete button is added only for an existing item with an id above 0, and only when
		// the dialog is built.
		if(editItemId > 0){
			builder.setNeutralButton(R.string.share_delete, new NewItemDeleteListener(this));
		}
		return builder.create();
	}
	
	public AlertDialog createEditItemDialog(){
		// Manual-order layout: a text box plus a position number with up and down buttons that
		// change itemIndex.
		View v = LayoutInflater.from(this).inflate(R.layout.mod_task_list_item_diag2, null);
		itemEditText = (EditText) v.findViewById(R.id.et_item);
		seqText = (TextView) v.findViewById(R.id.tv_seq);
		upButton = (ImageView) v.findViewById(R.id.iv_up);
		downButton = (ImageView) v.findViewById(R.id.iv_down);
		upButton.setOnClickListener(new ItemMoveUpListener(this));
		downButton.setOnClickListener(new ItemMoveDownListener(this));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle("??")
			.setView(v) 
			.setNegativeButton(R.string.share_cancel, null);
		// An existing item gets save-with-move and delete; a new one gets an insert at the chosen
		// position.
		if (editItemId >= 0) { // edit
			builder.setPositiveButton(R.string.share_save, new EditItemSaveListener(this))
					.setNeutralButton(R.string.share_delete,
							new EditItemDeleteListener(this));
		} else { // add
			builder.setPositiveButton(R.string.share_save, new AddItemSaveListener(this));
		}
		return builder.create();
	}		
	
	public AlertDialog createDisplayOptionDialog() {
		// The saved checkbox states open pre-ticked; the dialog stays open so several options can
		// be toggled.
		return new AlertDialog.Builder(this).setTitle(R.string.share_display_option)
			.setMultiChoiceItems(R.array.shr_m_task_item_disp_option, displayOptionChecked, 
					new DisplayOptionListener(this)).setNegativeButton(R.string.share_close, null).create();
	}
	
	public void initLayout(){
		// The theme must be set before setContentView so the inflated views use it.
		setTheme(R.style.MyLightTheme);
		setContentView(R.layout.mod_task_list_item);
		initHeader();
		newTaskInput = (EditText) findViewById(R.id.et_newtask);
		addButton = (ImageView) findViewById(R.id.iv_add);
		listView = (ListView) findViewById(R.id.lv_01);
		emptyView = (TextView) findViewById(R.id.tv_nodata);
		emptyView.setText(R.string.share_m_task_no_item);
		newTaskInput.setHint(R.string.share_m_task_new_task);
		progressText.requestFocus();
	}

	public void initHeader() {
		// Colors and the header background come from the row MyApp.themeIndex of the theme tables.
		LinearLayout headerContainer = (LinearLayout) findViewById(R.id.ll_00);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_01);
		
		progressText = (TextView) ll.findViewById(R.id.tv_01);
		nameText = (TextView) ll.findViewById(R.id.tv_02);
		ImageView img = (ImageView) ll.findViewById(R.id.iv_01);
		ImageView plusImg = (ImageView) ll.findViewById(R.id.iv_02);
		ImageView arrowImg = (ImageView) ll.findViewById(R.id.iv_03);
		ImageView dotsImg = (ImageView) ll.findViewById(R.id.iv_04);
		
		headerContainer.setBackgroundColor(ThemeColors.colors[MyApp.themeIndex][4]);
		ll.setBackgroundResource(ThemeColors.headerBackgrounds[MyApp.themeIndex]);	
		nameText.setTextColor(ThemeColors.colors[MyApp.themeIndex][8]);
		progressText.setTextColor(ThemeColors.colors[MyApp.themeIndex][7]);
		img.setVisibility(View.GONE);
		
		plusImg.setImageResource(R.drawable.ic_menu4_add);
		arrowImg.setImageResource(R.drawable.ic_menu4_more_list);
		dotsImg.setImageResource(R.drawable.ic_menu4_more_menu);
		
		// The header's add, more and menu icons open the same dialogs as the options menu.
		plusImg.setOnClickListener(new AddHeaderButtonListener(this)); 
		arrowImg.setOnClickListener(new ListMoreButtonListener(this));
		dotsImg.setOnClickListener(new ListMenuButtonListener(this));
	}
	
	
	public void updateEmptyView() {
		// Needs itemCursor to be loaded, so it is only called after loadItems or a requery.
		if (itemCursor.getCount() > 0) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}
	
	public void loadHeader() {
		if(listCursor != null) listCursor.close();
		listCursor = diaryDb.fetchRow(DiaryDatabase.TASK_LIST, listId);
		// Reads the name and two more fields by column position from the single fetched row.
		if(listCursor.moveToFirst()){
			listName = listCursor.getString(1);
			listType = listCursor.getInt(3);
			listModified = listCursor.getLong(4);
		} else {
			// finish() only asks for the screen to close, so the counting and labels below still
			// run.
			Toast.makeText(this, R.string.share_m_task_requestedlist_notfound, Toast.LENGTH_LONG).show();
			finish();
		}
		
		String[] columns = new String[] { "_id", "zint1" };
		// This counts every item in the list and ignores the display-option filter. Rows with
		// zint1 equal to 1 count as done, so 3 such rows out of 5 shows "3 / 5".
		Cursor cursor = taskDao.fetchItems(columns, headerId, "", null);
		// Each row is visited by position and counted once, so the progress text is built from a
		// single pass.
		int totalCount = cursor.getCount();
		int checkCount = 0;
		for(int i=0; i<totalCount; i++){
			cursor.moveToPosition(i);
			if(cursor.getInt(1) == 1){ checkCount++; }
		} cursor.close();
		nameText.setText(listName);
		progressText.setText(""+checkCount+" / "+totalCount);
	}

	
	public void loadItems() {
		String extraSelect = "";
		// With the option on, the filter becomes " AND zint1!=1" and done items are left out; with
		// it off the string stays empty and every item is listed.
		if(displayOptionChecked[0]) extraSelect = " AND " + "zint1" + "!=1";
		// A new cursor is made each call without closing the previous one; callers that reload
		// keep the old cursor and close it after the adapter has switched.
		itemCursor = taskDao.fetchItems(DiaryDatabase.TASK_ITEM, listId, 
				extraSelect, ExportTask.ITEM_SORT_ORDERS[itemSortOrder]);
		updateEmptyView();
	
		int[] to = new int[] { R.id.tv_item };
		// The adapter binds ztxt1 to tv_item, and TaskItemAdapter.bindView adds the check mark,
		// strike-through and due date.
		itemAdapter = new TaskItemAdapter(this, R.layout.mod_task_list_item_detail,
			itemCursor, new String[] { "ztxt1" }, to); 
		listView.setAdapter(itemAdapter);
	}
	/** Quick add: the typed text becomes a new item at the end of the list. */
	static class AddButtonClickListener implements View.OnClickListener {
		final ListTaskItem a;
		AddButtonClickListener(ListTaskItem a) { this.a = a; }
		public void onClick(View v) {
			// Whitespace-only input is ignored so blank items are never inserted.
			String text = a.newTaskInput.getText().toString().trim();
			if (text.length() == 0) return;
			// The new item is written with -1 as the last argument, the same value
			// NewItemSaveListener uses for a new item.
			a.taskDao.insertItem(a.listId, text, -1);
			a.newTaskInput.setText("");
			reload(a);
		}

		/** Requeries the items and recounts the done / all items in the title bar. */
		static void reload(ListTaskItem a) {
			// The items are requeried first so updateEmptyView sees the new count, then loadHeader
			// recounts done / all.
			a.itemCursor.requery();
			a.updateEmptyView();
			a.loadHeader();
		}
	}

	/** A tap marks the item done (zint1 1) or not done (zint1 0). */
	static class ListItemClickListener implements AdapterView.OnItemClickListener {
		final ListTaskItem a;
		ListItemClickListener(ListTaskItem a) { this.a = a; }
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row must be selected by position before the done flag is read from it.
			a.itemCursor.moveToPosition(position);
			boolean done = a.itemCursor.getInt(a.itemCursor.getColumnIndex("zint1")) == 1;
			// The stored flag is inverted: 1 becomes not done and anything else becomes done.
			a.taskDao.setDone(id, !done);
			AddButtonClickListener.reload(a);
		}
	}

	static class ListContextMenuListener implements View.OnCreateContextMenuListener {
		final ListTaskItem a;
		ListContextMenuListener(ListTaskItem a) { this.a = a; }
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The pressed row is copied into the activity's edit fields before the menu shows,
			// because the dialogs opened from it read those fields.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Cursor c = a.itemCursor;
			c.moveToPosition(info.position);
			a.editPosition = info.position;
			a.editItemId = info.id;
			a.pendingId = info.id;
			a.editItemText = c.getString(c.getColumnIndex("ztxt1"));
			// The due column is read here so the date and time pickers start from the item's
			// current due time, 0 meaning none.
			a.dueTime = c.getLong(c.getColumnIndex(ExportTask.ITEM_DUE));
			menu.setHeaderTitle(a.editItemText);
			menu.add(0, 100, 0, R.string.share_edit);
			menu.add(0, 101, 0, R.string.share_m_task_move_item_to_other);
			menu.add(0, 102, 0, R.string.mtask_due_date);
			menu.add(0, 103, 0, R.string.share_delete);
		}
	}

	static class ListMoreItemListener implements DialogInterface.OnClickListener {
		final ListTaskItem a;
		ListMoreItemListener(ListTaskItem a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			// Rename is rebuilt before showing so it is not a stale cached dialog.
			if (which == 0) { a.removeDialog(104); a.showDialog(104); }
			else if (which == 1) a.showDialog(105);
			else a.showDialog(113);
		}
	}

	static class SettingsItemListener implements DialogInterface.OnClickListener {
		final ListTaskItem a;
		SettingsItemListener(ListTaskItem a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			a.showDialog(which == 0 ? 111 : 112);
		}
	}

	/** 0 checks (done) every item of the list, 1 unchecks them. */
	static class CheckItemListener implements DialogInterface.OnClickListener {
		final ListTaskItem a;
		CheckItemListener(ListTaskItem a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			// which 0 checks every item of the list and any other row unchecks them, then the list
			// and header are refreshed.
			a.taskDao.setAllDone(a.listId, which == 0);
			AddButtonClickListener.reload(a);
		}
	}

	static class SortOrderListener implements DialogInterface.OnClickListener {
		final ListTaskItem a;
		SortOrderListener(ListTaskItem a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			// The new order is applied and saved before the items are reloaded, since loadItems
			// reads itemSortOrder.
			a.itemSortOrder = which;
			a.prefsEditor.putInt("todo_item_sort_order", which).commit();
			// The old cursor is closed only after loadItems has bound the adapter to the new one,
			// so the list is never left on a closed cursor.
			Cursor old = a.itemCursor;
			a.loadItems();
			old.close();
			// A single-choice list does not close the dialog by itself, so it is dismissed here.
			dialog.dismiss();
		}
	}

	/** Takes the chosen day (today's time of day if no due time was set), then asks for the time. */
	static class DueDateSetListener implements DatePickerDialog.OnDateSetListener {
		final ListTaskItem a;
		DueDateSetListener(ListTaskItem a) { this.a = a; }
		public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
			// The time of day is kept from the old due time, or from now if none; picking the 10th
			// for a due of the 3rd at 09:30 gives the 10th at 09:30.
			Calendar c = Calendar.getInstance();
			if (a.dueTime != 0) c.setTimeInMillis(a.dueTime);
			c.set(year, monthOfYear, dayOfMonth);
			a.dueTime = c.getTimeInMillis();
			// The time picker follows, and the due time is saved only there.
			a.showDialog(110);
		}
	}

	static class DueDateDeleteListener implements DialogInterface.OnClickListener {
		final ListTaskItem a;
		DueDateDeleteListener(ListTaskItem a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			// Clears the due time both in memory and in the database; the header count does not
			// change, so only the items are requeried.
			a.dueTime = 0;
			a.taskDao.setDue(a.editItemId, 0);
			a.itemCursor.requery();
		}
	}

	static class DueTimeSetListener implements TimePickerDialog.OnTimeSetListener {
		final ListTaskItem a;
		DueTimeSetListener(ListTaskItem a) { this.a = a; }
		public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute) {
			Calendar c = Calendar.getInstance();
			// Seconds and milliseconds are zeroed so the due time falls on a whole minute; 14:05
			// picked for the 10th gives the 10th at 14:05:00.000.
			c.setTimeInMillis(a.dueTime);
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			a.dueTime = c.getTimeInMillis();
			// Only here is the combined date and time written for the item chosen in the context
			// menu.
			a.taskDao.setDue(a.editItemId, a.dueTime);
			a.itemCursor.requery();
		}
	}

	static class DueTimeDeleteListener extends DueDateDeleteListener {
		/**
		 * The delete button of the time picker clears the whole due time, date included, just like
		 * the date picker's.
		 */
		DueTimeDeleteListener(ListTaskItem a) { super(a); }
	}

	static class RenameListSaveListener implements DialogInterface.OnClickListener {
		final ListTaskItem a;
		RenameListSaveListener(ListTaskItem a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			// A blank name is ignored; the list keeps its old name.
			String name = a.renameEditText.getText().toString().trim();
			if (name.length() == 0) return;
			a.taskDao.renameList(a.listId, name);
			a.loadHeader();
		}
	}

	static class DeleteListConfirmListener implements DialogInterface.OnClickListener {
		final ListTaskItem a;
		DeleteListConfirmListener(ListTaskItem a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			// The list is deleted for listId and the screen closes because nothing remains to
			// display.
			a.taskDao.deleteList(a.listId);
			a.finish();
		}
	}

	static class DeleteItemConfirmListener implements DialogInterface.OnClickListener {
		final ListTaskItem a;
		DeleteItemConfirmListener(ListTaskItem a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			// The item id comes from the context menu; the reload recounts the header.
			a.taskDao.deleteItem(a.editItemId);
			AddButtonClickListener.reload(a);
		}
	}

	/** Moves the item to the chosen list (listCursor holds the lists offered). */
	static class MoveItemListener implements DialogInterface.OnClickListener {
		final ListTaskItem a;
		MoveItemListener(ListTaskItem a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			// which is the row index in the move-target cursor; its _id becomes the item's new
			// list, and the reload drops the item from this list.
			a.listCursor.moveToPosition(which);
			a.taskDao.moveToList(a.editItemId, a.listCursor.getLong(a.listCursor.getColumnIndex("_id")));
			AddButtonClickListener.reload(a);
		}
	}

	/** Saves the dialog's text as a new item (editItemId -1) or as the edited item's text. */
	static class NewItemSaveListener implements DialogInterface.OnClickListener {
		final ListTaskItem a;
		NewItemSaveListener(ListTaskItem a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			// Blank text saves nothing, so a new item is not created empty and an existing one
			// keeps its text.
			String text = a.itemEditText.getText().toString().trim();
			if (text.length() == 0) return;
			if (a.editItemId == -1) a.taskDao.insertItem(a.listId, text, -1);
			else a.taskDao.updateItem(a.editItemId, text);
			AddButtonClickListener.reload(a);
		}
	}

	static class NewItemCancelListener implements DialogInterface.OnClickListener {
		final ListTaskItem a;
		NewItemCancelListener(ListTaskItem a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			// Returning to the new-item state means the next item dialog does not act on the
			// previous row.
			a.editItemId = -1;
			a.editPosition = -1;
			((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(a.itemEditText.getWindowToken(), 0);
		}
	}

	static class NewItemDeleteListener implements DialogInterface.OnClickListener {
		final ListTaskItem a;
		NewItemDeleteListener(ListTaskItem a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			// Deletes the row being edited and refreshes the list and the done / all count.
			a.taskDao.deleteItem(a.editItemId);
			AddButtonClickListener.reload(a);
		}
	}

	static class ItemMoveUpListener implements View.OnClickListener {
		final ListTaskItem a;
		ItemMoveUpListener(ListTaskItem a) { this.a = a; }
		public void onClick(View v) {
			// Stops at index 0, which shows "1" as the first position.
			if (a.itemIndex > 0) a.itemIndex--;
			a.seqText.setText("" + (a.itemIndex + 1));
		}
	}

	/** Down to the last row, or one past it for a new item. */
	static class ItemMoveDownListener implements View.OnClickListener {
		final ListTaskItem a;
		ItemMoveDownListener(ListTaskItem a) { this.a = a; }
		public void onClick(View v) {
			// An existing item may move to the last row and a new one to one past it; with 5
			// items, editing stops at index 4 ("5") and adding at 5 ("6").
			int max = a.itemCursor.getCount() - (a.editItemId == -1 ? 0 : 1);
			if (a.itemIndex < max) a.itemIndex++;
			a.seqText.setText("" + (a.itemIndex + 1));
		}
	}

	/** Manual order: saves the text and moves the item to the position shown. */
	static class EditItemSaveListener implements DialogInterface.OnClickListener {
		final ListTaskItem a;
		EditItemSaveListener(ListTaskItem a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			String text = a.itemEditText.getText().toString().trim();
			// Blank text leaves the item's text unchanged, but a position change is still applied.
			if (text.length() > 0) a.taskDao.updateItem(a.editItemId, text);
			if (a.itemIndex != a.editPosition) {
				// The item is moved only when the shown position differs from its row; the target
				// comes from taskDao.seqAt for that position in the current cursor.
				a.taskDao.moveItem(a.editItemId, a.taskDao.seqAt(a.itemCursor, a.itemIndex, a.listId));
			}
			AddButtonClickListener.reload(a);
		}
	}

	static class EditItemDeleteListener extends NewItemDeleteListener {
		/**
		 * The delete button of the manual-order dialog deletes the edited row and reloads, the
		 * same as the plain dialog's.
		 */
		EditItemDeleteListener(ListTaskItem a) { super(a); }
	}

	/** Manual order: inserts a new item at the position shown. */
	static class AddItemSaveListener implements DialogInterface.OnClickListener {
		final ListTaskItem a;
		AddItemSaveListener(ListTaskItem a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which) {
			String text = a.itemEditText.getText().toString().trim();
			if (text.length() == 0) return;
			// The new item is inserted with the value taskDao.seqAt gives for the shown position,
			// so it lands where the sequence number said.
			a.taskDao.insertItem(a.listId, text, a.taskDao.seqAt(a.itemCursor, a.itemIndex, a.listId));
			AddButtonClickListener.reload(a);
		}
	}

	static class DisplayOptionListener implements DialogInterface.OnMultiChoiceClickListener {
		final ListTaskItem a;
		DisplayOptionListener(ListTaskItem a) { this.a = a; }
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			// The in-memory state and the preference are updated before reloading, because
			// loadItems builds its filter from displayOptionChecked.
			a.displayOptionChecked[which] = isChecked;
			a.prefsEditor.putBoolean(displayOptionKeys[which], isChecked).commit();
			// Closed only after the adapter is bound to the new cursor, as in SortOrderListener.
			Cursor old = a.itemCursor;
			a.loadItems();
			old.close();
		}
	}

	static class AddHeaderButtonListener implements View.OnClickListener {
		final ListTaskItem a;
		AddHeaderButtonListener(ListTaskItem a) { this.a = a; }
		public void onClick(View v) {
			// Same as the options menu's new-task entry: resets to a new item and rebuilds dialog
			// 101.
			a.editPosition = -1;
			a.editItemId = -1;
			a.editItemText = "";
			a.removeDialog(101);
			a.showDialog(101);
		}
	}

	static class ListMoreButtonListener implements View.OnClickListener {
		final ListTaskItem a;
		ListMoreButtonListener(ListTaskItem a) { this.a = a; }
		/**
		 * Opens the list menu built by createListMoreDialog.
		 */
		public void onClick(View v) { a.showDialog(900); }
	}

	static class ListMenuButtonListener implements View.OnClickListener {
		final ListTaskItem a;
		ListMenuButtonListener(ListTaskItem a) { this.a = a; }
		/**
		 * Opens the settings menu built by createSettingsDialog.
		 */
		public void onClick(View v) { a.showDialog(901); }
	}

	/** An item row: its check box, its text (struck through when done), and its due date and time if set. */
	static class TaskItemAdapter extends SimpleCursorAdapter {
		TaskItemAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The base call binds ztxt1; the check mark, strike-through and due date below are set
			// in both states because row views are reused for other rows.
			super.bindView(view, context, cursor);
			TextView text = (TextView) view.findViewById(R.id.tv_item);
			boolean done = cursor.getInt(cursor.getColumnIndex("zint1")) == 1;
			((ImageView) view.findViewById(R.id.iv_check)).setImageResource(done
					? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
			// The strike-through flag is added for done items and removed otherwise, so a reused
			// row never keeps it from an earlier item.
			text.setPaintFlags(done ? text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
					: text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			TextView due = (TextView) view.findViewById(R.id.tv_due);
			long time = cursor.getLong(cursor.getColumnIndex(ExportTask.ITEM_DUE));
			// A due value of 0 hides the label; otherwise it shows date and time in the device's
			// own formats.
			due.setVisibility(time == 0 ? View.GONE : View.VISIBLE);
			if (time != 0) due.setText(DateFormat.getDateFormat(context).format(time) + " "
					+ DateFormat.getTimeFormat(context).format(time));
		}
	}
}
