/*
 * Drives the month calendar screen, MonthActivity, with entries and day remarks written straight
 * to the database. The helpers find today's cell by scanning MonthView.cellDays, read its text,
 * and operate the latest dialog, idling the main looper so layouts and posted work settle before
 * each check. The cases cover what a day cell shows, month navigation and Go to, keeping the shown
 * month through recreate, the remark editor, and the filter, settings and day actions reached from
 * menus and taps.
 */
package com.britenex.orangediarydemo.mod.calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.RemarkStore;
import com.britenex.share.mod.picker.DatePickerDialog;
import com.britenex.share.utils.DateUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MonthActivityTest {
	final Context context = RuntimeEnvironment.getApplication();
	final DiaryDatabase db = new DiaryDatabase(context);
	/**
	 * Start of the local day, so cells can be matched by exact equality with cellDays.
	 */
	final long today = DateUtils2.startOfDay(System.currentTimeMillis());

	long entry(String title) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		// One second after midnight keeps the entry inside today.
		v.put("created", today + 1000);
		return db.getDatabase().insert(DiaryDatabase.NOTE, null, v);
	}

	String text(MonthActivity a) {
		return cell(a).getText().toString();
	}

	TextView cell(MonthActivity a) {
		MonthView v = (MonthView) a.monthSwitcher.getCurrentView();
		// Assumes today is one of the cells of the current view; if it is not, the index runs past
		// the arrays and throws.
		for (int i = 0;; i++)
			if (v.cellDays[i] == today) return v.cells[i];
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks a list item of the latest dialog, once it is laid out. */
	static void pick(int item) {
		// Idles first so the dialog's list is laid out before clickOnItem looks for the row.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(dialog()).clickOnItem(item);
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses today and picks "day label" (1), giving the remark editor. */
	AlertDialog remark(MonthActivity a) {
		cell(a).performLongClick();
		pick(1);
		return dialog();
	}

	String remarks() {
		// Reads every remark row over the full time range as "title/colour" pairs. A "?" marks a
		// row whose day is not today + 999, the instant the editor is expected to use.
		Cursor c = db.query(DiaryDatabase.columns, 0, Long.MAX_VALUE, null);
		String s = "";
		while (c.moveToNext())
			s += c.getString(2) + "/" + c.getInt(3) + (c.getLong(1) == today + 999 ? "" : "?");
		c.close();
		return s;
	}

	/** Today's entry and remark show in its cell; the arrows and Go to change the month. */
	@Test
	public void gridShowsDayAndChangesMonth() {
		entry("Dentist");
		// The remark is stored at today + 999 ms so it falls on today's cell.
		new RemarkStore(context, db).insert(today + 999, "Payday", 2);
		MonthActivity a = Robolectric.buildActivity(MonthActivity.class).setup().get();
		assertTrue(text(a), text(a).contains("Dentist") && text(a).contains("Payday"));
		TextView title = a.findViewById(R.id.tv_01);
		String shown = title.getText().toString();
		int month = ((MonthView) a.monthSwitcher.getCurrentView()).getTime().month;
		a.findViewById(R.id.iv_forward).performClick();
		// The modulo covers December wrapping to January.
		assertEquals((month + 1) % 12, ((MonthView) a.monthSwitcher.getCurrentView()).getTime().month);
		assertNotEquals(shown, title.getText().toString());
		a.findViewById(R.id.iv_back).performClick();
		assertEquals(shown, title.getText().toString());
		assertTrue(text(a).contains("Dentist"));
		a.findViewById(R.id.iv_goto).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month number is kept as given: setting 4 shows month 4 in the view.
		d.setDate(2020, 4, 15);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, ((MonthView) a.monthSwitcher.getCurrentView()).getTime().month);
	}

	/** A recreated screen (rotation, or restore after the process was killed) keeps the month shown. */
	@Test
	public void shownMonthOutlivesRecreate() {
		org.robolectric.android.controller.ActivityController<MonthActivity> c = Robolectric.buildActivity(MonthActivity.class).setup();
		c.get().findViewById(R.id.iv_forward).performClick();
		int month = ((MonthView) c.get().monthSwitcher.getCurrentView()).getTime().month;
		// recreate runs the save and restore of instance state, so the month moved forward must
		// survive that path.
		c.recreate();
		assertEquals(month, ((MonthView) c.get().monthSwitcher.getCurrentView()).getTime().month);
	}

	/** A day's remark is saved with its colour, changed, then deleted after the confirmation. */
	@Test
	public void remarkSavedChangedDeleted() {
		MonthActivity a = Robolectric.buildActivity(MonthActivity.class).setup().get();
		AlertDialog d = remark(a);
		((EditText) d.findViewById(R.id.et_title)).setText("Payday");
		// iv_01 sets the colour, which is stored as 5 in the check below.
		d.findViewById(R.id.iv_01).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Payday/5", remarks());
		assertTrue(text(a).contains("Payday"));
		EditText t = remark(a).findViewById(R.id.et_title);
		assertEquals("Payday", t.getText().toString());
		t.setText("Trip");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Trip/5", remarks());
		remark(a);
		// The neutral button only asks for confirmation, so the remark is still stored; the
		// following positive press deletes it.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Trip/5", remarks());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", remarks());
		assertFalse(text(a).contains("Trip"));
	}

	/** The filter and settings change what a day shows; a second tap opens it; a new entry on it. */
	@Test
	public void filterSettingsOpenDayAndNewEntry() {
		db.addLabelToEntry(entry("Report"), "work");
		entry("Lunch");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		MonthActivity a = Robolectric.buildActivity(MonthActivity.class).setup().get();
		assertTrue(text(a).contains("Lunch"));
		// Item 23, then the first choice, sets the filter tag to "work", the only label, so the
		// cell shows Report but no longer Lunch.
		a.onOptionsItemSelected(new RoboMenuItem(23));
		pick(0);
		assertEquals("work", prefs.getString("key_calendar_filter_tag", ""));
		TextView tag = a.findViewById(R.id.tv_tag);
		assertEquals(View.VISIBLE, tag.getVisibility());
		assertEquals("work", tag.getText().toString());
		assertTrue(text(a).contains("Report") && !text(a).contains("Lunch"));
		// Item 22, then choice 1, turns calendar_show_entries off, and entries vanish from the
		// cell.
		a.onOptionsItemSelected(new RoboMenuItem(22));
		pick(1);
		assertFalse(prefs.getBoolean("calendar_show_entries", true));
		assertFalse(text(a).contains("Report"));
		// The first tap selects the day and the second opens it in ListEntryWk at today's start.
		cell(a).performClick();
		cell(a).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(com.britenex.orangediarydemo.ListEntryWk.class.getName(), i.getComponent().getClassName());
		assertEquals(today, i.getLongExtra("mExtraTime", 0));
		// From the long-press menu, choice 0 and then choice 0 of the next dialog start an
		// activity for today.
		cell(a).performLongClick();
		pick(0);
		pick(0);
		assertEquals(today, shadowOf(a).getNextStartedActivity().getLongExtra("mExtraTime", 0));
	}
}
