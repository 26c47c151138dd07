/*
 * Drives the AlarmAlert screen under Robolectric. open inserts a row straight into the NOTE table
 * and starts the activity with its id, and ringing reads the shadow media player to tell whether
 * the alarm sound is looping and started. The cases check the text and ringtone shown, the Snooze
 * and View buttons, the reaction to an incoming call, and how the ringer mode and the silent-mode
 * setting choose between sound, vibration and quiet. Each call to open replaces controller, so a
 * later destroy acts on the latest screen only.
 */
package com.britenex.orangediarydemo.mod.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.ViewEntry;
import com.britenex.orangediarydemo.data.DiaryDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmAlertTest {
	final Context context = RuntimeEnvironment.getApplication();
	final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	ActivityController<AlarmAlert> controller;

	@Before
	public void sounds() {
		// Gives every data source a 60000 ms duration, so the shadow player accepts whatever
		// source the screen sets and can reach STARTED.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	AlarmAlert open() {
		ContentValues v = new ContentValues();
		v.put("title", "Dentist");
		v.put("body", "at 3");
		// The row needs only a title and a body; the screen joins them with a blank line, as the
		// first assert shows.
		long id = new DiaryDatabase(context).getDatabase().insert(DiaryDatabase.NOTE, null, v);
		Intent i = new Intent(context, AlarmAlert.class).putExtra("mExtraId", id);
		controller = Robolectric.buildActivity(AlarmAlert.class, i).setup();
		return controller.get();
	}

	boolean ringing(AlarmAlert a) {
		return a.alarmPlayer != null && a.alarmPlayer.isLooping()
				&& shadowOf(a.alarmPlayer).getState() == ShadowMediaPlayer.State.STARTED;
	}

	/** The alarm rings for the entry; Snooze sets it again as an alarm and closes; View opens it. */
	@Test
	public void ringsThenSnoozesOrViews() {
		AlarmAlert a = open();
		assertEquals("Dentist\n\nat 3", ((TextView) a.findViewById(R.id.tv_text)).getText().toString());
		assertTrue(ringing(a));
		assertEquals(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				shadowOf(a.alarmPlayer).getDataSource());
		// Taken before the click, so the snooze trigger time can be compared within a 1000 ms
		// tolerance.
		long now = System.currentTimeMillis();
		a.findViewById(R.id.inc202_bt_01).performClick();
		assertTrue(a.isFinishing());
		ScheduledAlarm s = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(now + AlarmScheduler.snoozeIntervals[1], s.getTriggerAtMs(), 1000);
		// The snoozed PendingIntent carries type 1, which ReminderReceiver treats as an alarm, so
		// the entry rings again instead of notifying.
		assertEquals(1, shadowOf(s.operation).getSavedIntent().getIntExtra("mExtraType", -1));

		a = open();
		a.findViewById(R.id.inc202_bt_02).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewEntry.class.getName(), i.getComponent().getClassName());
		// The entry id passes from mExtraId into ViewEntry's mSelectedId.
		assertEquals(a.getIntent().getLongExtra("mExtraId", 0), i.getLongExtra("mSelectedId", 0));
		assertTrue(a.isFinishing());
	}

	/** A call ringing stops the alarm sound; the screen stays. A closed screen stops listening for calls. */
	@Test
	public void phoneCallStopsAlarm() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		AlarmAlert a = open();
		assertTrue(ringing(a));
		// Changing the call state reaches the screen's phone listener: the player is released
		// (null) but the screen does not finish.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertNull(a.alarmPlayer);
		assertFalse(a.isFinishing());
		controller.destroy();
		// After destroy the listener is unregistered, so the telephony shadow holds no event
		// flags.
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
	}

	/** Vibrate mode vibrates; silent mode is quiet unless the setting rings in silent mode. */
	@Test
	public void outputFollowsRingerModeAndSetting() {
		Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		AlarmAlert a = open();
		assertNull(a.alarmPlayer);
		assertTrue(shadowOf(vib).isVibrating());
		// Repeat index 2 makes the vibration pattern loop from its third element instead of
		// playing once.
		assertEquals(2, shadowOf(vib).getRepeat());

		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// The previous screen and its vibration are stopped, so the silent-mode check starts from
		// a quiet state.
		a.finish();
		vib.cancel();
		a = open();
		assertNull(a.alarmPlayer);
		assertFalse(shadowOf(vib).isVibrating());

		// The ringer mode is still silent here, yet the sound plays because alarm_in_silent_mode
		// is on.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("alarm_in_silent_mode", true).commit();
		assertTrue(ringing(open()));
	}
}
