/*
 * Tests AttachmentStore add, delete and cleanupOrphans against a DiaryDatabase. One entry row is
 * inserted straight into the NOTE table, two attachments are added under it, and one is added
 * under entry + 1, which has no row.
 */
package com.britenex.orangediarydemo.data;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttachmentStoreTest {

	/** Rows are added and removed one by one, and with their entry. */
	@Test
	public void addDeleteAndOrphans() {
		Context context = RuntimeEnvironment.getApplication();
		DiaryDatabase db = new DiaryDatabase(context);
		ContentValues v = new ContentValues();
		v.put("title", "e");
		long entry = db.getDatabase().insert(DiaryDatabase.NOTE, null, v);
		AttachmentStore store = new AttachmentStore(context, db);
		long a = store.add(entry, "pic", "/x/a.jpg", 1);
		store.add(entry, "tasks", "5", 6);
		// entry + 1 has no NOTE row, so this attachment is an orphan.
		store.add(entry + 1, "gone", "/x/b.jpg", 1);

		Cursor c = db.queryAttachments(AttachmentStore.columns, entry);
		// queryAttachments filters by entry id, so the orphan is not counted.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		Attachment t = AttachmentStore.fromCursor(c);
		assertEquals(a, t.id);
		assertEquals(1, t.type);
		assertEquals("/x/a.jpg", t.path);

		store.delete(a);
		assertEquals(1, db.queryAttachments(AttachmentStore.columns, entry).getCount());
		// cleanupOrphans returns the number of rows removed, here only the orphan, which leaves
		// the type 6 row alone in ATTACH.
		assertEquals(1, store.cleanupOrphans());
		assertEquals(1, db.count(DiaryDatabase.ATTACH, null));
	}
}
