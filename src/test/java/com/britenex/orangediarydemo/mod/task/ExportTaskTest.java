/*
 * Robolectric tests of ExportTask's list and item storage: copying a list with its items, done
 * counts against filtered queries, HTML export, and the place values that keep manual order
 * gapless as items are inserted, moved, deleted or moved to another list. Each test builds its own
 * lists and reads items back through a helper that formats every row.
 */
package com.britenex.orangediarydemo.mod.task;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.britenex.orangediarydemo.data.DiaryDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportTaskTest {
	/**
	 * Built the same way as in the screen tests, over a DiaryDatabase on the test application.
	 */
	ExportTask dao = ListTaskHeaderTest.dao();

	/** "text/done/place/due" of each item in manual order. */
	String items(long list) {
		StringBuilder sb = new StringBuilder();
		// Columns are 1 text, 2 done, 3 due, 4 place; sort order 6 is the manual order.
		Cursor c = dao.fetchItems(DiaryDatabase.TASK_ITEM, list, "", ExportTask.ITEM_SORT_ORDERS[6]);
		while (c.moveToNext()) sb.append(c.getString(1) + "/" + c.getInt(2) + "/" + c.getInt(4) + "/" + c.getLong(3) + " ");
		c.close();
		return sb.toString().trim();
	}

	@Test
	public void duplicateCopiesEveryItemAndKeepsTheOriginal() {
		long list = dao.insertList("Shop");
		// Position -1 appends at the end, so milk gets place 0 and eggs place 1.
		dao.setDone(dao.insertItem(list, "milk", -1), true);
		dao.setDue(dao.insertItem(list, "eggs", -1), 500L);
		long copy = dao.duplicateList(list, "Copy of Shop");
		assertEquals("milk/1/0/0 eggs/0/1/500", items(copy));
		assertEquals(items(list), items(copy));
		dao.deleteList(copy);
		// countItems returns {done, total}; index 1 is the total.
		assertEquals(0, dao.countItems(copy)[1]);
		assertEquals(2, dao.countItems(list)[1]);
	}

	@Test
	public void doneCountAndHiddenItemsAgree() {
		long list = dao.insertList("Shop");
		dao.setDone(dao.insertItem(list, "a", -1), true);
		dao.insertItem(list, "b", -1);
		dao.insertItem(list, "c", -1);
		assertArrayEquals(new int[] { 1, 3 }, dao.countItems(list));
		// The extra clause hides done items, leaving 2 of 3.
		assertEquals(2, dao.fetchItems(DiaryDatabase.TASK_ITEM, list, " AND zint1!=1", null).getCount());
		dao.setAllDone(list, true);
		assertArrayEquals(new int[] { 3, 3 }, dao.countItems(list));
		assertTrue(dao.toHtml(3, list).contains("[x] c"));
		// Exporting a list id that does not exist gives null.
		assertNull(dao.toHtml(0, list + 99));
	}

	@Test
	public void manualOrderMovesInsertsAndClosesGaps() {
		long list = dao.insertList("Shop"), other = dao.insertList("Other");
		long a = dao.insertItem(list, "a", -1), b = dao.insertItem(list, "b", -1);
		dao.insertItem(list, "c", -1);
		// Inserting at place 1 shifts b and c down by one: a 0, x 1, b 2, c 3.
		dao.insertItem(list, "x", 1);
		assertEquals("a/0/0/0 x/0/1/0 b/0/2/0 c/0/3/0", items(list));
		// Moving a from 0 to 3 pulls x, b and c up by one.
		dao.moveItem(a, 3);
		assertEquals("x/0/0/0 b/0/1/0 c/0/2/0 a/0/3/0", items(list));
		dao.moveItem(a, 0);
		assertEquals("a/0/0/0 x/0/1/0 b/0/2/0 c/0/3/0", items(list));
		dao.deleteItem(a);
		dao.moveToList(b, other);
		// Deleting a and moving b out both close the gaps, so x and c become 0 and 1.
		assertEquals("x/0/0/0 c/0/1/0", items(list));
		// In the target list b sits at 0, and inserting d at 0 pushes b to 1.
		dao.insertItem(other, "d", 0);
		assertEquals("d/0/0/0 b/0/1/0", items(other));
	}
}
