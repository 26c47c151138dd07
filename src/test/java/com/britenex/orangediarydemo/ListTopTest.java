/*
 * Robolectric tests that drive the main list activity ListTop against a real DiaryDatabase and the
 * default SharedPreferences. setUp seeds four entries: two in the past, one nine days ahead and
 * one trashed, so that by default the list holds two day headers and two entries. The helpers
 * start the activity, idle the main looper before reading the list, open option or context menus
 * with fake menu items and return the newest AlertDialog, and read the next started intent. Many
 * tests commit preferences and then call start() again, which replaces the activity in field a and
 * rereads those preferences.
 */
package com.britenex.orangediarydemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.mod.passcode.ViewPasscode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListTopTest {
	/**
	 * Milliseconds in a day (24 × 60 × 60 × 1000); the seed times are whole-day offsets from now.
	 */
	static final long DAY = 86400000L;
	DiaryDatabase db;
	EntryStore s;
	SharedPreferences prefs;
	ListTop a;
	/**
	 * now is read once per test instance; old and young keep the row ids returned by insert, so
	 * later asserts can compare them with adapter item ids and cursor values.
	 */
	long now = System.currentTimeMillis(), old, young;

	@Before
	public void setUp() {
		db = new DiaryDatabase(RuntimeEnvironment.getApplication());
		s = new EntryStore(RuntimeEnvironment.getApplication(), db);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The last argument is the number that appears in the icon bar later, where the seeds
		// produce exactly the two buttons 2 and 4.
		old = s.insert("old", "b1", now - 3 * DAY, 2);
		young = s.insert("young", "b2", now - DAY, 2);
		// Nine days ahead, this entry is outside the default period and missing from the first
		// list; the ten-day period in entryQueryFollowsFilterSettings brings it in.
		s.insert("later", "", now + 9 * DAY, 4);
		// The insert is flagged "T" at once, and the trashed row never counts: that is why the
		// ten-day query finds 3 rows, not 4.
		s.updateTrash(s.insert("gone", "", now, 4), "T");
	}

	ListTop start() {
		// setup() runs the lifecycle up to a resumed, visible activity; each call builds a new
		// instance, so preferences committed before it take effect.
		a = Robolectric.buildActivity(ListTop.class).setup().get();
		return a;
	}

	ListView list() {
		// Posted work such as filling the adapter runs only when the looper is idled, so the list
		// is read afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) a.findViewById(R.id.lv_01);
	}

	String next() {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Returns null when nothing was started, the action for an intent with no component, and
		// otherwise the class name relative to the package, such as ".EditEntry".
		return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName();
	}

	AlertDialog menu(int id) {
		// The handler is called directly with a fake item of that id, so no menu is inflated; if
		// the item opens no dialog, the result is whatever dialog was shown last.
		a.onOptionsItemSelected(new RoboMenuItem(id));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	AlertDialog context(int row, int item) {
		// The long click on the row comes first so that the item chosen next applies to that row.
		list().getChildAt(row).performLongClick();
		a.onContextItemSelected(new RoboMenuItem(item));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog d, int button) {
		// Idling after the click lets the dialog callback and any list refresh it posts finish
		// before the asserts.
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mainListShowsEntriesByDayOrLabelsAndIconBar() {
		start();
		ListView lv = list();
		assertEquals(4, lv.getAdapter().getCount()); // two day headers, two entries
		// Header rows report id -1; entries are newest first, so young (one day ago) is at row 1
		// and old (three days ago) is at row 3.
		assertEquals(-1, lv.getAdapter().getItemId(0));
		assertEquals(young, lv.getAdapter().getItemId(1));
		LinearLayout bar = (LinearLayout) a.findViewById(R.id.ll_group);
		assertEquals(2, bar.getChildCount()); // icons 2 and 4
		assertEquals("2", ((TextView) bar.getChildAt(0)).getText().toString());
		// Clicking the first entry passes its own id and an array with the ids of the listed
		// entries, two here.
		shadowOf(lv).performItemClick(1);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(young, i.getLongExtra("mSelectedId", 0));
		assertEquals(2, i.getLongArrayExtra("mSelectedNoteIdArray").length);

		// Display type 0 switches the main list to labels; no entry has a label yet, so the empty
		// view shows the no-tag text.
		prefs.edit().putInt("main_display_type", 0).commit();
		start();
		TextView empty = (TextView) a.findViewById(R.id.tv_nodata);
		assertEquals(a.getString(R.string.share_no_tag), empty.getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void newEntryAndLabelOperations() {
		start();
		shadowOf(menu(0)).clickOnItem(0);
		// The first item of the new-entry dialog starts the editor in quick-create mode 10.
		assertEquals(10, shadowOf(a).getNextStartedActivity().getIntExtra("mQuickCreate", -1));
		prefs.edit().putInt("main_display_type", 0).commit();
		start();
		// Option item 1 adds a label named by the dialog's text field, here "trip".
		AlertDialog d = menu(1);
		((EditText) d.findViewById(R.id.et_01)).setText("trip");
		press(d, DialogInterface.BUTTON_POSITIVE);
		// "work" is attached directly in the database, so refreshList must run before it shows up
		// in row 1, after trip.
		db.addLabelToEntry(old, "work");
		a.refreshList();
		d = context(0, 200); // rename trip
		((EditText) d.findViewById(R.id.et_01)).setText("travel");
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("[travel, work]", a.labelManager.labels.toString());
		d = context(1, 202); // merge work into travel
		// Item 0 of the merge target list is travel; afterwards old carries only that label.
		shadowOf(d).clickOnItem(0);
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("[travel]", s.loadTags(old).toString());
		d = context(0, 203); // icon
		// ListLabelTest.list finds the icon list inside the dialog's view; position 3 picks the
		// fourth available icon.
		shadowOf(ListLabelTest.list(d.getWindow().getDecorView())).performItemClick(3);
		assertEquals(new com.britenex.orangediarydemo.data.IconStore(a).availableIcons.get(3).intValue(), a.labelManager.getIcon("travel"));
		press(context(0, 201), DialogInterface.BUTTON_NEUTRAL); // delete with its entries
		assertEquals(0, a.labelManager.labels.size());
		// Of the four seeded rows, old went with its label and gone is trashed, which leaves young
		// and later flagged 'N'.
		assertEquals(2, db.count("note", "trash='N'"));
	}

	@Test
	public void entryContextMenu() {
		start();
		// Row 1 is young, the first entry under the first day header.
		context(1, 100);
		assertEquals(".EditEntry", next());
		context(1, 104);
		assertEquals(".mod.alarm.AlarmPickr", next());
		context(1, 106);
		assertEquals(".ListEntry", next());
		shadowOf(context(1, 103)).clickOnItem(0); // send the entry: its text alone
		// The started intent wraps the actual send intent in EXTRA_INTENT, the way a chooser does.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " text/plain b2", send.getAction() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
		// Item 2 of the same dialog passes title, body and image paths to the blogging screen;
		// young has no attachments, so the image array is empty.
		shadowOf(context(1, 103)).clickOnItem(2);
		Intent blog = shadowOf(a).getNextStartedActivity();
		assertEquals("young", blog.getStringExtra("mExtraBloggerTitle"));
		assertEquals("b2", blog.getStringExtra("mExtraBloggerBody"));
		assertEquals(0, blog.getStringArrayExtra("mExtraBloggerImage").length);
		press(context(1, 101), DialogInterface.BUTTON_POSITIVE);
		// Removing young also drops its day header, so the count falls from 4 to 2.
		assertEquals(2, list().getAdapter().getCount());
	}

	@Test
	public void displayDialogsChangeTheList() {
		start();
		shadowOf(menu(21)).clickOnItem(1); // oldest first
		// With oldest first, row 1 (after the first header) is old instead of young.
		assertEquals(old, list().getAdapter().getItemId(1));
		shadowOf(menu(22)).clickOnItem(1);
		AlertDialog d = menu(23);
		((EditText) d.findViewById(R.id.et_01)).setText("3");
		press(d, DialogInterface.BUTTON_POSITIVE);
		// The defaults passed to getInt differ from the expected values, so these asserts fail if
		// nothing was stored.
		assertEquals(1, prefs.getInt("detail_level_main", 2));
		assertEquals(3, prefs.getInt("detail_level_main_line", 200));
		shadowOf(menu(24)).clickOnItem(0); // labels
		assertEquals(0, prefs.getInt("main_display_type", 1));
		// The labels view has no labels to show, so the empty text becomes visible right away.
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_nodata).getVisibility());
	}

	@Test
	public void menuHeaderAndShortcutsOpenScreens() {
		start();
		// items and screens are parallel arrays: each menu id must start the screen at the same
		// index.
		int[] items = { 2, 11, 12, 14, 15, 31, 32 };
		String[] screens = { ".MyPref", ".mod.calendar.MonthActivity", ".ListLabel", ".ListEntry",
				".ViewSearch", ".mod.task.ListTaskHeader", ".mod.expn.ListExpnHeader" };
		for (int n = 0; n < items.length; n++) {
			menu(items[n]);
			assertEquals(screens[n], next());
		}
		a.findViewById(R.id.iv_std_icon).performClick();
		// The standard icon opens a choice dialog; item 2 gives quick-create mode 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // camera
		assertEquals(0, shadowOf(a).getNextStartedActivity().getIntExtra("mQuickCreate", -1));
		a.startScreen(9); // no template
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Confirming the dialog opens a screen with display mode 1.
		assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("mSelectedDispMode", 0));
	}

	@Test
	public void passcodeGuardsTheStart() {
		// Mode 1 of ViewPasscode sets a passcode; the checkbox and the code entered here store it.
		ViewPasscode p = Robolectric.buildActivity(ViewPasscode.class,
				new Intent().putExtra("mExtraMode", 1)).setup().get();
		((android.widget.CheckBox) p.findViewById(R.id.cb_enabled)).setChecked(true);
		((EditText) p.findViewById(R.id.et_passcode)).setText("1234");
		p.findViewById(R.id.bt_ok).performClick();

		start();
		// With a passcode set, ListTop finishes at once and starts the passcode screen in mode 0
		// to ask for it.
		assertTrue(a.isFinishing());
		Intent ask = shadowOf(a).getNextStartedActivity();
		assertEquals(0, ask.getIntExtra("mExtraMode", -1));
		// The start mode added here is carried through to the reopened ListTop, which then opens
		// the month calendar.
		p = Robolectric.buildActivity(ViewPasscode.class, ask.putExtra("mExtraStartMode", 2)).setup().get();
		((EditText) p.findViewById(R.id.et_passcode)).setText("1111");
		p.findViewById(R.id.bt_ok).performClick();
		// A wrong code leaves the passcode screen open.
		assertFalse(p.isFinishing());
		((EditText) p.findViewById(R.id.et_passcode)).setText("1234");
		p.findViewById(R.id.bt_ok).performClick();
		Intent open = shadowOf(p).getNextStartedActivity();
		a = Robolectric.buildActivity(ListTop.class, open).setup().get();
		assertFalse(a.isFinishing());
		assertEquals(".mod.calendar.MonthActivity", next());
		a.onBackPressed();
		// The default of true makes this assert pass only if false was actually stored when
		// leaving with back.
		assertFalse(prefs.getBoolean("key_pass_passcode", true));
	}

	@Test
	public void shortcutBarFollowsPrefShortcut() {
		PrefShortcut p = Robolectric.buildActivity(PrefShortcut.class).setup().get();
		ListView lv = (ListView) p.findViewById(R.id.lv_01);
		// Positions 1 to 7 are unticked and 9 is ticked, so the saved order holds just 9 and 0,
		// separated by "~".
		for (int n = 1; n < 8; n++) lv.setItemChecked(n, false);
		lv.setItemChecked(9, true); // from template
		shadowOf(Looper.getMainLooper()).idle();
		// A long click moves position 9 to the top, which puts 9 before 0 in the stored order.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 9, 9); // to the top
		p.findViewById(R.id.bt_save).performClick();
		assertEquals("9~0", prefs.getString("prf_showhide_shortcut_order1", ""));
		start();
		LinearLayout bar = (LinearLayout) a.findViewById(R.id.ll_02);
		// One bar button for each entry in the stored order, 9 and 0.
		assertEquals(2, bar.getChildCount());
		bar.getChildAt(0).performClick(); // no template yet: the dialog
		assertEquals(a.getString(R.string.shortcut_l_tmpl), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void demoAdSlotAndNotice() throws Exception {
		// noticeShown is a static flag that can survive from an earlier test, so reflection resets
		// it to make the notice show on this start.
		java.lang.reflect.Field shown = com.britenex.orangediarydemo.util.AdHelper.class.getDeclaredField("noticeShown");
		shown.setAccessible(true);
		shown.set(null, false);
		start();
		assertEquals(1, ((LinearLayout) a.findViewById(R.id.ll_demo_ad)).getChildCount());
		assertEquals(a.getString(R.string.demo_notice_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** A filter saved in settings shows when the user comes back to the main list. */
	@Test
	public void savedFilterShowsOnReturn() {
		db.addLabelToEntry(old, "work");
		org.robolectric.android.controller.ActivityController<ListTop> c = Robolectric.buildActivity(ListTop.class).setup();
		a = c.get();
		assertEquals(4, list().getAdapter().getCount());
		// Pausing and stopping first means restart and resume later run the path of a user
		// returning from the settings screen.
		c.pause().stop();
		PrefFilter f = Robolectric.buildActivity(PrefFilter.class).setup().get();
		// Item 0 is "work", the only label that exists.
		shadowOf(PrefSettingsTest.click(f, R.id.bt_tag)).clickOnItem(0); // work
		f.findViewById(R.id.inc202_bt_01).performClick();
		// On resume, ListTop reads the saved tag filter again, and only old matches it.
		c.restart().resume();
		assertEquals(2, list().getAdapter().getCount()); // its day header and the entry
		assertEquals(old, list().getAdapter().getItemId(1));
	}

	/** The entry query: not trashed, up to period days ahead, of the tags, in the order, at most count rows. */
	@Test
	public void entryQueryFollowsFilterSettings() {
		db.addLabelToEntry(old, "work");
		db.addLabelToEntry(young, "home");
		// Ten days reach the entry nine days ahead, so the cursor has old, young and later.
		prefs.edit().putInt("main_display_period", 10).commit();
		start();
		assertEquals(3, a.noteCursor.getCount());
		// A count of 1 caps the rows whatever the period.
		prefs.edit().putInt("main_display_period", 0).putInt("main_display_count", 1).commit();
		start();
		assertEquals(1, a.noteCursor.getCount());
		// The tags match old and young; sort order 1 puts the oldest first.
		prefs.edit().putInt("main_display_count", 9).putString("main_display_tags", "work,home")
				.putInt("listtop_sort_order", 1).commit();
		start();
		assertEquals(2, a.noteCursor.getCount());
		a.noteCursor.moveToFirst();
		// Column 0 of the cursor holds the row id compared with old.
		assertEquals(old, a.noteCursor.getLong(0));
	}
}
