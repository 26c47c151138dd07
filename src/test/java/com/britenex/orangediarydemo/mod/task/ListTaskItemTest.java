/*
 * Robolectric tests for the screen that shows one task list's items, started with the header id of
 * a list each test creates. Items are added, edited, checked, given or cleared a due time, moved
 * to another list and deleted through the screen's views, menus and dialogs, and the results are
 * checked in the database in manual order and in the done/total counter. Helpers from
 * ListTaskHeaderTest drain the main looper and return the latest dialog.
 */
package com.britenex.orangediarydemo.mod.task;

import static com.britenex.orangediarydemo.mod.task.ListTaskHeaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.share.mod.picker.DatePickerDialog;
import com.britenex.share.mod.picker.TimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ListTaskItemTest {
	ListTaskItem a;
	ExportTask dao = dao();
	/**
	 * A fresh list named "Shop" is created for each test instance; its id is the one the screen
	 * opens.
	 */
	long id = dao.insertList("Shop");

	void start() {
		a = Robolectric.buildActivity(ListTaskItem.class,
				new Intent(RuntimeEnvironment.getApplication(), ListTaskItem.class).putExtra("mSelectedHeaderId", id)).setup().get();
		idle();
	}

	/**
	 * Idles before returning so rows added or changed by earlier actions are laid out.
	 */
	ListView lv() {
		idle();
		return (ListView) a.findViewById(R.id.lv_01);
	}

	String text(int res) {
		return ((TextView) a.findViewById(res)).getText().toString();
	}

	/** Item texts in the list's order. */
	String items() {
		StringBuilder sb = new StringBuilder();
		Cursor c = dao.fetchItems(DiaryDatabase.TASK_ITEM, id, "", ExportTask.ITEM_SORT_ORDERS[6]);
		while (c.moveToNext()) sb.append(c.getString(1)).append(c.getInt(2) == 1 ? "+ " : " ");
		return sb.toString().trim();
	}

	/**
	 * Long click sets the row as context target; the item id then picks the action.
	 */
	AlertDialog context(int row, int item) {
		lv().getChildAt(row).performLongClick();
		a.onContextItemSelected(new RoboMenuItem(item));
		return latest();
	}

	@Test
	public void opensListFromHeaderWithDoneCount() {
		dao.setDone(dao.insertItem(id, "milk", -1), true);
		dao.insertItem(id, "eggs", -1);
		dao.insertItem(id, "salt", -1);
		ListTaskHeader h = Robolectric.buildActivity(ListTaskHeader.class).setup().get();
		idle();
		ListView hl = (ListView) h.findViewById(R.id.lv_01);
		// Clicking the list in the overview starts the item screen; its started intent is replayed
		// to open it.
		hl.performItemClick(hl.getChildAt(0), 0, id);
		a = Robolectric.buildActivity(ListTaskItem.class, shadowOf(h).getNextStartedActivity()).setup().get();
		assertEquals("Shop", text(R.id.tv_02));
		// The counter shows done / total, here one done out of three.
		assertEquals("1 / 3", text(R.id.tv_01));
		assertEquals(3, lv().getCount());
	}

	@Test
	public void addEditCheckMoveDueAndDeleteItems() {
		long other = dao.insertList("Other");
		start();
		((EditText) a.findViewById(R.id.et_newtask)).setText("milk");
		// Items can be added both from the inline field and from the new item dialog of menu 0.
		a.findViewById(R.id.iv_add).performClick();
		a.onOptionsItemSelected(new RoboMenuItem(0));
		save(latest(), "eggs");
		// Row 1 is milk, so the rename turns milk into bread.
		save(context(1, 100), "bread");
		assertEquals("bread eggs", items()); // shown newest first: eggs, bread
		// A tap on a row toggles its done flag.
		lv().performItemClick(lv().getChildAt(0), 0, lv().getItemIdAtPosition(0));
		assertEquals("bread eggs+", items());
		assertEquals("1 / 2", text(R.id.tv_01));
		// Accepting the date and time dialogs unchanged still stores a due time above zero in
		// column 3.
		DatePickerDialog date = (DatePickerDialog) context(1, 102);
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TimePickerDialog time = (TimePickerDialog) latest();
		time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.dueTime > 0);
		assertEquals(a.dueTime, ((Cursor) lv().getItemAtPosition(1)).getLong(3));
		// The neutral button of the date dialog clears the due time to 0.
		context(1, 102).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(0, ((Cursor) lv().getItemAtPosition(1)).getLong(3));
		// Context 101 offers target lists; the first entry here is "Other", which receives bread.
		shadowOf(context(1, 101)).clickOnItem(0);
		assertEquals("eggs+", items());
		assertEquals(1, dao.countItems(other)[1]);
		// Context 103 deletes the row, leaving the list empty.
		save(context(0, 103), null);
		assertEquals("", items());
	}

	@Test
	public void manualOrderMovesItemsUpAndDown() {
		for (String s : new String[] { "a", "b", "c" }) dao.insertItem(id, s, -1);
		// Sort order 6 makes the screen show manual order, so row 0 is "a".
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putInt("todo_item_sort_order", 6).commit();
		start();
		AlertDialog d = context(0, 100);
		d.findViewById(R.id.iv_down).performClick();
		d.findViewById(R.id.iv_down).performClick();
		// Two moves down put "a" at the last place, shown one-based as "3".
		assertEquals("3", ((TextView) d.findViewById(R.id.tv_seq)).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("b c a", items());
		a.onOptionsItemSelected(new RoboMenuItem(0));
		d = latest();
		((EditText) d.findViewById(R.id.et_item)).setText("x");
		// A new item starts at the end, and one move up places it before "a".
		d.findViewById(R.id.iv_up).performClick();
		save(d, null);
		assertEquals("b c x a", items());
	}

	@Test
	public void renameCheckAllHideDoneSortAndDeleteList() {
		dao.insertItem(id, "b", -1);
		dao.insertItem(id, "a", -1);
		start();
		// Menu 21 renames the list and updates the title view.
		a.onOptionsItemSelected(new RoboMenuItem(21));
		save(latest(), "Food");
		assertEquals("Food", text(R.id.tv_02));
		// Menu 23 opens the check-all choice: option 0 marks every item done, option 1 clears
		// them.
		a.onOptionsItemSelected(new RoboMenuItem(23));
		shadowOf(latest()).clickOnItem(0);
		assertEquals("2 / 2", text(R.id.tv_01));
		// Menu 11 with option 0 hides done items, so the fully checked list shows no rows.
		a.onOptionsItemSelected(new RoboMenuItem(11));
		shadowOf(latest()).clickOnItem(0);
		assertEquals(0, lv().getCount());
		a.onOptionsItemSelected(new RoboMenuItem(23));
		shadowOf(latest()).clickOnItem(1);
		// Sort option 2 puts "a" ahead of "b" although "b" was inserted first.
		a.onOptionsItemSelected(new RoboMenuItem(12));
		shadowOf(latest()).clickOnItem(2);
		assertEquals("a", ((Cursor) lv().getItemAtPosition(0)).getString(1));
		// Menu 22 deletes the list with its items and closes the screen.
		a.onOptionsItemSelected(new RoboMenuItem(22));
		save(latest(), null);
		assertTrue(a.isFinishing());
		assertEquals(0, dao.countItems(id)[1]);
	}
}
