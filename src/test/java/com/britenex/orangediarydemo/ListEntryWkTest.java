/*
 * Robolectric tests of the week screen. Mode 0 shows a single day picked by tab, and mode 1 shows
 * a whole week. The screen moves by week, filters by tag and deletes from a row's context menu.
 * Weeks must start on the locale's first day of week. The tests change the default locale, so
 * restoreLocale() puts the saved one back after each test.
 */
package com.britenex.orangediarydemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.utils.DateUtils2;

import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListEntryWkTest {
	ListEntryWk wk;
	final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/**
	 * Returns local midnight of the date, with a month numbered from 1. For example, day(2025, 3,
	 * 12) is the start of 12 March 2025.
	 */
	static long day(int y, int m, int d) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d);
		return c.getTimeInMillis();
	}

	/**
	 * The screen mode is written to preferences before the activity starts, so the screen starts
	 * in that mode.
	 */
	void open(long time, int screenMode) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("listwk_screen_mode", screenMode).commit();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ListEntryWk.class).putExtra("mExtraTime", time);
		wk = Robolectric.buildActivity(ListEntryWk.class, i).setup().get();
	}

	String shown() {
		ListAdapter ad = ((ListView) wk.findViewById(R.id.lv_01)).getAdapter();
		String s = "";
		for (int i = 0; i < ad.getCount(); i++)
			s += ad.getItemId(i) < 0 ? "| " : ad.getItemId(i) + " ";
		return s.trim();
	}

	void click(int id) {
		wk.findViewById(id).performClick();
		// Idles the main looper so the list has refreshed before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void daysWeeksTagsAndDelete() {
		Locale.setDefault(Locale.US);
		DiaryDatabase db = new DiaryDatabase(RuntimeEnvironment.getApplication());
		EntryStore s = new EntryStore(RuntimeEnvironment.getApplication(), db);
		// Entries are placed at 1 AM and the screen is opened at 2 AM on Wednesday 12 March, so
		// each entry falls inside its own day.
		long wed = s.insert("wed", "", day(2025, 3, 12) + 3600000, 1);
		long thu = s.insert("thu", "", day(2025, 3, 13) + 3600000, 1);
		long old = s.insert("old", "", day(2025, 3, 6) + 3600000, 1);
		db.addLabelToEntry(thu, "work");
		open(day(2025, 3, 12) + 7200000, 0);

		assertEquals("" + wed, shown());
		// With a US Sunday-first week, tab 4 is Thursday.
		click(R.id.tv_tab4); // Thursday
		assertEquals("" + thu, shown());
		click(R.id.iv_back); // a week back
		// The chosen weekday is kept when moving back a week, so the screen shows Thursday 6
		// March.
		assertEquals("" + old, shown());
		click(R.id.iv_forward);
		wk.onOptionsItemSelected(new RoboMenuItem(12)); // screen type: weekly
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("| " + thu + " | " + wed, shown());
		wk.onOptionsItemSelected(new RoboMenuItem(14)); // filter by tag
		db.addLabelToEntry(old, "aaa"); // a label made elsewhere; the tag list is read again on resume
		wk.onResume();
		wk.onOptionsItemSelected(new RoboMenuItem(14));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("work", ((TextView) wk.findViewById(R.id.tv_tag)).getText().toString());
		assertEquals("| " + thu, shown());

		ListView lv = (ListView) wk.findViewById(R.id.lv_01);
		shadowOf(Looper.getMainLooper()).idle();
		// Row 0 is the "|" row, so child 1 is the only entry left under the work filter.
		lv.getChildAt(1).performLongClick();
		wk.onContextItemSelected(new RoboMenuItem(1)); // delete
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, wk.findViewById(R.id.tv_nodata).getVisibility());
		// Only thu is deleted, and wed and old stay live.
		assertEquals(2, db.count("note", "trash='N'"));
	}

	String date(long t) {
		return DateUtils2.formatDate(MyApp.dateFormat, t);
	}

	/** Week of a day and the week rows of its month, for weeks starting Sunday, Monday, Saturday. */
	void check(Locale l, long day, long weekStart, long firstRow, int rows) {
		Locale.setDefault(l);
		open(day, 1);
		TextView range = (TextView) wk.findViewById(R.id.tv_01);
		// The added hour keeps the end date right when the week holds a daylight-saving change
		// that makes one day 23 or 25 hours long.
		assertEquals(date(weekStart) + " \u2022\u2022 " + date(weekStart + 6 * 86400000L + 3600000), range.getText().toString());
		int visible = 0;
		// Tab ids are read as consecutive from tv_tab0. Only as many tabs are visible as the month
		// has week rows.
		for (int i = 0; i < 7; i++)
			if (wk.findViewById(R.id.tv_tab0 + i).getVisibility() == View.VISIBLE) visible++;
		assertEquals(rows, visible);
		assertEquals(date(firstRow) + "..", ((TextView) wk.findViewById(R.id.tv_tab0)).getText().toString());
	}

	@Test
	public void weekBoundaries() {
		Locale mon = Locale.UK, sat = new Locale("en", "EG");
		// In the US, 15 March 2025 falls in the week of Sunday 9 March. March begins on a
		// Saturday, so the rows start on 23 February and reach 30 March: six rows.
		check(Locale.US, day(2025, 3, 15), day(2025, 3, 9), day(2025, 2, 23), 6); // 31 days
		// February 2026 begins on a Sunday and has 28 days, so it fills exactly four rows.
		check(Locale.US, day(2026, 2, 1), day(2026, 2, 1), day(2026, 2, 1), 4); // 28 days
		check(Locale.US, day(2024, 2, 29), day(2024, 2, 25), day(2024, 1, 28), 5); // 29 days
		check(Locale.US, day(2025, 11, 30), day(2025, 11, 30), day(2025, 10, 26), 6); // 30 days
		check(mon, day(2025, 3, 9), day(2025, 3, 3), day(2025, 2, 24), 6);
		check(mon, day(2025, 6, 1), day(2025, 5, 26), day(2025, 5, 26), 6);
		check(mon, day(2026, 2, 28), day(2026, 2, 23), day(2026, 1, 26), 5);
		// For Egypt, weeks start on Saturday. 1 March 2025 is a Saturday, so five rows starting 1
		// March cover the month.
		check(sat, day(2025, 3, 15), day(2025, 3, 15), day(2025, 3, 1), 5);
		check(sat, day(2025, 11, 1), day(2025, 11, 1), day(2025, 11, 1), 5);
		check(sat, day(2025, 4, 30), day(2025, 4, 26), day(2025, 3, 29), 5);

		click(R.id.tv_tab0); // the row of March 29 lies in March ...
		// Moving forward goes from the month shown, April, and not from the month of the clicked
		// row, so May's first row starts on 26 April.
		click(R.id.iv_forward); // ... and still the next month is May
		assertEquals(date(day(2025, 4, 26)) + "..", ((TextView) wk.findViewById(R.id.tv_tab0)).getText().toString());
	}
}
