/*
 * Robolectric tests that drive the backup screens, BackupService, BackupHelper and DropboxHelper
 * end to end against a real DiaryDatabase and EntryStore over the test application. Dialogs are
 * reached only through the latest AlertDialog shadow, so each step acts on whatever dialog the
 * previous step left on top. Background work is awaited by sleeping and idling the main looper
 * until a condition holds, which lets results posted from worker threads reach the views before
 * they are asserted.
 */
package com.britenex.orangediarydemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.backup.BackupHelper;
import com.britenex.orangediarydemo.mod.backup.BackupInfo;
import com.britenex.orangediarydemo.mod.backup.BackupService;
import com.britenex.share.utils.FileHelper;
import com.britenex.share.utils.ZipUtils;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * JUnit builds a new instance for each test, so each test opens its own database handle, which
	 * is closed after that test.
	 */
	Context c = RuntimeEnvironment.getApplication();
	DiaryDatabase db = new DiaryDatabase(c);
	EntryStore store = new EntryStore(c, db);
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

	@org.junit.After
	public void close() {
		db.close();
	}

	static void waitFor(BooleanSupplier cond) throws Exception {
		// Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper each round
		// so posted callbacks run; on timeout the final assert fails the test.
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(cond.getAsBoolean());
	}

	static AlertDialog dialog() {
		// ProgressDialog is an AlertDialog, so a progress dialog that is showing is also returned
		// here.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses OK, then waits for the work it starts to end in a dialog. */
	static String ok() throws Exception {
		press();
		// Ends once the top dialog is no longer a showing progress dialog; the message then comes
		// from the dialog that replaced it, and a null message becomes the text null.
		waitFor(() -> !(dialog() instanceof ProgressDialog) || !dialog().isShowing());
		return "" + shadowOf(dialog()).getMessage();
	}

	static void press() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int rows(ListView list) throws Exception {
		// Waits for any progress dialog to close, so the adapter holds the loaded sets.
		waitFor(() -> !(dialog() instanceof ProgressDialog && dialog().isShowing()));
		return list.getAdapter().getCount();
	}

	String next(android.app.Activity a) {
		// Each call takes the next started activity off the shadow's queue, so successive calls
		// check the starts in order.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** Every row of every table, and the attachment files. */
	String dump() {
		String s = "";
		for (String t : new String[] { "note", "lbl", "tag", "attach", "todolist", "remark" }) {
			// Rows in _id order, with each column given as a type code plus its text, make two
			// dumps comparable.
			Cursor cur = db.getDatabase().query(t, null, null, null, null, null, "_id");
			while (cur.moveToNext())
				for (int i = 0; i < cur.getColumnCount(); i++)
					s += cur.getType(i) + ":" + cur.getString(i) + ",";
			cur.close();
		}
		for (String f : new File(MyApp.photoDir).list())
			s += f + "=" + new File(MyApp.photoDir, f).length();
		return s;
	}

	@Test
	public void localBackupListCreateRestoreSendDeleteScheduleAndLog() throws Exception {
		store.insert("kept", "", 1000L, 1);
		ActivityController<PrefBackupLocal> ctl = Robolectric.buildActivity(PrefBackupLocal.class,
				new Intent().putExtra("mExtraBackupMode", 2)).setup();
		PrefBackupLocal a = ctl.get();
		ListView list = a.findViewById(R.id.lv_01);
		assertEquals(0, rows(list));
		a.findViewById(R.id.inc001_iv_02).performClick();
		ok();
		assertEquals(1, rows(list));
		// Added after the set was made, so the restore that follows must drop it and leave one
		// note.
		store.insert("later", "", 2000L, 1);
		shadowOf(list).performItemClick(0);
		// In the row menu, item 0 restores, item 1 deletes and item 2 sends.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(a.getString(R.string.share_m_backup_restart_message), ok());
		assertEquals(1, db.count("note", null));
		ok();
		assertEquals("com.britenex.orangediarydemo.ListTop", next(a));

		// An empty folder with a set's name shows up as row 1, below the newer set, and restoring
		// it fails.
		new File(MyApp.backupDir, "20000101_000000").mkdirs();
		a = Robolectric.buildActivity(PrefBackupLocal.class, new Intent().putExtra("mExtraBackupMode", 2)).setup().get();
		list = a.findViewById(R.id.lv_01);
		assertEquals(2, rows(list));
		shadowOf(list).performItemClick(1);
		shadowOf(dialog()).clickOnItem(0);
		assertTrue(ok().startsWith(a.getString(R.string.share_m_backup_restore_failed_message)));
		shadowOf(list).performItemClick(1);
		shadowOf(dialog()).clickOnItem(1);
		ok();
		assertEquals(1, rows(list));

		shadowOf(list).performItemClick(0);
		shadowOf(dialog()).clickOnItem(2);
		// Sending packs the set: the activity's zip file now exists and its loose data file does
		// not.
		assertTrue(a.zipFile.isFile() && !a.dataFile.exists());
		// The started activity is a chooser, and its EXTRA_INTENT holds the send intent.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/msz", send.getType());

		// In the iv_03 menu, item 1 opens PrefBackupConfig, item 2 opens the log, and item 0, once
		// confirmed with ok(), deletes every set.
		a.findViewById(R.id.inc001_iv_03).performClick();
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("com.britenex.share.mod.backup.PrefBackupConfig", next(a));
		a.findViewById(R.id.inc001_iv_03).performClick();
		shadowOf(dialog()).clickOnItem(2);
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(BackupInfo.logPath).toPath())).contains("Backup created"));
		assertEquals("com.britenex.share.mod.backup.PrefBackupLog", next(a));
		a.findViewById(R.id.inc001_iv_03).performClick();
		shadowOf(dialog()).clickOnItem(0);
		ok();
		assertEquals(0, rows(list));
	}

	@Test
	public void transferModesListAndRestoreTheirSets() throws Exception {
		new BackupHelper(c, 0);
		// Indexed by mode; mode 2 is the local list and has no transfer folder, so the loop skips
		// it.
		String[] dirs = { BackupHelper.liteTransferDir, BackupHelper.demoTransferDir, null, BackupHelper.extraTransferDir };
		for (int mode : new int[] { 0, 1, 3 }) {
			long id = store.insert("mode " + mode, "", 1000L, 1);
			new BackupHelper(c, 0).createBackup(dirs[mode], true);
			int kept = db.count("note", "trash='N'");
			store.updateTrash(id, "T");
			PrefBackupLocal a = Robolectric.buildActivity(PrefBackupLocal.class, new Intent().putExtra("mExtraBackupMode", mode)).setup().get();
			ListView list = a.findViewById(R.id.lv_01);
			// Each mode lists only its own folder, which holds just the set made in this round.
			assertEquals(1, rows(list));
			shadowOf(list).performItemClick(0);
			// In these modes a row click goes straight to a confirm dialog, with no item menu in
			// between.
			ok();
			assertEquals(kept, db.count("note", "trash='N'"));
			if (mode == 1) {
				a.findViewById(R.id.inc001_iv_02).performClick();
				assertEquals(a.getString(R.string.share_m_help_feature_data_transfer_demo), shadowOf(dialog()).getMessage());
			}
		}
	}

	@Test
	public void dropboxLinkBackupRestoreDeleteScheduleLogAndUnlink() throws Exception {
		store.insert("kept", "", 1000L, 1);
		ActivityController<PrefBackupDrbx> ctl = Robolectric.buildActivity(PrefBackupDrbx.class).setup();
		PrefBackupDrbx a = ctl.get();
		TextView link = a.findViewById(R.id.bt_00), latest = a.findViewById(R.id.tv_latest);
		assertEquals("Not linked to Dropbox", link.getText().toString());
		link.performClick();
		ok();
		assertTrue(prefs.getBoolean("key_dropbox_access_active", false));
		// The status line reads this text before any set is online, and again after bt_03 is
		// confirmed below.
		waitFor(() -> latest.getText().toString().startsWith("Error 302"));

		a.findViewById(R.id.bt_01).performClick();
		press();
		// The backup button only starts BackupService with BACKUP_MANUAL; the test runs that
		// service itself and waits for it to stop itself.
		Intent i = shadowOf(a).getNextStartedService();
		assertEquals("BACKUP_MANUAL", i.getStringExtra("mExtraAction"));
		BackupService service = Robolectric.buildService(BackupService.class, i).create().get();
		service.onStartCommand(i, 0, 1);
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		// Pausing and resuming makes the screen read the new online state.
		ctl.pause().resume();
		waitFor(() -> latest.getText().toString().startsWith("Latest backup: 0 min ago.")
				&& link.getText().toString().contains("1 backup(s)"));

		// Inserted after the online backup, so restoring through bt_02 must bring the note count
		// back to one.
		store.insert("later", "", 2000L, 1);
		a.findViewById(R.id.bt_02).performClick();
		assertEquals(a.getString(R.string.share_m_backup_restart_message), ok());
		assertEquals(1, db.count("note", null));

		a.findViewById(R.id.bt_03).performClick();
		ok();
		waitFor(() -> latest.getText().toString().startsWith("Error 302"));
		a.findViewById(R.id.bt_04).performClick();
		assertEquals("com.britenex.share.mod.backup.PrefBackupConfig", next(a));
		a.findViewById(R.id.bt_05).performClick();
		assertEquals(BackupInfo.logPath, shadowOf(a).getNextStartedActivity().getStringExtra("mExtraBackupLogAbsolutePath"));

		// Pressed while linked, the link button asks to unlink; confirming clears the flag and
		// disables the backup button.
		link.performClick();
		press();
		assertFalse(prefs.getBoolean("key_dropbox_access_active", true));
		assertFalse(a.findViewById(R.id.bt_01).isEnabled());
	}

	@Test
	public void autoExportSwitchIsStoredAndTheLogOpens() {
		PrefAutoExport a = Robolectric.buildActivity(PrefAutoExport.class).setup().get();
		// The toggle is checked while no key_export_auto is stored, and one click stores false.
		assertTrue(a.autoExportToggle.isChecked());
		a.autoExportToggle.performClick();
		assertFalse(prefs.getBoolean("key_export_auto", true));
		a.findViewById(R.id.inc202_bt_01).performClick();
		assertEquals(BackupInfo.logPath, shadowOf(a).getNextStartedActivity().getStringExtra("mExtraBackupLogAbsolutePath"));
	}

	/** A restore brings back exactly the set's rows, attachment files and settings, loose or zipped. */
	@Test
	public void restoreBringsBackExactlyTheSet() throws Exception {
		// The set covers rows of several tables, an attachment file, and preferences of three
		// types; before snapshots all of them.
		long id = store.insert("entry", null, 1000L, 3);
		store.insertTemplate("template", "body", 2);
		db.addLabelToEntry(id, "work");
		db.getDatabase().execSQL("INSERT INTO attach (noteid, seq, title, desc1) VALUES (?, 1, 'pic', 'p.jpg')", new Object[] { id });
		FileHelper.writeText(new File(MyApp.photoDir, "p.jpg"), "picture", false, false);
		prefs.edit().putInt("format_date1", 3).putString("google_user", "me").putBoolean("icon_enabled", false).commit();
		String before = dump() + prefs.getAll();
		BackupHelper h = new BackupHelper(c, 0);
		File set = h.createBackup(MyApp.backupDir, true);

		// Round 0 restores from the loose set files; those files are then zipped into ZIP_FILE
		// inside the set and deleted, so round 1 restores from the zip alone.
		for (int round = 0; round < 2; round++) {
			// Each change, including the extra file q.jpg and the new key new_key, must be undone,
			// so the restore replaces data and settings rather than merging them.
			store.insert("new", "", 5000L, 1);
			db.getDatabase().delete("lbl", null, null);
			FileHelper.writeText(new File(MyApp.photoDir, "p.jpg"), "changed!", false, false);
			FileHelper.writeText(new File(MyApp.photoDir, "q.jpg"), "other", false, false);
			prefs.edit().putInt("format_date1", 5).putLong("new_key", 9L).commit();
			assertNotEquals(before, dump() + prefs.getAll());
			assertTrue(h.restore(set));
			assertEquals(before, dump() + prefs.getAll());
			String[] files = { set + "/data.xml", set + "/attachments.zip", set + "/settings.xml" };
			ZipUtils.zip(new File(set, BackupHelper.ZIP_FILE), files);
			for (String f : files) new File(f).delete();
		}
		assertFalse(h.restore(new File(MyApp.backupDir, "missing")));
		assertEquals(201, h.errorCode);
	}

	/** Sets are named by their time; two in one second differ, and the newest is found online. */
	@Test
	public void setNamesCarryTheirDates() throws Exception {
		BackupHelper h = new BackupHelper(c, 0);
		long now = System.currentTimeMillis();
		File a = h.createBackup(MyApp.backupDir, false), b = h.createBackup(MyApp.backupDir, false);
		assertNotEquals(a.getName(), b.getName());
		// A set's name parses back through fileDateFormat to within 2 seconds of its creation.
		long t = BackupHelper.fileDateFormat.parse(b.getName()).getTime();
		assertTrue(Math.abs(t - now) < 2000);
		com.britenex.share.mod.cloud.dropbox.DropboxHelper d = new com.britenex.share.mod.cloud.dropbox.DropboxHelper(c);
		d.startLink();
		// Because the newer set is uploaded first, findLatestOnline can't simply take the last
		// upload.
		d.upload(b);
		d.upload(a);
		new File(c.getFilesDir(), "dropbox/notes").mkdirs();
		assertEquals(b.getName(), h.findLatestOnline(d));
	}
}
