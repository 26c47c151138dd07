/*
 * Robolectric test of the entry list screen in its display modes: all entries, one label and a raw
 * search clause. It also covers the sort choice from the options menu, the hand-off of the label
 * to the week view, and that tapping a row opens ViewEntry for that entry's id. Lists are compared
 * through the adapter's row ids, joined into one string.
 */
package com.britenex.orangediarydemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListEntryTest {

	/**
	 * Joins the adapter's row ids with spaces. For ids 2 and 1, the result is "2 1".
	 */
	static String ids(ListEntry le) {
		ListAdapter ad = ((ListView) le.findViewById(R.id.lv_01)).getAdapter();
		String s = "";
		for (int i = 0; i < ad.getCount(); i++)
			s += ad.getItemId(i) + " ";
		return s.trim();
	}

	/**
	 * Starts ListEntry in the given display mode. The extra is put only when value is a String or
	 * a String[], so a null value adds no extra.
	 */
	static ListEntry open(int mode, String extra, Object value) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ListEntry.class).putExtra("mSelectedDispMode", mode);
		if (value instanceof String) i.putExtra(extra, (String) value);
		if (value instanceof String[]) i.putExtra(extra, (String[]) value);
		return Robolectric.buildActivity(ListEntry.class, i).setup().get();
	}

	@Test
	public void eachModeListsItsEntriesInTheChosenOrderAndATapOpensOne() {
		DiaryDatabase db = new DiaryDatabase(RuntimeEnvironment.getApplication());
		EntryStore s = new EntryStore(RuntimeEnvironment.getApplication(), db);
		long a = s.insert("apple", "", 1000L, 1), b = s.insert("berry", "", 2000L, 2);
		// The template and the trashed entry "gone" must not appear in any of the lists below.
		s.insertTemplate("template", "", 1);
		s.updateTrash(s.insert("gone", "", 3000L, 1), "T");
		db.addLabelToEntry(a, "work");

		ListEntry all = open(2, null, null);
		// Mode 2 shows only the two live entries, newest first, so b (time 2000) comes before a
		// (time 1000).
		assertEquals(b + " " + a, ids(all));
		all.onOptionsItemSelected(new RoboMenuItem(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // oldest first
		assertEquals(a + " " + b, ids(all));

		ListEntry work = open(0, "mSelectedLabel", "work");
		assertEquals("" + a, ids(work));
		work.onOptionsItemSelected(new RoboMenuItem(1)); // week view
		assertEquals("work", shadowOf(work).getNextStartedActivity().getStringExtra("mExtraTag"));
		// Mode 1 takes its filter as a raw where clause. Here it must match only "berry".
		ListEntry found = open(1, "mExtraSearchSelStr", "trash NOT IN ('T','M') AND title LIKE 'b%'");
		assertEquals("" + b, ids(found));

		shadowOf((ListView) found.findViewById(R.id.lv_01)).performItemClick(0);
		Intent next = shadowOf(found).getNextStartedActivity();
		assertEquals("com.britenex.orangediarydemo.ViewEntry", next.getComponent().getClassName());
		assertEquals(b, next.getLongExtra("mSelectedId", -1));
	}
}
