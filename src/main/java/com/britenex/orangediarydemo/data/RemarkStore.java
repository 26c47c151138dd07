package com.britenex.orangediarydemo.data;

import android.content.ContentValues;
import android.content.Context;

/**
 * The calendar's day remarks (table remark), keyed by the day's local midnight + 999 ms. Rows of
 * a range are read through DiaryDatabase.query(columns, from, to, order).
 */
public class RemarkStore {

	/** remark colours by colour index; 4 is the default */
	public static final int[] colors = { 0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047,
			0xFF1E88E5, 0xFF8E24AA };

	DiaryDatabase database;

	public RemarkStore(Context context, DiaryDatabase database) {
		this.database = database;
	}

	public long insert(long dayKey, String title, int color) {
		ContentValues values = new ContentValues();
		values.put("daykey", dayKey);
		values.put("title", title);
		values.put("color", color);
		return database.getDatabase().insert(DiaryDatabase.REMARK, null, values);
	}

	public int update(long id, String title, int color) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("color", color);
		return database.getDatabase().update(DiaryDatabase.REMARK, values, "_id=?",
				new String[] { "" + id });
	}

	public void delete(long id) {
		database.getDatabase().delete(DiaryDatabase.REMARK, "_id=?", new String[] { "" + id });
	}
}
