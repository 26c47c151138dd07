package com.britenex.orangediarydemo.mod.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.DiaryDatabase;

/**
 * Reminders of entries: opens AlarmPickr for one entry, and posts status-bar notifications.
 */
public class AlarmScheduler {

	/** Snooze lengths in ms, indexed by the pref "alarm_snooze_interval" ("0".."3"). */
	public static final long[] snoozeIntervals = { 5 * 60000L, 10 * 60000L, 15 * 60000L,
			30 * 60000L };

	/** Reminder type names: 0 notification, 1 full-screen alarm. */
	public String[] typeNames;

	private final Context context;

	public AlarmScheduler(Context context) {
		this.context = context;
		typeNames = context.getResources().getStringArray(R.array.shr_m_alarm_reminder_type);
	}

	/**
	 * Opens AlarmPickr for the entry. The entry's stored reminder, type and start time are read
	 * from the database; time and type are kept only when the entry row is missing.
	 */
	public void setReminder(long entryId, long time, int type) {
		long created = -1;
		DiaryDatabase db = new DiaryDatabase(context);
		db.open();
		Cursor c = db.fetchEntry(new String[] { "created", "remindertime", "zint0" }, entryId);
		if (c.moveToFirst()) {
			created = c.getLong(0);
			time = c.getLong(1);
			type = c.getInt(2);
		}
		c.close();
		db.close();

		Intent i = new Intent(context, AlarmPickr.class);
		i.putExtra("mExtraId", entryId);
		i.putExtra("mExtraTime", time > 0 ? time : -1L);
		i.putExtra("mExtraTime2", created);
		i.putExtra("mExtraType", type);
		i.putExtra("mExtraAction", time > 0 ? 1 : 0);
		context.startActivity(i);
	}

	public void showNotification(int id, Intent tap, String ticker, String title, String text) {
		showNotification(id, id, tap, R.drawable.orangediaryproa_icon_main, ticker, title, text);
	}

	public void showNotification(int notifId, int requestCode, Intent tap, int iconRes,
			String ticker, String title, String text) {
		tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, requestCode, tap,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification.Builder(context).setSmallIcon(iconRes)
				.setTicker(ticker).setContentTitle(title).setContentText(text)
				.setContentIntent(pi).setAutoCancel(true).setWhen(System.currentTimeMillis())
				.build();
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notifId, n);
	}
}
