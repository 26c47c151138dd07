/*
 * Tests for the settings sub-screens: theme editor, list filter, markers, thumbnails, trash and
 * templates, admin tools and the info screens. Each test uses a DiaryDatabase and EntryStore on
 * the test application, plus the default SharedPreferences, and checks the values that get stored
 * as well as what is shown. Static helpers click a view and return the newest dialog, press a
 * dialog button, and idle the main looper; ListTopTest reuses click. Background jobs are awaited
 * by polling their progress dialog, file() writes small real PNG files and attach() adds
 * attachment rows that point at them.
 */
package com.britenex.orangediarydemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.mod.theme.ThemeColors;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefSettingsTest {
	final android.app.Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	final DiaryDatabase db = new DiaryDatabase(app);
	final EntryStore store = new EntryStore(app, db);

	/**
	 * Runs every task queued on the main looper, so dialog callbacks and UI updates posted by
	 * worker threads take effect.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The cast assumes the click opened an AlertDialog; if it opened none, the last dialog shown
	 * is returned.
	 */
	static AlertDialog click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	/** Waits for a worker thread that ends by dismissing its progress dialog. */
	static void await(Dialog d) throws Exception {
		// Polls every 10 ms for up to 1000 rounds, about ten seconds, idling each time so posts
		// from the worker get handled; the assert fails if the dialog is still showing.
		for (int i = 0; i < 1000 && d.isShowing(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertFalse(d.isShowing());
	}

	/**
	 * Writes an 8×8 ARGB PNG at quality 100, so code that decodes images gets a real one.
	 */
	File file(String dir, String name) throws Exception {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
			.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/**
	 * Inserts straight into the attachment table with seq 0 and the absolute path, without
	 * checking that entryId exists, so orphan rows can be made; returns the new row id, or -1 if
	 * the insert fails.
	 */
	long attach(long entryId, File f) {
		ContentValues v = new ContentValues();
		v.put("noteid", entryId);
		v.put("seq", 0);
		v.put("desc1", f.getAbsolutePath());
		return db.getDatabase().insert(DiaryDatabase.ATTACH, null, v);
	}

	@Test
	public void themeEditsPreviewAndSaveDefaultCancel() {
		PrefTheme2 t = Robolectric.buildActivity(PrefTheme2.class).setup().get();
		// The fourth theme view picks the theme stored later as 3.
		click(t, R.id.bt_theme).findViewById(ThemeColors.themeViewIds[3]).performClick();
		AlertDialog d = click(t, R.id.bt_main_title);
		((EditText) d.findViewById(R.id.et_01)).setText("My days");
		press(d, DialogInterface.BUTTON_POSITIVE);
		click(t, R.id.bt_textsize).findViewById(R.id.iv_01).performClick();
		d = click(t, R.id.bt_textcolor);
		// The custom view's first child holds the color seek bars; child 1 is the one whose value
		// 255 gives the 0xFF red byte in 0xFFFF1212.
		android.view.ViewGroup bars = (android.view.ViewGroup) ((android.view.ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
		((android.widget.SeekBar) bars.getChildAt(1)).setProgress(255); // red
		press(d, DialogInterface.BUTTON_POSITIVE);
		// The preview updates before anything is saved.
		assertEquals(0xFFFF1212, ((TextView) t.findViewById(R.id.tv_body01)).getCurrentTextColor());
		// Font button 3 is stored as text type 2, and the third size in the second picker as body
		// size 15.
		click(t, R.id.bt_font).findViewById(R.id.btn_03).performClick();
		click(t, R.id.bt_textsize1).findViewById(R.id.iv_03).performClick();
		assertEquals("My days", ((TextView) t.findViewById(R.id.tv_main_title)).getText().toString());
		// getTextSize returns a float, so a 0.5 tolerance absorbs rounding; title size 21 comes
		// from the first size in the earlier picker.
		assertEquals(21f, ((TextView) t.findViewById(R.id.tv_title)).getTextSize(), 0.5f);
		assertEquals(15f, ((TextView) t.findViewById(R.id.tv_body011)).getTextSize(), 0.5f);
		// Saving finishes the screen and writes all six keys checked below.
		t.findViewById(R.id.inc202_bt_01).performClick();
		assertTrue(t.isFinishing());
		assertEquals(3, prefs.getInt("default_theme2", 0));
		assertEquals("My days", prefs.getString("main_screen_title", ""));
		assertEquals(21, prefs.getInt("default_textsizet", 0));
		assertEquals(0xFFFF1212, prefs.getInt("default_textcolor", 0));
		assertEquals(2, prefs.getInt("default_texttype", 0));
		assertEquals(15, prefs.getInt("default_textsizeb1", 0));

		t = Robolectric.buildActivity(PrefTheme2.class).setup().get();
		t.findViewById(R.id.inc202_bt_02).performClick(); // Default, then Cancel: nothing stored
		// Default resets the preview, with title size 20, but stores nothing.
		assertEquals(20f, ((TextView) t.findViewById(R.id.tv_title)).getTextSize(), 0.5f);
		t.findViewById(R.id.inc202_bt_03).performClick();
		assertTrue(t.isFinishing());
		assertEquals(3, prefs.getInt("default_theme2", 0));
		t = Robolectric.buildActivity(PrefTheme2.class).setup().get();
		t.findViewById(R.id.inc202_bt_02).performClick();
		t.findViewById(R.id.inc202_bt_01).performClick();
		// Default followed by save stores the default theme 15 and title size 20.
		assertEquals(15, prefs.getInt("default_theme2", 0));
		assertEquals(20, prefs.getInt("default_textsizet", 0));
	}

	@Test
	public void filterSaveStoresWhatTheMainListReadsAndCancelDoesNot() {
		db.addLabelToEntry(store.insert("a", "", 1L, 1), "home");
		db.addLabelToEntry(store.insert("b", "", 2L, 1), "work");
		PrefFilter f = Robolectric.buildActivity(PrefFilter.class).setup().get();
		// rb_02 chooses the entry list, stored as display type 1.
		f.findViewById(R.id.rb_02).performClick();
		((EditText) f.findViewById(R.id.et_from)).setText("10");
		((EditText) f.findViewById(R.id.et_count)).setText("5");
		AlertDialog d = click(f, R.id.bt_tag);
		// Labels are listed as home then work, so item 1 is work, and it becomes the button's
		// text.
		shadowOf(d).clickOnItem(1);
		assertEquals("work", ((TextView) f.findViewById(R.id.bt_tag)).getText().toString());
		f.findViewById(R.id.inc202_bt_01).performClick();
		assertTrue(f.isFinishing());
		assertEquals(1, prefs.getInt("main_display_type", 0));
		assertEquals(10, prefs.getInt("main_display_period", 0));
		assertEquals(5, prefs.getInt("main_display_count", 0));
		assertEquals("work", prefs.getString("main_display_tags", ""));

		f = Robolectric.buildActivity(PrefFilter.class).setup().get();
		f.findViewById(R.id.rb_01).performClick();
		// Cancel discards the switch to rb_01, so display type stays 1.
		f.findViewById(R.id.inc202_bt_03).performClick();
		assertTrue(f.isFinishing());
		assertEquals(1, prefs.getInt("main_display_type", 0));
	}

	/** The labels list type disables the limits; a bad number is put back when the box loses focus. */
	@Test
	public void filterRules() {
		PrefFilter f = Robolectric.buildActivity(PrefFilter.class).setup().get();
		EditText period = (EditText) f.findViewById(R.id.et_from);
		// Without stored values the screen shows period 6 and count 999.
		assertEquals("6", period.getText().toString());
		assertEquals("999", ((EditText) f.findViewById(R.id.et_count)).getText().toString());
		period.setText("x");
		// Focus loss with text that is not a number puts back the last valid value, 6.
		period.getOnFocusChangeListener().onFocusChange(period, false);
		assertEquals("6", period.getText().toString());
		f.findViewById(R.id.rb_01).performClick(); // type 0: the main list shows the labels
		assertEquals(f.getString(R.string.preffilter_text01), ((TextView) f.findViewById(R.id.rb_01)).getText().toString());
		assertFalse(period.isEnabled());
		assertFalse(f.findViewById(R.id.bt_tag).isEnabled());
		// Saving with type 0 still stores the period, which keeps its value 6.
		f.findViewById(R.id.inc202_bt_01).performClick();
		assertEquals(0, prefs.getInt("main_display_type", 1));
		assertEquals(6, prefs.getInt("main_display_period", 0));
	}

	@Test
	public void markerTapTogglesSelection() {
		PrefMarker m = Robolectric.buildActivity(PrefMarker.class).setup().get();
		GridView g = (GridView) m.findViewById(R.id.gv_01);
		// Tapping position 2 takes 2 out of the default selection, and tapping it again puts it
		// back in numeric order.
		g.performItemClick(null, 2, 2);
		// Wrapping the list in commas makes ",2," match only the whole item 2, never 12 or 20.
		assertFalse(("," + prefs.getString("marker_selected", "") + ",").contains(",2,"));
		assertTrue(prefs.getString("marker_selected", "").startsWith("0,1,3,"));
		g.performItemClick(null, 2, 2);
		assertTrue(prefs.getString("marker_selected", "").startsWith("0,1,2,3,"));
	}

	@Test
	public void thumbnailsDropOrphansAndRebuild() throws Exception {
		long e = store.insert("a", "", 1L, 1);
		attach(e, file(MyApp.photoDir, "p.png"));
		// e + 9 names no entry, so this attachment row and its file are orphans.
		attach(e + 9, file(MyApp.photoDir, "q.png"));
		PrefThumbnail p = Robolectric.buildActivity(PrefThumbnail.class).setup().get();
		p.findViewById(R.id.bt_start).performClick();
		await(ShadowDialog.getLatestDialog());
		assertEquals(1, db.count(DiaryDatabase.ATTACH, null));
		assertTrue(new File(MyApp.thumbDir, e + "_p.png").isFile());
		assertFalse(new File(MyApp.thumbDir, (e + 9) + "_q.png").exists());
		assertTrue(((TextView) p.findViewById(R.id.tv_result)).getText().toString().contains("1"));
	}

	PrefTrashTemp trash(int mode) {
		// Mode 0 lists the trash and mode 1 the templates, as the tests below use them.
		return Robolectric.buildActivity(PrefTrashTemp.class,
			new Intent(app, PrefTrashTemp.class).putExtra("mSelectedDispMode", mode)).setup().get();
	}

	static ListView list(Activity p) {
		return (ListView) p.findViewById(R.id.lv_01);
	}

	AlertDialog row(PrefTrashTemp p, int pos) {
		ListView lv = list(p);
		idle();
		// The idle before the click lets the adapter fill in, so the child view and item id exist.
		lv.performItemClick(lv.getChildAt(pos), pos, lv.getItemIdAtPosition(pos));
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void trashRecoverDeleteAndDeleteAll() {
		// a, b and c are trashed below while d stays, so the trash list starts newest first with
		// c, b, a.
		long a = store.insert("a", "", 1L, 1), b = store.insert("b", "", 2L, -1), c = store.insert("c", "", 3L, 1);
		store.insert("d", "", 4L, 1);
		for (long id : new long[] { a, b, c }) store.updateTrash(id, "T");
		PrefTrashTemp p = trash(0);
		press(row(p, 0), DialogInterface.BUTTON_POSITIVE); // recover c (newest first)
		press(row(p, 0), DialogInterface.BUTTON_NEUTRAL); // delete b
		// Deleting asks for confirmation in a second dialog.
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("N", trashFlag(c));
		// b's row is gone, so trashFlag finds nothing and returns null.
		assertNull(trashFlag(b));
		assertEquals(1, list(p).getCount());
		press(click(p, R.id.inc001_iv_02), DialogInterface.BUTTON_POSITIVE); // delete all
		assertNull(trashFlag(a));
		assertEquals(0, list(p).getCount());
		assertTrue(p.findViewById(R.id.tv_nodata).isShown());
		// Only c (recovered) and d are left in the note table.
		assertEquals(2, db.count(DiaryDatabase.NOTE, null));
	}

	/**
	 * Returns the trash column of that row, or null if the row does not exist; the cursor is
	 * closed either way.
	 */
	String trashFlag(long id) {
		android.database.Cursor c = db.fetchEntry(new String[] { "trash" }, id);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	@Test
	public void templatesAddEditDelete() {
		long t = store.insertTemplate("tpl", "body", 2);
		// An ordinary entry shares the template's title, so the delete below must go by id.
		long e = store.insert("tpl", "", 1L, 1);
		PrefTrashTemp p = trash(1);
		p.findViewById(R.id.inc001_iv_02).performClick();
		Intent i = shadowOf(p).getNextStartedActivity();
		assertEquals(EditTemplate.class.getName(), i.getComponent().getClassName());
		// The add button in template mode opens EditTemplate with id -1, meaning a new template.
		assertEquals(-1L, i.getLongExtra("mSelectedId", 0));
		press(row(p, 0), DialogInterface.BUTTON_POSITIVE); // Recover leaves a template one
		assertEquals("M", trashFlag(t));
		list(p).getChildAt(0).performLongClick();
		// Context item 0 edits the template under the long-clicked row, and item 1 deletes it
		// after confirmation.
		p.onContextItemSelected(new RoboMenuItem(0));
		assertEquals(t, shadowOf(p).getNextStartedActivity().getLongExtra("mSelectedId", 0));
		p.onContextItemSelected(new RoboMenuItem(1));
		idle();
		press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(trashFlag(t));
		// The entry with the same title keeps flag N after the template is deleted.
		assertEquals("N", trashFlag(e));
		assertEquals(0, list(p).getCount());
	}

	@Test
	public void adminToolsRemoveUnusedImagesEmailAndLogs() throws Exception {
		long e = store.insert("a", "", 1L, 1);
		File used = file(MyApp.photoDir, "used.png"), unused = file(MyApp.photoDir, "unused.png");
		attach(e, used);
		PrefAdmintools a = Robolectric.buildActivity(PrefAdmintools.class).setup().get();
		AlertDialog d = click(a, R.id.bt_00);
		// The positive button runs the unused-image cleanup in the background; the toast reports
		// how many files it removed.
		press(d, DialogInterface.BUTTON_POSITIVE);
		await(a.progressDialog);
		assertTrue(used.exists());
		assertFalse(unused.exists());
		assertEquals("1 unused image file(s) removed", ShadowToast.getTextOfLatestToast());
		// The same dialog's neutral button starts a send wrapped in EXTRA_INTENT.
		press(d, DialogInterface.BUTTON_NEUTRAL);
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		a.findViewById(R.id.bt_09).performClick();
		assertEquals(PrefAdmintoolsLogs.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** In use: a file named by any existing entry, trashed or template; not: an orphan row's file. */
	@Test
	public void unusedImageRules() throws Exception {
		long n = store.insert("n", "", 1L, 1), t = store.insert("t", "", 2L, 1);
		store.updateTrash(t, "T");
		long m = store.insertTemplate("m", "", 1);
		File[] keep = { file(MyApp.photoDir, "n.jpg"), file(MyApp.photoDir, "t.png"),
			file(MyApp.photoDir, "m.gif"), file(MyApp.photoDir, "note.xml") };
		attach(n, keep[0]);
		attach(t, keep[1]);
		attach(m, keep[2]);
		File orphan = file(MyApp.photoDir, "o.JPG");
		// m + 50 names no entry, so this row does not keep its file.
		attach(m + 50, orphan);
		PrefAdmintools a = Robolectric.buildActivity(PrefAdmintools.class).setup().get();
		press(click(a, R.id.bt_00), DialogInterface.BUTTON_POSITIVE);
		await(a.progressDialog);
		for (File f : keep) assertTrue(f.getName(), f.exists());
		assertFalse(orphan.exists());
		// removedCount must match the one orphan exactly.
		assertEquals(1, a.removedCount);
	}

	@Test
	public void infoScreensShowWhatTheyAreFor() throws Exception {
		PrefAbout2 about = Robolectric.buildActivity(PrefAbout2.class).setup().get();
		String text = ((TextView) about.findViewById(R.id.tv_01)).getText().toString();
		// The about text starts with the app name and a version line.
		assertTrue(text, text.startsWith(app.getString(R.string.app_name) + "\nVersion 1.0"));
		PrefHelp1 help = Robolectric.buildActivity(PrefHelp1.class).setup().get();
		assertTrue(((TextView) help.findViewById(R.id.tv_01)).getText().toString().contains("Trash"));
		PrefMoreApps more = Robolectric.buildActivity(PrefMoreApps.class).setup().get();
		ListView lv = (ListView) more.findViewById(R.id.lv_01);
		// Row 1 opens a store details page with ACTION_VIEW.
		lv.performItemClick(null, 1, 1);
		Intent i = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString().startsWith("market://details?id="));
		PrefUpgrade2 up = Robolectric.buildActivity(PrefUpgrade2.class).setup().get();
		up.findViewById(R.id.bt_01).performClick();
		assertTrue(shadowOf(up).getNextStartedActivity().getDataString().startsWith("market://"));
		// A log written to MyApp.logPath gives the logs screen content to show.
		FileOutputStream out = new FileOutputStream(MyApp.logPath);
		out.write("reminder sent".getBytes());
		out.close();
		PrefAdmintoolsLogs logs = Robolectric.buildActivity(PrefAdmintoolsLogs.class).setup().get();
		assertTrue(((TextView) logs.findViewById(R.id.tv_01)).getText().toString().contains("reminder sent"));
	}
}
