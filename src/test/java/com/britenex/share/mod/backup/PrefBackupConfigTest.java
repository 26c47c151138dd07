/*
 * Robolectric test for the backup schedule screen: the intent extras set the backup action, saving
 * stores the enabled flag, interval and hour in the default preferences, and a repeating alarm is
 * set that starts the backup service. The alarm's interval and its saved intent are read back from
 * the shadow AlarmManager.
 */
package com.britenex.share.mod.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.britenex.orangediarydemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PrefBackupConfigTest {
	@Test
	public void saveStoresTheScheduleAndSetsTheAlarm() {
		// The screen takes the backup folder, the action its alarm fires and whether photos are
		// included from these extras.
		Intent i = new Intent().putExtra("mExtraBaseDir", "/sdcard/diary")
				.putExtra("mExtraActionBackup", "com.britenex.orangediarydemo.ACTION_BACKUP")
				.putExtra("mExtraIncludePhoto", true);
		PrefBackupConfig activity = Robolectric.buildActivity(PrefBackupConfig.class, i).setup().get();
		// Clicking the checkbox turns automatic backup on before the days and hour are entered.
		activity.findViewById(R.id.cb_enabled).performClick();
		((EditText) activity.findViewById(R.id.et_days)).setText("2");
		((EditText) activity.findViewById(R.id.et_hour)).setText("4");
		activity.findViewById(R.id.bt_save).performClick();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertTrue(prefs.getBoolean("key_backup_auto", false));
		assertEquals(2, prefs.getInt("key_backup_auto_days", 0));
		assertEquals(4, prefs.getInt("key_backup_auto_hour", 0));

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// Interval is days times one day: 2 × 86,400,000 = 172,800,000 ms.
		assertEquals(2 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Intent sent = shadowOf(alarm.operation).getSavedIntent();
		// The fired intent carries the action passed in, limited to this app's package.
		assertEquals("com.britenex.orangediarydemo.ACTION_BACKUP", sent.getAction());
		assertEquals(activity.getPackageName(), sent.getPackage());
		// The alarm's pending intent starts a service rather than an activity or broadcast.
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
	}
}
