/*
 * Runs PrefExport1 for each export target, 0 to 2, against one seeded entry. Every run starts a
 * background export, and ImportTest.await polls until its result appears: an XML file in
 * MyApp.exportDir, a started send intent with the file attached, or a file in a folder named after
 * the account under the app's files directory. ImportTest.press confirms a button on the latest
 * dialog.
 */
package com.britenex.orangediarydemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryStore;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.mod.file.FileBrowser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefExport1Test {

	/**
	 * The target extra picks the destination; a new activity is built for each target.
	 */
	PrefExport1 open(int target) {
		return Robolectric.buildActivity(PrefExport1.class,
				new Intent().putExtra("mExtraExportTarget", target)).setup().get();
	}

	@Test
	public void exportsToFileEmailAndGoogleDocs() throws Exception {
		DiaryDatabase db = new DiaryDatabase(RuntimeEnvironment.getApplication());
		// A fixed timestamp keeps the exported content independent of the clock.
		new EntryStore(RuntimeEnvironment.getApplication(), db).insert("Walk", "in the park", 1700000000000L, 3);

		PrefExport1 a = open(0); // file, format chosen: XML
		// bt_02 opens the format list that the next click chooses from.
		a.findViewById(R.id.bt_02).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		a.findViewById(R.id.inc202_bt_01).performClick();
		// The worker ends by setting exportName and dismissing the progress dialog; the file is
		// read only once both are true.
		ImportTest.await(() -> a.exportName != null && !a.progressDialog.isShowing());
		String xml = FileBrowser.readText(MyApp.exportDir + "/" + a.exportName);
		// Entries are nested under an entries element, with title and body in their own elements.
		assertTrue(a.exportName, xml.contains("<entries>\n<entry><odtitle>Walk</odtitle><odbody>in the park</odbody>"));

		PrefExport1 m = open(1); // e-mail to the default address
		// bt_03 asks for the address the mail is sent to.
		m.findViewById(R.id.bt_03).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dia_et_emailto)).setText("me@x.com");
		ImportTest.press(DialogInterface.BUTTON_POSITIVE);
		m.findViewById(R.id.inc202_bt_01).performClick();
		// The send is started from the worker thread, so peek polls without removing the intent
		// that get reads below.
		ImportTest.await(() -> shadowOf(m).peekNextStartedActivity() != null);
		Intent send = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("me@x.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The attached stream names the file this run produced.
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(m.exportName));

		PrefExport1 g = open(2); // Google Docs: asks for the account first
		// The first press only asks for the account; the second press, after it is saved, runs the
		// export.
		g.findViewById(R.id.inc202_bt_01).performClick();
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dia_et_userid)).setText("me@x.com");
		((EditText) d.findViewById(R.id.dia_et_password)).setText("pw");
		ImportTest.press(DialogInterface.BUTTON_POSITIVE);
		g.findViewById(R.id.inc202_bt_01).performClick();
		File docs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "google-docs/me@x.com");
		// Exactly one exported file is expected in the account's folder.
		ImportTest.await(() -> docs.list() != null && docs.list().length == 1);
		assertTrue(FileBrowser.readText(docs.listFiles()[0].getPath()).contains("<h3>Walk</h3>"));
	}
}
