package com.britenex.orangediarydemo.data;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The label list and every label operation (tables tag and lbl).
 */
public class LabelManager {

	/** The default label, shown empty; as a selected label it stands for all entries. */
	public static final String DEFAULT_LABEL = "";

	DiaryDatabase database;

	/** label names, sorted */
	public List<String> labels = new ArrayList<String>();

	public LabelManager(Context context, DiaryDatabase database) {
		this.database = database;
		refresh();
	}

	private SQLiteDatabase db() {
		return database.getDatabase();
	}

	/** Reloads the label list. */
	public void refresh() {
		List<String> list = new ArrayList<String>();
		Cursor c = database.queryAllTags();
		while (c.moveToNext())
			list.add(c.getString(1));
		c.close();
		labels = list;
	}

	/** Every label except the given one (merge targets). */
	public CharSequence[] getOtherLabels(String label) {
		List<String> list = new ArrayList<String>(labels);
		list.remove(label);
		return list.toArray(new CharSequence[list.size()]);
	}

	/** A tag selection over all labels, nothing ticked. */
	public TagFilter createTagFilter() {
		TagFilter filter = new TagFilter();
		Cursor c = database.queryAllTags();
		filter.loadFromCursor(c, 0, 1);
		c.close();
		return filter;
	}

	/** Creates the label if missing. */
	public void ensureLabel(String name) {
		ContentValues values = new ContentValues();
		values.put("label", name);
		db().insertWithOnConflict(DiaryDatabase.TAG, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** Adds a new label; false if it is empty or exists. */
	public boolean addLabel(String name) {
		if (name == null || name.length() == 0 || labels.contains(name))
			return false;
		ensureLabel(name);
		refresh();
		return true;
	}

	/** Renames a label; an existing new name means a merge into it. */
	public void renameLabel(String oldName, String newName) {
		if (newName == null || newName.length() == 0 || newName.equals(oldName))
			return;
		if (labels.contains(newName)) {
			mergeLabel(oldName, newName);
			return;
		}
		ContentValues values = new ContentValues();
		values.put("label", newName);
		String[] args = new String[] { oldName };
		if (db().update(DiaryDatabase.TAG, values, "label=?", args) == 0)
			ensureLabel(newName);
		db().update(DiaryDatabase.LBL, values, "label=?", args);
		refresh();
	}

	/** Moves every entry of one label to another (once each) and deletes the first label. */
	public void mergeLabel(String from, String to) {
		ensureLabel(to);
		db().delete(DiaryDatabase.LBL, "label=? AND noteid IN (SELECT noteid FROM lbl WHERE label=?)",
				new String[] { from, to });
		ContentValues values = new ContentValues();
		values.put("label", to);
		db().update(DiaryDatabase.LBL, values, "label=?", new String[] { from });
		db().delete(DiaryDatabase.TAG, "label=?", new String[] { from });
		refresh();
	}

	/** Deletes a label and its links; with entries, the linked entries go to the trash too. */
	public void deleteLabel(String name, boolean withEntries) {
		String[] args = new String[] { name };
		if (withEntries) {
			ContentValues values = new ContentValues();
			values.put("trash", "T");
			db().update(DiaryDatabase.NOTE, values, "trash='N' AND _id IN (SELECT noteid FROM lbl WHERE label=?)", args);
		}
		db().delete(DiaryDatabase.LBL, "label=?", args);
		db().delete(DiaryDatabase.TAG, "label=?", args);
		refresh();
	}

	/** The label's icon id, -1 for none. */
	public int getIcon(String name) {
		Cursor c = db().query(DiaryDatabase.TAG, new String[] { "icon" }, "label=?",
				new String[] { name }, null, null, null);
		int icon = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return icon;
	}

	/** Sets the label's icon; -1 removes it. */
	public void setIcon(String name, int icon) {
		ensureLabel(name);
		ContentValues values = new ContentValues();
		values.put("icon", icon);
		db().update(DiaryDatabase.TAG, values, "label=?", new String[] { name });
	}
}
