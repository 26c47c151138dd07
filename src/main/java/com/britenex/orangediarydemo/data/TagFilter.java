package com.britenex.orangediarydemo.data;

import java.util.Arrays;
import java.util.List;

import android.database.Cursor;

/**
 * A tag selection over the label list: every label name and whether it is ticked. The arrays are
 * handed to setMultiChoiceItems and changed in place. Stored as the comma-joined ticked names.
 */
public class TagFilter {

	public static final String SEPARATOR = ",";

	public String[] names = new String[0];
	public boolean[] checked = new boolean[0];

	public TagFilter() {
	}

	/** Reads the names from a label cursor (its name column); nothing is ticked. */
	public void loadFromCursor(Cursor cursor, int idCol, int nameCol) {
		int count = cursor.getCount();
		names = new String[count];
		checked = new boolean[count];
		for (int i = 0; i < count; i++) {
			cursor.moveToPosition(i);
			names[i] = cursor.getString(nameCol);
		}
	}

	public String[] getNames() {
		return names;
	}

	public boolean[] getChecked() {
		return checked;
	}

	/** Ticks exactly the names in the list. */
	public void setSelected(List tags) {
		for (int i = 0; i < names.length; i++)
			checked[i] = tags != null && tags.contains(names[i]);
	}

	/** Ticks exactly the names in a stored selection. */
	public void setSelection(String selection) {
		setSelected(selection == null || selection.length() == 0 ? null
				: Arrays.asList(selection.split(SEPARATOR)));
	}

	/** The ticked names, comma-joined. */
	public String getSelection() {
		return join(SEPARATOR);
	}

	/** The ticked names for display. */
	public String getSummary() {
		return join(", ");
	}

	public void setChecked(int index, boolean isChecked) {
		checked[index] = isChecked;
	}

	private String join(String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (checked[i]) {
				if (sb.length() > 0)
					sb.append(separator);
				sb.append(names[i]);
			}
		}
		return sb.toString();
	}
}
