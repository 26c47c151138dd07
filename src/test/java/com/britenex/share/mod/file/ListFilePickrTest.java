/*
 * Checks through Robolectric that ListFilePickr lets the user open a folder and pick a file in it,
 * and that it then returns the file's absolute path as its result.
 */
package com.britenex.share.mod.file;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ListFilePickrTest {
	@Test
	public void pickAFileInAFolder() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "docs");
		// The folder and file are made before the activity is built, so its first listing already
		// holds them, with the docs folder expected at row 0.
		dir.mkdirs();
		File file = new File(dir, "note.pdf");
		file.createNewFile();
		ListFilePickr activity = Robolectric.buildActivity(ListFilePickr.class).setup().get();
		ListView list = (ListView) activity.findViewById(com.britenex.orangediarydemo.R.id.lv_01);

		list.performItemClick(null, 0, 0); // the folder "docs/"
		// Once the folder is open, the adapter's rows are plain file names, not paths.
		assertEquals("note.pdf", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The picked path comes back in the extra named mExtrageneralFile.
		assertEquals(file.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("mExtrageneralFile"));
	}
}
