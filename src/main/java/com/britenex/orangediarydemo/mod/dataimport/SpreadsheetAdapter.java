/*
 * Lists files by their names for a plain single-line list; WorksheetAdapter reuses names for its
 * rows as well.
 */
package com.britenex.orangediarydemo.mod.dataimport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.widget.ArrayAdapter;

/** One row a spreadsheet of the account (GDocsSource.spreadsheets): its name. */
public class SpreadsheetAdapter extends ArrayAdapter<String> {

	public SpreadsheetAdapter(Context context, List<File> spreadsheets) {
		super(context, android.R.layout.simple_list_item_1, names(spreadsheets));
	}

	static List<String> names(List<File> files) {
		List<String> names = new ArrayList<String>();
		// Only a final lower-case .csv is dropped: sheet.csv shows as sheet, while sheet.CSV stays
		// whole.
		for (File f : files)
			names.add(f.getName().replaceAll("\\.csv$", ""));
		return names;
	}
}
