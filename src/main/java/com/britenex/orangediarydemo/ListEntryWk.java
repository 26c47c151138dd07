/*
 * Shows diary entries for one day or one week, with seven tabs that are either the days of the
 * current week (screenMode 0) or the week rows of the current month (screenMode 1). initWeek,
 * shiftPeriod, moveWeek and moveDay set the shared time bounds dayStart/dayEnd, weekStart/weekEnd
 * and monthStart/monthEnd. After a move, most paths call refreshDayTabs, updateRangeLabel,
 * reloadCursor and updateEmptyView, which read those bounds together with tagFilter. Dialogs are
 * built by id in onCreateDialog and cached, so the new-entry and tag dialogs are removed to be
 * rebuilt from the current state. Small static listener classes keep the activity and call back
 * into it, and view settings persist in the default SharedPreferences.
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
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.orangediarydemo.adapter.EntryListAdapter;
import com.britenex.orangediarydemo.adapter.GroupedEntryAdapter;
import com.britenex.orangediarydemo.util.AdHelper;
import com.britenex.orangediarydemo.util.EntryShareHelper;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryFilter;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.LabelManager;
import com.britenex.orangediarydemo.data.TagFilter;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.alarm.AlarmScheduler;
import com.britenex.share.mod.week.WeekStartHelper;
import com.britenex.share.mod.picker.DatePickerDialog;
import com.britenex.share.mod.theme.ThemeColors;
import com.britenex.share.utils.DateUtils2;

import java.util.Calendar;

public class ListEntryWk extends Activity {

	/**
	 * Title of the entry last long-pressed. It is set by EntryWkContextMenuListener together with
	 * selectedId, selectedTime and selectedPosition, and read by the context-menu, delete and
	 * share actions.
	 */
	String selectedTitle;

	private DiaryDatabase dbHelper;
	private LabelManager labelManager;
	EntryStore entryManager;
	private AlarmScheduler alarmScheduler;

	private SharedPreferences prefs;
	/**
	 * Shared by the option listeners. Each writes one key and commits at once, and loadPreferences
	 * reads the same keys back.
	 */
	SharedPreferences.Editor prefsEditor;

	private TextView noDataView;
	private TextView rangeView;
	private TextView tagView;

	private LinearLayout tabContainer;
	/**
	 * Holds the seven tab views once initDayTabs has run in onResume. Until then every slot is
	 * null, so refreshDayTabs must not run earlier.
	 */
	private TextView[] dayTabs = new TextView[weekTabIds.length];
	/**
	 * Time bounds in milliseconds. dayStart and weekStart are local midnights, and dayEnd and
	 * weekEnd are the last millisecond of their range. monthStart is the first day of the week
	 * that holds the 1st of the month, so it may lie in the previous month, while monthEnd is the
	 * last millisecond of the month itself.
	 */
	private long monthStart, monthEnd, weekStart, weekEnd, dayStart, dayEnd;
	/**
	 * dayIndex is dayStart's position, 0 to 6, inside the week starting at weekStart. weekRow is
	 * the index of a week row counted from monthStart.
	 */
	private int dayIndex, weekRow; // for tabs

	/**
	 * Tab view ids in screen order. The array index is the day offset in the daily view and the
	 * week row in the weekly view.
	 */
	private static final int[] weekTabIds = { R.id.tv_tab0, R.id.tv_tab1,
			R.id.tv_tab2, R.id.tv_tab3, R.id.tv_tab4, R.id.tv_tab5,
			R.id.tv_tab6 };

	private ListView listView;
	/**
	 * Owned by this activity: reloadCursor closes the previous cursor before replacing it, and
	 * onDestroy closes the last one.
	 */
	Cursor cursor;
	/**
	 * Cleared to 0 by shiftPeriod and moveWeek. After such a move, the weekly new-entry dialog
	 * falls back to weekStart.
	 */
	private long extraTime; // time for a new entry

	long selectedTime;
	long selectedId;
	int selectedType;
	int selectedPosition;

	/**
	 * ORDER BY clauses indexed by the sortOrder preference, so that value must be 0 or 1.
	 */
	public static final String[] sortOrders = { "created DESC, groupid ASC",
			"created ASC, groupid ASC" };
	int sortOrder;

	/**
	 * Selection string from TagFilter.getSelection. Null or empty means no tag filtering in the
	 * tab counts or the list.
	 */
	String tagFilter;
	TagFilter tagList;

	/**
	 * 0 shows one day with day tabs. 1 shows the whole week grouped through GroupedEntryAdapter,
	 * with week-row tabs.
	 */
	int screenMode;	
	GroupedEntryAdapter adapter; // for screenMode == 1

	/**
	 * Row chosen in the display-option dialog. The line-count menu item is offered only when it is
	 * 1.
	 */
	int detailLevel;
	int maxLines;
	EditText maxLineEdit; // for maxline dialog

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which runs inside initViews, because Android rejects
		// window features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (MyApp.debug)
			Log.e("ListEntryWk", "onCreate");

		// mExtraTime picks the day shown first and also serves as the new-entry time in the weekly
		// view until the user moves. mExtraTag preselects a tag filter.
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			tagFilter = extras.getString("mExtraTag");
			extraTime = extras.getLong("mExtraTime");
		}

		dbHelper = new DiaryDatabase(this);
		entryManager = new EntryStore(this, dbHelper);
		alarmScheduler = new AlarmScheduler(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		// The views must exist before listeners are attached and before reloadCursor sets the list
		// adapter.
		initViews();
		listView.setOnItemClickListener(new EntryWkItemClickListener(this));
		listView.setOnCreateContextMenuListener(new EntryWkContextMenuListener(this));
		tagView.setOnClickListener(new EntryWkTagClickListener(this));

		initWeek(extraTime);
		// Opened before the first query; onDestroy closes it.
		dbHelper.open();
		loadPreferences();
		// Creates the first cursor, which requeryCursor in onResume depends on.
		reloadCursor();

		AdHelper adHelper = new AdHelper(this);
		adHelper.showNotice(false);
	}

	@Override
	protected void onResume() {

		// Runs on every resume: preferences are reread and a new TagFilter is built, so tag
		// changes made elsewhere show up. setSelection ticks the tags already named in tagFilter.
		loadPreferences();
		labelManager = new LabelManager(this, dbHelper);
		tagList = labelManager.createTagFilter();
		tagList.setSelection(tagFilter);

		updateTagTitle();
		// Tab views are bound here, before refreshDayTabs fills them.
		initDayTabs();
		refreshDayTabs();
		updateRangeLabel();
		// The existing cursor is refreshed in place instead of being replaced.
		requeryCursor();
		updateEmptyView();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before the helper that produced it.
		if (cursor != null)
			cursor.close();
		dbHelper.close();
		super.onDestroy();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Asks for a 32-bit RGBA surface for the window.
		window.setFormat(PixelFormat.RGBA_8888);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem mi;
		SubMenu sub;

		mi = menu.add(0, 0, 0, R.string.share_new_entry);
		mi.setIcon(R.drawable.ic_menud_add);

		mi = menu.add(1, 14, 0, R.string.share_filter);
		mi.setIcon(R.drawable.ic_menud_filter);

		// The submenu items share group 1 with the filter item. Item 15 is shown or hidden by
		// onPrepareOptionsMenu.
		sub = menu.addSubMenu(0, 10, 99, R.string.share_scr_settings);
		sub.setIcon(R.drawable.ic_menud_scr_setting);
		sub.add(1, 13, 0, R.string.share_display_option);
		sub.add(1, 15, 0, R.string.share_line_option_s);
		sub.add(1, 11, 1, R.string.share_sort_option);
		sub.add(1, 12, 2, R.string.share_screen_type);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Runs before each display of the menu, so a change of detailLevel shows or hides the
		// line-count item the next time the menu opens.
		if (detailLevel == 1)
			menu.findItem(15).setVisible(true);
		else
			menu.findItem(15).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu ids map to dialog ids of onCreateDialog: 0 new entry, 3 sort, 7 screen type, 5
		// display option, 9 tags, 6 line count.
		switch (item.getItemId()) {
		case 0: // add
			showDialog(0);
			break;
		case 11: // sort order
			showDialog(3);
			break;
		case 12: // screen type
			showDialog(7);
			break;
		case 13: // display option
			showDialog(5);
			break;
		case 14: // filter
			removeDialog(9); showDialog(9); // rebuilt: onResume makes a new tagList
			break;
		case 15: // line option
			showDialog(6);
			break;
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent i = new Intent();
		// Item ids match those added by EntryWkContextMenuListener, which also fills the selected
		// fields used here.
		switch (item.getItemId()) {
		case 0: // edit
			i.setClass(this, EditEntry.class);
			i.putExtra("mSelectedId", selectedId);
			startActivity(i);
			break;
		case 1: // delete
			showDialog(1);
			break;
		case 2: // share
			showDialog(4);
			break;
		case 3: // share
			EntryShareHelper.share(this, selectedId, selectedTitle);
			break;
		case 4: // alarm
			// selectedPosition is the list position, which in the weekly view also counts header
			// rows.
			alarmScheduler.setReminder(selectedId, selectedTime, selectedPosition);
			break;
		case 6: // shortcut
			entryManager.createShortcut(selectedId);
			break;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = createNewEntryDialog();
			break;
		case 1:
			dialog = createDeleteDialog();
			break;
		case 2:
			dialog = createDeleteConfirmDialog();
			break;
		case 3:
			dialog = createSortOrderDialog();
			break;
		case 4:
			dialog = createShareDialog();
			break;
		case 5:
			dialog = createDisplayOptionDialog();
			break;
		case 6:
			dialog = createMaxLineDialog();
			break;
		case 7:
			dialog = createScreenTypeDialog();
			break;
		case 8:
			dialog = createGoToDialog();
			break;
		case 9:
			dialog = createTagDialog();
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		if (MyApp.debug)
			Log.e("ListEntryWk", "onPrepareDialog");

		// The cached dialogs keep their old content, so the line-count field and the date picker
		// are reset each time they open.
		switch (id) {
		case 6:
			// maxLineEdit was set when dialog 6 was built, which happens before its first prepare.
			maxLineEdit.setText("" + maxLines);
			break;
		case 8:
			// Replaces the date given at construction with today.
			Calendar c = Calendar.getInstance();
			((DatePickerDialog) dialog).setDate(c.get(Calendar.YEAR),
					c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			break;
		}
	}

	public AlertDialog createMaxLineDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		View v = factory.inflate(R.layout.dia_max_line, null);
		// Kept in a field so onPrepareDialog and EntryWkMaxLineListener can reach the input of
		// this one dialog.
		maxLineEdit = (EditText) v.findViewById(R.id.et_01);

		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_line_option_s)
				.setView(v)
				.setPositiveButton(R.string.share_ok, new EntryWkMaxLineListener(this))
				.setNegativeButton(R.string.share_cancel, null)
				.create();
	}

	public AlertDialog createTagDialog() {
		// Names and ticks are read from tagList only here. The dialog must be removed and rebuilt
		// to follow a new tagList.
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_tags)
				.setMultiChoiceItems(tagList.getNames(), tagList.getChecked(),
						new EntryWkTagChoiceListener(this))
				.setNegativeButton(R.string.share_close, null)
				.create();
	}

	public DatePickerDialog createGoToDialog() {
		DatePickerDialog dia = new DatePickerDialog(this, new EntryWkDateSetListener(this),
				1999, 2, 28);
		dia.setTitle("Go to");
		return dia;
	}

	public AlertDialog createScreenTypeDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_screen_type)
				.setSingleChoiceItems(R.array.listnotewk_default_view1,
						screenMode,
						new EntryWkScreenTypeListener(this))
				.setPositiveButton(R.string.share_close, null)
				.create();
	}

	public AlertDialog createDisplayOptionDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_display_option)
				.setSingleChoiceItems(R.array.listweek_detail_level_item,
						detailLevel,
						new EntryWkDisplayOptionListener(this))
				.setPositiveButton(R.string.share_close, null)
				.create();
	}

	public Dialog createNewEntryDialog() {
		// The weekly view uses the intent's time while extraTime is still set, otherwise the
		// week's first day. The daily view uses the shown day. The result is fixed inside the
		// cached dialog, so the dialog is removed after each move.
		long when = 0;
		if (screenMode == 1) {
			when = extraTime > 0 ? DateUtils2.toEntryTime(extraTime) : DateUtils2
					.toEntryTime(weekStart);
		} else {
			when = DateUtils2.toEntryTime(dayStart);
		}
		return entryManager.createEntryDialog(0, when, null, -1);
	}

	public AlertDialog createDeleteDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_delete)
				.setMessage(R.string.listnote_really_delete)
				.setPositiveButton(R.string.share_ok, new EntryWkDeleteListener(this))
				.setNegativeButton(R.string.share_cancel, null)				
				.create();
	}

	public AlertDialog createDeleteConfirmDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_delete)
				.setMessage(R.string.listnote_really_delete)
				.setPositiveButton(R.string.share_ok, new EntryWkDeleteConfirmListener(this))
				.setNegativeButton(R.string.share_cancel, null)
				.create();
	}

	public AlertDialog createSortOrderDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_sort_option)
				.setSingleChoiceItems(R.array.listweek_sort_order_item, sortOrder, new EntryWkSortOrderListener(this))
				.setPositiveButton(R.string.share_close, null)
				.create();
	}

	public AlertDialog createShareDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_share)
				.setItems(R.array.listnote_share_option_item, new EntryWkShareOptionListener(this))
				.create();
	}

	public void initViews() {

		// Set before setContentView so the layout inflates with this theme.
		this.setTheme(R.style.MyLightTheme);

		setContentView(R.layout.list_note_wk2);

		initWeekViews();

		// -------------- tabs

		tagView = (TextView) findViewById(R.id.tv_tag);
		tabContainer = (LinearLayout) findViewById(R.id.ll_02);
		listView = (ListView) findViewById(R.id.lv_01);
		noDataView = (TextView) findViewById(R.id.tv_nodata);
	}

	public void initWeekViews() {

		LinearLayout ll00 = (LinearLayout) findViewById(R.id.ll_00);
		LinearLayout ll01 = (LinearLayout) findViewById(R.id.ll_01);

		TextView tv02 = (TextView) ll01.findViewById(R.id.tv_02);
		rangeView = (TextView) ll01.findViewById(R.id.tv_01);

		ImageView iv_back = (ImageView) ll01.findViewById(R.id.iv_back);
		ImageView iv_forward = (ImageView) ll01.findViewById(R.id.iv_forward);
		ImageView iv_goto = (ImageView) ll01.findViewById(R.id.iv_goto);
		ImageView iv_add = (ImageView) ll01.findViewById(R.id.iv_03);
		ImageView iv_more = (ImageView) ll01.findViewById(R.id.iv_04);

		// ---- color w/ theme

		ll00.setBackgroundColor(ThemeColors.colors[MyApp.themeIndex][0]);
		// Header colours and background come from the ThemeColors tables at MyApp.themeIndex.
		ll01.setBackgroundResource(ThemeColors.headerBackgrounds[MyApp.themeIndex]);
		rangeView.setTextColor(ThemeColors.colors[MyApp.themeIndex][7]);
		tv02.setTextColor(ThemeColors.colors[MyApp.themeIndex][8]);

		iv_add.setImageResource(R.drawable.ic_menu4_add);
		iv_more.setImageResource(R.drawable.ic_menu4_more_menu);

		// ---- text

		tv02.setText(R.string.listweek_entries_of_week);

		// ---- event

		iv_back.setOnClickListener(new EntryWkBackClickListener(this));
		// Each header button gets its own listener class, which calls back into this activity.
		iv_forward.setOnClickListener(new EntryWkForwardClickListener(this));
		iv_goto.setOnClickListener(new EntryWkGoToClickListener(this));
		iv_add.setOnClickListener(new EntryWkAddClickListener(this));
		iv_more.setOnClickListener(new EntryWkMoreClickListener(this));
	}

	public void initWeek(long date) {

		int tw; // offset of the first day of a week
		// tw is the weekday offset that becomes index 0. For example, with tw 1, a Monday
		// (DAY_OF_WEEK 2) gets (2-1-1+7)%7 = 0.
		int weekStartDay = WeekStartHelper.getWeekStart(this);
		tw = weekStartDay;
		if (weekStartDay == 6)
			tw = -1; // a week starting on Saturday begins one day earlier

		Calendar calendar = Calendar.getInstance(); // midnight
		calendar.setTimeInMillis(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Local midnight of the given time's day.
		dayStart = calendar.getTimeInMillis();

		// ------------ day index / week start

		calendar.setTimeInMillis(dayStart);
		// Example: with tw 0, a Wednesday (DAY_OF_WEEK 4) gives (4-1-0+7)%7 = 3, so weekStart is
		// three days back, on the Sunday. Adding 7 keeps the dividend non-negative for any tw up
		// to 6.
		dayIndex = (calendar.get(Calendar.DAY_OF_WEEK) - 1 - tw + 7) % 7;
		calendar.add(Calendar.DAY_OF_MONTH, -dayIndex);
		weekStart = calendar.getTimeInMillis();

		// ------------ month start / day end / week end

		calendar.setTimeInMillis(dayStart);
		calendar.set(Calendar.DAY_OF_MONTH, 1); // set 1st of month
		// The same formula, applied to the 1st, steps back to the start of its week. For example,
		// a 1st on a Thursday (DAY_OF_WEEK 5) with tw 0 moves back 4 days.
		calendar.add(Calendar.DAY_OF_MONTH,
				-((calendar.get(Calendar.DAY_OF_WEEK) - 1 - tw + 7) % 7));
		monthStart = calendar.getTimeInMillis();

		calendar.setTimeInMillis(dayStart); // day end 
		// Adding one calendar day instead of 24 hours keeps local midnight on daylight-saving
		// days. Subtracting one millisecond makes dayEnd the day's last instant.
		calendar.add(Calendar.DATE, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		dayEnd = calendar.getTimeInMillis();

		calendar.setTimeInMillis(weekStart); // week end 
		// weekStart plus seven calendar days, minus one millisecond.
		calendar.add(Calendar.DATE, 7);
		calendar.add(Calendar.MILLISECOND, -1);
		weekEnd = calendar.getTimeInMillis();

		calendar.setTimeInMillis(dayStart);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// monthEnd is the last moment of the month. Weekly tabs whose row starts after it are hidden.
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		monthEnd = calendar.getTimeInMillis();

		// ------------ get the week row

		calendar.setTimeInMillis(monthStart);
		for (int i = 0; i < 7; i++) {
			calendar.add(Calendar.DAY_OF_MONTH, i * 7);
			if (weekStart == calendar.getTimeInMillis()) {
				weekRow = i;
				break;
			}
		}

		if (MyApp.debug) {
			Log.e("ListEntryWk",
					"initWeek: date base: " + DateFormat.format("yyyy-MM-dd EEE kk:mm:ss", date) + " / "
							+ DateFormat.format("yyyy-MM-dd EEE kk:mm:ss", monthStart) + " / "
							+ DateFormat.format("yyyy-MM-dd EEE kk:mm:ss", weekStart) + " / "
							+ DateFormat.format("yyyy-MM-dd EEE kk:mm:ss", dayStart));
		}

	}

	public void initDayTabs() {
		int n = weekTabIds.length;

		// A fresh array on each call. Each tab gets one new listener, which replaces any earlier
		// one.
		dayTabs = new TextView[n];

		for (int i = 0; i < n; i++) {
			dayTabs[i] = (TextView) tabContainer.findViewById(weekTabIds[i]);
			dayTabs[i].setOnClickListener(new EntryWkTabClickListener(this));
		}
	}

	public void refreshDayTabs() {

		long startTime, endTime;
		int entryCount;
		int dow, dom; // day of week , day of month
		String tabTitle;
		Calendar calendar = Calendar.getInstance();
		int nTabs = weekTabIds.length;

		// Daily: tab i is weekStart plus i days, titled with a short weekday name and the day of
		// month. It is bold when the tag-filtered count for that day is above 0 and highlighted
		// when i equals dayIndex.
		if (screenMode == 0) { // daily
			for (int i = 0; i < nTabs; i++) {
				calendar.setTimeInMillis(weekStart);
				calendar.add(Calendar.DATE, i); // add date

				dow = calendar.get(Calendar.DAY_OF_WEEK);
				dom = calendar.get(Calendar.DAY_OF_MONTH);
				tabTitle = DateUtils.getDayOfWeekString(dow, DateUtils.LENGTH_SHORTER)
						+ "\n" + dom;

				startTime = calendar.getTimeInMillis();
				calendar.add(Calendar.DATE, 1);
				// The count range runs from this midnight to the next.
				endTime = calendar.getTimeInMillis();
				// A new LabelManager and EntryFilter per tab. filter.build combines tagFilter with
				// the time range into the selection and arguments counted on the note table.
				LabelManager dataManager = new LabelManager(this, dbHelper);
				EntryFilter filter = new EntryFilter();
				filter.build(this, dataManager, tagFilter, startTime, endTime);

				entryCount = dbHelper.count("note", filter.selection,
						filter.selectionArgs);

				dayTabs[i].setVisibility(View.VISIBLE);
				dayTabs[i].setText(tabTitle);

				if (entryCount > 0)
					dayTabs[i].setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				else
					dayTabs[i].setTypeface(Typeface.DEFAULT);

				if (i == dayIndex) {
					dayTabs[i].setBackgroundResource(R.drawable.tab_selected99);
					dayTabs[i].setTextColor(Color.rgb(18, 18, 18));
				} else {
					dayTabs[i]
							.setBackgroundResource(R.drawable.tab_unselected99);
					dayTabs[i].setTextColor(Color.GRAY);
				}
			}
		} else { // weekly
			// Used only by the debug log below; each row resets the calendar from monthStart.
			calendar.setTimeInMillis(dayStart);
			if (MyApp.debug)
				Log.e("ListEntryWk",
						"start date of month: "
								+ DateFormat.format("yyyy-MM-dd EEE kk:mm:ss", calendar.getTimeInMillis()));

			for (int i = 0; i < nTabs; i++) {

				calendar.setTimeInMillis(monthStart);
				calendar.add(Calendar.DATE, i * 7); // start date of the i-th week row
				tabTitle = DateUtils2.formatDate(MyApp.dateFormat,
						calendar.getTimeInMillis()) + "..";

				if (MyApp.debug)
					Log.e("ListEntryWk",
							"date tab: "
									+ DateFormat.format("yyyy-MM-dd EEE kk:mm:ss", calendar
											.getTimeInMillis()));

				// Rows start 0, 7, 14, 21, 28, 35 and 42 days after monthStart. Rows that start
				// after the month's last day (monthEnd) are hidden.
				if (calendar.getTimeInMillis() > monthEnd)
					dayTabs[i].setVisibility(View.GONE);
				else {
					dayTabs[i].setVisibility(View.VISIBLE);

					// Counts entries over the seven days of this row.
					startTime = calendar.getTimeInMillis();
					calendar.add(Calendar.DATE, 7);
					endTime = calendar.getTimeInMillis();

					LabelManager dataManager = new LabelManager(this, dbHelper);
					EntryFilter filter = new EntryFilter();
					filter.build(this, dataManager, tagFilter, startTime,
							endTime);

					entryCount = dbHelper.count("note", filter.selection,
							filter.selectionArgs);

					dayTabs[i].setText(tabTitle);
					if (entryCount > 0)
						dayTabs[i].setTypeface(Typeface.DEFAULT, Typeface.BOLD);
					else
						dayTabs[i].setTypeface(Typeface.DEFAULT);

					// The row whose first day is exactly weekStart is highlighted.
					if (startTime == weekStart) {
						dayTabs[i].setBackgroundResource(R.drawable.tab_selected99);
						dayTabs[i].setTextColor(Color.rgb(18, 18, 18));
					} else {
						dayTabs[i]
								.setBackgroundResource(R.drawable.tab_unselected99);
						dayTabs[i].setTextColor(Color.GRAY);
					}
				}
			}

		}
	}

	/**
	 * Defaults: sort index 0 (newest first), detail level 0, 200 lines, daily view.
	 */
	public void loadPreferences() {
		sortOrder = prefs.getInt("listwk_sort_order", 0);
		detailLevel = prefs.getInt("listwk_detail_level", 0);
		maxLines = prefs.getInt("listwk_detail_level_line", 200);
		screenMode = prefs.getInt("listwk_screen_mode", 0);
	}

	public void updateRangeLabel() {
		String sep = " \u2022\u2022 ";
		String title = "";

		if (MyApp.debug) {
			Log.e("ListEntryWk", DateFormat.format("yyyy-MM-dd kk:mm:ss", weekStart) + "~"
					+ DateFormat.format("yyyy-MM-dd kk:mm:ss", weekEnd));
		}

		if (MyApp.debug) {
			Log.e("ListEntryWk", DateFormat.format("yyyy-MM-dd kk:mm:ss", dayStart) + "~"
					+ DateFormat.format("yyyy-MM-dd kk:mm:ss", dayEnd));
		}

		// Both views show the week range, weekStart to weekEnd, not the single day.
		title = DateUtils2.formatDate(MyApp.dateFormat, weekStart) + sep
				+ DateUtils2.formatDate(MyApp.dateFormat, weekEnd);

		rangeView.setText(title);
	}

	public void reloadCursor() {
		if (cursor != null) // close pre-existing cursor
			cursor.close();

		String[] columns = EntryStore.thumbView;
		// This local string shadows the field index of the same name.
		String sortOrder = ListEntryWk.sortOrders[this.sortOrder];

		if (screenMode == 0) { // daily
			// Without a tag filter the plain time-range query is used. With one, EntryFilter adds
			// the tag condition to the same range.
			if (tagFilter == null || tagFilter.length() == 0) {
				cursor = dbHelper.queryRange(columns, dayStart, dayEnd, sortOrder);
			} else {
				LabelManager dataManager = new LabelManager(this, dbHelper);
				EntryFilter filter = new EntryFilter();
				filter.build(this, dataManager, tagFilter, dayStart,
						dayEnd);

				cursor = dbHelper.query(columns, filter.selection, filter.selectionArgs,
						sortOrder);
			}

			// A new row adapter is built each time, bound to the new cursor.
			EntryListAdapter rowAdapter = new EntryListAdapter(this,
					R.layout.list_note_detail, cursor, dbHelper);

			listView.setAdapter(rowAdapter);

		} else {
			// Releases the grouping adapter built on the previous cursor before a new one replaces
			// it.
			if (adapter != null)
				adapter.release();

			if (tagFilter == null || tagFilter.length() == 0) {
				cursor = dbHelper.queryRange(columns, weekStart, weekEnd,
						sortOrder);
			} else {
				LabelManager dataManager = new LabelManager(this, dbHelper);
				EntryFilter filter = new EntryFilter();
				filter.build(this, dataManager, tagFilter, weekStart,
						weekEnd);

				cursor = dbHelper.query(columns, filter.selection, filter.selectionArgs,
						sortOrder);
			}

			EntryListAdapter rowAdapter = new EntryListAdapter(this,
					R.layout.list_note_detail, cursor, dbHelper);

			// The row adapter is wrapped for grouping. Per the click listeners, the header rows it
			// adds carry negative ids.
			adapter = new GroupedEntryAdapter(this, rowAdapter);

			adapter.setCursor(cursor);

			listView.setAdapter(adapter);
		}

	}

	public void requeryCursor() {
		// Needs a cursor from reloadCursor. In the weekly view, the grouping adapter gets the
		// refreshed cursor and redraws.
		cursor.requery();
		if (screenMode == 1) {
			adapter.setCursor(cursor);
			adapter.notifyDataSetChanged();
		}
	}

	public void updateEmptyView() {

		// getCount counts only entries, so weekly header rows alone never hide the message.
		if (cursor != null && cursor.getCount() > 0) {
			noDataView.setVisibility(View.GONE);
		} else {
			noDataView.setVisibility(View.VISIBLE);
		}

	}

	public void showWeekOf(long date) {
		// Rebuilds every bound from the date and redraws. Unlike shiftPeriod, it leaves extraTime
		// as is.
		initWeek(date);
		refreshDayTabs();
		updateRangeLabel();
		reloadCursor();
		updateEmptyView();
	}

	public void shiftPeriod(int count, int screenType) {
		extraTime = 0;

		int tw; // offset of the first day of a week
		int weekStartDay = WeekStartHelper.getWeekStart(this);
		tw = weekStartDay;
		if (weekStartDay == 6)
			tw = -1; // a week starting on Saturday begins one day earlier

		Calendar calendar = Calendar.getInstance(); // midnight
		calendar.setTimeInMillis(dayStart);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		if (screenType == 0) { // shift by months
			// Calendar clamps the day, so one month after January 31 is the last day of February.
			// The weekday and the week shift with it. A week row may have put dayStart in the month
			// before or after the shown one (monthEnd's), so the step counts from the shown month.
			Calendar shown = Calendar.getInstance();
			shown.setTimeInMillis(monthEnd);
			// Example: in the weekly view, a row tab put dayStart in the previous month while
			// monthEnd still marks the shown month. The difference is 1, so a back step of -1
			// becomes 0, and dayStart's own month, one before the shown one, is displayed.
			// Multiplying the year difference by 12 keeps this right across a year end.
			count += (shown.get(Calendar.YEAR) - calendar.get(Calendar.YEAR)) * 12
					+ shown.get(Calendar.MONTH) - calendar.get(Calendar.MONTH);
			calendar.add(Calendar.MONTH, count);
		} else { // shift by weeks
			// A week step keeps the weekday, so dayIndex comes out the same below.
			calendar.add(Calendar.DATE, count * 7);
		}

		// Every other bound is rebuilt below from the new dayStart, as in initWeek.
		dayStart = calendar.getTimeInMillis();

		// ------------ day index / week start

		calendar.setTimeInMillis(dayStart);
		dayIndex = (calendar.get(Calendar.DAY_OF_WEEK) - 1 - tw + 7) % 7;
		calendar.add(Calendar.DATE, -dayIndex);
		weekStart = calendar.getTimeInMillis();

		// ------------ month start / end

		calendar.setTimeInMillis(dayStart);
		calendar.set(Calendar.DAY_OF_MONTH, 1); // set 1st of a month
		calendar.add(Calendar.DAY_OF_MONTH,
				-((calendar.get(Calendar.DAY_OF_WEEK) - 1 - tw + 7) % 7)); // monthStart becomes 1st of a week that contain 1st of a month
		monthStart = calendar.getTimeInMillis();

		calendar.setTimeInMillis(dayStart);
		calendar.add(Calendar.DATE, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		dayEnd = calendar.getTimeInMillis();

		calendar.setTimeInMillis(weekStart);
		calendar.add(Calendar.DATE, 7);
		calendar.add(Calendar.MILLISECOND, -1);
		weekEnd = calendar.getTimeInMillis();

		calendar.setTimeInMillis(dayStart);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		monthEnd = calendar.getTimeInMillis();

		// --------------

		calendar.setTimeInMillis(monthStart);
		for (int i = 0; i < 7; i++) {
			calendar.add(Calendar.DAY_OF_MONTH, i * 7);
			if (MyApp.debug)
				Log.e("ListEntryWk",
						"date finder: " + DateFormat.format("yyyy-MM-dd EEE kk:mm:ss", weekStart) + " / "
								+ DateFormat.format("yyyy-MM-dd EEE kk:mm:ss", calendar.getTimeInMillis()));
			if (weekStart == calendar.getTimeInMillis()) {
				weekRow = i;
				break;
			}
		}

		if (MyApp.debug) {
			Log.e("ListEntryWk",
					"date base: " + DateFormat.format("yyyy-MM-dd EEE kk:mm:ss", monthStart) + " / "
							+ DateFormat.format("yyyy-MM-dd EEE kk:mm:ss", weekStart) + " / "
							+ DateFormat.format("yyyy-MM-dd EEE kk:mm:ss", dayStart));
		}

		refreshDayTabs();
		updateRangeLabel();
		reloadCursor();
		updateEmptyView();
	}

	public void moveWeek(View tabView) {
		int n = weekTabIds.length;
		Calendar calendar = Calendar.getInstance();
		// If no tab id matches, weekRow keeps its old value.
		for (int i = 0; i < n; i++) {
			if (tabView.getId() == weekTabIds[i]) {
				weekRow = i;
				break;
			}
		}

		extraTime = 0;

		// monthStart and monthEnd stay as they are, so the tabs keep showing the same month and
		// only the week and day move. For example, row 3 starts 21 days after monthStart.
		calendar.setTimeInMillis(monthStart);
		calendar.add(Calendar.DATE, weekRow * 7);
		weekStart = calendar.getTimeInMillis();
		calendar.add(Calendar.DATE, 7);
		calendar.add(Calendar.MILLISECOND, -1);
		weekEnd = calendar.getTimeInMillis();

		calendar.setTimeInMillis(weekStart);
		// The day keeps its weekday position, dayIndex, within the new week.
		calendar.add(Calendar.DATE, dayIndex);
		dayStart = calendar.getTimeInMillis();
		calendar.add(Calendar.DATE, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		dayEnd = calendar.getTimeInMillis();

		refreshDayTabs();
		updateRangeLabel();
		reloadCursor();
		updateEmptyView();
	}

	public void moveDay(View tabView) { // called on daily view tabs

		int n = weekTabIds.length;
		for (int i = 0; i < n; i++) {
			if (tabView.getId() == weekTabIds[i]) {
				dayIndex = i;
				break;
			}
		}

		Calendar calendar = Calendar.getInstance();
		// The week and month stay the same; only the day inside weekStart's week changes.
		calendar.setTimeInMillis(weekStart);
		calendar.add(Calendar.DATE, dayIndex);
		dayStart = calendar.getTimeInMillis();
		calendar.add(Calendar.DATE, 1);
		dayEnd = calendar.getTimeInMillis();

		refreshDayTabs();
		// The range label shows the week, which did not change.
		reloadCursor();
		updateEmptyView();
	}

	public void updateTagTitle() {

		// tagList must already exist, which onResume ensures.
		if (tagFilter != null && tagFilter.length() > 0) {
			tagView.setVisibility(View.VISIBLE);
			tagView.setText(tagList.getSummary());
		} else {
			tagView.setVisibility(View.GONE);
		}
	}

	/** A tap opens the entry. Header rows of the weekly list have no entry (id -1). */
	static class EntryWkItemClickListener implements AdapterView.OnItemClickListener {
		final ListEntryWk a;

		EntryWkItemClickListener(ListEntryWk a) {
			this.a = a;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (id < 0)
				return;
			Intent i = new Intent(a, ViewEntry.class);
			i.putExtra("mSelectedId", id);
			a.startActivity(i);
		}
	}

	/** Long press on an entry: remembers it and offers the ids onContextItemSelected handles. */
	static class EntryWkContextMenuListener implements View.OnCreateContextMenuListener {
		final ListEntryWk a;

		EntryWkContextMenuListener(ListEntryWk a) {
			this.a = a;
		}

		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (info.id < 0)
				return;
			// In the weekly view, list positions include header rows, so the adapter maps the
			// position to a cursor row before the cursor is read.
			int row = a.screenMode == 1 ? a.adapter.getCursorPosition(info.position) : info.position;
			a.cursor.moveToPosition(row);
			a.selectedId = info.id;
			a.selectedPosition = info.position;
			// Title and created come from that row, for the menu header, sharing and the reminder.
			a.selectedTitle = a.cursor.getString(a.cursor.getColumnIndex("title"));
			a.selectedTime = a.cursor.getLong(a.cursor.getColumnIndex("created"));
			menu.setHeaderTitle(a.selectedTitle);
			menu.add(0, 0, 0, R.string.share_edit);
			menu.add(0, 1, 1, R.string.share_delete);
			menu.add(0, 2, 2, R.string.share_share);
			menu.add(0, 3, 3, R.string.lists_send);
			menu.add(0, 4, 4, R.string.share_reminder);
			menu.add(0, 6, 6, R.string.lists_shortcut);
		}
	}

	static class EntryWkTagClickListener implements View.OnClickListener {
		final ListEntryWk a;

		EntryWkTagClickListener(ListEntryWk a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.removeDialog(9);
			a.showDialog(9);
		}
	}

	static class EntryWkMaxLineListener implements DialogInterface.OnClickListener {
		final ListEntryWk a;

		EntryWkMaxLineListener(ListEntryWk a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			int n;
			try {
				// Blank or non-numeric input, and values below 1, leave the setting unchanged.
				n = Integer.parseInt(a.maxLineEdit.getText().toString().trim());
			} catch (NumberFormatException e) {
				return;
			}
			if (n < 1)
				return;
			a.maxLines = n;
			// Saved, then reloadCursor rebuilds the list adapters.
			a.prefsEditor.putInt("listwk_detail_level_line", n).commit();
			a.reloadCursor();
		}
	}

	/** Ticks or unticks a tag and filters the tabs and the list by the ticked tags. */
	static class EntryWkTagChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
		final ListEntryWk a;

		EntryWkTagChoiceListener(ListEntryWk a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			// Each tick takes effect at once while the dialog stays open. The new selection string
			// replaces tagFilter, and the tabs, list and empty message are redone.
			a.tagList.setChecked(which, isChecked);
			a.tagFilter = a.tagList.getSelection();
			a.updateTagTitle();
			a.refreshDayTabs();
			a.reloadCursor();
			a.updateEmptyView();
		}
	}

	static class EntryWkDateSetListener implements DatePickerDialog.OnDateSetListener {
		final ListEntryWk a;

		EntryWkDateSetListener(ListEntryWk a) {
			this.a = a;
		}

		public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
			Calendar c = Calendar.getInstance();
			// This set does not clear milliseconds, but initWeek resets them to 0.
			c.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
			a.showWeekOf(c.getTimeInMillis());
			a.removeDialog(0); // the new-entry dialog keeps the day it was built on
		}
	}

	static class EntryWkScreenTypeListener implements DialogInterface.OnClickListener {
		final ListEntryWk a;

		EntryWkScreenTypeListener(ListEntryWk a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// which is the row of the screen-type list and becomes screenMode directly.
			a.screenMode = which;
			a.prefsEditor.putInt("listwk_screen_mode", which).commit();
			dialog.dismiss();
			// The stored bounds serve both views, so the redraw needs no recomputation.
			a.refreshDayTabs();
			a.updateRangeLabel();
			a.reloadCursor();
			a.updateEmptyView();
			// The new-entry time depends on screenMode.
			a.removeDialog(0);
		}
	}

	static class EntryWkDisplayOptionListener implements DialogInterface.OnClickListener {
		final ListEntryWk a;

		EntryWkDisplayOptionListener(ListEntryWk a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			a.detailLevel = which;
			a.prefsEditor.putInt("listwk_detail_level", which).commit();
			dialog.dismiss();
			// Rebuilding the adapters applies the new level.
			a.reloadCursor();
		}
	}

	/** Moves the selected entry to the trash. */
	static class EntryWkDeleteListener implements DialogInterface.OnClickListener {
		final ListEntryWk a;

		EntryWkDeleteListener(ListEntryWk a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Passes "T" to updateTrash for selectedId, then redraws. The tabs are redrawn too,
			// since their bold state comes from entry counts.
			a.entryManager.updateTrash(a.selectedId, "T");
			a.refreshDayTabs();
			a.reloadCursor();
			a.updateEmptyView();
		}
	}

	static class EntryWkDeleteConfirmListener extends EntryWkDeleteListener {
		EntryWkDeleteConfirmListener(ListEntryWk a) {
			// Same action as EntryWkDeleteListener; only the dialog it is attached to differs.
			super(a);
		}
	}

	static class EntryWkSortOrderListener implements DialogInterface.OnClickListener {
		final ListEntryWk a;

		EntryWkSortOrderListener(ListEntryWk a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// which indexes sortOrders, so the list must offer no more rows than that array.
			a.sortOrder = which;
			a.prefsEditor.putInt("listwk_sort_order", which).commit();
			dialog.dismiss();
			a.reloadCursor();
		}
	}

	/** The items of listnote_share_option_item: the same as the main list's share dialog. */
	static class EntryWkShareOptionListener implements DialogInterface.OnClickListener {
		final ListEntryWk a;

		EntryWkShareOptionListener(ListEntryWk a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			// which, the chosen item index, is passed on unchanged.
			ListTop.ShareOptionListener.share(a, a.dbHelper, a.entryManager, a.selectedId, which);
		}
	}

	/** Back and forward: a week in the daily view (tabs are days), a month in the weekly view. */
	static class EntryWkBackClickListener implements View.OnClickListener {
		final ListEntryWk a;
		final int step;

		EntryWkBackClickListener(ListEntryWk a) {
			this(a, -1);
		}

		EntryWkBackClickListener(ListEntryWk a, int step) {
			this.a = a;
			this.step = step;
		}

		public void onClick(View v) {
			// The daily view (screenMode 0) passes screenType 1, a week step. The weekly view
			// passes 0, a month step.
			a.shiftPeriod(step, a.screenMode == 0 ? 1 : 0);
			a.removeDialog(0);
		}
	}

	static class EntryWkForwardClickListener extends EntryWkBackClickListener {
		EntryWkForwardClickListener(ListEntryWk a) {
			super(a, 1);
		}
	}

	static class EntryWkGoToClickListener implements View.OnClickListener {
		final ListEntryWk a;

		EntryWkGoToClickListener(ListEntryWk a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Dialog 8 is the date picker, which onPrepareDialog resets to today each time.
			a.showDialog(8);
		}
	}

	/** New entry on the shown day or week; rebuilt so that it takes the current day. */
	static class EntryWkAddClickListener implements View.OnClickListener {
		final ListEntryWk a;

		EntryWkAddClickListener(ListEntryWk a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.removeDialog(0);
			a.showDialog(0);
		}
	}

	static class EntryWkMoreClickListener implements View.OnClickListener {
		final ListEntryWk a;

		EntryWkMoreClickListener(ListEntryWk a) {
			this.a = a;
		}

		public void onClick(View v) {
			// The header button opens the same options menu as the menu key.
			a.openOptionsMenu();
		}
	}

	/** A tab is a day in the daily view and a week row in the weekly view. */
	static class EntryWkTabClickListener implements View.OnClickListener {
		final ListEntryWk a;

		EntryWkTabClickListener(ListEntryWk a) {
			this.a = a;
		}

		public void onClick(View v) {
			if (a.screenMode == 0)
				a.moveDay(v);
			else
				a.moveWeek(v);
			a.removeDialog(0);
		}
	}
}
