/*
 * Tests for the MyPref settings screen, which start() builds fresh in each test. Most entries
 * carry an intent whose target class is checked by name. Other entries act through click
 * listeners, which click() calls directly before returning the newest AlertDialog. The remaining
 * tests check that choices land in the default SharedPreferences, and that the currency symbol
 * reaches the static MyApp.currencySymbol that the expense lists read without a restart.
 */
package com.britenex.orangediarydemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.IconStore;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.expn.EntryExporter;
import com.britenex.orangediarydemo.mod.expn.ListExpnHeader;
import com.britenex.orangediarydemo.mod.expn.ListExpnHeaderTest;

import java.util.Currency;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyPrefTest {
	/**
	 * This is the same default store the activity writes to, so asserts can read its results
	 * directly.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	MyPref p;

	MyPref start() {
		return p = Robolectric.buildActivity(MyPref.class).setup().get();
	}

	/**
	 * The preference must have a click listener; entries that only hold an intent are checked
	 * through getIntent instead.
	 */
	AlertDialog click(String key) {
		Preference x = p.getPreferenceScreen().findPreference(key);
		x.getOnPreferenceClickListener().onPreferenceClick(x);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void everyEntryOpensItsScreenOrDialog() {
		start();
		String[] keys = { "prf_showhide_shortcut_order1", "default_theme2", "prf_thumbnail_choice",
				"marker_selected", "pref_main_display_period", "export_auto", "import_file", "import_csv_file",
				"prf_import_gdocs", "prf_export_sdcard", "prf_export_email", "prf_export_gdocs", "trash",
				"pref_template", "prf_passcode_set", "prf_backup_restore", "prf_backup_restore_dropbox",
				"prf_auto_backup", "backup_log" };
		// Parallel to keys; the match uses endsWith on the full class name, and the repeated names
		// are entries that open one shared activity.
		String[] screens = { "PrefShortcut", "PrefTheme2", "PrefThumbnail", "PrefMarker", "PrefFilter",
				"PrefAutoExport", "PrefImportFile", "ListImportFile1", "ListImportGDocs1", "PrefExport1",
				"PrefExport1", "PrefExport1", "PrefTrashTemp", "PrefTrashTemp", "ViewPasscode",
				"PrefBackupLocal", "PrefBackupDrbx", "PrefBackupConfig", "PrefBackupLog" };
		for (int n = 0; n < keys.length; n++) {
			String c = p.getPreferenceScreen().findPreference(keys[n]).getIntent().getComponent().getClassName();
			assertTrue(keys[n], c.endsWith("." + screens[n]));
		}
		// The passcode entry opens ViewPasscode in mode 1, the mode ListTopTest uses to set a
		// passcode.
		assertEquals(1, p.getPreferenceScreen().findPreference("prf_passcode_set").getIntent().getIntExtra("mExtraMode", 0));
		String[] clicked = { "about", "prf_rate", "prf_help", "prf_more_apps" };
		screens = new String[] { ".PrefAbout2", ".PrefUpgrade2", ".PrefHelp1", ".PrefMoreApps" };
		for (int n = 0; n < clicked.length; n++) {
			click(clicked[n]);
			assertEquals(screens[n], shadowOf(p).getNextStartedActivity().getComponent().getShortClassName());
		}
		// the demo header and notice
		assertEquals(R.layout.pref_header_demo, p.getPreferenceScreen().findPreference("header").getLayoutResource());
		assertEquals(p.getString(R.string.pref_data_transfer_demo), shadowOf(click("prf_data_transfer_demo")).getTitle());
	}

	@Test
	public void formatIconAndCalendarTagChoicesAreStored() {
		// A label on entry id 1 gives the calendar filter dialog one choice, "work", at item 0.
		new DiaryDatabase(RuntimeEnvironment.getApplication()).addLabelToEntry(1, "work");
		start();
		AlertDialog d = click("prf_format_date_time");
		// List item 5 sets the date format, and the checkbox in the dialog's custom view sets time
		// format 1; the getInt defaults 7 and 0 differ from what is expected.
		shadowOf(d).clickOnItem(5);
		((CheckBox) shadowOf(d).getView()).performClick();
		assertEquals(5, prefs.getInt("format_date1", 7));
		assertEquals(1, prefs.getInt("format_time1", 0));

		d = click("default_groupid");
		// Position 2 of the icon list stores the third available icon.
		shadowOf(ListLabelTest.list(d.getWindow().getDecorView())).performItemClick(2);
		assertEquals(new IconStore(p).availableIcons.get(2).intValue(), prefs.getInt("default_groupid", 81));

		shadowOf(click("prf_calendar_filter")).clickOnItem(0);
		assertEquals("work", prefs.getString("key_calendar_filter_tag", ""));
	}

	@Test
	public void resetRestartPromptAndCurrency() {
		// Values that differ from the defaults are seeded first, so the reset below has something
		// to undo; start() copies the currency into MyApp.currencySymbol.
		prefs.edit().putInt("format_date1", 3).putInt("main_display_type", 0).putString("format_currency1", "EUR").commit();
		start();
		assertEquals("EUR", MyApp.currencySymbol);
		// The reset entry puts the defaults back: date format 7 and display type 1.
		click("prf_export_default_value");
		assertEquals(7, prefs.getInt("format_date1", 0));
		assertEquals(1, prefs.getInt("main_display_type", 0));
		// After a reset, leaving with back asks for a restart; confirming it finishes MyPref and
		// starts ListTop.
		p.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.share_restart), shadowOf(d).getTitle());
		ListTopTest.press(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(p.isFinishing());
		assertEquals(".ListTop", shadowOf(p).getNextStartedActivity().getComponent().getShortClassName());
	}

	/** A currency symbol changed here reaches the expense lists at once; an empty one is the locale's. */
	@Test
	public void changedCurrencyShowsInExpenseLists() {
		EntryExporter ex = new EntryExporter(RuntimeEnvironment.getApplication(), new DiaryDatabase(RuntimeEnvironment.getApplication()));
		// Amounts are in hundredths: the 250 stored here shows as 2.50, next to the item count of
		// 1.
		ex.insertItem(ex.insertList("Trip"), "Taxi", 250, 0);
		start();
		EditTextPreference symbol = (EditTextPreference) p.getPreferenceScreen().findPreference("format_currency1");
		// Setting the preference text alone updates the symbol, because the expense list built
		// next already shows EUR.
		symbol.setText("EUR");
		ListExpnHeader lists = Robolectric.buildActivity(ListExpnHeader.class).setup().get();
		assertEquals("Trip EUR 2.50 / 1|", ListExpnHeaderTest.shown((ListView) lists.findViewById(R.id.lv_01), R.id.tv_title));
		// An empty symbol falls back to the symbol of the default locale's currency.
		symbol.setText("");
		assertEquals(Currency.getInstance(Locale.getDefault()).getSymbol(), MyApp.currencySymbol);
	}
}
