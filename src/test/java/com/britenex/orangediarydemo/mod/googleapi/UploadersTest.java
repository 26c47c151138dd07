/*
 * Robolectric tests for the Google uploaders, driving each path through the real activities and
 * services. The Docs screen summarises a label's entries and images, then its started-service
 * intent is replayed into UploaderGDocsService, which writes an HTML document under the account
 * folder. The Blogger screen fetches a blog list, checks its fields and queues each post as an
 * alarm that UploaderBloggerService later handles. Finished jobs are detected by polling the
 * shared log file, and the account screen's stored preferences gate both upload buttons.
 */
package com.britenex.orangediarydemo.mod.googleapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.AttachmentStore;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.mod.file.FileBrowser;
import com.britenex.share.utils.FileHelper;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadersTest {

	/**
	 * Shared app context; the default preferences below are where the screens read the account and
	 * blog choice.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Writes a small file into the photo folder so an attachment points at a real file, and
	 * returns its path.
	 */
	String image(String name) {
		File f = new File(MyApp.photoDir, name);
		FileHelper.writeText(f, "jpg", false, false);
		return f.getPath();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Folder where uploads for the account "me@x" end up; both the Docs HTML and the blog file are
	 * read from here.
	 */
	String account() {
		return app.getFilesDir() + "/google-docs/me@x/";
	}

	/** Waits until the job log tells of that many finished jobs. */
	static String waitLog(int jobs) throws InterruptedException {
		// Starts empty so a request for zero jobs returns at once: an empty string splits into one
		// piece.
		String log = "";
		// Polls up to 200 times at 50 ms, about 10 s, and then returns whatever the log holds even
		// if fewer jobs ended. n markers followed by more text split into n+1 pieces, but
		// String.split drops trailing empty pieces, so a log that ends exactly at a marker counts
		// one short.
		for (int i = 0; i < 200 && log.split("End of upload job").length <= jobs; i++) {
			Thread.sleep(50);
			log = FileBrowser.readText(MyApp.logPath);
		}
		return log;
	}

	@Test
	public void gdocsShowsTheSelectionAndItsServiceUploadsImagesAndDocument() throws Exception {
		DiaryDatabase db = new DiaryDatabase(app);
		EntryStore s = new EntryStore(app, db);
		// Only the first entry gets the "work" label, so selecting that label must count 1 item
		// and leave "berry" out of the document.
		long a = s.insert("apple", "red", 1000L, 1);
		s.insert("berry", "blue", 2000L, 1);
		db.addLabelToEntry(a, "work");
		new AttachmentStore(app, db).add(a, "pic", image("a.jpg"), 1);
		// This path is never written and is passed 0 where the real image passes 1; it still
		// counts as an image but later comes out as the placeholder.
		new AttachmentStore(app, db).add(a, "lost", MyApp.photoDir + "/lost.jpg", 0);
		Intent in = new Intent(app, UploaderGDocs.class).putExtra("mSelectedDispMode", 0).putExtra("mSelectedLabel", "work");
		ActivityController<UploaderGDocs> c = Robolectric.buildActivity(UploaderGDocs.class, in).setup();
		UploaderGDocs g = c.get();
		assertTrue(text(g, R.id.tv_selection).startsWith("Number of items: 1"));
		assertTrue(text(g, R.id.tv_attachment).contains("Number of images: 2"));
		assertTrue(text(g, R.id.tv_attachment).contains("\u2022 a.jpg"));
		assertEquals("No account set", text(g, R.id.bt_user));
		// With no account stored, the upload button starts disabled.
		assertFalse(g.findViewById(R.id.inc202_bt_01).isEnabled());
		// The second radio button switches to text only; the first brings images back before the
		// upload.
		g.findViewById(R.id.rb_01).performClick();
		assertTrue(text(g, R.id.tv_attachment).startsWith("Only the text"));
		g.findViewById(R.id.rb_00).performClick();

		prefs.edit().putString("google_user", "me@x").putString("google_pass", "pw").commit();
		// Preferences are committed first and then the activity is paused and resumed, so it picks
		// up the new account.
		c.pause().resume();
		assertEquals("me@x", text(g, R.id.bt_user));
		g.findViewById(R.id.inc202_bt_01).performClick();
		// The click only starts the service; the test replays that intent into a service it builds
		// itself, because Robolectric does not run started services.
		Intent job = shadowOf(g).getNextStartedService();
		assertEquals(4, job.getIntExtra("mExtraExportFormat", 0));
		Robolectric.buildService(UploaderGDocsService.class, job).create().startCommand(0, 1);
		// The upload runs on another thread, so the test waits for one job to finish in the log.
		String log = waitLog(1);
		assertTrue(log, log.contains("Starting image upload") && log.contains("upload completed"));
		// The document file name is not fixed, so the first .html file in the account folder is
		// taken.
		String[] docs = new File(account()).list((dir, n) -> n.endsWith(".html"));
		String doc = FileBrowser.readText(account() + docs[0]);
		assertTrue(doc, doc.contains("apple") && !doc.contains("berry"));
		// The uploaded image is referenced by the file URI of its copy in the account folder.
		assertTrue(doc, doc.contains(Uri.fromFile(new File(account() + "a.jpg")).toString()));
		assertTrue(doc, doc.contains("imagenotfound.jpg"));
		// The service's notification, keyed by the backup string id, opens a viewer for the same
		// log file.
		Intent open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(R.string.service_backup).contentIntent).getSavedIntent();
		assertEquals(MyApp.logPath, open.getStringExtra("mExtraLogFile"));
	}

	@Test
	public void bloggerPicksABlogRefusesEmptyPostsAndQueuedPostsAllGoOut() throws Exception {
		Intent in = new Intent(app, UploaderBlogger.class).putExtra("mSelectedId", 5L).putExtra("mExtraBloggerLabel", "work")
				.putExtra("mExtraBloggerTitle", "Day").putExtra("mExtraBloggerBody", "sunny")
				.putExtra("mExtraBloggerImage", new String[] { image("b.jpg") });
		ActivityController<UploaderBlogger> c = Robolectric.buildActivity(UploaderBlogger.class, in).setup();
		UploaderBlogger b = c.get();
		assertTrue(text(b, R.id.tv_attach).contains("\u2022 b.jpg"));
		// performClick calls the listener even on a disabled view, so the toast shows the
		// activity's own check that an account is required.
		assertFalse(b.findViewById(R.id.inc202_bt_01).isEnabled());
		b.findViewById(R.id.inc202_bt_01).performClick();
		assertEquals(app.getString(R.string.share_m_blogger_user_required), ShadowToast.getTextOfLatestToast());

		prefs.edit().putString("google_user", "me@x").putString("google_pass", "pw").commit();
		c.pause().resume();
		b.findViewById(R.id.inc202_bt_01).performClick();
		// With an account but no chosen blog, posting asks for a blog first.
		assertEquals(app.getString(R.string.share_m_blogger_select_blog), ShadowToast.getTextOfLatestToast());
		b.findViewById(R.id.bt_blog).performClick();
		// The blog list is fetched in the background; the loop drains the main looper up to 100
		// times at 20 ms until the progress dialog closes.
		for (int i = 0; i < 100 && b.progressDialog.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Choosing the first blog stores its id and shows its name on the button.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("1", prefs.getString("google_blogid", ""));
		assertEquals("My blog", text(b, R.id.bt_blog));

		type(b, R.id.et_title, "");
		type(b, R.id.et_body, "");
		// Empty title and empty body together are refused before anything is queued.
		b.findViewById(R.id.inc202_bt_01).performClick();
		assertEquals(app.getString(R.string.share_m_blogger_nothing_to_post), ShadowToast.getTextOfLatestToast());
		type(b, R.id.et_title, "First");
		b.findViewById(R.id.inc202_bt_01).performClick();
		SystemClock.sleep(5); // another time, another post
		type(b, R.id.et_title, "Second");
		b.findViewById(R.id.inc202_bt_01).performClick();
		// Each accepted post is queued as its own alarm, so two clicks leave two alarms.
		List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
		assertEquals(2, alarms.size());
		// One service instance receives both alarm intents with start ids 1 and 2, as two alarm
		// firings would.
		ServiceController<UploaderBloggerService> sc = Robolectric.buildService(UploaderBloggerService.class).create();
		for (int i = 0; i < 2; i++)
			sc.withIntent(shadowOf(alarms.get(i).operation).getSavedIntent()).startCommand(0, i + 1);
		String log = waitLog(2);
		// The log text is passed as the assertion message so a failure shows it.
		assertFalse(log, log.contains("error"));
		String blog = FileBrowser.readText(account() + "My blog.blog");
		// Both posts land in the same blog file, and the image reference carries the s288 size.
		assertTrue(blog, blog.contains("First") && blog.contains("Second") && blog.contains("/s288/b.jpg"));
		// the service stops only after the last post queued
		assertEquals(2, shadowOf(sc.get()).getStopSelfId());
	}

	@Test
	public void accountScreenSetsChangesAndClearsTheAccount() {
		PrefsGoogleAccount a = Robolectric.buildActivity(PrefsGoogleAccount.class).setup().get();
		type(a, R.id.dia_et_userid, "me@x");
		type(a, R.id.dia_et_password, "pw");
		// Saving stores user and password and closes the screen.
		a.findViewById(R.id.inc202_bt_01).performClick();
		assertEquals("me@x/pw", prefs.getString("google_user", "") + "/" + prefs.getString("google_pass", ""));
		assertTrue(a.isFinishing());

		// A stored blog choice belongs to the old account: changing the user id removes both blog
		// keys.
		prefs.edit().putString("google_blogid", "2").putString("google_blogname", "Old").commit();
		a = Robolectric.buildActivity(PrefsGoogleAccount.class).setup().get();
		assertEquals("me@x", text(a, R.id.dia_et_userid));
		type(a, R.id.dia_et_userid, "you@x");
		a.findViewById(R.id.inc202_bt_01).performClick();
		assertEquals("you@x", prefs.getString("google_user", ""));
		assertFalse(prefs.contains("google_blogid") || prefs.contains("google_blogname"));

		a = Robolectric.buildActivity(PrefsGoogleAccount.class).setup().get();
		a.findViewById(R.id.inc202_bt_02).performClick();
		// Reading with "?" as default gives "/" only if the clear button stores empty strings for
		// both keys rather than removing them.
		assertEquals("/", prefs.getString("google_user", "?") + "/" + prefs.getString("google_pass", "?"));
	}

	/** A sticky restart after the process was killed brings no job: the service stops itself. */
	@Test
	public void restartWithoutJobStops() {
		UploaderGDocsService g = Robolectric.setupService(UploaderGDocsService.class);
		// A null intent with the retry flag is what a sticky restart delivers.
		g.onStartCommand(null, Service.START_FLAG_RETRY, 2);
		assertTrue(shadowOf(g).isStoppedBySelf());
	}

	@Test
	public void aFailedImageGetsThePlaceholder() {
		String pic = image("c.jpg");
		UploaderGDocsService g = Robolectric.setupService(UploaderGDocsService.class);
		// Empty credentials make the upload fail: the HTML gets the placeholder image and
		// errorCode turns positive.
		g.uploader = new ImageUploader(g, "", "");
		assertTrue(g.buildImageHtml(pic).contains("media.example/s400/imagenotfound.jpg"));
		assertTrue(g.errorCode > 0);
		// With credentials the same call links the uploaded file and errorCode is back to 0.
		g.uploader = new ImageUploader(g, "me@x", "pw");
		assertTrue(g.buildImageHtml(pic).contains("/c.jpg"));
		assertEquals(0, g.errorCode);
		// The Blogger service uses its own placeholder host for the same failure.
		UploaderBloggerService b = Robolectric.setupService(UploaderBloggerService.class);
		b.uploader = new ImageUploader(b, "", "");
		assertTrue(b.buildImageHtml(pic).contains("photos.example/s400/imagenotfound.jpg"));
		assertTrue(b.errorCode > 0);
	}
}
