package com.britenex.share.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time text in the user's date format type (pref format_date1, default 7) and time
 * format type (pref format_time1: 1 = 24-hour, otherwise 12-hour).
 */
public class DateUtils2 {

	/** Date patterns by date format type. */
	private static final String[] DATE_PATTERNS = {
		"MM/dd/yyyy", "dd/MM/yyyy", "yyyy/MM/dd",
		"MM-dd-yyyy", "dd-MM-yyyy", "yyyy-MM-dd",
		"dd.MM.yyyy", "MMM d, yyyy", "d MMM yyyy", "yyyy MMM d",
	};

	/** Shorter forms of the same patterns, with a two-digit year. */
	private static final String[] SHORT_DATE_PATTERNS = {
		"MM/dd/yy", "dd/MM/yy", "yy/MM/dd",
		"MM-dd-yy", "dd-MM-yy", "yy-MM-dd",
		"dd.MM.yy", "MMM d, yy", "d MMM yy", "yy MMM d",
	};

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/** The date in the given date format type. */
	public static String formatDate(int dateFormat, long time) {
		return format(DATE_PATTERNS[dateFormat], time);
	}

	/** The date in the short form of the given date format type. */
	public static String formatShortDate(int dateFormat, long time) {
		return format(SHORT_DATE_PATTERNS[dateFormat], time);
	}

	/** The date in the system's short date format. */
	public static String formatDate(Context context, long time) {
		return android.text.format.DateFormat.getDateFormat(context).format(new Date(time));
	}

	/** The date in the system's long date format. */
	public static String formatLongDate(Context context, long time) {
		return android.text.format.DateFormat.getLongDateFormat(context).format(new Date(time));
	}

	/** The time with a SimpleDateFormat pattern, e.g. "EE" for the short weekday. */
	public static String formatWithPattern(Context context, String pattern, long time) {
		return format(pattern, time);
	}

	/**
	 * The time of day: "HH:mm" when timeFormat is 1 (24-hour), otherwise pattern12h followed by
	 * AM/PM, e.g. "2:05 PM" for "h:mm".
	 */
	public static String formatTime(int timeFormat, long time, String pattern12h) {
		return format(timeFormat == 1 ? "HH:mm" : pattern12h + " a", time);
	}

	/** formatTime with the 12-hour pattern "h:mm". */
	public static String formatTime(int timeFormat, long time) {
		return formatTime(timeFormat, time, "h:mm");
	}

	/** Date, weekday and time joined as "date weekday, time"; each part only when asked for. */
	public static String formatDateTime(Context context, long time, int dateFormat, int timeFormat,
			String weekdayPattern, String timePattern, boolean showDate, boolean showWeekday,
			boolean showTime) {
		StringBuilder sb = new StringBuilder();
		if (showDate) sb.append(formatDate(dateFormat, time));
		if (showWeekday) sb.append(sb.length() > 0 ? " " : "").append(format(weekdayPattern, time));
		if (showTime) sb.append(sb.length() > 0 ? ", " : "").append(formatTime(timeFormat, time, timePattern));
		return sb.toString();
	}

	/** Midnight at the start of the day holding time. */
	public static long startOfDay(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The time for a new entry on the day holding day: that date at the current time of day. */
	public static long toEntryTime(long day) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day);
		c.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
		c.set(Calendar.SECOND, now.get(Calendar.SECOND));
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
