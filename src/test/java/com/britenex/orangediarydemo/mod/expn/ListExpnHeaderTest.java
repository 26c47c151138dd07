/*
 * Drives ListExpnHeader, the screen listing expense lists, with data written through
 * EntryExporter. The static helpers, also imported by ListExpnItemTest, fill and press the latest
 * dialog, open a row's context menu, and render the visible rows as "name amount|" text; they idle
 * the main looper so dialogs and list layouts settle. The cases cover the empty state, sorting and
 * grid mode, rename, copy, delete and date of a list, and export and sharing.
 */
package com.britenex.orangediarydemo.mod.expn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.share.mod.picker.DatePickerDialog;
import com.britenex.share.mod.picker.TimePickerDialog;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListExpnHeaderTest {
	final Context context = RuntimeEnvironment.getApplication();
	final DiaryDatabase db = new DiaryDatabase(context);
	final EntryExporter ex = new EntryExporter(context, db);

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into the latest dialog's field and presses its positive button. */
	static void enter(int field, String text) {
		((EditText) dialog().findViewById(field)).setText(text);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a row, then picks the context item. */
	static void context(android.app.Activity a, AbsListView v, int pos, int item) {
		shadowOf(Looper.getMainLooper()).idle();
		// The menu is opened on the row, but the choice is delivered by calling
		// onContextItemSelected directly with an item of that id.
		v.getChildAt(pos).showContextMenu();
		a.onContextItemSelected(new RoboMenuItem(item));
	}

	static String name(AdapterView<?> v, int pos) {
		// Column 1 of the adapter's cursor holds the list name.
		return ((Cursor) v.getItemAtPosition(pos)).getString(1);
	}

	/** "name amount|" of each row that the list view holds, as laid out on screen. */
	public static String shown(AbsListView v, int nameId) {
		shadowOf(Looper.getMainLooper()).idle();
		String s = "";
		// Only rows laid out on screen are children, so the text covers what is visible, not every
		// row of the adapter.
		for (int i = 0; i < v.getChildCount(); i++) {
			View row = v.getChildAt(i);
			s += ((TextView) row.findViewById(nameId)).getText() + " " + ((TextView) row.findViewById(R.id.tv_amount)).getText() + "|";
		}
		return s;
	}

	String listName(long id) {
		Cursor c = db.fetchRow(DiaryDatabase.EXPN_LIST, id);
		// Returns null once the row is gone, which the delete case relies on.
		String s = c.moveToFirst() ? c.getString(1) : null;
		c.close();
		return s;
	}

	ListExpnHeader open() {
		return Robolectric.buildActivity(ListExpnHeader.class).setup().get();
	}

	@Test
	public void showsListsSortedAsListOrGridAndSaysWhenEmpty() {
		ListExpnHeader a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_nodata).getVisibility());
		// Bills gets date 1000 while Alpha does not. Alpha comes first as opened, and after item
		// 12 and choice 3 Bills comes first.
		ex.setListDate(ex.insertList("Bills"), 1000);
		ex.insertList("Alpha");
		a = open();
		ListView lv = a.findViewById(R.id.lv_01);
		assertEquals(View.GONE, a.findViewById(R.id.tv_nodata).getVisibility());
		assertEquals("Alpha", name(lv, 0));
		a.onOptionsItemSelected(new RoboMenuItem(12));
		shadowOf(dialog()).clickOnItem(3);
		assertEquals("Bills", name(lv, 0));
		// Item 11 with choice 0 hides the list and shows the grid, which keeps the same order.
		a.onOptionsItemSelected(new RoboMenuItem(11));
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(View.GONE, lv.getVisibility());
		AdapterView<?> grid = a.findViewById(R.id.gv_01);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals("Bills", name(grid, 0));
		// Tapping a grid cell opens ListExpnItem with that list's id as mSelectedHeaderId.
		grid.performItemClick(null, 0, grid.getItemIdAtPosition(0));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ListExpnItem.class.getName(), i.getComponent().getClassName());
		assertEquals(grid.getItemIdAtPosition(0), i.getLongExtra("mSelectedHeaderId", 0));
	}

	@Test
	public void newRenameDuplicateDeleteAndDateOfList() {
		ListExpnHeader a = open();
		a.findViewById(R.id.iv_03).performClick();
		enter(R.id.et_01, "Trip");
		ListView lv = a.findViewById(R.id.lv_01);
		long id = lv.getItemIdAtPosition(0);
		// An amount stored as 1250 shows as "$ 12.50" with an item count of 1.
		ex.insertItem(id, "Taxi", 1250, 0);

		context(a, lv, 0, 100);
		enter(R.id.et_01, "Journey");
		assertEquals("Journey", listName(id));
		assertEquals("Journey $ 12.50 / 1|", shown(lv, R.id.tv_title));
		context(a, lv, 0, 100);
		// A blank name is refused, and the stored name stays "Journey".
		enter(R.id.et_01, " ");
		assertEquals("Journey", listName(id));

		// Copy proposes "Copy of <name>". The copy takes the items along (total 1250), gets a new
		// id and sorts above the original.
		context(a, lv, 0, 103);
		assertEquals("Copy of Journey", ((EditText) dialog().findViewById(R.id.et_01)).getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		long copy = lv.getItemIdAtPosition(0);
		assertNotEquals(id, copy);
		assertEquals(1250, ex.total(copy));
		assertEquals("Copy of Journey $ 12.50 / 1|Journey $ 12.50 / 1|", shown(lv, R.id.tv_title));

		// Deleting removes the list row and its items, leaving a count of 0.
		context(a, lv, 0, 101);
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(listName(copy));
		assertEquals(0, ex.count(copy));
		assertEquals("Journey $ 12.50 / 1|", shown(lv, R.id.tv_title));

		// The date and time pickers run in turn. Column 2 then holds the local instant for those
		// values, which the cleared Calendar below builds with zero seconds.
		context(a, lv, 0, 102);
		((DatePickerDialog) dialog()).setDate(2020, 4, 17);
		press(AlertDialog.BUTTON_POSITIVE);
		((TimePickerDialog) dialog()).setTime(9, 30);
		press(AlertDialog.BUTTON_POSITIVE);
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2020, 4, 17, 9, 30);
		assertEquals(c.getTimeInMillis(), ((Cursor) lv.getItemAtPosition(0)).getLong(2));
	}

	@Test
	public void exportSendsOrAsksForAccountThenUploadsToDocs() throws Exception {
		long id = ex.insertList("Trip");
		ex.insertItem(id, "Taxi", 1250, 0);
		ListExpnHeader a = open();
		ListView lv = a.findViewById(R.id.lv_01);

		// Choice 0 exports as plain text through a chooser, so the send intent is wrapped in
		// EXTRA_INTENT.
		context(a, lv, 0, 104);
		shadowOf(dialog()).clickOnItem(0);
		waitForExport(a);
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("Trip", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Taxi: $ 12.50"));

		context(a, lv, 0, 104);
		// With no account stored, choice 2 shows the account dialog instead of the progress
		// dialog; entering a user and a password saves google_user.
		shadowOf(dialog()).clickOnItem(2);
		assertFalse(a.progressDialog.isShowing());
		((EditText) dialog().findViewById(R.id.dia_et_userid)).setText("me");
		enter(R.id.dia_et_password, "pw");
		assertEquals("me", PreferenceManager.getDefaultSharedPreferences(context).getString("google_user", ""));
		context(a, lv, 0, 104);
		shadowOf(dialog()).clickOnItem(2);
		waitForExport(a);
		// With the account stored, the upload writes the list as HTML under the app's files
		// directory, in google-docs/<user>/<name>.html.
		assertTrue(new File(context.getFilesDir(), "google-docs/me/Trip.html").isFile());

		context(a, lv, 0, 105);
		// Item 105 shares a line made of the share_expn string, a colon and the list name.
		send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(a.getString(R.string.share_expn) + ":Trip", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	static void waitForExport(ListExpnHeader a) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 s, idling the main looper each time so the
		// export's completion can hide the dialog. It fails if the dialog is still showing after
		// that.
		for (int i = 0; i < 500 && a.progressDialog.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(a.progressDialog.isShowing());
	}
}
