/*
 * Checks how ViewSearch filters by tags, AND or OR mode, date range and keyword, both through its
 * widgets and by running its built query directly. setUp inserts three entries at 1000, 5000 and
 * 9000 ms. "apple tree" has food and garden, "apple pie" has food, and "pear" has garden. count()
 * calls buildQuery and runs the resulting whereClause and whereArgs, so tests can set the
 * activity's fields and read how many entries match.
 */
package com.britenex.orangediarydemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewSearchTest {
	DiaryDatabase db = new DiaryDatabase(RuntimeEnvironment.getApplication());
	long both, food, garden;
	ViewSearch vs;

	@Before
	public void setUp() {
		EntryStore s = new EntryStore(RuntimeEnvironment.getApplication(), db);
		both = s.insert("apple tree", "", 1000L, 1);
		food = s.insert("apple pie", "", 5000L, 1);
		garden = s.insert("pear", "", 9000L, 1);
		db.addLabelToEntry(both, "food");
		db.addLabelToEntry(both, "garden");
		db.addLabelToEntry(food, "food");
		db.addLabelToEntry(garden, "garden");
		vs = Robolectric.buildActivity(ViewSearch.class).setup().get();
	}

	@Test
	public void searchOpensTheMatchingEntriesResetAndClose() {
		((EditText) vs.findViewById(R.id.et_srchword)).setText("pie");
		vs.findViewById(R.id.bt_tag).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // food
		assertEquals("food", ((Button) vs.findViewById(R.id.bt_tag)).getText().toString());
		// The search starts ListEntry, which shows only "apple pie": it holds the keyword "pie"
		// and the food tag.
		vs.findViewById(R.id.inc202_bt_01).performClick();

		Intent i = shadowOf(vs).getNextStartedActivity();
		ListEntry result = Robolectric.buildActivity(ListEntry.class, i).setup().get();
		ListView lv = (ListView) result.findViewById(R.id.lv_01);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(food, lv.getAdapter().getItemId(0));

		vs.findViewById(R.id.inc202_bt_02).performClick(); // reset
		// After the reset, no keyword or tag is applied, so all three entries match.
		assertEquals(3, count());
		vs.findViewById(R.id.inc202_bt_03).performClick();
		assertTrue(vs.isFinishing());
	}

	int count() {
		// whereClause and whereArgs are fields that buildQuery fills, so it has to run before each
		// query.
		vs.buildQuery();
		Cursor c = db.query(new String[] { "_id" }, vs.whereClause, vs.whereArgs, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void queryFollowsTagsAndOrDatesAndKeyword() {
		vs.tagStore.setSelection("food,garden");
		assertEquals(3, count()); // OR: any of the tags
		vs.andOrMode = 1;
		assertEquals(1, count()); // AND: every tag
		vs.andOrMode = 0;
		vs.fromTime = 2000L;
		// A start of 2000 ms leaves out the entry at 1000, so the entries at 5000 and 9000 remain.
		assertEquals(2, count());
		vs.toTime = 5000L; // inclusive
		assertEquals(1, count());
		vs.fromTime = vs.toTime = 0;
		((EditText) vs.findViewById(R.id.et_srchword)).setText("APPLE");
		assertEquals(2, count()); // LIKE ignores case, in title or body
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(9000L);
		pick(R.id.bt_date_t, c);
		// The three entries lie within eight seconds of each other on the same day. Picking that
		// day as the end includes the whole day, so both apple entries match again.
		assertEquals(2, count()); // the "to" day is taken in whole
	}

	void pick(int button, java.util.Calendar day) {
		vs.findViewById(button).performClick();
		com.britenex.share.mod.picker.DatePickerDialog d = (com.britenex.share.mod.picker.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Fields 1, 2 and 5 are year, month and day of month.
		d.setDate(day.get(1), day.get(2), day.get(5));
		// -1 is the positive button, and idling runs the date callback it posts.
		d.getButton(-1).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The "from" day starts at its midnight: an entry stamped then is found, with or without an end day. */
	@Test
	public void periodTakesInMidnightOfItsFirstDay() {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.clear();
		c.set(2026, 11, 22);
		new EntryStore(RuntimeEnvironment.getApplication(), db).insert("night", "", c.getTimeInMillis(), 1);
		vs.fromCalendar.set(java.util.Calendar.MILLISECOND, 64); // the clock's milliseconds when resetDates ran
		pick(R.id.bt_date_f, c);
		// The picked start day must begin exactly at midnight, or the leftover milliseconds would
		// push the start past the entry stamped then.
		assertEquals(1, count()); // the entries of 1970 are before it
		pick(R.id.bt_date_t, c);
		assertEquals(1, count());
	}
}
