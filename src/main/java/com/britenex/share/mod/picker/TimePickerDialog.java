package com.britenex.share.mod.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

/**
 * A time picker in an AlertDialog. Its OK button hands the dialog and the picked time to the
 * caller's listener.
 */
public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/** Told the picked time, hourOfDay 0..23. */
	public interface OnTimeSetListener {
		void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute);
	}

	private final TimePicker picker;
	private final OnTimeSetListener listener;

	public TimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
		super(context);
		this.listener = listener;
		picker = new TimePicker(context);
		picker.setIs24HourView(is24HourView);
		setTime(hourOfDay, minute);
		setView(picker);
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
	}

	/** Shows the given time in the picker. */
	public void setTime(int hourOfDay, int minute) {
		picker.setCurrentHour(hourOfDay);
		picker.setCurrentMinute(minute);
	}

	public void onClick(DialogInterface dialog, int which) {
		picker.clearFocus();
		if (listener != null) listener.onTimeSet(this, picker.getCurrentHour(), picker.getCurrentMinute());
	}
}
