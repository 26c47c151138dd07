package com.britenex.orangediarydemo.mod.dataimport;

import java.io.File;
import java.util.List;

import android.content.Context;
import android.widget.ArrayAdapter;

/** One row a worksheet of the chosen spreadsheet (GDocsSource.worksheets): its name. */
public class WorksheetAdapter extends ArrayAdapter<String> {

	public WorksheetAdapter(Context context, List<File> worksheets) {
		super(context, android.R.layout.simple_list_item_1, SpreadsheetAdapter.names(worksheets));
	}
}
