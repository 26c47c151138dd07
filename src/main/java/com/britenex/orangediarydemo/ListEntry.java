/*
 * Shows a list of diary entries chosen by the launching intent's extras: one label's entries, a
 * search result, or all entries that are neither trashed nor templates. onCreate reads the extras
 * and opens one DiaryDatabase for the screen's lifetime. onResume rereads the sort preference and
 * calls loadList, which swaps in a new cursor and EntryListAdapter. The menu offers a sort dialog
 * whose listener saves the choice and reloads, a week view, and an upload screen. Taps go through
 * viewEntry, which passes the ids of the current cursor to the entry screen.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.orangediarydemo.adapter.EntryListAdapter;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.LabelManager;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.mod.theme.ThemeColors;

/**
 * A list of entries: those of one label (mSelectedDispMode 0, mSelectedLabel; the default label
 * stands for all), a search result (1, mExtraSearchSelStr/Args/Desc) or all entries (2), in the
 * order chosen from sortOrders (pref listentry_sort_order). A tap opens the entry.
 */
public class ListEntry extends Activity {

	static final String TAG = "ListEntry";

	/** Index 0, the default, lists the newest entries first. */
	public static final String[] sortOrders = { "created DESC, groupid ASC",
			"created ASC, groupid ASC" };

	/**
	 * 0 shows a label, 1 a search, 2 everything; with no extras it stays 0 and selectedLabel stays
	 * null, which isAllLabels treats as all entries.
	 */
	int dispMode;
	String selectedLabel;
	/**
	 * Raw selection and arguments, used by loadList only in mode 1; in other modes they are only
	 * forwarded to the upload screen.
	 */
	String searchSelection;
	String[] searchArgs;
	String searchDesc;

	/**
	 * Index into sortOrders, so it must be 0 or 1; read from prefs on each resume and set by
	 * SortOrderListener.
	 */
	int sortOrder;
	DiaryDatabase dbHelper;
	SharedPreferences prefs;
	/**
	 * Owned by this activity: loadList closes the old cursor before replacing it, onDestroy closes
	 * the last one, and ItemClickListener reads the ids of the shown rows from it.
	 */
	Cursor cursor;
	ListView listView;
	TextView noDataView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (MyApp.debug) Log.e(TAG, "onCreate");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			dispMode = extras.getInt("mSelectedDispMode");
			selectedLabel = extras.getString("mSelectedLabel");
			searchSelection = extras.getString("mExtraSearchSelStr");
			searchArgs = extras.getStringArray("mExtraSearchSelArgs");
			searchDesc = extras.getString("mExtraSearchSelDesc");
		}
		dbHelper = new DiaryDatabase(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Opened before onResume runs loadList, which queries through dbHelper.
		dbHelper.open();

		// The theme is set before setContentView so that the inflated views use it.
		setTheme(R.style.MyLightTheme);
		setContentView(R.layout.list_entry);
		// Needs dispMode and selectedLabel already read from the extras, since it picks the title
		// from them.
		initHeader();
		listView = (ListView) findViewById(R.id.lv_01);
		noDataView = (TextView) findViewById(R.id.tv_nodata);
		noDataView.setText(R.string.share_no_entry);
		listView.setOnItemClickListener(new ItemClickListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Queried again on every resume, so entries changed on other screens show up.
		sortOrder = prefs.getInt("listentry_sort_order", 0);
		loadList();
	}

	@Override
	protected void onDestroy() {
		// The cursor is closed before the database it came from.
		if (cursor != null) cursor.close();
		dbHelper.close();
		super.onDestroy();
	}

	void initHeader() {
		LinearLayout ll00 = (LinearLayout) findViewById(R.id.ll_00);
		LinearLayout ll01 = (LinearLayout) findViewById(R.id.ll_01);
		TextView title = (TextView) findViewById(R.id.tv_01);
		TextView subTitle = (TextView) findViewById(R.id.tv_02);
		ll00.setBackgroundColor(ThemeColors.colors[MyApp.themeIndex][4]);
		ll01.setBackgroundResource(ThemeColors.headerBackgrounds[MyApp.themeIndex]);
		title.setTextColor(ThemeColors.colors[MyApp.themeIndex][7]);
		subTitle.setTextColor(ThemeColors.colors[MyApp.themeIndex][8]);

		// Example: dispMode 0 with selectedLabel "Work" shows "Work"; dispMode 0 with a null or
		// default label, or dispMode 2, shows the all-entries title.
		if (dispMode == 1) title.setText(R.string.share_search);
		else if (dispMode == 0 && !isAllLabels()) title.setText(selectedLabel);
		else title.setText(R.string.listnote_all_notes);

		// The subtitle is shown only in search mode with a non-empty description, which is parsed
		// as HTML.
		if (dispMode == 1 && searchDesc != null && searchDesc.length() > 0)
			subTitle.setText(Html.fromHtml(searchDesc));
		else subTitle.setVisibility(View.GONE);
	}

	/**
	 * A null label counts as all labels, so a missing extra lists every entry.
	 */
	boolean isAllLabels() {
		return selectedLabel == null || selectedLabel.equals(LabelManager.DEFAULT_LABEL);
	}

	/** Queries the entries of the mode in the chosen order and shows them. */
	void loadList() {
		// Any earlier cursor is closed here; the adapter built from it is replaced a few lines
		// below.
		if (cursor != null) cursor.close();
		String[] columns = EntryStore.thumbView;
		String order = sortOrders[sortOrder];
		// Example: dispMode 0 with label "Work" runs queryByLabel; dispMode 0 with the default
		// label, or dispMode 2, runs fetchEntries over all entries that are neither trashed nor
		// templates.
		if (dispMode == 1) cursor = dbHelper.query(columns, searchSelection, searchArgs, order);
		else if (dispMode == 0 && !isAllLabels()) cursor = dbHelper.queryByLabel(columns, selectedLabel, order);
		else cursor = dbHelper.fetchEntries(columns, order);

		listView.setAdapter(new EntryListAdapter(this, R.layout.list_note_detail, cursor, dbHelper));
		// The no-data text shows only when the query returns zero rows.
		noDataView.setVisibility(cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.share_sort_option).setIcon(R.drawable.ic_menud_scr_setting);
		// A search result has no week view: the week list filters by label only.
		if (dispMode != 1) menu.add(0, 1, 1, R.string.lists_week_view).setIcon(R.drawable.ic_menud_list);
		menu.add(0, 2, 2, R.string.uploads_gdocs_menu).setIcon(R.drawable.ic_menud_export);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			showDialog(0);
			break;
		case 1: // the label's entries week by week, from today
			Intent i = new Intent(this, ListEntryWk.class);
			// Only mode 0 passes a label. In that mode the label can be null or the default label
			// when all entries are listed.
			i.putExtra("mExtraTag", dispMode == 0 ? selectedLabel : null);
			i.putExtra("mExtraTime", System.currentTimeMillis());
			startActivity(i);
			break;
		case 2: // the shown entries to Google Docs
			Intent up = new Intent(this, com.britenex.orangediarydemo.mod.googleapi.UploaderGDocs.class);
			up.putExtra("mSelectedDispMode", dispMode);
			// A null label is sent as the default label, so the uploader gets a label in every
			// mode.
			up.putExtra("mSelectedLabel", isAllLabels() ? LabelManager.DEFAULT_LABEL : selectedLabel);
			up.putExtra("mExtraSearchSelStr", searchSelection);
			up.putExtra("mExtraSearchSelArgs", searchArgs);
			up.putExtra("mExtraSearchSelDesc", searchDesc);
			startActivity(up);
			break;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != 0) return null;
		return new AlertDialog.Builder(this)
				.setTitle(R.string.share_sort_option)
				.setSingleChoiceItems(R.array.listweek_sort_order_item, sortOrder, new SortOrderListener(this))
				.setPositiveButton(R.string.share_close, null)
				.create();
	}

	static class SortOrderListener implements DialogInterface.OnClickListener {
		final ListEntry a;

		SortOrderListener(ListEntry a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			a.sortOrder = which;
			// commit writes synchronously, so the next onResume reads the new order.
			a.prefs.edit().putInt("listentry_sort_order", which).commit();
			dialog.dismiss();
			// The list is queried again at once, so the new order shows without leaving the
			// screen.
			a.loadList();
		}
	}

	/** Opens the tapped entry; prev/next in ViewEntry step through this list. */
	static class ItemClickListener implements AdapterView.OnItemClickListener {
		final ListEntry a;

		ItemClickListener(ListEntry a) {
			this.a = a;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position is a cursor row, because the adapter's rows are the cursor's rows.
			viewEntry(a, a.cursor, id, position);
		}
	}

	/** Opens the entry at the cursor position; prev/next in ViewEntry step through the cursor's entries. */
	static void viewEntry(Activity a, Cursor cursor, long id, int position) {
		// Column 0 of every row is read as the entry id, so the projection must put _id first; the
		// array keeps the cursor's order, so the ids run parallel to the list positions.
		long[] ids = new long[cursor.getCount()];
		for (int i = 0; cursor.moveToPosition(i); i++)
			ids[i] = cursor.getLong(0);
		Intent i = new Intent(a, ViewEntry.class);
		i.putExtra("mSelectedId", id);
		i.putExtra("mSelectedNoteIdArray", ids);
		i.putExtra("mSelectedNotePosition", position);
		a.startActivity(i);
	}
}
