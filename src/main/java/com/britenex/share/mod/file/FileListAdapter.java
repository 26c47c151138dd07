/*
 * Makes one plain text row per file; a null list gives an empty adapter. The names are copied
 * once, so later changes to the list don't show.
 */
package com.britenex.share.mod.file;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** One row a file: its name, with "/" after a folder. */
public class FileListAdapter extends ArrayAdapter<String> {

	public FileListAdapter(Context context, List<File> files) {
		super(context, android.R.layout.simple_list_item_1, names(files));
	}

	static List<String> names(List<File> files) {
		List<String> names = new ArrayList<String>();
		if (files != null) {
			for (File f : files) names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		}
		return names;
	}
}
