/*
 * Drives ViewEntry under Robolectric through display, browsing, menus, dialogs, attachments, quick
 * create and shared intents, and checks results in the database as well as on screen. Each test
 * gets a fresh DiaryDatabase opened in @Before and closed in @After, and an EntryStore over it
 * inserts fixtures. The helpers form a small driver: view() builds the activity and keeps its
 * controller in ctl, menu() fires an options item by id, and dialog() idles the main looper and
 * returns the newest dialog. press() and item() click buttons and rows. Results are read back
 * through col() for one entry column and atts() for attachment rows.
 */
package com.britenex.orangediarydemo;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.britenex.orangediarydemo.data.*;
import com.britenex.orangediarydemo.mod.expn.EntryExporter;
import com.britenex.share.mod.picker.DatePickerDialog;
import com.britenex.share.mod.picker.TimePickerDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ViewEntryTest {
	static Application app;
	static DiaryDatabase db;
	static EntryStore store;
	ActivityController<ViewEntry> ctl;

	@Before public void open() { app = RuntimeEnvironment.getApplication(); db = new DiaryDatabase(app); db.open(); store = new EntryStore(app, db); }
	@After public void close() { db.close(); }

	/**
	 * Every fixture gets the body "body " plus its title, the same creation time and group value
	 * 3; the new row id is returned.
	 */
	static long entry(String t) { return store.insert(t, "body " + t, 1000000000000L, 3); }
	static Intent in(Class c) { return new Intent(app, c); }
	/**
	 * setup() runs create, start and resume, so the screen is filled on return; ctl is kept for
	 * later pause and resume.
	 */
	ViewEntry view(Intent i) { ctl = Robolectric.buildActivity(ViewEntry.class, i).setup(); return ctl.get(); }
	ViewEntry view(long id) { return view(in(ViewEntry.class).putExtra("mSelectedId", id)); }
	static String text(Object o, int id) { View v = o instanceof Activity ? ((Activity) o).findViewById(id) : ((Dialog) o).findViewById(id); return ((TextView) v).getText().toString(); }
	/**
	 * A RoboMenuItem carries only an id, so the numbers the tests pass must be the ids that
	 * ViewEntry handles.
	 */
	static void menu(Activity a, int id) { a.onOptionsItemSelected(new RoboMenuItem(id)); }
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
	/**
	 * Idling first runs posted work, so a dialog opened from a click or a posted runnable exists
	 * before the latest dialog is read.
	 */
	static AlertDialog dialog() { idle(); return (AlertDialog) ShadowDialog.getLatestDialog(); }
	/**
	 * The adapter's own id for the row is passed, so listeners that read the id, not only the
	 * position, get the real value.
	 */
	static void item(AbsListView l, int i) { l.performItemClick(null, i, l.getAdapter().getItemId(i)); }
	static void item(AlertDialog d, int i) { item(d.getListView(), i); }
	/**
	 * which is a DialogInterface button constant; idling afterwards lets any dialog that the click
	 * opens appear.
	 */
	static void press(AlertDialog d, int which) { d.getButton(which).performClick(); idle(); }
	static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }
	/**
	 * The value comes back as a string whatever the column type, so a stored time of 5000 reads as
	 * "5000". The entry row must exist.
	 */
	static String col(String c, long id) { Cursor k = db.fetchEntry(new String[] { c }, id); k.moveToFirst(); String s = k.getString(0); k.close(); return s; }
	/**
	 * A depth-first search that returns the first view, the root included, that is an instance of
	 * c, or null if there is none.
	 */
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) { T t = find(((ViewGroup) v).getChildAt(i), c); if (t != null) return t; }
		return null;
	}
	/**
	 * Writes three bytes so the file exists and is not empty; a file of the same name is
	 * overwritten.
	 */
	static File file(File dir, String name) throws IOException { dir.mkdirs(); File f = new File(dir, name); FileOutputStream o = new FileOutputStream(f); o.write(new byte[] { 1, 2, 3 }); o.close(); return f; }
	/**
	 * Rows come back in cursor order, and the index-based assertions below rely on that being
	 * insertion order.
	 */
	List<Attachment> atts(long id) {
		Cursor c = db.queryAttachments(AttachmentStore.columns, id); List<Attachment> l = new ArrayList<Attachment>();
		while (c.moveToNext()) l.add(AttachmentStore.fromCursor(c));
		c.close(); return l;
	}
	/** Picks attachment type t from the add grid; returns the picker intent started. */
	Intent add(ViewEntry v, int t) {
		v.findViewById(R.id.iv_add).performClick();
		// In these tests the grid position matches the stored attachment type, as the "0135" check
		// and the type 6 and 7 checks show.
		item((GridView) dialog().findViewById(R.id.gv_01), t);
		return next(v);
	}

	@Test public void showsAndBrowsesEntries() {
		long a = entry("A"), b = entry("B");
		// Browsing mode takes an id array and a start position instead of a single mSelectedId.
		ViewEntry v = view(in(ViewEntry.class).putExtra("mSelectedNoteIdArray", new long[] { a, b }).putExtra("mSelectedNotePosition", 0));
		assertEquals("A", text(v, R.id.tv_title));
		assertEquals("body A", text(v, R.id.tv_body01));
		v.findViewById(R.id.iv_next).performClick();
		assertEquals("B", text(v, R.id.tv_title));
		// At the last position the next arrow becomes INVISIBLE, so it keeps its layout space.
		assertEquals(View.INVISIBLE, v.findViewById(R.id.iv_next).getVisibility());
		v.findViewById(R.id.iv_prev).performClick();
		assertEquals("A", text(v, R.id.tv_title));
	}

	@Test public void editOpensEditor() {
		long id = entry("A");
		ViewEntry v = view(id);
		menu(v, 2);
		Intent i = next(v);
		assertEquals(EditEntry.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getLongExtra("mSelectedId", 0));
	}

	@Test public void deleteMovesToTrash() {
		long id = entry("A");
		ViewEntry v = view(id);
		menu(v, 1);
		press(dialog(), BUTTON_POSITIVE);
		// Deleting only flags the row: the trash column becomes "T", and the row is still there
		// for col to read.
		assertEquals("T", col("trash", id));
		assertTrue(v.isFinishing());
	}

	@Test public void tagsAndNewLabelSaved() {
		new LabelManager(app, db).ensureLabel("work");
		long id = entry("A");
		ViewEntry v = view(id);
		menu(v, 3);
		// Row 0 is "work", the only label created; the positive button saves it.
		item(dialog(), 0);
		press(dialog(), BUTTON_POSITIVE);
		assertEquals(Arrays.asList("work"), store.loadTags(id));
		assertEquals("work", text(v, R.id.tv_tag));
		v.findViewById(R.id.tv_tag).performClick();
		// The neutral button opens the new-label input. The second positive press adds "home" next
		// to "work", and loadTags lists it first.
		press(dialog(), BUTTON_NEUTRAL);
		((EditText) dialog().findViewById(R.id.et_01)).setText("home");
		press(dialog(), BUTTON_POSITIVE);
		assertEquals(Arrays.asList("home", "work"), store.loadTags(id));
	}

	@Test public void dateTimeAndIconSaved() {
		long id = entry("A");
		ViewEntry v = view(id);
		v.findViewById(R.id.tv_date).performClick();
		((DatePickerDialog) dialog()).setDate(2020, 0, 5);
		press(dialog(), BUTTON_POSITIVE);
		v.findViewById(R.id.tv_time).performClick();
		((TimePickerDialog) dialog()).setTime(7, 30);
		press(dialog(), BUTTON_POSITIVE);
		v.findViewById(R.id.iv_star).performClick();
		// The icon at row 9 is chosen, and the assertion below shows the position being stored as
		// groupid.
		item(find(dialog().getWindow().getDecorView(), ListView.class), 9);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Long.parseLong(col("created", id)));
		// Calendar fields 1, 2, 5, 11 and 12 are year, month, day of month, hour of day and
		// minute. The date and time edits combine into one created value, and the title stays
		// unchanged.
		assertEquals("2020-0-5 7:30", c.get(1) + "-" + c.get(2) + "-" + c.get(5) + " " + c.get(11) + ":" + c.get(12));
		assertEquals("9", col("groupid", id));
		assertEquals("A", col("title", id));
	}

	@Test public void reminderOpensItsEditor() {
		long id = entry("A");
		ViewEntry v = view(id);
		menu(v, 32);
		Intent i = next(v);
		// The package prefix is stripped so only the class name is compared; the reminder editor
		// receives the entry id as mExtraId.
		assertEquals("AlarmPickr", i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		assertEquals(id, i.getLongExtra("mExtraId", 0));
	}

	@Test public void shareAsTextOrWithImages() throws Exception {
		long id = entry("A");
		new AttachmentStore(app, db).add(id, "p", file(new File(MyApp.photoDir), "s.jpg").getPath(), 1);
		ViewEntry v = view(id);
		menu(v, 4);
		item(dialog(), 0);
		// The share goes through a chooser, and the actual send intent is its EXTRA_INTENT. Option
		// 0 sends "title, blank line, body" as text, and option 1 sends the one image as the
		// EXTRA_STREAM list.
		Intent s = next(v).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("A\n\nbody A", s.getStringExtra(Intent.EXTRA_TEXT));
		menu(v, 4);
		item(dialog(), 1);
		s = next(v).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(1, s.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test public void screenSettingsKept() {
		ViewEntry v = view(entry("A"));
		menu(v, 5);
		item(dialog(), 0);
		assertEquals(View.GONE, v.findViewById(R.id.iv_add).getVisibility());
		// A new activity for another entry also hides iv_add, so the screen setting outlives the
		// first instance.
		assertEquals(View.GONE, view(entry("B")).findViewById(R.id.iv_add).getVisibility());
	}

	@Test public void mediaAndFileAttachments() throws Exception {
		long id = entry("A");
		ViewEntry v = view(id);
		v.getApplicationInfo().targetSdkVersion = 30; // no media scan of the camera's file: Uri here
		Intent cam = add(v, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// The test creates the file the camera would have written, in photoDir under the name from
		// the output Uri, before delivering the result.
		File photo = file(new File(MyApp.photoDir), new File(((Uri) cam.getParcelableExtra("output")).getPath()).getName());
		shadowOf(v).receiveResult(cam, Activity.RESULT_OK, null);
		File outside = file(Environment.getExternalStorageDirectory(), "pic.jpg");
		// A picked image from outside photoDir ends up stored at a copy in photoDir under the same
		// name, as the assertion for row 1 shows.
		shadowOf(v).receiveResult(add(v, 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(outside)));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_internal_recorder", true).commit();
		// With the internal recorder enabled, type 3 starts a recorder that takes its target path
		// in mExtraVoiceFile.
		Intent rec = add(v, 3);
		File voice = file(new File(MyApp.audioDir), new File(rec.getStringExtra("mExtraVoiceFile")).getName());
		shadowOf(v).receiveResult(rec, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(voice)));
		// A general file, type 5, keeps its original path, unlike the picked image.
		shadowOf(v).receiveResult(add(v, 5), Activity.RESULT_OK, new Intent().putExtra("mExtrageneralFile", outside.getPath()));
		List<Attachment> l = atts(id);
		assertEquals(4, l.size());
		assertEquals(photo.getPath(), l.get(0).path);
		assertEquals(new File(MyApp.photoDir, "pic.jpg").getPath(), l.get(1).path);
		assertEquals(voice.getPath(), l.get(2).path);
		assertEquals(outside.getPath(), l.get(3).path);
		assertEquals("0135", "" + l.get(0).type + l.get(1).type + l.get(2).type + l.get(3).type);
		// After pause and resume the gallery is shown because the entry now has attachments.
		ctl.pause().resume();
		assertEquals(View.VISIBLE, v.findViewById(R.id.ga_01).getVisibility());
	}

	@Test public void taskAndExpenseListAttachments() {
		long id = entry("A");
		long trip = new EntryExporter(app, db).insertList("Trip");
		ViewEntry v = view(id);
		add(v, 6);
		// The first positive press leads on to the name dialog. The task attachment's path holds
		// the new list's id, which ExportTask renders containing "Shop".
		press(dialog(), BUTTON_POSITIVE);
		((EditText) dialog().findViewById(R.id.et_01)).setText("Shop");
		press(dialog(), BUTTON_POSITIVE);
		add(v, 7);
		// Row 0 is the "Trip" list, whose id becomes the expense attachment's path.
		item(dialog(), 0);
		List<Attachment> l = atts(id);
		assertEquals(6, l.get(0).type);
		assertTrue(new com.britenex.orangediarydemo.mod.task.ExportTask(app, db).toHtml(0, Long.parseLong(l.get(0).path)).contains("Shop"));
		assertEquals(7, l.get(1).type);
		assertEquals("" + trip, l.get(1).path);
	}

	/** Delete link keeps the file, delete all and delete item remove it; the missing-file dialog drops the row. */
	@Test public void attachmentDeleteLinkVersusAll() throws Exception {
		long id = entry("A");
		AttachmentStore as = new AttachmentStore(app, db);
		File video = file(Environment.getExternalStorageDirectory(), "v.mp4"), doc = file(Environment.getExternalStorageDirectory(), "d.txt");
		File img = file(new File(MyApp.photoDir), "i.jpg"), thumb = file(new File(MyApp.thumbDir), id + "_i.jpg");
		// The types are 2, 5, 1 and 4, in that order; the last path does not exist.
		as.add(id, "v", video.getPath(), 2); as.add(id, "d", doc.getPath(), 5); as.add(id, "i", img.getPath(), 1); as.add(id, "gone", "/nowhere/x.mp3", 4);
		ViewEntry v = view(id);
		Gallery g = (Gallery) v.findViewById(R.id.ga_01);
		String[] done = { "link", "all", "item" };
		// Each pass deletes gallery item 0 through context item 42, so the items go in insertion
		// order. First the video by positive press, which drops only the link and keeps the file.
		// Then the document by neutral press, which deletes it. Then the image by positive press,
		// which removes the file and its thumbnail.
		for (int k = 0; k < 3; k++) {
			g.performItemClick(null, 0, 0);
			v.onContextItemSelected(new RoboMenuItem(42));
			press(dialog(), k == 1 ? BUTTON_NEUTRAL : BUTTON_POSITIVE);
		}
		assertTrue(video.isFile());
		assertFalse(doc.isFile());
		assertFalse(img.isFile() || thumb.isFile());
		// Only the missing-file row is left; tapping it opens a dialog whose positive button drops
		// the row.
		g.performItemClick(null, 0, 0);
		press(dialog(), BUTTON_POSITIVE);
		assertEquals(0, atts(id).size());
	}

	@Test public void attachmentOpenDetailsShareAndRebuild() throws Exception {
		long id = entry("A");
		File img = file(new File(MyApp.photoDir), "j.jpg");
		new AttachmentStore(app, db).add(id, "pic", img.getPath(), 1);
		ViewEntry v = view(id);
		((Gallery) v.findViewById(R.id.ga_01)).performItemClick(null, 0, 0);
		assertEquals(Intent.ACTION_VIEW, next(v).getAction());
		// Context items 41, 43 and 44 show details titled by the attachment, open a share chooser
		// and rebuild; the rebuild leaves one row.
		v.onContextItemSelected(new RoboMenuItem(41));
		assertEquals("pic", text(dialog(), R.id.tv_title));
		v.onContextItemSelected(new RoboMenuItem(43));
		assertEquals(Intent.ACTION_CHOOSER, next(v).getAction());
		v.onContextItemSelected(new RoboMenuItem(44));
		assertEquals(1, atts(id).size());
	}

	/** Quick create: a picker result makes the entry (title by type, time, marker, label); the editor's id is shown; a cancel closes. */
	@Test public void quickCreateModes() throws Exception {
		// Quick create mode 5 first starts the file picker; the time, marker and label extras go
		// into the entry made from its result.
		ViewEntry v = view(in(ViewEntry.class).putExtra("mSelectedId", -1L).putExtra("mQuickCreate", 5).putExtra("mExtraTime", 5000L).putExtra("mExtraMarkerid", 4).putExtra("mSelectedLabel", "trip"));
		Intent pick = next(v);
		assertEquals("com.britenex.share.mod.file.ListFilePickr", pick.getComponent().getClassName());
		shadowOf(v).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("mExtrageneralFile", file(Environment.getExternalStorageDirectory(), "q.txt").getPath()));
		ctl.pause().resume();
		// The title comes from the attachment type, "File" for a general file.
		assertEquals("File", text(v, R.id.tv_title));
		long id = v.selectedId;
		assertEquals("5000 4", col("created", id) + " " + col("groupid", id));
		assertEquals(Arrays.asList("trip"), store.loadTags(id));
		// Mode 10 opens EditEntry with id -1 instead of a picker, and then shows the id the editor
		// returns.
		v = view(in(ViewEntry.class).putExtra("mSelectedId", -1L).putExtra("mQuickCreate", 10).putExtra("mExtraMarkerid", -1));
		Intent ed = next(v);
		assertEquals(EditEntry.class.getName(), ed.getComponent().getClassName());
		assertEquals(-1L, ed.getLongExtra("mSelectedId", 0));
		shadowOf(v).receiveResult(ed, Activity.RESULT_OK, new Intent().putExtra("mSelectedId", entry("Q")));
		ctl.pause().resume();
		assertEquals("Q", text(v, R.id.tv_title));
		v = view(in(ViewEntry.class).putExtra("mSelectedId", -1L).putExtra("mQuickCreate", 4).putExtra("mExtraMarkerid", -1));
		// Cancelling the first picker finishes the activity.
		shadowOf(v).receiveResult(next(v), Activity.RESULT_CANCELED, null);
		assertTrue(v.isFinishing());
	}

	/** The thumbnail thread finishes the entry it started on when the user moves to the next entry meanwhile. */
	@Test public void thumbnailsOfEntryLeftBehind() throws Exception {
		long a = entry("A"), b = entry("B");
		File[] pics = new File[2];
		new File(MyApp.photoDir).mkdirs();
		for (int k = 0; k < 2; k++) {
			pics[k] = new File(MyApp.photoDir, "t" + k + ".png");
			FileOutputStream o = new FileOutputStream(pics[k]);
			android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
			o.close();
			new AttachmentStore(app, db).add(a, "t", pics[k].getPath(), 1);
		}
		ViewEntry v = view(in(ViewEntry.class).putExtra("mSelectedNoteIdArray", new long[] { a, b }).putExtra("mSelectedNotePosition", 0));
		// This waits up to five seconds for the first thumbnail, which shows the thread is working
		// on entry a, then moves on to entry b.
		for (int i = 0; i < 500 && !MediaHelper.thumbFile(a, pics[0].getPath()).isFile(); i++) Thread.sleep(10);
		v.findViewById(R.id.iv_next).performClick();
		for (int i = 0; i < 300 && !MediaHelper.thumbFile(a, pics[1].getPath()).isFile(); i++) Thread.sleep(10);
		assertTrue(MediaHelper.thumbFile(a, pics[1].getPath()).isFile());
		// The second thumbnail is named for entry a, where the thread began, and none is made for
		// b.
		assertFalse(MediaHelper.thumbFile(b, pics[1].getPath()).isFile());
	}

	/** An image shared from a provider whose rows have no title column is attached under its display name. */
	@Test public void sharedImageWithoutTitleColumn() throws Exception {
		File pic = file(Environment.getExternalStorageDirectory(), "shot.jpg");
		// The provider is registered under the authority "images", so the content Uri below
		// resolves to Images.query.
		Robolectric.buildContentProvider(Images.class).create("images");
		ViewEntry v = view(new Intent(Intent.ACTION_SEND).setClass(app, ViewEntry.class).setType("image/jpeg").putExtra(Intent.EXTRA_SUBJECT, "Pic").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://images" + pic.getPath())));
		List<Attachment> l = atts(v.selectedId);
		assertEquals(1, l.size());
		// The attachment title falls back to the display name, and the file is copied into
		// photoDir under its own name.
		assertEquals("Shot", l.get(0).title);
		assertEquals(new File(MyApp.photoDir, "shot.jpg").getPath(), l.get(0).path);
	}

	/** Gives one row for the file named by the Uri's path, with a display name and no title. */
	public static class Images extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * The projection, selection and sort are ignored; each query returns the same one-row
		 * cursor, with _data set to the Uri's path.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] { "_display_name", "_data" });
			c.addRow(new Object[] { "Shot", u.getPath() });
			return c;
		}
		public String getType(Uri u) { return "image/jpeg"; }
		/**
		 * Writes do nothing: insert returns null, and delete and update report zero rows.
		 */
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test public void sharedTextBecomesEntry() {
		// The subject becomes the title and the text becomes the body; selectedId holds the
		// created entry.
		ViewEntry v = view(new Intent(Intent.ACTION_SEND).setClass(app, ViewEntry.class).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Sub").putExtra(Intent.EXTRA_TEXT, "Text"));
		assertEquals("Sub", text(v, R.id.tv_title));
		assertEquals("Text", col("body", v.selectedId));
	}
}
