/*
 * Turns import records into one text line each for a plain single-line list; a null record list
 * gives no rows.
 */
package com.britenex.orangediarydemo.mod.dataimport;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.widget.ArrayAdapter;

/** One row a record to import: its date and title. */
public class EntryAdapter extends ArrayAdapter<String> {

	public EntryAdapter(Context context, List<ImportEntry> entries) {
		super(context, android.R.layout.simple_list_item_1, rows(entries));
	}

	static List<String> rows(List<ImportEntry> entries) {
		List<String> rows = new ArrayList<String>();
		if (entries != null) {
			// An empty createdDate shows the title alone; otherwise two spaces join the date and
			// the title.
			for (ImportEntry e : entries)
				rows.add(e.createdDate.length() > 0 ? e.createdDate + "  " + e.title : e.title);
		}
		return rows;
	}
}
