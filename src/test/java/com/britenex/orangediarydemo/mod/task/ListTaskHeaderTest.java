/*
 * Robolectric tests for the task list overview screen, driven through its menus, context menus and
 * dialogs. Helpers drain the main looper before dialogs or views are read, pick context menu items
 * by long-clicking a row, and wait on the export thread's progress dialog before reading the
 * chooser intent. The tests cover list display and sorting, creating, renaming, duplicating,
 * dating and deleting lists, and exporting as text, HTML or Google Docs upload.
 */
package com.britenex.orangediarydemo.mod.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ListTaskHeaderTest {
	ListTaskHeader a;

	/**
	 * Fresh DAO over the test database; also used by ExportTaskTest and ListTaskItemTest.
	 */
	static ExportTask dao() {
		return new ExportTask(RuntimeEnvironment.getApplication(), new DiaryDatabase(RuntimeEnvironment.getApplication()));
	}

	/**
	 * Runs the work posted to the main thread, such as dialog display and list refreshes, before
	 * the test looks at it.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first, because dialogs are often shown through posted work.
	 */
	static AlertDialog latest() {
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * With null text the dialog's field is left as it is; the positive button is then clicked and
	 * its work drained.
	 */
	static void save(AlertDialog d, String text) {
		if (text != null) ((EditText) d.findViewById(R.id.et_01)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	void start() {
		a = Robolectric.buildActivity(ListTaskHeader.class).setup().get();
	}

	/**
	 * The long click registers the row as the context menu target; the menu item is then chosen
	 * directly by id.
	 */
	AlertDialog context(int row, int item) {
		idle();
		((ListView) a.findViewById(R.id.lv_01)).getChildAt(row).performLongClick();
		a.onContextItemSelected(new RoboMenuItem(item));
		return latest();
	}

	/** Picks an export option, waits for the thread, returns the intent sent through the chooser. */
	Intent export(int option) throws Exception {
		// Context item 104 opens the export options. The export runs on a thread, so the loop
		// waits up to 200 times at 10 ms while the progress dialog shows.
		shadowOf(context(0, 104)).clickOnItem(option);
		for (int i = 0; i < 200 && a.progressDialog != null && a.progressDialog.isShowing(); i++) {
			Thread.sleep(10);
			idle();
		}
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// Null when nothing was started, as when the upload asks for a login; otherwise the intent
		// wrapped by the chooser.
		return chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	static String read(File f) throws Exception {
		// \Z as delimiter makes Scanner return the whole file at once.
		return new Scanner(f).useDelimiter("\\Z").next();
	}

	@Test
	public void showsListsAsGridOrListSortedOrSaysEmpty() {
		start();
		// With no lists yet the empty message is visible.
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_nodata).getVisibility());
		dao().insertList("Beta");
		dao().insertList("Alpha");
		// Menu 12 opens the sort choice; the lists inserted after start appear once the sort
		// reloads them.
		a.onOptionsItemSelected(new RoboMenuItem(12));
		shadowOf(latest()).clickOnItem(2); // name A to Z
		ListView lv = (ListView) a.findViewById(R.id.lv_01);
		assertEquals(View.GONE, a.findViewById(R.id.tv_nodata).getVisibility());
		assertEquals("Alpha", ((Cursor) lv.getAdapter().getItem(0)).getString(1));
		// Menu 11 picks the view mode; choosing grid hides the list view and stores detail level
		// 0.
		a.onOptionsItemSelected(new RoboMenuItem(11));
		shadowOf(latest()).clickOnItem(0); // grid
		GridView gv = (GridView) a.findViewById(R.id.gv_01);
		assertEquals(View.GONE, lv.getVisibility());
		assertEquals(2, gv.getAdapter().getCount());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(a).getInt("todo_detail_level", 1));
	}

	@Test
	public void newRenameDuplicateDateAndDeleteList() {
		start();
		// Menu 0 opens the new list dialog.
		a.onOptionsItemSelected(new RoboMenuItem(0));
		save(latest(), "Shop");
		Cursor c = dao().queryLists(DiaryDatabase.listColumns, null);
		c.moveToFirst();
		long id = c.getLong(0);
		dao().insertItem(id, "milk", -1);
		// Context items: 100 renames, 103 duplicates, 102 sets a date, 101 deletes.
		save(context(0, 100), "Food");
		save(context(0, 103), null);
		// Ordering by _id puts the copy last; it keeps the one item of the list it copies.
		c = dao().queryLists(DiaryDatabase.listColumns, "_id");
		c.moveToLast();
		assertEquals("Copy of Food", c.getString(1));
		assertEquals(1, dao().countItems(c.getLong(0))[1]);
		DatePickerDialog date = (DatePickerDialog) context(0, 102);
		date.setDate(2021, 4, 6);
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the date opens the time dialog, and the stored time is built from both.
		TimePickerDialog time = (TimePickerDialog) latest();
		time.setTime(9, 30);
		time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Calendar cal = Calendar.getInstance();
		// The expected value uses the same fields, with seconds and milliseconds zeroed.
		cal.set(2021, 4, 6, 9, 30, 0);
		cal.set(Calendar.MILLISECOND, 0);
		assertEquals(cal.getTimeInMillis(), a.pickedTime);
		c = new DiaryDatabase(a).fetchRow(DiaryDatabase.TASK_LIST, a.selectedListId);
		c.moveToFirst();
		// The picked time is stored in column 2 of the list row.
		assertEquals(a.pickedTime, c.getLong(2));
		// After deleting the first row only one list is left.
		save(context(0, 101), null);
		assertEquals(1, dao().queryLists(DiaryDatabase.listColumns, null).getCount());
	}

	@Test
	public void sendsAsTextOrHtmlAndUploadsToDocsAfterLogin() throws Exception {
		long id = dao().insertList("Shop");
		dao().setDone(dao().insertItem(id, "milk", -1), true);
		start();
		// Option 0 sends plain text, with done items marked "[x]".
		assertTrue(export(0).getStringExtra(Intent.EXTRA_TEXT).contains("[x] milk"));
		Intent html = export(1);
		assertEquals("text/html", html.getType());
		assertTrue(read(new File(html.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring(7))).contains("milk"));
		// Without an account the upload starts nothing and shows a login dialog instead.
		assertNull(export(2));
		AlertDialog login = latest();
		((EditText) login.findViewById(R.id.dia_et_userid)).setText("me");
		((EditText) login.findViewById(R.id.dia_et_password)).setText("pw");
		save(login, null);
		assertEquals("me", PreferenceManager.getDefaultSharedPreferences(a).getString("google_user", ""));
		export(2);
		// After login the upload writes the list as HTML into the account's docs folder.
		assertTrue(read(new File(a.getFilesDir(), "google-docs/me/Shop.html")).contains("milk"));
	}
}
