package com.britenex.orangediarydemo.mod.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.britenex.orangediarydemo.data.DiaryDatabase;

/**
 * Task lists (DiaryDatabase.TASK_LIST) and their items (DiaryDatabase.TASK_ITEMS): queries, changes
 * and the list as HTML or text. An item's zint1 is 1 when it is checked (done), 0 when open; zint2
 * is its place in the manual order, 0, 1, 2 … within its list.
 */
public class ExportTask {

	/** list order, by pref todo_sort_order (array shr_m_task_label_sort_order) */
	public static final String[] sortOrders = { "zlng1 DESC", "zlng1 ASC",
			"ztxt1 COLLATE NOCASE ASC", "ztxt1 COLLATE NOCASE DESC" };
	/** item order, by pref todo_item_sort_order (array shr_m_task_item_sort_order); 6 is manual */
	public static final String[] ITEM_SORT_ORDERS = { "_id DESC", "_id ASC",
			"ztxt1 COLLATE NOCASE ASC", "ztxt1 COLLATE NOCASE DESC", "zlng1=0, zlng1 ASC",
			"zint1 ASC, _id ASC", "zint2 ASC" };

	public static final String LIST_DATE = "zlng1";
	public static final String ITEM_DUE = "zlng1";
	static final String DONE = "zint1";
	static final String SEQ = "zint2";
	static final String MODIFIED = "zlng2";

	final DiaryDatabase database;
	/** The tables the list routines work on: the task lists, or EntryExporter's expense lists. */
	final String listTable, itemTable;

	public ExportTask(Context context, DiaryDatabase database) {
		this(database, DiaryDatabase.TASK_LIST, DiaryDatabase.TASK_ITEMS);
	}

	/** The list routines over another list table of the same shape and its item table. */
	public ExportTask(DiaryDatabase database, String listTable, String itemTable) {
		this.database = database;
		this.listTable = listTable;
		this.itemTable = itemTable;
	}

	SQLiteDatabase db() {
		return database.getDatabase();
	}

	static String[] args(long... values) {
		String[] s = new String[values.length];
		for (int i = 0; i < values.length; i++) s[i] = "" + values[i];
		return s;
	}

	// ---- lists ----

	/** All lists. */
	public Cursor queryLists(String[] cols, String order) {
		return db().query(listTable, cols, null, null, null, null, order);
	}

	/** The lists of table other than excludeId (move targets), _id first. */
	public Cursor queryLists(String table, long excludeId, String order) {
		return db().query(table, DiaryDatabase.listColumns, "_id!=?", args(excludeId), null, null, order);
	}

	public long insertList(String name) {
		long now = System.currentTimeMillis();
		ContentValues v = new ContentValues();
		v.put("ztxt1", name);
		v.put(LIST_DATE, now);
		v.put(MODIFIED, now);
		return db().insert(listTable, null, v);
	}

	void updateList(long id, String column, Object value) {
		ContentValues v = new ContentValues();
		if (column != null) v.put(column, value.toString());
		v.put(MODIFIED, System.currentTimeMillis());
		db().update(listTable, v, "_id=?", args(id));
	}

	public void renameList(long id, String name) {
		updateList(id, "ztxt1", name);
	}

	public void setListDate(long id, long time) {
		updateList(id, LIST_DATE, time);
	}

	/** A new list named name with copies of all items of list id; returns the new list's id. */
	public long duplicateList(long id, String name) {
		long newId = insertList(name);
		db().execSQL("INSERT INTO " + itemTable + " (zlng0, ztxt1, zint1, zlng1, zint2, zlng2)"
				+ " SELECT ?, ztxt1, zint1, zlng1, zint2, zlng2 FROM " + itemTable
				+ " WHERE zlng0=? ORDER BY _id", new Object[] { newId, id });
		return newId;
	}

	/** Deletes the list and its items. */
	public void deleteList(long id) {
		db().delete(itemTable, DiaryDatabase.LIST_ID + "=?", args(id));
		db().delete(listTable, "_id=?", args(id));
	}

	// ---- items ----

	/** Items of a list; extraSel is "" or " AND …"; order may be null. */
	public Cursor fetchItems(String[] cols, long listId, String extraSel, String order) {
		return db().query(DiaryDatabase.TASK_ITEMS, cols, DiaryDatabase.LIST_ID + "=?" + extraSel,
				args(listId), null, null, order);
	}

	/** {checked (done), all} items of a list. */
	public int[] countItems(long listId) {
		Cursor c = db().rawQuery("SELECT COUNT(*), TOTAL(zint1=1) FROM " + DiaryDatabase.TASK_ITEMS
				+ " WHERE zlng0=?", args(listId));
		c.moveToFirst();
		int[] n = { c.getInt(1), c.getInt(0) };
		c.close();
		return n;
	}

	int nextSeq(long listId) {
		return (int) DatabaseUtils.longForQuery(db(), "SELECT IFNULL(MAX(zint2)+1, 0) FROM "
				+ DiaryDatabase.TASK_ITEMS + " WHERE zlng0=?", args(listId));
	}

	/** Manual place of the row at position of items (ordered by it), or the end when past the last. */
	public int seqAt(Cursor items, int position, long listId) {
		if (position >= items.getCount()) return nextSeq(listId);
		items.moveToPosition(position);
		return items.getInt(items.getColumnIndex(SEQ));
	}

	/** {list id, manual place} of an item, or null. */
	long[] place(long id) {
		Cursor c = db().query(DiaryDatabase.TASK_ITEMS, new String[] { DiaryDatabase.LIST_ID, SEQ },
				"_id=?", args(id), null, null, null);
		long[] p = c.moveToFirst() ? new long[] { c.getLong(0), c.getLong(1) } : null;
		c.close();
		return p;
	}

	/** Closes the gap an item leaves at seq in its list. */
	void closeGap(long listId, long seq) {
		db().execSQL("UPDATE " + DiaryDatabase.TASK_ITEMS + " SET zint2=zint2-1 WHERE zlng0=? AND zint2>?",
				new Object[] { listId, seq });
	}

	/** A new open item; at manual place seq (later ones move down), or at the end when seq < 0. */
	public long insertItem(long listId, String text, int seq) {
		if (seq < 0) {
			seq = nextSeq(listId);
		} else {
			db().execSQL("UPDATE " + DiaryDatabase.TASK_ITEMS + " SET zint2=zint2+1 WHERE zlng0=? AND zint2>=?",
					new Object[] { listId, seq });
		}
		ContentValues v = new ContentValues();
		v.put(DiaryDatabase.LIST_ID, listId);
		v.put("ztxt1", text);
		v.put(DONE, 0);
		v.put(SEQ, seq);
		v.put(MODIFIED, System.currentTimeMillis());
		long id = db().insert(DiaryDatabase.TASK_ITEMS, null, v);
		updateList(listId, null, null);
		return id;
	}

	void updateItem(long id, String column, Object value) {
		ContentValues v = new ContentValues();
		v.put(column, value.toString());
		v.put(MODIFIED, System.currentTimeMillis());
		db().update(DiaryDatabase.TASK_ITEMS, v, "_id=?", args(id));
	}

	public void updateItem(long id, String text) {
		updateItem(id, "ztxt1", text);
	}

	public void setDone(long id, boolean done) {
		updateItem(id, DONE, done ? 1 : 0);
	}

	public void setAllDone(long listId, boolean done) {
		ContentValues v = new ContentValues();
		v.put(DONE, done ? 1 : 0);
		db().update(DiaryDatabase.TASK_ITEMS, v, DiaryDatabase.LIST_ID + "=?", args(listId));
	}

	/** Due time in ms, 0 for none. */
	public void setDue(long id, long time) {
		updateItem(id, ITEM_DUE, time);
	}

	/** Moves an item to the end of another list. */
	public void moveToList(long id, long targetListId) {
		long[] p = place(id);
		if (p == null) return;
		closeGap(p[0], p[1]);
		ContentValues v = new ContentValues();
		v.put(DiaryDatabase.LIST_ID, targetListId);
		v.put(SEQ, nextSeq(targetListId));
		db().update(DiaryDatabase.TASK_ITEMS, v, "_id=?", args(id));
	}

	/** Moves an item to manual place seq in its list; the items between shift by one. */
	public void moveItem(long id, int seq) {
		long[] p = place(id);
		if (p == null || p[1] == seq) return;
		if (seq > p[1]) {
			db().execSQL("UPDATE " + DiaryDatabase.TASK_ITEMS + " SET zint2=zint2-1 WHERE zlng0=? AND zint2>? AND zint2<=?",
					new Object[] { p[0], p[1], seq });
		} else {
			db().execSQL("UPDATE " + DiaryDatabase.TASK_ITEMS + " SET zint2=zint2+1 WHERE zlng0=? AND zint2>=? AND zint2<?",
					new Object[] { p[0], seq, p[1] });
		}
		updateItem(id, SEQ, seq);
	}

	public void deleteItem(long id) {
		long[] p = place(id);
		if (p == null) return;
		db().delete(DiaryDatabase.TASK_ITEMS, "_id=?", args(id));
		closeGap(p[0], p[1]);
	}

	// ---- export ----

	/** The list with its items in manual order: mode 3 plain text, otherwise HTML. Null when the list is gone. */
	public String toHtml(int mode, long listId) {
		Cursor list = database.fetchRow(DiaryDatabase.TASK_LIST, listId);
		if (!list.moveToFirst()) {
			list.close();
			return null;
		}
		String name = list.getString(1);
		list.close();
		boolean text = mode == 3;
		StringBuilder sb = new StringBuilder(text ? name + "\n" : "<b>" + TextUtils.htmlEncode(name) + "</b><br>");
		Cursor c = fetchItems(DiaryDatabase.TASK_ITEM, listId, "", ITEM_SORT_ORDERS[6]);
		while (c.moveToNext()) {
			boolean done = c.getInt(c.getColumnIndex(DONE)) == 1;
			String item = c.getString(c.getColumnIndex("ztxt1"));
			if (text) sb.append(done ? "[x] " : "[ ] ").append(item).append("\n");
			else sb.append(done ? "&#9745; " : "&#9744; ").append(TextUtils.htmlEncode(item)).append("<br>");
		}
		c.close();
		return sb.toString();
	}
}
