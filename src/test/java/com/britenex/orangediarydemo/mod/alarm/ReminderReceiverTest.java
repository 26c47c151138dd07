/*
 * Feeds intents straight to ReminderReceiver.onReceive and checks what it schedules or starts.
 * entry writes a NOTE row created now, with a reminder time and a zint0 type; the cases use 0 for
 * a notification and 1 for an alarm. A boot intent re-arms reminders from the database. Replaying
 * the alarm intent it schedules starts ReminderNotifService for type 0 or the AlarmAlert screen
 * for type 1.
 */
package com.britenex.orangediarydemo.mod.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.britenex.orangediarydemo.ViewEntry;
import com.britenex.orangediarydemo.data.DiaryDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
	final Context context = RuntimeEnvironment.getApplication();
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	/**
	 * One timestamp serves the whole case, so stored reminder times and expected trigger times
	 * match exactly.
	 */
	final long now = System.currentTimeMillis();

	long entry(String title, long reminder, int type) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("body", "b");
		v.put("created", now);
		v.put("remindertime", reminder);
		v.put("zint0", type);
		return new DiaryDatabase(context).getDatabase().insert(DiaryDatabase.NOTE, null, v);
	}

	void send(Intent i) {
		new ReminderReceiver().onReceive(context, i);
	}

	/** A notification reminder fires: the service posts a notification that opens the entry. */
	@Test
	public void notificationReminderOpensEntry() {
		long id = entry("Dentist", now + 3600000L, 0);
		// Boot scheduling yields the exact PendingIntent the receiver builds, and that intent is
		// then delivered back to the receiver as if the alarm fired.
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		send(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ReminderNotifService.class.getName(), service.getComponent().getClassName());
		// The service is created and run by hand, since the shadow application only records the
		// start request.
		Robolectric.buildService(ReminderNotifService.class, service).create().startCommand(0, 1);
		Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification((int) id);
		assertEquals("Dentist", n.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ViewEntry.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getLongExtra("mSelectedId", 0));
	}

	/** An alarm reminder opens the alarm screen; one for a deleted entry does nothing. */
	@Test
	public void alarmReminderOpensAlarmScreen() {
		long id = entry("Call", 0, 1);
		send(new Intent("com.britenex.orangediarydemo.ACTION_ALARM").putExtra("mExtraId", id).putExtra("mExtraType", 1));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlarmAlert.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getLongExtra("mExtraId", 0));
		// id + 9 names no row, so the receiver starts no activity.
		send(new Intent("com.britenex.orangediarydemo.ACTION_ALARM").putExtra("mExtraId", id + 9).putExtra("mExtraType", 1));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** After a reboot only reminders still ahead are set, each with its own type. */
	@Test
	public void bootRearmsOnlyFutureReminders() {
		// A past reminder and a zero reminder are both skipped; only the future one, two hours
		// ahead, is scheduled with its own id and type.
		entry("past", now - 60000L, 0);
		entry("none", 0, 0);
		long id = entry("future", now + 7200000L, 1);
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ScheduledAlarm a = alarms.getNextScheduledAlarm();
		assertEquals(now + 7200000L, a.getTriggerAtMs());
		Intent i = shadowOf(a.operation).getSavedIntent();
		assertEquals(id, i.getLongExtra("mExtraId", 0));
		assertEquals(1, i.getIntExtra("mExtraType", -1));
	}
}
