/*
 * Robolectric tests that drive the entry and template editors from the new-entry dialog through to
 * the saved rows. Each test starts an editor activity with an intent built by the helpers below.
 * It then fills the title and body fields and presses dialog items and buttons. Last, it reads the
 * stored columns back through the static helpers and the shared db imported from ViewEntryTest.
 * The @Before method reuses ViewEntryTest's setup, and the @After method closes that shared db
 * after every test, so no test sees another's open connection.
 */
package com.britenex.orangediarydemo;

import static android.content.DialogInterface.*;
import static com.britenex.orangediarydemo.ViewEntryTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.*;

import com.britenex.orangediarydemo.data.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EditEntryTest {
	@Before public void open() { new ViewEntryTest().open(); }
	@After public void close() { db.close(); }

	/**
	 * Builds and runs an activity up to resumed. The mSelectedId extra selects the row to edit,
	 * and -1 is used below for a new one.
	 */
	static <T extends Activity> ActivityController<T> start(Class<T> c, long id) { return Robolectric.buildActivity(c, in(c).putExtra("mSelectedId", id)).setup(); }
	static void type(Activity a, String title, String body) {
		((EditText) a.findViewById(R.id.et_title)).setText(title);
		((EditText) a.findViewById(R.id.et_body01)).setText(body);
	}
	/**
	 * Counts rows of the note table that match a raw SQL where clause. For example, "trash='N'"
	 * counts entries that are not in the trash.
	 */
	static int count(String where) { return db.count("note", where); }

	/** Each choice of the new-entry dialog opens its quick-create mode; the text choice ends in a saved entry shown. */
	@Test public void newEntryDialogLeadsToSavedEntry() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Dialog item k is expected to start ViewEntry with quick-create mode modes[k], so item 0
		// maps to 10 and item 2 maps to 0.
		int[] modes = { 10, 11, 0, 1, 2, 3, 4, 5, 6, 7 };
		for (int k = 0; k < modes.length; k++) {
			// A fresh dialog is built on each pass, because choosing an item consumes the shown
			// one. The time 7000 must come through unchanged as mExtraTime.
			Dialog d = new EntryStore(host, db).createEntryDialog(0, 7000L, null, -1);
			d.show();
			item(dialog(), k);
			Intent i = next(host);
			assertEquals(ViewEntry.class.getName(), i.getComponent().getClassName());
			assertEquals(modes[k], i.getIntExtra("mQuickCreate", -9));
			assertEquals(7000L, i.getLongExtra("mExtraTime", 0));
			// Only the first choice, the plain text entry, is followed through to a saved entry;
			// the other modes are checked only for their intent.
			if (k > 0) continue;
			ActivityController<ViewEntry> vc = Robolectric.buildActivity(ViewEntry.class, i).setup();
			// In quick-create mode, ViewEntry starts the editor itself, so the editor's intent is
			// taken from ViewEntry's started activities.
			Intent ed = next(vc.get());
			EditEntry e = Robolectric.buildActivity(EditEntry.class, ed).setup().get();
			type(e, "New", "Words");
			e.findViewById(R.id.inc202_bt_01).performClick();
			assertTrue(e.isFinishing());
			// The two activities are built separately, so the editor's result code and intent are
			// handed back to ViewEntry by hand.
			shadowOf(vc.get()).receiveResult(ed, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
			// Pausing and resuming makes ViewEntry show the saved title, which the next line
			// checks.
			vc.pause().resume();
			assertEquals("New", text(vc.get(), R.id.tv_title));
			assertEquals("7000", col("created", vc.get().selectedId));
		}
	}

	/** New entry: title, body, date, time, tags and icon are saved with it; an edit updates the same row. */
	@Test public void editorSavesNewAndEdited() {
		new LabelManager(app, db).ensureLabel("home");
		// An id of -1 opens a new entry, and mSelectedLabel is expected to preset its tag button
		// to "home".
		EditEntry e = Robolectric.buildActivity(EditEntry.class, in(EditEntry.class).putExtra("mSelectedId", -1L).putExtra("mSelectedLabel", "home")).setup().get();
		type(e, "T", "B");
		e.findViewById(R.id.bt_date).performClick();
		((com.britenex.share.mod.picker.DatePickerDialog) dialog()).setDate(2021, 5, 6);
		press(dialog(), BUTTON_POSITIVE);
		e.findViewById(R.id.iv_star).performClick();
		// Icon position 2 is picked, and the next lines expect it back as groupid 2.
		item(find(dialog().getWindow().getDecorView(), ListView.class), 2);
		assertEquals("home", ((Button) e.findViewById(R.id.bt_tag)).getText().toString());
		e.findViewById(R.id.inc202_bt_01).performClick();
		long id = shadowOf(e).getResultIntent().getLongExtra("mSelectedId", 0);
		assertEquals("T B 2", col("title", id) + " " + col("body", id) + " " + col("groupid", id));
		assertEquals(Arrays.asList("home"), store.loadTags(id));
		e = start(EditEntry.class, id).get();
		e.findViewById(R.id.bt_tag).performClick();
		// After item 0 of the tag dialog is picked, the edited entry is expected to keep no tags.
		item(dialog(), 0);
		type(e, "T2", "B2");
		e.findViewById(R.id.inc202_bt_01).performClick();
		assertEquals("T2", col("title", id));
		assertEquals(0, store.loadTags(id).size());
		// Only one live row may exist, which proves that the second save updated the row instead
		// of inserting a new one.
		assertEquals(1, count("trash='N'"));
	}

	@Test public void editorAppliesTemplate() {
		store.insertTemplate("TT", "TB", 6);
		// Quick-create mode 11 opens a template list on start. Picking its first item copies the
		// template's title and body into the fields.
		EditEntry e = Robolectric.buildActivity(EditEntry.class, in(EditEntry.class).putExtra("mSelectedId", -1L).putExtra("mQuickCreate", 11)).setup().get();
		item(find(dialog().getWindow().getDecorView(), ListView.class), 0);
		assertEquals("TT", ((EditText) e.findViewById(R.id.et_title)).getText().toString());
		assertEquals("TB", ((EditText) e.findViewById(R.id.et_body01)).getText().toString());
	}

	@Test public void cancelSavesNothingAutoSaveSavesOnLeaving() {
		ActivityController<EditEntry> c = start(EditEntry.class, -1L);
		type(c.get(), "X", "Y");
		// Button 03 cancels. The pause that follows checks that leaving after a cancel still
		// stores nothing.
		c.get().findViewById(R.id.inc202_bt_03).performClick();
		c.pause();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
		assertEquals(0, count("1"));
		// Once auto_save is on, pausing alone must store the typed entry.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_save", true).commit();
		c = start(EditEntry.class, -1L);
		type(c.get(), "X", "Y");
		c.pause();
		assertEquals(1, count("title='X'"));
	}

	/** Text typed in the template and entry editors outlives a recreate (rotation, or restore after the process was killed). */
	@Test public void typedTextOutlivesRecreate() {
		// Both editors share the et_title and et_body01 ids, so one loop checks each of them.
		for (Class<? extends Activity> k : Arrays.asList(EditTemplate.class, EditEntry.class)) {
			ActivityController<? extends Activity> c = start(k, -1L);
			type(c.get(), "Typed", "Words");
			c.recreate();
			assertEquals("Typed", ((EditText) c.get().findViewById(R.id.et_title)).getText().toString());
		}
	}

	@Test public void templateNewEditAndDelete() {
		new LabelManager(app, db).ensureLabel("work");
		EditTemplate t = start(EditTemplate.class, -1L).get();
		type(t, "Tpl", "Body");
		t.findViewById(R.id.bt_tag).performClick();
		item(dialog(), 0);
		t.findViewById(R.id.iv_star).performClick();
		item(find(dialog().getWindow().getDecorView(), ListView.class), 5);
		t.findViewById(R.id.inc202_bt_01).performClick();
		assertTrue(t.isFinishing());
		long id = t.entryId;
		// Templates are stored in the note table with trash 'M'. Icon position 5 becomes groupid
		// 5.
		assertEquals("M 5", col("trash", id) + " " + col("groupid", id));
		assertEquals(Arrays.asList("work"), store.loadTags(id));
		t = start(EditTemplate.class, id).get();
		t.findViewById(R.id.iv_star).performClick();
		// The neutral button of the icon dialog clears the icon, which is stored as groupid -1.
		press(dialog(), BUTTON_NEUTRAL);
		type(t, "Tpl2", "Body");
		t.findViewById(R.id.inc202_bt_01).performClick();
		assertEquals("Tpl2 -1", col("title", id) + " " + col("groupid", id));
		t = start(EditTemplate.class, id).get();
		// Button 02 deletes the template after a positive confirm. No row with trash 'M' may
		// remain.
		t.findViewById(R.id.inc202_bt_02).performClick();
		press(dialog(), BUTTON_POSITIVE);
		assertTrue(t.isFinishing());
		assertEquals(0, count("trash='M'"));
	}
}
