/*
 * Robolectric tests of the label list screen. The tests create, rename, merge, re-icon and delete
 * labels through each row's context menu. They also open the entries of a label and check that an
 * open merge or rename dialog survives a recreate. The context() helper finds a row by the label's
 * index in labelStore.labels, so list order and that array must agree.
 */
package com.britenex.orangediarydemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.LabelManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListLabelTest {
	ListLabel ll;

	/** Long-presses the label's row and picks the context item. */
	AlertDialog context(String label, int item) {
		ListView lv = (ListView) ll.findViewById(R.id.lv_01);
		shadowOf(Looper.getMainLooper()).idle();
		lv.getChildAt(ll.labelStore.labels.indexOf(label)).performLongClick();
		ll.onContextItemSelected(new RoboMenuItem(item));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches depth-first for the first ListView under v, and returns null if there is none.
	 */
	static ListView list(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	@Test
	public void newRenameMergeIconDeleteAndOpenLabels() {
		DiaryDatabase db = new DiaryDatabase(RuntimeEnvironment.getApplication());
		EntryStore s = new EntryStore(RuntimeEnvironment.getApplication(), db);
		long home = s.insert("one", "", 1000L, 1), work = s.insert("two", "", 2000L, 1);
		db.addLabelToEntry(home, "home");
		db.addLabelToEntry(work, "work");
		ll = Robolectric.buildActivity(ListLabel.class).setup().get();

		ll.findViewById(R.id.iv_04).performClick(); // new label
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.et_01)).setText("trip");
		press(d, DialogInterface.BUTTON_POSITIVE);
		d = context("trip", 0); // rename
		((EditText) d.findViewById(R.id.et_01)).setText("travel");
		press(d, DialogInterface.BUTTON_POSITIVE);
		d = context("home", 2); // merge into work
		// Item 1 of home's merge choices is work. The merge moves home's entry to work and removes
		// home.
		shadowOf(d).clickOnItem(1);
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("[travel, work]", ll.labelStore.labels.toString());
		assertEquals("[work]", s.loadTags(home).toString());

		d = context("work", 3); // icon
		shadowOf(list(d.getWindow().getDecorView())).performItemClick(5);
		assertEquals(5, new LabelManager(ll, db).getIcon("work"));
		// The neutral button deletes work together with its entries. The merge left both entries
		// in work, so no live entry remains.
		press(context("work", 1), DialogInterface.BUTTON_NEUTRAL); // with entries
		assertEquals("[travel]", ll.labelStore.labels.toString());
		assertEquals(0, db.count("note", "trash='N'"));

		shadowOf((ListView) ll.findViewById(R.id.lv_01)).performItemClick(0);
		Intent i = shadowOf(ll).getNextStartedActivity();
		assertEquals(ListEntry.class.getName(), i.getComponent().getClassName());
		assertEquals("travel", i.getStringExtra("mSelectedLabel"));
		// The new-entry button must show the new-entry dialog.
		ll.findViewById(R.id.iv_03).performClick(); // new entry
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * A merge or rename dialog open when the screen is recreated comes back for its label. Robolectric
	 * keeps managed dialogs in a table of its own, so the saved state gets them as Android writes it.
	 */
	@Test
	public void openDialogsComeBackAfterRecreate() {
		DiaryDatabase db = new DiaryDatabase(RuntimeEnvironment.getApplication());
		EntryStore s = new EntryStore(RuntimeEnvironment.getApplication(), db);
		db.addLabelToEntry(s.insert("one", "", 1000L, 1), "home");
		db.addLabelToEntry(s.insert("two", "", 2000L, 1), "work");
		// Managed dialog id 3 is the merge dialog, opened by context item 2. Id 1 is the rename
		// dialog, opened by context item 0.
		for (int id : new int[] { 3, 1 }) { // merge, rename
			ActivityController<ListLabel> c = Robolectric.buildActivity(ListLabel.class).setup();
			ll = c.get();
			context("home", id == 3 ? 2 : 0);
			// The state holds a dialogs bundle, which holds one dialog bundle. These use the keys
			// that Android's Activity uses for managed dialogs.
			Bundle state = new Bundle(), dialogs = new Bundle(), dialog = new Bundle();
			c.saveInstanceState(state).pause().stop().destroy();
			dialog.putBoolean("android:dialogShowing", true);
			dialog.putBundle("android:dialogHierarchy", new Bundle());
			dialogs.putIntArray("android:savedDialogIds", new int[] { id });
			dialogs.putBundle("android:dialog_" + id, dialog);
			state.putBundle("android:savedDialogs", dialogs);
			// A new ListLabel is created from that state. The dialog must come back showing,
			// either with work as home's first merge target or with "home" in the rename field.
			Robolectric.buildActivity(ListLabel.class).create(state).start().restoreInstanceState(state).resume();
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			assertEquals(id == 3 ? "work" : "home", id == 3 ? d.getListView().getAdapter().getItem(0).toString()
					: ((EditText) d.findViewById(R.id.et_01)).getText().toString());
		}
	}
}
