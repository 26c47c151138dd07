package com.britenex.share.mod.week;

import android.content.Context;

import java.util.Calendar;

/**
 * The first day of the week, from the device's locale.
 */
public class WeekStartHelper {

	/** 0 = Sunday, 1 = Monday ... 6 = Saturday. */
	public static int getWeekStart(Context context) {
		return Calendar.getInstance().getFirstDayOfWeek() - Calendar.SUNDAY;
	}
}
