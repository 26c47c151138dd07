/*
 * Tests AlarmPickr, which sets a reminder time relative to an entry's start, and
 * AlarmScheduler.setReminder, which opens it. insertEntry writes a NOTE row with a start time, a
 * reminder time and zint0 set to 1. The picker is launched with extras for the entry id, the
 * current reminder (-1 for none), the start time and an action code. Results are checked in the
 * stored row and in the shadow alarm manager.
 */
package com.britenex.orangediarydemo.mod.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.DiaryDatabase;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmPickrTest {
	static final long DAY = 86400000L;
	final Context context = RuntimeEnvironment.getApplication();
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

	long insertEntry(long created, long reminder) {
		DiaryDatabase db = new DiaryDatabase(context);
		ContentValues v = new ContentValues();
		v.put("title", "t");
		v.put("created", created);
		v.put("remindertime", reminder);
		v.put("zint0", 1);
		return db.getDatabase().insert(DiaryDatabase.NOTE, null, v);
	}

	/** A reminder 30 days before the start, as an alarm: stored, set, then deleted. */
	@Test
	public void setAndDeleteReminderFromScreen() {
		// The start lies 31 days ahead, so a reminder 30 days before it is still in the future and
		// gets scheduled.
		long event = System.currentTimeMillis() + 31 * DAY;
		long id = insertEntry(event, 0);
		Intent i = new Intent(context, AlarmPickr.class).putExtra("mExtraId", id)
				.putExtra("mExtraTime", -1L).putExtra("mExtraTime2", event).putExtra("mExtraAction", 1);
		AlarmPickr a = Robolectric.buildActivity(AlarmPickr.class, i).setup().get();

		a.findViewById(R.id.ll_01).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		a.findViewById(R.id.ll_04).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(event);
		day.add(Calendar.DAY_OF_MONTH, -30);
		// The date step calls DateSetListener.onDateSet directly with the day 30 days before the
		// start, without operating a picker view.
		new AlarmPickr.DateSetListener(a).onDateSet(null, day.get(Calendar.YEAR),
				day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// day keeps the start's time of day, so the expected reminder is the start instant minus
		// 30 calendar days. Because it precedes the start, the label ends in " before".
		long time = day.getTimeInMillis();
		assertTrue(((TextView) a.findViewById(R.id.tv_choice4)).getText().toString().endsWith(" before"));
		// Confirming stores remindertime and zint0, schedules the alarm at that instant, and
		// finishes the screen.
		a.findViewById(R.id.inc202_bt_01).performClick();

		Cursor c = new DiaryDatabase(context).fetchEntry(new String[] { "remindertime", "zint0" }, id);
		c.moveToFirst();
		assertEquals(time, c.getLong(0));
		assertEquals(1, c.getInt(1));
		assertEquals(time, alarms.getNextScheduledAlarm().getTriggerAtMs());
		assertTrue(a.isFinishing());

		// Reopened with the same intent, the second button removes the scheduled alarm, leaving
		// none.
		a = Robolectric.buildActivity(AlarmPickr.class, i).setup().get();
		a.findViewById(R.id.inc202_bt_02).performClick();
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void minutesBefore() {
		long event = System.currentTimeMillis() + DAY;
		Intent i = new Intent(context, AlarmPickr.class).putExtra("mExtraId", insertEntry(event, 0))
				.putExtra("mExtraTime2", event);
		AlarmPickr a = Robolectric.buildActivity(AlarmPickr.class, i).setup().get();
		a.findViewById(R.id.ll_04).performClick();
		// Item 5 of the offset list gives 60 minutes before the start, as reminderTime shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		assertEquals(event - 60 * 60000L, a.reminderTime);
		// formatTimeUntil splits a duration into hours and minutes: 5400000 ms is 90 min, shown as
		// 1 hour 30 min. The sign chooses "before" or "after", and 0 gives the start-time text.
		assertEquals("1 hour 30 min. before", AlarmPickr.formatTimeUntil(5400000L));
		assertEquals("1 hour 30 min. after", AlarmPickr.formatTimeUntil(-5400000L));
		assertEquals(" at start time", AlarmPickr.formatTimeUntil(0));
	}

	/** setReminder opens the picker with the entry's start time and no reminder yet. */
	@Test
	public void setReminderOpensPicker() {
		long id = insertEntry(12345L, 0);
		android.app.Activity host = Robolectric.setupActivity(android.app.Activity.class);
		// The host activity only records the started intent; the asserts read the start time from
		// mExtraTime2 and -1 from mExtraTime, meaning no reminder yet.
		new AlarmScheduler(host).setReminder(id, 12345L, 3);
		Intent i = shadowOf(host).getNextStartedActivity();
		assertEquals(AlarmPickr.class.getName(), i.getComponent().getClassName());
		assertEquals(12345L, i.getLongExtra("mExtraTime2", 0));
		assertEquals(-1L, i.getLongExtra("mExtraTime", 0));
		assertEquals(0, i.getIntExtra("mExtraAction", 9));
	}
}
