package com.britenex.orangediarydemo.data;

import android.app.Activity;
import android.content.Intent;

import com.britenex.orangediarydemo.ListImportFile2;
import com.britenex.orangediarydemo.ViewEntry;

/**
 * Entry points that start making entries: a quick create (ViewEntry with no entry yet, in the
 * mode given: 0 to 7 an attachment picker, 10 the editor, 11 the editor with a template) and the
 * import of a data file.
 */
public class EntryImporter {

	/**
	 * Opens ViewEntry to create an entry in the quick-create mode given. The time is used when
	 * positive, the label when not empty; the marker id is always passed (-1 = default icon).
	 */
	public static void start(Activity activity, int quickCreate, long time, String label, int markerId) {
		Intent i = new Intent(activity, ViewEntry.class);
		i.putExtra("mSelectedId", -1L);
		i.putExtra("mQuickCreate", quickCreate);
		if (time > 0)
			i.putExtra("mExtraTime", time);
		i.putExtra("mExtraMarkerid", markerId);
		if (label != null && label.length() > 0)
			i.putExtra("mSelectedLabel", label);
		activity.startActivity(i);
	}

	/** Opens the import of the records of the data folder's files (ListImportFile2). */
	public static void startImport(Activity activity, int mode) {
		Intent i = new Intent(activity, ListImportFile2.class);
		i.putExtra("mSelectedAbsolutePath", MyApp.dataDir);
		activity.startActivity(i);
	}

	/** Opens the preview and import of the records of one data file (ListImportFile2). */
	public static void importFile(Activity activity, String filePath, String dirPath, String fileName,
			long timeStamp) {
		Intent i = new Intent(activity, ListImportFile2.class);
		i.putExtra("mSelectedAbsolutePath", filePath);
		activity.startActivity(i);
	}
}
