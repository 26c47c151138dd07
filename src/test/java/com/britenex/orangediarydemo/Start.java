/*
 * Runs the launcher activity through one full lifecycle and writes what the screen shows to
 * standard output, with an optional load and save of on-disk state around the run. start() finds
 * the data folder and calls load before the activity is built, so ListTop's first reads see the
 * restored database and preferences. It then walks the decor view with print, inflates and
 * prepares the options menu, and reports the latest dialog and any started activity. It tears the
 * activity down before save copies state back out. print handles the screen tree, and collect
 * flattens each list row into one line.
 */
package com.britenex.orangediarydemo;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.britenex.orangediarydemo.data.DiaryDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: launches the manifest's launcher activity, ListTop, under Robolectric (the host here)
 * and prints what its screen shows: title, header, list rows, options menu and any dialog.
 * Run with `mvn -q test-compile exec:java@start`.
 * With the system property diary.data (or the environment variable DIARY_DATA) naming a folder,
 * the app's database and preferences are copied in from that folder before the launch and back
 * after, so they are kept between runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// The system property wins, and the environment variable is only its default; with neither
		// set, dir is null and no files are read or written.
		String dir = System.getProperty("diary.data", System.getenv("DIARY_DATA"));
		Application app = RuntimeEnvironment.getApplication();
		File db = app.getDatabasePath(DiaryDatabase.DATABASE_NAME);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// This must run before buildActivity, because setup() runs onCreate, onStart and onResume,
		// and these may already read the database and preferences.
		if (dir != null) load(new File(dir), db, prefs);

		ActivityController<ListTop> controller = Robolectric.buildActivity(ListTop.class).setup();
		ListTop activity = controller.get();
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		// A PopupMenu supplies a Menu to inflate into without an action bar. onPrepareOptionsMenu
		// runs second so that visibility changes made there show in the listing.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		System.out.println("== Menu");
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Hidden items are skipped, and so are hidden submenu entries below, so the listing
			// holds only what a user could tap.
			if (!item.isVisible()) continue;
			System.out.println("  [" + item.getTitle() + "]");
			for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
				if (item.getSubMenu().getItem(j).isVisible()) System.out.println("      [" + item.getSubMenu().getItem(j).getTitle() + "]");
			}
		}
		// Only the most recent alert dialog is reported, and only if it is still showing after
		// setup.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog d = Shadows.shadowOf(dialog);
			System.out.println("== Dialog: " + d.getTitle() + "\n" + d.getMessage());
		}
		// This reports the first intent the activity started, such as a redirect made during
		// onCreate.
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		if (next != null) System.out.println("== Opens " + next.getComponent().getShortClassName());

		// Tearing down first means the copied files include whatever the activity wrote during
		// pause, stop and destroy.
		controller.pause().stop().destroy();
		if (dir != null) save(new File(dir), db, prefs);
	}

	/**
	 * The database file is replaced only when the folder holds a saved copy. Preferences are
	 * cleared and rebuilt from prefs.ser, so keys missing from the saved map disappear. Only int,
	 * long, float, boolean and String values are restored; any other value type, such as a string
	 * set, is not put back.
	 */
	private static void load(File dir, File db, SharedPreferences prefs) throws Exception {
		File savedDb = new File(dir, db.getName());
		if (savedDb.exists()) {
			// The app's databases directory may not exist yet in a fresh run, and Files.copy does
			// not create parent directories.
			db.getParentFile().mkdirs();
			Files.copy(savedDb.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File savedPrefs = new File(dir, "prefs.ser");
		if (!savedPrefs.exists()) return;
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(savedPrefs));
		Map<?, ?> values = (Map<?, ?>) in.readObject();
		in.close();
		// clear() on the same editor makes the commit remove every existing key before the puts
		// below are applied.
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (Map.Entry<?, ?> e : values.entrySet()) {
			String k = (String) e.getKey();
			Object v = e.getValue();
			if (v instanceof Integer) editor.putInt(k, (Integer) v);
			else if (v instanceof Long) editor.putLong(k, (Long) v);
			else if (v instanceof Float) editor.putFloat(k, (Float) v);
			else if (v instanceof Boolean) editor.putBoolean(k, (Boolean) v);
			else if (v instanceof String) editor.putString(k, (String) v);
		}
		// commit() writes synchronously, so the values are in place before the activity is
		// launched.
		editor.commit();
	}

	/**
	 * The database is copied only if the app created it. The preferences are wrapped in a HashMap,
	 * which is Serializable, and written to prefs.ser, replacing any earlier save.
	 */
	private static void save(File dir, File db, SharedPreferences prefs) throws Exception {
		dir.mkdirs();
		if (db.exists()) Files.copy(db.toPath(), new File(dir, db.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "prefs.ser")));
		out.writeObject(new HashMap<String, Object>(prefs.getAll()));
		out.close();
	}

	/**
	 * Invisible and gone views are skipped along with their whole subtree. AdapterView is tested
	 * before ViewGroup because it is also a ViewGroup. Each adapter row is built with getView and
	 * a null convertView, so every row is printed, not only the laid-out ones. Button extends
	 * TextView, so buttons come out bracketed, for example "[Save]", and empty texts print
	 * nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				StringBuilder row = new StringBuilder();
				collect(list.getAdapter().getView(i, null, list), row);
				System.out.println("- " + row.toString().trim());
			}
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) System.out.println((view instanceof android.widget.Button ? "[" + text + "]" : text));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}

	/**
	 * Appends each visible non-empty text in tree order, followed by two spaces; the caller trims
	 * the trailing spaces. Unlike print, a view that is both a TextView and a ViewGroup is
	 * appended and also descended into.
	 */
	private static void collect(View view, StringBuilder row) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) row.append(((TextView) view).getText()).append("  ");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), row);
		}
	}
}
