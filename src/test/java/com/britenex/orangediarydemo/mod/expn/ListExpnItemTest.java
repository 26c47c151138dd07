/*
 * Drives ListExpnItem, the screen showing one expense list's items, reusing the dialog and list
 * helpers from ListExpnHeaderTest. open starts the screen for a list id, and items reads the
 * stored rows oldest first as "name amount date;", so each action's effect on the database
 * compares as one string. The cases cover the title total and count, quick add and the add/edit
 * dialog, moving, dating and deleting items, sorting, rename, bulk reset of amounts and dates, and
 * deleting the whole list.
 */
package com.britenex.orangediarydemo.mod.expn;

import static com.britenex.orangediarydemo.mod.expn.ListExpnHeaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.mod.picker.DatePickerDialog;
import com.britenex.share.mod.picker.TimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ListExpnItemTest {
	final Context context = RuntimeEnvironment.getApplication();
	final DiaryDatabase db = new DiaryDatabase(context);
	final EntryExporter ex = new EntryExporter(context, db);

	ListExpnItem open(long id) {
		Intent i = new Intent(context, ListExpnItem.class).putExtra("mSelectedHeaderId", id);
		return Robolectric.buildActivity(ListExpnItem.class, i).setup().get();
	}

	static String text(ListExpnItem a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** "name amount date" of each item of a list, oldest first. */
	String items(long listId) {
		// An empty filter and ordering by _id give insertion order; columns 1, 3 and 2 hold the
		// name, the amount and the date.
		Cursor c = ex.queryItems(DiaryDatabase.EXPN_ITEMS, listId, "", "_id");
		String s = "";
		while (c.moveToNext()) s += c.getString(1) + " " + c.getInt(3) + " " + c.getLong(2) + ";";
		c.close();
		return s;
	}

	@Test
	public void opensListWithTotalAndCountInSettingsFormat() {
		// These settings are static and read when the screen is set up. With format 2 the total
		// 123450 + 1250 = 124700 shows as "1.247,00", with a dot for thousands and a comma for
		// decimals.
		MyApp.currencySymbol = "€";
		MyApp.amountFormat = 2;
		long id = ex.insertList("Trip");
		ex.insertItem(id, "Hotel", 123450, 0);
		ex.insertItem(id, "Taxi", 1250, 0);
		ListExpnHeader h = Robolectric.buildActivity(ListExpnHeader.class).setup().get();
		ListView lv = h.findViewById(R.id.lv_01);
		// The header screen's tap supplies the intent that opens this screen, so the real hand-off
		// is used.
		lv.performItemClick(null, 0, lv.getItemIdAtPosition(0));
		ListExpnItem a = Robolectric.buildActivity(ListExpnItem.class, shadowOf(h).getNextStartedActivity()).setup().get();
		// Reset once the screen is built; the title already shows the format read at setup, and
		// later cases expect the plain "$ 0.00" style.
		MyApp.amountFormat = 0;
		assertEquals("Trip", text(a, R.id.tv_02));
		assertEquals("€ 1.247,00 / 2", text(a, R.id.tv_01));
		assertEquals(2, ((ListView) a.findViewById(R.id.lv_01)).getCount());
	}

	@Test
	public void quickAddDialogAddEditMoveDateAndDelete() {
		long id = ex.insertList("Trip"), home = ex.insertList("Home");
		ListExpnItem a = open(id);
		ListView lv = a.findViewById(R.id.lv_01);
		((EditText) a.findViewById(R.id.et_newtask)).setText("Taxi");
		((EditText) a.findViewById(R.id.et_amount)).setText("12.5");
		// Quick add turns "12.5" into 1250 and clears the name field.
		a.findViewById(R.id.iv_add).performClick();
		assertEquals("", text(a, R.id.et_newtask));
		// iv_02 opens the full dialog with a name field, et_01, and an amount field, et_02.
		a.findViewById(R.id.iv_02).performClick();
		((EditText) dialog().findViewById(R.id.et_01)).setText("Meal");
		enter(R.id.et_02, "20");
		// Dates are the insertion times, so they are matched only as digits.
		assertTrue(items(id).matches("Taxi 1250 \\d+;Meal 2000 \\d+;"));
		assertEquals("$ 32.50 / 2", text(a, R.id.tv_01));
		// The screen lists Meal first, the reverse of insertion order.
		assertEquals("Meal $ 20.00|Taxi $ 12.50|", shown(lv, R.id.tv_item));

		// Tapping Taxi (row 1) opens it for editing, with the amount shown as entered, 12.5.
		lv.performItemClick(null, 1, lv.getItemIdAtPosition(1));
		assertEquals("12.5", ((EditText) dialog().findViewById(R.id.et_02)).getText().toString());
		enter(R.id.et_02, "15");
		assertTrue(items(id).startsWith("Taxi 1500 "));
		assertEquals("Meal $ 20.00|Taxi $ 15.00|", shown(lv, R.id.tv_item));

		// Context item 101 with choice 0 moves Meal to Home, the only other list, and the title
		// drops to one item.
		context(a, lv, 0, 101);
		shadowOf(dialog()).clickOnItem(0);
		assertTrue(items(home).startsWith("Meal 2000 "));
		assertEquals("$ 15.00 / 1", text(a, R.id.tv_01));
		assertEquals("Taxi $ 15.00|", shown(lv, R.id.tv_item));

		context(a, lv, 0, 102);
		((DatePickerDialog) dialog()).setDate(2021, 0, 2);
		press(AlertDialog.BUTTON_POSITIVE);
		((TimePickerDialog) dialog()).setTime(8, 5);
		press(AlertDialog.BUTTON_POSITIVE);
		// The picked date and time are stored as the instant time() builds; the neutral button,
		// pressed next, clears the date to 0.
		assertEquals("Taxi 1500 " + time(2021, 0, 2, 8, 5) + ";", items(id));
		context(a, lv, 0, 102);
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Taxi 1500 0;", items(id));

		// Deleting the last item empties the list and shows the no-data label.
		context(a, lv, 0, 103);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", items(id));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_nodata).getVisibility());
	}

	@Test
	public void renameResetsOptionsAndDeleteListFromInside() {
		long id = ex.insertList("Trip"), home = ex.insertList("Home");
		ex.insertItem(id, "Taxi", 1250, 5);
		ex.insertItem(id, "Meal", 2000, 5);
		ex.insertItem(home, "Rent", 9000, 7);
		ListExpnItem a = open(id);
		ListView lv = a.findViewById(R.id.lv_01);
		// Meal, inserted later, comes first by default; sort choice 5 puts Taxi first.
		assertEquals("Meal", ((Cursor) lv.getItemAtPosition(0)).getString(1));
		a.onOptionsItemSelected(new RoboMenuItem(12));
		shadowOf(dialog()).clickOnItem(5);
		assertEquals("Taxi", ((Cursor) lv.getItemAtPosition(0)).getString(1));
		a.onOptionsItemSelected(new RoboMenuItem(11));
		// Item 11 with choice 0 stores detail level 0 in the preferences.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("expn_item_detail_level", 1));

		a.onOptionsItemSelected(new RoboMenuItem(21));
		enter(R.id.et_01, "Journey");
		assertEquals("Journey", text(a, R.id.tv_02));
		// The first line of toHtml is the list name, so it shows the stored rename; an empty name
		// is ignored.
		assertEquals("Journey", ex.toHtml(3, id).split("\n")[0]);
		a.onOptionsItemSelected(new RoboMenuItem(21));
		enter(R.id.et_01, "");
		assertEquals("Journey", text(a, R.id.tv_02));
		assertEquals("Journey", ex.toHtml(3, id).split("\n")[0]);

		// iv_03, choice 2 and the value 3 lead to a confirmation titled with the reset-amount
		// string. Confirming sets every Trip item to 300 and leaves the dates at 5.
		a.findViewById(R.id.iv_03).performClick();
		shadowOf(dialog()).clickOnItem(2);
		enter(R.id.et_01, "3");
		assertEquals(a.getString(R.string.share_m_expn_reset_amount), shadowOf(dialog()).getTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Taxi 300 5;Meal 300 5;", items(id));
		assertEquals("$ 6.00 / 2", text(a, R.id.tv_01));

		// Item 24 takes a date and a time, and a final confirmation applies them to every Trip
		// item, while Home's Rent keeps 9000 and 7.
		a.onOptionsItemSelected(new RoboMenuItem(24));
		((DatePickerDialog) dialog()).setDate(2022, 5, 1);
		press(AlertDialog.BUTTON_POSITIVE);
		((TimePickerDialog) dialog()).setTime(10, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		press(AlertDialog.BUTTON_POSITIVE);
		long t = time(2022, 5, 1, 10, 0);
		assertEquals("Taxi 300 " + t + ";Meal 300 " + t + ";", items(id));
		assertEquals("Rent 9000 7;", items(home));

		// Item 22 with confirmation deletes the list and its items and finishes the screen; toHtml
		// then returns null for the missing list.
		a.onOptionsItemSelected(new RoboMenuItem(22));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertNull(ex.toHtml(3, id));
		assertEquals(0, ex.count(id));
	}

	/**
	 * A local-time instant with zero seconds and milliseconds, the form the pickers store.
	 */
	static long time(int y, int m, int d, int h, int min) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.clear();
		c.set(y, m, d, h, min);
		return c.getTimeInMillis();
	}

	/** The title total is the sum of this list's amounts and the count its items, zero amounts included. */
	@Test
	public void totalAndCountCoverThisListOnly() {
		long id = ex.insertList("Trip"), home = ex.insertList("Home"), empty = ex.insertList("None");
		ex.insertItem(id, "Taxi", 1250, 0);
		// A zero amount still counts as an item: 1250 + 0 + 775 = 2025, shown as $ 20.25 for 3
		// items. Home's 9999 is left out, and an empty list shows $ 0.00 / 0.
		ex.insertItem(id, "Free", 0, 0);
		ex.insertItem(id, "Meal", 775, 0);
		ex.insertItem(home, "Rent", 9999, 0);
		assertEquals("$ 20.25 / 3", text(open(id), R.id.tv_01));
		assertEquals("$ 0.00 / 0", text(open(empty), R.id.tv_01));
	}

	/** Reset sets every item of the list, and no other list's: amount, no date, date without time. */
	@Test
	public void resetAppliesToAllItemsOfTheListOnly() {
		long id = ex.insertList("Trip"), home = ex.insertList("Home");
		ex.insertItem(id, "Taxi", 1250, 5);
		ex.insertItem(id, "Meal", 2000, 6);
		ex.insertItem(home, "Rent", 9000, 7);
		ListExpnItem a = open(id);
		a.onOptionsItemSelected(new RoboMenuItem(23));
		// An empty amount resets every amount to 0; in the date step the neutral button then
		// clears every date to 0.
		enter(R.id.et_01, "");
		press(AlertDialog.BUTTON_POSITIVE);
		a.onOptionsItemSelected(new RoboMenuItem(24));
		press(AlertDialog.BUTTON_NEUTRAL);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Taxi 0 0;Meal 0 0;", items(id));
		a.onOptionsItemSelected(new RoboMenuItem(24));
		((DatePickerDialog) dialog()).setDate(2023, 1, 3);
		press(AlertDialog.BUTTON_POSITIVE);
		// Neutral at the time step keeps the picked day at midnight, which time() gives with hour
		// and minute 0.
		press(AlertDialog.BUTTON_NEUTRAL);
		press(AlertDialog.BUTTON_POSITIVE);
		long day = time(2023, 1, 3, 0, 0);
		assertEquals("Taxi 0 " + day + ";Meal 0 " + day + ";", items(id));
		assertEquals("Rent 9000 7;", items(home));
	}
}
