package com.britenex.share.mod.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

/**
 * A date picker in an AlertDialog. Its OK button hands the dialog and the picked date to the
 * caller's listener.
 */
public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/** Told the picked date; monthOfYear counts from 0. */
	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
	}

	private final DatePicker picker;
	private final OnDateSetListener listener;

	public DatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		super(context);
		this.listener = listener;
		picker = new DatePicker(context);
		picker.init(year, monthOfYear, dayOfMonth, null);
		setView(picker);
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
	}

	/** Shows the given date in the picker. */
	public void setDate(int year, int monthOfYear, int dayOfMonth) {
		picker.updateDate(year, monthOfYear, dayOfMonth);
	}

	public void onClick(DialogInterface dialog, int which) {
		picker.clearFocus();
		if (listener != null) listener.onDateSet(this, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
	}
}
