/*
 * Robolectric tests that import diary entries from files on disk and follow them into the
 * database. The sources are XML files made by the entry export, plain text files, CSV files and a
 * spreadsheet listing laid out as folders of CSV files. Each test writes or exports a file and
 * opens the import activity for it. It then polls with await(), because listing and importing
 * finish on the main looper after background work. Last, it checks the stored EntryRecord fields,
 * the tags and the toast text.
 */
package com.britenex.orangediarydemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryRecord;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	DiaryDatabase db;
	EntryStore store;

	/**
	 * A new DiaryDatabase and EntryStore are opened for each test, so rows do not carry over
	 * between tests.
	 */
	@Before
	public void setUp() {
		db = new DiaryDatabase(RuntimeEnvironment.getApplication());
		db.open();
		store = new EntryStore(RuntimeEnvironment.getApplication(), db);
	}

	/**
	 * Polls up to 500 times, 20 ms apart, which is about 10 seconds. Each pass idles the main
	 * looper so that posted results can run. The final assert fails the test if the condition
	 * never became true.
	 */
	static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Creates missing parent folders and writes the text as UTF-8.
	 */
	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Clicks a button of the newest dialog and then idles the main looper, so the click's effects
	 * have run when this returns.
	 */
	static AlertDialog press(int button) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.lv_01);
	}

	int count() {
		// A null where clause counts every row of the note table, templates and trashed rows
		// included.
		return db.count(DiaryDatabase.NOTE, null);
	}

	/** The entry with the largest id. */
	EntryRecord last() {
		// With _id DESC order, the first row is the one inserted most recently. The cursor is
		// closed before returning.
		Cursor c = db.fetchEntries(EntryRecord.COLUMNS, "_id DESC");
		c.moveToFirst();
		EntryRecord r = store.fromCursor(c);
		c.close();
		return r;
	}

	/**
	 * Clicks every row whose item equals name. If no row matches, nothing is clicked.
	 */
	static void click(ListView lv, String name) {
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i).equals(name)) lv.performItemClick(null, i, 0);
	}

	@Test
	public void xmlEntryImportedOneAndAllComesBackTheSame() throws Exception {
		// The title and body hold XML special characters and quotes, and one label holds a comma,
		// so the round trip shows they are escaped and restored.
		long id = store.insert("Tea & <cake>", "line 1\n\"line\" 2", 1700000000123L, 7);
		db.addLabelToEntry(id, "home");
		db.addLabelToEntry(id, "Work, late");
		store.exportEntry(id, null, 0, 1700000000123L, null);
		// The source entry is removed after export, so that afterwards the database holds only
		// imported rows.
		store.deleteTrash(id);
		// Display mode 1 lists the exported XML files. The export above makes exactly one.
		PrefImportFile a = Robolectric.buildActivity(PrefImportFile.class,
				new Intent().putExtra("mSelectedDispMode", 1)).setup().get();
		await(() -> list(a).getCount() == 1);
		list(a).performItemClick(null, 0, 0);
		// The preview dialog must show the body before the positive button imports the entry.
		AlertDialog d = press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(((TextView) d.findViewById(R.id.tv_01)).getText().toString().contains("line 1"));
		EntryRecord r = last();
		assertEquals("Tea & <cake>", r.title);
		assertEquals("line 1\n\"line\" 2", r.body);
		assertEquals(1700000000123L, r.time);
		assertEquals(7, r.icon);
		// A single import adds the "Imported" tag to the entry's own tags.
		assertEquals(Arrays.asList("home", "Imported", "Work, late"), r.tags);

		a.findViewById(R.id.inc202_bt_01).performClick(); // import all, confirmed
		press(DialogInterface.BUTTON_POSITIVE);
		await(() -> "1 entries imported".equals(ShadowToast.getTextOfLatestToast()));
		// Importing all gives the tag "AutoExp" in place of "Imported".
		assertEquals(Arrays.asList("AutoExp", "home", "Work, late"), last().tags);
	}

	@Test
	public void csvFilePickedPreviewedImportedOneAndLeavingStopsAll() throws Exception {
		// The first data row tests the CSV rules: a comma inside quotes, a newline inside a quoted
		// field, a doubled quote standing for one quote, and a comma-separated label list.
		StringBuilder csv = new StringBuilder("\"Date\",\"Title\",\"Body\",\"Labels\"\n"
				+ "\"2023-11-14 22:13\",\"Hi, you\",\"two\nlines \"\"q\"\"\",\"a, b\"\n");
		// The 3000 extra rows make the import-all run long enough to be stopped part way by the
		// pause below.
		for (int i = 0; i < 3000; i++) csv.append("2023-01-01,t" + i + ",b\n");
		write(new File(MyApp.dataDir, "diary.csv"), csv.toString());
		ListImportFile1 pick = Robolectric.buildActivity(ListImportFile1.class).setup().get();
		list(pick).performItemClick(null, 0, 0);
		ActivityController<ListImportFile2> c = Robolectric.buildActivity(ListImportFile2.class,
				shadowOf(pick).getNextStartedActivity()).setup();
		ListImportFile2 a = c.get();
		await(() -> list(a).getCount() == 3001);
		list(a).performItemClick(null, 0, 0);
		AlertDialog d = press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(((TextView) d.findViewById(R.id.tv_01)).getText().toString().contains("Hi, you"));
		await(() -> count() == 1);
		EntryRecord r = last();
		assertEquals("Hi, you", r.title);
		assertEquals("two\nlines \"q\"", r.body);
		// The date is parsed in the default time zone, in the same pattern the CSV row uses.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2023-11-14 22:13").getTime(), r.time);
		assertEquals(Arrays.asList("a", "b"), r.tags);
		assertEquals(81, r.icon);

		ShadowToast.reset();
		a.findViewById(R.id.inc202_bt_01).performClick(); // import all, then leave
		press(DialogInterface.BUTTON_POSITIVE);
		c.pause();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		// There is one row from the single import and at most 3001 from the stopped run, so a
		// total below 3002 shows that the pause stopped the run before it finished.
		assertTrue(count() < 3002);
	}

	@Test
	public void spreadsheetSignedInListedAndWorksheetImported() throws Exception {
		// The worksheet is written as a CSV file under the files folder, in folders named after
		// the account, the spreadsheet and the worksheet.
		write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "google-docs/me@x.com/Diary/2023.csv"),
				"2023-05-01 08:00,Walk,In the park,outdoor\n");
		ListImportGDocs1 a = Robolectric.buildActivity(ListImportGDocs1.class).setup().get();
		a.findViewById(R.id.inc202_bt_01).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dia_et_userid)).setText("me@x.com");
		((EditText) d.findViewById(R.id.dia_et_password)).setText("pw");
		press(DialogInterface.BUTTON_POSITIVE);
		// Level 1 lists spreadsheets and level 2 lists worksheets. Each list is filled
		// asynchronously, hence the waits.
		await(() -> a.navLevel == 1);
		assertEquals("Diary", list(a).getItemAtPosition(0));
		list(a).performItemClick(null, 0, 0);
		await(() -> a.navLevel == 2);
		assertEquals("2023", list(a).getItemAtPosition(0));
		list(a).performItemClick(null, 0, 0);
		// Picking a worksheet starts ListImportFile2 with its rows, which the test then builds
		// itself.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		ListImportFile2 b = Robolectric.buildActivity(ListImportFile2.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		await(() -> list(b).getCount() == 1);
		b.findViewById(R.id.inc202_bt_01).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		await(() -> count() == 1);
		assertEquals("Walk", last().title);
		assertEquals(Arrays.asList("outdoor"), last().tags);
	}

	@Test
	public void emptyOrBrokenFilesAreReportedNotImported() throws Exception {
		write(new File(MyApp.baseDir, "empty.txt"), "");
		write(new File(MyApp.baseDir, "note.txt"), "hello");
		PrefImportFile t = Robolectric.buildActivity(PrefImportFile.class).setup().get();
		await(() -> list(t).getCount() > 0);
		click(list(t), "empty.txt");
		press(DialogInterface.BUTTON_POSITIVE);
		// An empty text file is reported by toast and adds no row.
		assertEquals("Import failed: empty.txt", ShadowToast.getTextOfLatestToast());
		click(list(t), "note.txt");
		press(DialogInterface.BUTTON_POSITIVE);
		// A text file becomes one entry, with the file name without its extension as title and the
		// content as body.
		assertEquals("note", last().title);
		assertEquals("hello", last().body);

		write(new File(MyApp.xmlDir, "broken.xml"), "<entry><odtitle>x");
		PrefImportFile x = Robolectric.buildActivity(PrefImportFile.class,
				new Intent().putExtra("mSelectedDispMode", 1)).setup().get();
		await(() -> list(x).getCount() == 1);
		list(x).performItemClick(null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Import failed: broken.xml", ShadowToast.getTextOfLatestToast());
		long iced = store.insert("Iced", "cold", 1L, 7);
		store.exportEntry(iced, null, 0, 1L, null);
		store.deleteTrash(iced);
		write(new File(MyApp.xmlDir, "empty.xml"), "");
		PrefImportFile y = Robolectric.buildActivity(PrefImportFile.class,
				new Intent().putExtra("mSelectedDispMode", 1)).setup().get();
		// Three XML files are listed: broken.xml, the exported entry's file and empty.xml.
		await(() -> list(y).getCount() == 3);
		click(list(y), iced + ".xml");
		press(DialogInterface.BUTTON_NEGATIVE);
		y.removeDialog(0); // Robolectric prepares a dialog only when it builds it; Android on every show
		click(list(y), "empty.xml"); // shows nothing of the file read before it
		android.widget.ImageView icon = ShadowDialog.getLatestDialog().findViewById(R.id.iv_01);
		// The empty file's preview must not keep the icon, resource 7, that the exported entry's
		// preview showed.
		assertNotEquals(com.britenex.orangediarydemo.data.IconStore.ICONS[7], shadowOf(icon.getDrawable()).getCreatedFromResId());

		write(new File(MyApp.dataDir, "open.csv"), "2023-01-01,\"never closed\n");
		ListImportFile2 c = Robolectric.buildActivity(ListImportFile2.class,
				new Intent().putExtra("mSelectedAbsolutePath", MyApp.dataDir + "/open.csv")).setup().get();
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("quote is not closed"));
		// The unclosed quote fails the parse. Nothing is listed, and only the entry from note.txt
		// stays in the table.
		assertEquals(0, list(c).getCount());
		assertEquals(1, count());
	}
}
