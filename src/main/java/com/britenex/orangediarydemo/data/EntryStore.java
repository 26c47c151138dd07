package com.britenex.orangediarydemo.data;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reading and writing entries, templates, their trash state and their tags (table note, lbl).
 */
public class EntryStore {

	/** list-row projection: 0 _id, 1 title, 2 body, 3 groupid, 4 remindertime, 5 zint0, 6 created */
	public static final String[] thumbView = { "_id", "title", "body", "groupid",
			"remindertime", "zint0", "created" };

	Context context;
	DiaryDatabase database;

	public EntryStore(Context context, DiaryDatabase database) {
		this.context = context;
		this.database = database;
	}

	private SQLiteDatabase db() {
		return database.getDatabase();
	}

	/**
	 * The new-entry dialog (managed as dialogId by the calling screen): each item opens ViewEntry
	 * in a quick-create mode (text, from a template, or an attachment type 0..7) for an entry at
	 * the given time (if > 0), with the label and marker id given. A choice drops the managed
	 * dialog, so the next one is built with a fresh time.
	 */
	public android.app.Dialog createEntryDialog(final int dialogId, final long time, final String label,
			final int markerId) {
		final int[] modes = { 10, 11, 0, 1, 2, 3, 4, 5, 6, 7 };
		final android.app.Activity activity = (android.app.Activity) context;
		return new android.app.AlertDialog.Builder(activity)
				.setTitle(com.britenex.orangediarydemo.R.string.share_new_entry)
				.setItems(com.britenex.orangediarydemo.R.array.newentry_options,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(android.content.DialogInterface dialog, int which) {
								activity.removeDialog(dialogId);
								EntryImporter.start(activity, modes[which], time, label, markerId);
							}
						}).create();
	}

	public long insert(EntryRecord entry) {
		return insert(entry.title, entry.body, entry.time, entry.icon);
	}

	public long insert(String title, String body, long created, int groupId) {
		return insertRow(title, body, created, groupId, "N");
	}

	public int update(EntryRecord entry) {
		ContentValues values = values(entry.title, entry.body, entry.icon);
		values.put("created", entry.time);
		return db().update(DiaryDatabase.NOTE, values, "_id=?", new String[] { "" + entry.id });
	}

	/** Templates (trash 'M'), in the thumbView projection. */
	public Cursor getTemplates() {
		return database.fetchEntriesByTrash(thumbView, "M");
	}

	public long insertTemplate(String title, String body, int icon) {
		return insertRow(title, body, System.currentTimeMillis(), icon, "M");
	}

	public int updateTemplate(long id, String title, String body, int icon) {
		return db().update(DiaryDatabase.NOTE, values(title, body, icon), "_id=?",
				new String[] { "" + id });
	}

	private long insertRow(String title, String body, long created, int groupId, String trash) {
		ContentValues values = values(title, body, groupId);
		values.put("created", created);
		values.put("trash", trash);
		return db().insert(DiaryDatabase.NOTE, null, values);
	}

	/** The columns every write of an entry sets, with modified now. */
	private static ContentValues values(String title, String body, int groupId) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("body", body);
		values.put("groupid", groupId);
		values.put("modified", System.currentTimeMillis());
		return values;
	}

	/** The file paths of the entry's camera and image attachments (types 0 and 1). */
	public List<String> imagePaths(long id) {
		List<String> paths = new ArrayList<String>();
		Cursor c = database.queryAttachments(new String[] { "desc1" }, id, "0,1", null);
		while (c.moveToNext())
			paths.add(c.getString(0));
		c.close();
		return paths;
	}

	/** Sets the trash flag: "N" restores, "T" trashes. */
	public void updateTrash(long id, String flag) {
		ContentValues values = new ContentValues();
		values.put("trash", flag);
		db().update(DiaryDatabase.NOTE, values, "_id=?", new String[] { "" + id });
	}

	/** Deletes every trashed entry with its tags and attachment rows. */
	public void deleteTrash() {
		Cursor c = database.fetchEntriesByTrash(new String[] { "_id" }, "T");
		List<Long> ids = new ArrayList<Long>();
		while (c.moveToNext())
			ids.add(c.getLong(0));
		c.close();
		for (long id : ids)
			deleteTrash(id);
	}

	/** Deletes one entry or template with its tags and attachment rows. */
	public void deleteTrash(long id) {
		String[] args = new String[] { "" + id };
		SQLiteDatabase d = db();
		d.delete(DiaryDatabase.LBL, "noteid=?", args);
		d.delete(DiaryDatabase.ATTACH, "noteid=?", args);
		d.delete(DiaryDatabase.NOTE, "_id=?", args);
	}

	/** The entry's label names. */
	public List<String> loadTags(long id) {
		List<String> tags = new ArrayList<String>();
		Cursor c = db().query(DiaryDatabase.LBL, new String[] { "label" }, "noteid=?",
				new String[] { "" + id }, null, null, "label COLLATE NOCASE");
		while (c.moveToNext())
			tags.add(c.getString(0));
		c.close();
		return tags;
	}

	/** Replaces the entry's labels with the ticked names of the filter. */
	public void saveTags(TagFilter tags, long id) {
		db().delete(DiaryDatabase.LBL, "noteid=?", new String[] { "" + id });
		for (int i = 0; i < tags.names.length; i++) {
			if (tags.checked[i])
				database.addLabelToEntry(id, tags.names[i]);
		}
	}

	public EntryRecord fromCursor(Cursor cursor) {
		EntryRecord entry = new EntryRecord();
		entry.readCursor(cursor);
		entry.tags = loadTags(entry.id);
		return entry;
	}

	/** Puts a home-screen shortcut that opens the entry. */
	public void createShortcut(long entryId) {
		Cursor c = database.fetchEntry(new String[] { "title", "groupid" }, entryId);
		String title = "";
		int icon = -1;
		if (c.moveToFirst()) {
			title = c.getString(0);
			icon = c.getInt(1);
		}
		c.close();

		Intent open = new Intent(Intent.ACTION_VIEW);
		open.setClass(context, com.britenex.orangediarydemo.ViewEntry.class);
		open.putExtra("mSelectedId", entryId);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, open);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		if (icon >= 0 && icon < IconStore.iconCount)
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(context, IconStore.ICONS[icon]));
		context.sendBroadcast(shortcut);
	}

	/** Opens ListEntry (as a search result) on the entries with the same icon as the given one. */
	public void showGroupEntries(long entryId) {
		Cursor c = database.fetchEntry(new String[] { "groupid" }, entryId);
		int icon = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		showIconEntries(context, icon);
	}

	/** Opens ListEntry (as a search result) on the entries with the given icon. */
	public static void showIconEntries(Context context, int icon) {
		Intent i = new Intent(context, com.britenex.orangediarydemo.ListEntry.class);
		i.putExtra("mSelectedDispMode", 1);
		i.putExtra("mExtraSearchSelStr", DiaryDatabase.NOT_TRASHED + " AND groupid=?");
		i.putExtra("mExtraSearchSelArgs", new String[] { "" + icon });
		if (icon >= 0 && icon < IconStore.iconCount)
			i.putExtra("mExtraSearchSelDesc", IconStore.iconNames[icon]);
		context.startActivity(i);
	}

	/**
	 * Writes one entry as an XML file (the format the file import reads) into MyApp.xmlDir.
	 * Returns the file path, or a text starting with "Failed!".
	 */
	public String exportEntry(long id, String photo, long date, long time, String category) {
		Cursor c = database.fetchEntry(EntryRecord.COLUMNS, id);
		try {
			if (!c.moveToFirst())
				return "Failed! no entry " + id;
			EntryRecord entry = fromCursor(c);
			entry.time = time;
			File file = new File(MyApp.xmlDir, id + ".xml");
			FileOutputStream out = new FileOutputStream(file);
			out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + entry.toExportText(2))
					.getBytes("UTF-8"));
			out.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			return "Failed! " + e.getMessage();
		} finally {
			c.close();
		}
	}
}
