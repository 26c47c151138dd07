package com.britenex.orangediarydemo.mod.expn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.task.ExportTask;
import com.britenex.share.utils.DateUtils2;
import com.britenex.share.utils.MoneyUtils;

/**
 * The expense lists (table DiaryDatabase.EXPN_LIST) and their items (EXPN_ITEM_TABLE): queries,
 * changes, totals, and a list as HTML or plain text. Amounts are stored as int minor units.
 */
public class EntryExporter {

	/** List orders by pref expn_sort_order, as R.array.shr_m_expn_label_sort_order: newest, oldest, name A-Z, name Z-A. */
	public static final String[] sortOrders = {
		"zlng1 DESC, _id DESC", "zlng1 ASC, _id ASC",
		"ztxt1 COLLATE NOCASE ASC, _id ASC", "ztxt1 COLLATE NOCASE DESC, _id DESC" };

	/** Item orders by pref expn_item_sort_order, as R.array.shr_m_expn_item_sort_order: the four above, then amount largest, smallest. */
	public static final String[] ITEM_SORT_ORDERS = {
		"zlng1 DESC, _id DESC", "zlng1 ASC, _id ASC",
		"ztxt1 COLLATE NOCASE ASC, _id ASC", "ztxt1 COLLATE NOCASE DESC, _id DESC",
		"zint1 DESC, _id ASC", "zint1 ASC, _id ASC" };

	final DiaryDatabase db;
	/** The list routines, shared with the task lists. */
	final ExportTask lists;

	public EntryExporter(Context context, DiaryDatabase db) {
		this.db = db;
		lists = new ExportTask(db, DiaryDatabase.EXPN_LIST, DiaryDatabase.EXPN_ITEM_TABLE);
	}

	private SQLiteDatabase d() {
		return db.getDatabase();
	}

	private static String[] args(long id) {
		return new String[] { "" + id };
	}

	/** All expense lists. */
	public Cursor queryLists(String[] cols, String orderBy) {
		return lists.queryLists(cols, orderBy);
	}

	/** The lists of the table other than excludeId (targets of a move). */
	public Cursor queryLists(String table, long excludeId, String orderBy) {
		return lists.queryLists(table, excludeId, orderBy);
	}

	/** The items of a list; extraSel is "" or " AND …". */
	public Cursor queryItems(String[] cols, long listId, String extraSel, String orderBy) {
		return d().query(DiaryDatabase.EXPN_ITEM_TABLE, cols, DiaryDatabase.LIST_ID + "=?" + extraSel, args(listId), null, null, orderBy);
	}

	/** A new list dated now; returns its id. */
	public long insertList(String name) {
		return lists.insertList(name);
	}

	public void renameList(long id, String name) {
		lists.renameList(id, name);
	}

	public void setListDate(long id, long time) {
		lists.setListDate(id, time);
	}

	/** A new list named name with copies of every item of list id; returns the new id. */
	public long copyList(long id, String name) {
		return lists.duplicateList(id, name);
	}

	/** Deletes a list and its items. */
	public void deleteList(long id) {
		lists.deleteList(id);
	}

	public long insertItem(long listId, String name, int amount, long date) {
		ContentValues v = new ContentValues();
		v.put(DiaryDatabase.LIST_ID, listId);
		v.put("ztxt1", name);
		v.put("zint1", amount);
		v.put("zlng1", date);
		v.put("zlng2", System.currentTimeMillis());
		return d().insert(DiaryDatabase.EXPN_ITEM_TABLE, null, v);
	}

	private void updateItems(String where, long id, ContentValues v) {
		v.put("zlng2", System.currentTimeMillis());
		d().update(DiaryDatabase.EXPN_ITEM_TABLE, v, where, args(id));
	}

	public void updateItem(long id, String name, int amount) {
		ContentValues v = new ContentValues();
		v.put("ztxt1", name);
		v.put("zint1", amount);
		updateItems("_id=?", id, v);
	}

	public void setItemDate(long id, long date) {
		ContentValues v = new ContentValues();
		v.put("zlng1", date);
		updateItems("_id=?", id, v);
	}

	public void moveItem(long id, long listId) {
		ContentValues v = new ContentValues();
		v.put(DiaryDatabase.LIST_ID, listId);
		updateItems("_id=?", id, v);
	}

	public void deleteItem(long id) {
		d().delete(DiaryDatabase.EXPN_ITEM_TABLE, "_id=?", args(id));
	}

	/** Sets the amount of every item of the list. */
	public void resetAmounts(long listId, int amount) {
		ContentValues v = new ContentValues();
		v.put("zint1", amount);
		updateItems(DiaryDatabase.LIST_ID + "=?", listId, v);
	}

	/** Sets the date of every item of the list (0 = none). */
	public void resetDates(long listId, long date) {
		ContentValues v = new ContentValues();
		v.put("zlng1", date);
		updateItems(DiaryDatabase.LIST_ID + "=?", listId, v);
	}

	/** Sum of the list's amounts, in minor units. */
	public int total(long listId) {
		Cursor c = d().rawQuery("SELECT TOTAL(zint1) FROM " + DiaryDatabase.EXPN_ITEM_TABLE + " WHERE zlng0=?", args(listId));
		int sum = c.moveToFirst() ? (int) c.getLong(0) : 0;
		c.close();
		return sum;
	}

	public int count(long listId) {
		return db.count(DiaryDatabase.EXPN_ITEM_TABLE, DiaryDatabase.LIST_ID + "=?", args(listId));
	}

	/** A stored amount in the settings' currency and amount format. */
	public static String money(int stored) {
		return MoneyUtils.format(MyApp.amountFormat, MyApp.currencySymbol + " ", MoneyUtils.toAmount(stored));
	}

	/** Typed amount text to stored minor units; empty or unreadable is 0. */
	public static int toStored(String text) {
		try {
			return MoneyUtils.fromAmount(Double.parseDouble(text.trim().replace(',', '.')));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The list with its items and "total / count": plain text for format 3, HTML otherwise.
	 * Null when the list does not exist.
	 */
	public String toHtml(int format, long listId) {
		Cursor c = db.fetchRow(DiaryDatabase.EXPN_LIST, listId);
		String name = c.moveToFirst() ? c.getString(1) : null;
		c.close();
		if (name == null) return null;

		boolean text = format == 3;
		String br = text ? "\n" : "<br>";
		StringBuilder sb = new StringBuilder(text ? name : "<b>" + TextUtils.htmlEncode(name) + "</b>").append(br).append(br);
		int total = 0;
		c = queryItems(DiaryDatabase.EXPN_ITEMS, listId, "", ITEM_SORT_ORDERS[1]);
		while (c.moveToNext()) {
			total += c.getInt(3);
			String line = c.getString(1) + ": " + money(c.getInt(3));
			if (c.getLong(2) > 0) line += " (" + DateUtils2.formatDate(MyApp.dateFormat, c.getLong(2)) + ")";
			sb.append(text ? line : TextUtils.htmlEncode(line)).append(br);
		}
		int count = c.getCount();
		c.close();
		return sb.append(br).append(money(total)).append(" / ").append(count).toString();
	}
}
