/*
 * Exercises EntryStore together with DiaryDatabase under Robolectric, checking how entries, tags,
 * the trash flag and labels move between the store, the database and LabelManager. Each case gets
 * a database opened in setUp and closed in tearDown. Entries are written through the store, tags
 * are attached through the database, and results are read back through cursors or label lists. The
 * add and count helpers keep the bodies short, and count closes every cursor it is given.
 */
package com.britenex.orangediarydemo.data;

import static org.junit.Assert.*;

import java.util.Arrays;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryStoreTest {
	DiaryDatabase db;
	EntryStore store;

	@Before
	public void setUp() {
		// The store is built on this same database instance, so rows written through either one
		// are seen by queries on the other.
		db = new DiaryDatabase(RuntimeEnvironment.getApplication());
		db.open();
		store = new EntryStore(RuntimeEnvironment.getApplication(), db);
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * Inserts an entry whose body is "body of " plus the title and whose icon is 5, then attaches
	 * each tag. It returns the new row id so callers can trash, query or delete that entry.
	 */
	long add(String title, long created, String... tags) {
		long id = store.insert(title, "body of " + title, created, 5);
		for (String t : tags)
			db.addLabelToEntry(id, t);
		return id;
	}

	/**
	 * Returns the row count and closes the cursor, so a cursor passed here must not be read
	 * afterwards.
	 */
	int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void savedEntryIsReadBackWithTags() {
		EntryRecord e = new EntryRecord();
		e.title = "Trip";
		e.body = "Went north";
		e.time = 1000L;
		e.icon = 7;
		long id = store.insert(e);
		// The tags go on id 999 rather than the new entry, so the final tags assert shows that the
		// entry's only tag, "work", comes from saveTags.
		db.addLabelToEntry(999, "home");
		db.addLabelToEntry(999, "work");
		TagFilter tags = new LabelManager(null, db).createTagFilter();
		tags.setSelection("work");
		store.saveTags(tags, id);

		Cursor c = db.fetchEntry(EntryRecord.COLUMNS, id);
		assertTrue(c.moveToFirst());
		EntryRecord r = store.fromCursor(c);
		c.close();
		assertEquals("Trip", r.title);
		assertEquals("Went north", r.body);
		assertEquals(1000L, r.time);
		assertEquals(7, r.icon);
		assertEquals(Arrays.asList("work"), r.tags);
	}

	@Test
	public void trashHidesEntryAndRecoveryBringsItBack() {
		long a = add("a", 100L);
		add("b", 200L);
		// Trash flag "T" drops entry a from the plain listing and from the time-range listing (its
		// created time of 100 lies in 0..1000), and it stays in the trash query. "N" brings it
		// back.
		store.updateTrash(a, "T");
		assertEquals(1, count(db.fetchEntries(EntryStore.thumbView, null)));
		assertEquals(1, count(db.queryRange(EntryStore.thumbView, 0, 1000, null)));
		assertEquals(1, count(db.fetchEntriesByTrash(EntryStore.thumbView, "T")));
		store.updateTrash(a, "N");
		assertEquals(2, count(db.fetchEntries(EntryStore.thumbView, null)));
		store.updateTrash(a, "T");
		// After deleteTrash the trashed row is gone, and so are its rows in the lbl table.
		store.deleteTrash();
		assertEquals(0, count(db.fetchEntry(new String[] { "_id" }, a)));
		assertEquals(0, db.count("lbl", "noteid=" + a));
	}

	@Test
	public void labelRenameMergeAndDelete() {
		long a = add("a", 1L, "x", "y");
		long b = add("b", 2L, "y");
		long c = add("c", 3L, "z");
		LabelManager lm = new LabelManager(null, db);

		lm.renameLabel("z", "w");
		assertEquals(Arrays.asList("w"), store.loadTags(c));
		// Entry a had both x and y; after merging x into y it holds y once, not twice, and only
		// "w" and "y" remain as labels.
		lm.mergeLabel("x", "y");
		assertEquals(Arrays.asList("y"), store.loadTags(a));
		assertEquals(Arrays.asList("w", "y"), lm.labels);

		// With false, deleteLabel strips the tag only, so all three entries stay listed.
		lm.deleteLabel("w", false);
		assertEquals(0, store.loadTags(c).size());
		assertEquals(3, count(db.fetchEntries(EntryStore.thumbView, null)));

		// With true, a and b, which carry y, move to the trash rather than being removed: one
		// entry stays listed, two are trashed, and no label rows remain.
		lm.deleteLabel("y", true);
		assertEquals(0, lm.labels.size());
		assertEquals(0, db.count("lbl", null));
		assertEquals(1, count(db.fetchEntries(EntryStore.thumbView, null)));
		assertEquals(2, count(db.fetchEntriesByTrash(EntryStore.thumbView, "T")));
	}

	@Test
	public void tagFilterSelectsEntries() {
		add("a", 10L, "x");
		add("b", 20L, "y");
		long c = add("c", 30L, "x", "y");
		add("d", 500L, "x");
		// Entry c carries both tags but is trashed, so it must not be counted.
		store.updateTrash(c, "T");
		LabelManager lm = new LabelManager(null, db);
		TagFilter tags = lm.createTagFilter();
		tags.setSelected(Arrays.asList("x", "y"));
		EntryFilter f = new EntryFilter();
		// The time range 0..100 excludes d (created at 500). With x and y both selected, a and b
		// both match, so the count is 2.
		f.build(null, lm, tags.getSelection(), 0, 100);
		assertEquals(2, db.count("note", f.selection, f.selectionArgs));
		// Unchecking index 1 leaves only x selected, so only a remains; column 1 of thumbView
		// holds the title.
		tags.setChecked(1, false);
		f.build(null, lm, tags.getSelection(), 0, 100);
		Cursor cur = db.query(EntryStore.thumbView, f.selection, f.selectionArgs, null);
		assertTrue(cur.moveToFirst());
		assertEquals("a", cur.getString(1));
		assertEquals(1, count(cur));
	}
}
