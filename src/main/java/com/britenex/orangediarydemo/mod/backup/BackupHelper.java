package com.britenex.orangediarydemo.mod.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.mod.backup.PrefBackupConfig;
import com.britenex.share.mod.backup.PrefBackupLog;
import com.britenex.share.mod.cloud.dropbox.DropboxHelper;
import com.britenex.share.utils.FileUtils;
import com.britenex.share.utils.JobLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backup sets. A set is a folder named by fileDateFormat holding the data file (every table of
 * the database as xml), the attachments file (a zip of the photo, audio and thumbnail folders)
 * and the settings file (the default preferences), or the three packed in one zip. Restore
 * replaces the database rows, the attachment folders and the preferences with the set's.
 */
public class BackupHelper {

	public static final String DATA_FILE = "data.xml";
	public static final String ATTACHMENTS_FILE = "attachments.zip";
	public static final String SETTINGS_FILE = "settings.xml";
	public static final String ZIP_FILE = "backup.msz";

	/** Set folder names: the time the set was made. */
	public static SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

	/** Folders where the lite, demo and extra editions leave their transfer sets. */
	public static String liteTransferDir, demoTransferDir, extraTransferDir;

	public int errorCode;
	public String errorMessage = "";

	Context context;

	public BackupHelper(Context context, int mode) {
		this.context = context;
		liteTransferDir = MyApp.baseDir + "/transfer/lite";
		demoTransferDir = MyApp.baseDir + "/transfer/demo";
		extraTransferDir = MyApp.baseDir + "/transfer/extra";
	}

	void setError(int code, String message) {
		errorCode = code;
		errorMessage = message;
		log(errorText());
	}

	/** The last error as the screens and the log show it. */
	public String errorText() {
		return "Error " + errorCode + ". " + errorMessage;
	}

	void log(String line) {
		new JobLogger(BackupInfo.logPath).log(line);
	}

	/** Attachment folders and their names inside the attachments file. */
	static String[][] attachmentDirs() {
		return new String[][] { { "photo", MyApp.photoDir }, { "audio", MyApp.audioDir },
				{ "thumbnail", MyApp.thumbDir } };
	}

	/** Makes a new set in dir; returns its folder, or null (errorCode set). */
	public File createBackup(String dir, boolean includePhoto) {
		String name = fileDateFormat.format(new Date());
		File set = new File(dir, name);
		// a second set within the same second gets "_1", "_2"...; the name still parses to its time
		for (int i = 1; set.exists(); i++)
			set = new File(dir, name + "_" + i);
		set.mkdirs();
		boolean ok = writeDataFile(new File(set, DATA_FILE))
				&& writeAttachmentsFile(new File(set, ATTACHMENTS_FILE), includePhoto)
				&& writeSettingsFile(new File(set, SETTINGS_FILE));
		if (!ok) {
			deleteSet(set);
			return null;
		}
		log("Backup created: " + set.getAbsolutePath());
		return set;
	}

	/** Deletes a set folder (or a single file). */
	public static void deleteSet(File set) {
		File[] files = set.listFiles();
		if (files != null)
			for (File f : files)
				deleteSet(f);
		FileUtils.delete(set);
	}

	/** Writes every table of the database to file. */
	public boolean writeDataFile(File file) {
		DiaryDatabase database = new DiaryDatabase(context);
		try {
			SQLiteDatabase db = database.getDatabase();
			OutputStream out = new FileOutputStream(file);
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "diary");
			for (String table : tableNames(db)) {
				xml.startTag(null, "table").attribute(null, "name", table);
				Cursor c = db.query(table, null, null, null, null, null, null);
				while (c.moveToNext()) {
					xml.startTag(null, "row");
					for (int i = 0; i < c.getColumnCount(); i++) {
						int type = c.getType(i);
						xml.startTag(null, "c").attribute(null, "n", c.getColumnName(i));
						xml.attribute(null, "t", type == Cursor.FIELD_TYPE_NULL ? "n"
								: type == Cursor.FIELD_TYPE_INTEGER ? "i"
								: type == Cursor.FIELD_TYPE_FLOAT ? "f" : "s");
						if (type != Cursor.FIELD_TYPE_NULL)
							xml.text(type == Cursor.FIELD_TYPE_INTEGER ? "" + c.getLong(i) : c.getString(i));
						xml.endTag(null, "c");
					}
					xml.endTag(null, "row");
				}
				c.close();
				xml.endTag(null, "table");
			}
			xml.endTag(null, "diary");
			xml.endDocument();
			out.close();
			return true;
		} catch (Exception e) {
			setError(101, "Failed to write the data file. " + e.getMessage());
			return false;
		} finally {
			database.close();
		}
	}

	static List<String> tableNames(SQLiteDatabase db) {
		List<String> names = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
				+ " AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata'", null);
		while (c.moveToNext())
			names.add(c.getString(0));
		c.close();
		return names;
	}

	/** Zips the attachment folders (an empty zip when includePhoto is false). */
	boolean writeAttachmentsFile(File file, boolean includePhoto) {
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
			// a zip needs one entry at least
			out.putNextEntry(new ZipEntry("attachments/"));
			out.closeEntry();
			for (String[] dir : includePhoto ? attachmentDirs() : new String[0][]) {
				File[] files = new File(dir[1]).listFiles();
				if (files == null)
					continue;
				for (File f : files) {
					if (!f.isFile())
						continue;
					out.putNextEntry(new ZipEntry(dir[0] + "/" + f.getName()));
					InputStream in = new FileInputStream(f);
					copy(in, out);
					in.close();
					out.closeEntry();
				}
			}
			out.close();
			return true;
		} catch (Exception e) {
			setError(102, "Failed to write the attachments file. " + e.getMessage());
			return false;
		}
	}

	/** Writes the default preferences, each value with its type. */
	boolean writeSettingsFile(File file) {
		Properties p = new Properties();
		for (Map.Entry<String, ?> e : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
			Object v = e.getValue();
			String type = v instanceof Boolean ? "b" : v instanceof Integer ? "i" : v instanceof Long ? "l"
					: v instanceof Float ? "f" : v instanceof String ? "s" : null;
			if (type != null)
				p.setProperty(e.getKey(), type + ":" + v);
		}
		try {
			OutputStream out = new FileOutputStream(file);
			p.storeToXML(out, null, "UTF-8");
			out.close();
			return true;
		} catch (Exception e) {
			setError(103, "Failed to write the settings file. " + e.getMessage());
			return false;
		}
	}

	/**
	 * Restores the set in folder set: its zip if there is one, else its loose files. Returns false
	 * (errorCode, errorMessage set) when the set lacks a file or a file can't be read.
	 */
	public boolean restore(File set) {
		File dir = set;
		File zip = new File(set, ZIP_FILE);
		try {
			if (zip.isFile()) {
				dir = new File(context.getCacheDir(), "restore");
				deleteSet(dir);
				dir.mkdirs();
				unzip(zip, dir, null);
			}
			File data = new File(dir, DATA_FILE), attachments = new File(dir, ATTACHMENTS_FILE),
					settings = new File(dir, SETTINGS_FILE);
			if (!data.isFile() || !attachments.isFile() || !settings.isFile()) {
				setError(201, "The backup " + set.getName() + " is incomplete.");
				return false;
			}
			restoreData(data);
			for (String[] d : attachmentDirs()) {
				File[] files = new File(d[1]).listFiles();
				if (files != null)
					for (File f : files)
						if (f.isFile())
							FileUtils.delete(f);
			}
			unzip(attachments, null, attachmentDirs());
			restoreSettings(settings);
			if (dir != set)
				deleteSet(dir);
		} catch (Exception e) {
			setError(202, "Failed to restore " + set.getName() + ". " + e);
			return false;
		}
		log("Restored: " + set.getAbsolutePath());
		return true;
	}

	/** Replaces the rows of every table named in the data file with the file's rows. */
	void restoreData(File file) throws Exception {
		DiaryDatabase database = new DiaryDatabase(context);
		SQLiteDatabase db = database.getDatabase();
		InputStream in = new FileInputStream(file);
		db.beginTransaction();
		try {
			List<String> tables = tableNames(db);
			for (String table : tables)
				db.delete(table, null, null);
			XmlPullParser xml = Xml.newPullParser();
			xml.setInput(in, "UTF-8");
			String table = null, column = null, type = null;
			List<String> columns = null;
			ContentValues values = null;
			for (int ev = xml.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
				String tag = xml.getName();
				if (ev == XmlPullParser.START_TAG && tag.equals("table")) {
					table = xml.getAttributeValue(null, "name");
					if (!tables.contains(table))
						throw new Exception("Unknown table " + table);
					Cursor c = db.query(table, null, null, null, null, null, null, "0");
					columns = java.util.Arrays.asList(c.getColumnNames());
					c.close();
				} else if (ev == XmlPullParser.START_TAG && tag.equals("row")) {
					values = new ContentValues();
				} else if (ev == XmlPullParser.START_TAG && tag.equals("c")) {
					column = xml.getAttributeValue(null, "n");
					type = xml.getAttributeValue(null, "t");
					String text = xml.nextText();
					if (!columns.contains(column))
						continue;
					if ("n".equals(type))
						values.putNull(column);
					else if ("i".equals(type))
						values.put(column, Long.parseLong(text));
					else if ("f".equals(type))
						values.put(column, Double.parseDouble(text));
					else
						values.put(column, text);
				} else if (ev == XmlPullParser.END_TAG && tag.equals("row")) {
					db.insertOrThrow(table, null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			in.close();
			database.close();
		}
	}

	/** Replaces the default preferences with the settings file's. */
	void restoreSettings(File file) throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		p.loadFromXML(in);
		in.close();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.clear();
		for (String key : p.stringPropertyNames()) {
			String v = p.getProperty(key);
			String value = v.substring(2);
			switch (v.charAt(0)) {
			case 'b': editor.putBoolean(key, Boolean.parseBoolean(value)); break;
			case 'i': editor.putInt(key, Integer.parseInt(value)); break;
			case 'l': editor.putLong(key, Long.parseLong(value)); break;
			case 'f': editor.putFloat(key, Float.parseFloat(value)); break;
			default: editor.putString(key, value);
			}
		}
		editor.commit();
	}

	/**
	 * Unzips zip: into dir, or, with dirs, each "name/file" entry into the folder of that name.
	 * Entry paths that leave their folder are skipped.
	 */
	static void unzip(File zip, File dir, String[][] dirs) throws Exception {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			String name = e.getName();
			File target = null;
			if (dirs == null)
				target = new File(dir, name);
			else
				for (String[] d : dirs)
					if (name.startsWith(d[0] + "/"))
						target = new File(d[1], name.substring(d[0].length() + 1));
			if (e.isDirectory() || target == null || name.contains("..") || target.getName().length() == 0)
				continue;
			target.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(target);
			copy(in, out);
			out.close();
		}
		in.close();
	}

	static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
	}

	// ---- online sets, kept through the Dropbox helper ----

	/** The name of the newest set in the linked folder, or null (errorCode set). */
	public String findLatestOnline(DropboxHelper dropbox) {
		String latest = null;
		List<String> names = dropbox.listFolders();
		if (names == null) {
			setError(301, "Dropbox folder can't be read.");
			return null;
		}
		for (String name : names)
			if (parseName(name) && (latest == null || name.compareTo(latest) > 0))
				latest = name;
		if (latest == null)
			setError(302, "No backup in Dropbox.");
		return latest;
	}

	static boolean parseName(String name) {
		try {
			fileDateFormat.parse(name);
			return true;
		} catch (java.text.ParseException e) {
			return false;
		}
	}

	/** Makes a set in a temporary folder and copies it to the linked folder. */
	public boolean backupOnline(DropboxHelper dropbox, boolean includePhoto) {
		File tmp = new File(context.getCacheDir(), "online");
		deleteSet(tmp);
		File set = createBackup(tmp.getAbsolutePath(), includePhoto);
		boolean ok = set != null && dropbox.upload(set);
		if (set != null && !ok)
			setError(303, "Upload to Dropbox failed.");
		deleteSet(tmp);
		if (ok)
			log("Backup copied to Dropbox: " + set.getName());
		return ok;
	}

	/** Downloads the newest online set and restores it. */
	public boolean restoreOnline(DropboxHelper dropbox) {
		String name = findLatestOnline(dropbox);
		if (name == null)
			return false;
		File tmp = new File(context.getCacheDir(), "download");
		deleteSet(tmp);
		File set = new File(tmp, name);
		if (!dropbox.download(name, set)) {
			setError(304, "Download from Dropbox failed.");
			return false;
		}
		boolean ok = restore(set);
		deleteSet(tmp);
		return ok;
	}

	// ---- what the local and the Dropbox screens share ----

	/** The schedule screen, set for this app's backups. */
	public static Intent scheduleIntent(Context context) {
		Intent i = new Intent(context, PrefBackupConfig.class);
		i.putExtra("mExtraBaseDir", MyApp.baseDir);
		i.putExtra("mExtraActionBackup", "com.britenex.orangediarydemo.ACTION_BACKUP");
		i.putExtra("mExtraIncludePhoto", true);
		return i;
	}

	/** The backup log screen. */
	public static Intent logIntent(Context context) {
		return new Intent(context, PrefBackupLog.class).putExtra("mExtraBackupLogAbsolutePath", BackupInfo.logPath);
	}

	/** Sends a restore's failure text; the user picks the app and the address. */
	public static void sendToDev(Activity activity, String text) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " restore failed");
		i.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(i, activity.getString(R.string.share_send_to_dev)));
	}

	/** Restarts at the main screen, which reloads the restored settings. */
	public static void restart(Activity activity) {
		Intent i = new Intent(activity, com.britenex.orangediarydemo.ListTop.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(i);
		activity.finish();
	}
}
