package com.britenex.orangediarydemo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store. Each screen makes one, opens it and closes it around use.
 *
 * Tables:
 * note     entries and templates: _id, title, body, created (ms), groupid (icon id, -1 none),
 *          trash ('N' normal, 'T' trashed, 'M' template), remindertime (ms, 0 none),
 *          zint0 (reminder type, 0 notification, 1 alarm), modified (ms)
 * lbl      entry labels: _id, noteid, label
 * tag      labels: _id, label (unique), icon (-1 none)
 * attach   attachments: _id, noteid, seq (type 0..7), title, desc1 (path, or list id as text)
 * todolist, expnlist  task lists and expense lists: _id, ztxt1 (name), zlng1 (date),
 *          zint1 (type), zlng2 (modified)
 * todoitem task items: _id, zlng0 (list id), ztxt1 (text), zint1 (check state),
 *          zlng1 (due time, 0 none), zint2 (manual order), zlng2 (modified)
 * expnitem expense items: _id, zlng0 (list id), ztxt1 (name), zlng1 (date),
 *          zint1 (amount in minor units), zint2 (manual order), zlng2 (modified)
 * remark   calendar day remarks: _id, daykey (local midnight + 999 ms), title, color (index)
 */
public class DiaryDatabase {

	public static final String DATABASE_NAME = "diary.db";
	public static final int DATABASE_VERSION = 1;

	public static final String NOTE = "note";
	public static final String LBL = "lbl";
	public static final String TAG = "tag";
	public static final String ATTACH = "attach";
	public static final String TASK_LIST = "todolist";
	public static final String TASK_ITEMS = "todoitem";
	public static final String EXPN_LIST = "expnlist";
	public static final String EXPN_ITEM_TABLE = "expnitem";
	public static final String REMARK = "remark";

	/** list id column of the task and expense item tables */
	public static final String LIST_ID = "zlng0";

	/** projection of a task or expense list row: 1 name, 2 date, 3 type, 4 modified */
	public static final String[] defaultSelection = { "_id", "ztxt1", "zlng1", "zint1", "zlng2" };
	public static final String[] listColumns = defaultSelection;
	public static final String[] expnHeaderColumns = defaultSelection;
	/** task item projection: 1 text, 2 check state, 3 due time, 4 order, 5 modified */
	public static final String[] TASK_ITEM = { "_id", "ztxt1", "zint1", "zlng1", "zint2", "zlng2" };
	/** expense item projection: 1 name, 2 date, 3 amount, 4 order, 5 modified */
	public static final String[] EXPN_ITEMS = { "_id", "ztxt1", "zlng1", "zint1", "zint2", "zlng2" };
	/** remark projection: 0 id, 1 day key, 2 title, 3 colour index */
	public static final String[] columns = { "_id", "daykey", "title", "color" };

	/** entries that are neither trashed nor templates */
	public static final String NOT_TRASHED = "trash NOT IN ('T','M')";

	private static final String[] SCHEMA = {
		"CREATE TABLE note (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, body TEXT,"
			+ " created INTEGER, groupid INTEGER DEFAULT -1, trash TEXT DEFAULT 'N',"
			+ " remindertime INTEGER DEFAULT 0, zint0 INTEGER DEFAULT 0, modified INTEGER)",
		"CREATE TABLE lbl (_id INTEGER PRIMARY KEY AUTOINCREMENT, noteid INTEGER, label TEXT)",
		"CREATE TABLE tag (_id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT UNIQUE,"
			+ " icon INTEGER DEFAULT -1)",
		"CREATE TABLE attach (_id INTEGER PRIMARY KEY AUTOINCREMENT, noteid INTEGER,"
			+ " seq INTEGER, title TEXT, desc1 TEXT)",
		"CREATE TABLE todolist (_id INTEGER PRIMARY KEY AUTOINCREMENT, ztxt1 TEXT,"
			+ " zlng1 INTEGER DEFAULT 0, zint1 INTEGER DEFAULT 0, zlng2 INTEGER DEFAULT 0)",
		"CREATE TABLE todoitem (_id INTEGER PRIMARY KEY AUTOINCREMENT, zlng0 INTEGER, ztxt1 TEXT,"
			+ " zint1 INTEGER DEFAULT 0, zlng1 INTEGER DEFAULT 0, zint2 INTEGER DEFAULT 0,"
			+ " zlng2 INTEGER DEFAULT 0)",
		"CREATE TABLE expnlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, ztxt1 TEXT,"
			+ " zlng1 INTEGER DEFAULT 0, zint1 INTEGER DEFAULT 0, zlng2 INTEGER DEFAULT 0)",
		"CREATE TABLE expnitem (_id INTEGER PRIMARY KEY AUTOINCREMENT, zlng0 INTEGER, ztxt1 TEXT,"
			+ " zlng1 INTEGER DEFAULT 0, zint1 INTEGER DEFAULT 0, zint2 INTEGER DEFAULT 0,"
			+ " zlng2 INTEGER DEFAULT 0)",
		"CREATE TABLE remark (_id INTEGER PRIMARY KEY AUTOINCREMENT, daykey INTEGER, title TEXT,"
			+ " color INTEGER DEFAULT 4)",
		"CREATE INDEX lbl_noteid ON lbl (noteid)",
		"CREATE INDEX note_created ON note (created)"
	};

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : SCHEMA)
				db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final Helper helper;
	private SQLiteDatabase db;

	public DiaryDatabase(Context context) {
		helper = new Helper(context.getApplicationContext() != null
				? context.getApplicationContext() : context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
		db = null;
	}

	/** The open database, for the stores built on this class. */
	public SQLiteDatabase getDatabase() {
		if (db == null)
			open();
		return db;
	}

	// ---- entries (table note) ----

	/** One entry or template by id, whatever its trash flag. */
	public Cursor fetchEntry(String[] cols, long id) {
		return getDatabase().query(NOTE, cols, "_id=?", new String[] { "" + id },
				null, null, null);
	}

	/** All entries that are neither trashed nor templates; order may be null. */
	public Cursor fetchEntries(String[] cols, String orderBy) {
		return getDatabase().query(NOTE, cols, NOT_TRASHED, null, null, null, orderBy);
	}

	/** Rows with the given trash flag: "T" trashed entries, "M" templates. */
	public Cursor fetchEntriesByTrash(String[] cols, String flag) {
		return getDatabase().query(NOTE, cols, "trash=?", new String[] { flag },
				null, null, "created DESC");
	}

	/** Entries linked to a label. */
	public Cursor queryByLabel(String[] cols, String label, String orderBy) {
		return getDatabase().query(NOTE, cols, NOT_TRASHED
				+ " AND _id IN (SELECT noteid FROM lbl WHERE label=?)", new String[] { label },
				null, null, orderBy);
	}

	public Cursor query(String[] cols, String selection, String[] args, String orderBy) {
		return getDatabase().query(NOTE, cols, selection, args, null, null, orderBy);
	}

	public Cursor query(String[] cols, String selection, String[] args, String orderBy,
			String limit) {
		return getDatabase().query(NOTE, cols, selection, args, null, null, orderBy, limit);
	}

	/** Entries with created in [from, to). */
	public Cursor queryRange(String[] cols, long from, long to, String orderBy) {
		return getDatabase().query(NOTE, cols, NOT_TRASHED + " AND created>=? AND created<?",
				new String[] { "" + from, "" + to }, null, null, orderBy);
	}

	public int count(String table, String where) {
		return (int) DatabaseUtils.queryNumEntries(getDatabase(), table, where);
	}

	public int count(String table, String selection, String[] args) {
		return (int) DatabaseUtils.queryNumEntries(getDatabase(), table, selection, args);
	}

	/**
	 * Entry count per icon: column 0 groupid, column 1 count. A label limits it to that label's
	 * entries (null = all), an icon id of 0 or more to that icon.
	 */
	public Cursor queryIconCounts(String label, int groupId) {
		StringBuilder sql = new StringBuilder(
				"SELECT groupid, COUNT(*) FROM note WHERE " + NOT_TRASHED);
		java.util.List<String> args = new java.util.ArrayList<String>();
		if (label != null) {
			sql.append(" AND _id IN (SELECT noteid FROM lbl WHERE label=?)");
			args.add(label);
		}
		if (groupId >= 0) {
			sql.append(" AND groupid=?");
			args.add("" + groupId);
		}
		sql.append(" GROUP BY groupid ORDER BY groupid");
		return getDatabase().rawQuery(sql.toString(), args.toArray(new String[args.size()]));
	}

	public void updateReminder(long id, int type, long time) {
		ContentValues values = new ContentValues();
		values.put("zint0", type);
		values.put("remindertime", time);
		getDatabase().update(NOTE, values, "_id=?", new String[] { "" + id });
	}

	/** Entries with a reminder set. */
	public Cursor fetchReminders(String[] cols) {
		return getDatabase().query(NOTE, cols, NOT_TRASHED + " AND remindertime>0", null,
				null, null, null);
	}

	// ---- labels ----

	/** All labels: column 0 id, column 1 name. */
	public Cursor queryAllTags() {
		return getDatabase().query(TAG, new String[] { "_id", "label", "icon" }, null, null,
				null, null, "label COLLATE NOCASE");
	}

	/** Links a label to an entry (once), creating the label if missing. */
	public void addLabelToEntry(long entryId, String label) {
		SQLiteDatabase d = getDatabase();
		ContentValues values = new ContentValues();
		values.put("label", label);
		d.insertWithOnConflict(TAG, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if (DatabaseUtils.queryNumEntries(d, LBL, "noteid=? AND label=?",
				new String[] { "" + entryId, label }) > 0)
			return;
		values.put("noteid", entryId);
		d.insert(LBL, null, values);
	}

	// ---- attachments ----

	public Cursor queryAttachments(String[] cols, long entryId) {
		return getDatabase().query(ATTACH, cols, "noteid=?", new String[] { "" + entryId },
				null, null, "_id");
	}

	/** Attachments of an entry whose type is in the comma list, e.g. "0,1". */
	public Cursor queryAttachments(String[] cols, long entryId, String types, String orderBy) {
		String[] typeArgs = types.split(",");
		String[] args = new String[typeArgs.length + 1];
		args[0] = "" + entryId;
		System.arraycopy(typeArgs, 0, args, 1, typeArgs.length);
		return getDatabase().query(ATTACH, cols, "noteid=? AND seq IN ("
				+ placeholders(typeArgs.length) + ")", args, null, null, orderBy);
	}

	/** Attachments of every entry whose type is in the comma list. */
	public Cursor queryAttachments(String[] cols, String types) {
		String[] args = types.split(",");
		return getDatabase().query(ATTACH, cols, "seq IN (" + placeholders(args.length) + ")",
				args, null, null, null);
	}

	// ---- task and expense lists ----

	/** One list row (column 1 name, 3 type, 4 modified) of TASK_LIST or EXPN_LIST. */
	public Cursor fetchRow(String table, long id) {
		return getDatabase().query(table, defaultSelection, "_id=?", new String[] { "" + id },
				null, null, null);
	}

	// ---- calendar remarks ----

	/** Remarks whose day key lies in [from, to]. */
	public Cursor query(String[] cols, long from, long to, String orderBy) {
		return getDatabase().query(REMARK, cols, "daykey>=? AND daykey<=?",
				new String[] { "" + from, "" + to }, null, null, orderBy);
	}

	/** "?,?,…" with n marks. */
	public static String placeholders(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(i == 0 ? "?" : ",?");
		return sb.toString();
	}
}
