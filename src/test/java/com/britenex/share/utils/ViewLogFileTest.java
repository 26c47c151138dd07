/*
 * Checks that ViewLogFile shows the title and the full text of the log named in its intent, and
 * that PrefBackupLog shows the same file when its path comes under another extra.
 */
package com.britenex.share.utils;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.britenex.orangediarydemo.R;
import com.britenex.share.mod.backup.PrefBackupLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class ViewLogFileTest {
	@Test
	public void showsTheLogAndTheBackupLog() throws Exception {
		// The log is written before either activity is built, because each one reads it during
		// setup.
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "job.log");
		FileWriter w = new FileWriter(log);
		w.write("10:00 upload started\n10:01 done\n");
		w.close();

		Intent i = new Intent().putExtra("mExtraLogFile", log.getPath()).putExtra("mExtraLogTitle", "Upload log");
		ViewLogFile view = Robolectric.buildActivity(ViewLogFile.class, i).setup().get();
		assertEquals("Upload log", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
		// The text must match exactly, trailing newline included.
		assertEquals("10:00 upload started\n10:01 done\n", ((TextView) view.findViewById(R.id.tv_log)).getText().toString());

		// This is a new intent, because PrefBackupLog reads its path from
		// mExtraBackupLogAbsolutePath.
		i = new Intent().putExtra("mExtraBackupLogAbsolutePath", log.getPath());
		// The variable view is of type ViewLogFile, so PrefBackupLog has to extend ViewLogFile for
		// this assignment to compile.
		view = Robolectric.buildActivity(PrefBackupLog.class, i).setup().get();
		assertEquals("10:00 upload started\n10:01 done\n", ((TextView) view.findViewById(R.id.tv_log)).getText().toString());
	}
}
