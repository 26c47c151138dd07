/*
 * Checks that the app's DatePickerDialog and TimePickerDialog, once shown, set to a new value and
 * confirmed, call their listener with the dialog itself and the chosen values.
 */
package com.britenex.share.mod.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PickerDialogTest {

	/**
	 * The listeners fill these two fields, so the test can see which dialog called back and with
	 * what.
	 */
	Object dialog;
	String got;

	@Test
	public void pickersHandBackWhatWasPicked() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();

		DatePickerDialog d = new DatePickerDialog(a, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePickerDialog dp, int y, int m, int day) { dialog = dp; got = y + "/" + m + "/" + day; }
		}, 1999, 2, 28);
		d.show();
		// This replaces the initial date 1999, 2, 28 that was given to the constructor.
		d.setDate(2020, 4, 17);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper, so a callback delivered through it has arrived
		// before the asserts.
		ShadowLooper.idleMainLooper();
		assertSame(d, dialog);
		// The listener gets the values exactly as they were passed to setDate.
		assertEquals("2020/4/17", got);

		TimePickerDialog t = new TimePickerDialog(a, new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePickerDialog tp, int h, int min) { dialog = tp; got = h + ":" + min; }
		}, 11, 59, true);
		t.show();
		t.setTime(21, 7);
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertSame(t, dialog);
		// The listener builds h + ":" + min from ints, so minute 7 shows as "7", with no padding.
		assertEquals("21:7", got);
	}
}
