/*
 * A stand-in for the Google spreadsheet client. It talks to no server: "the account's
 * spreadsheets" are read from the account's folder of the Google Docs stand-in (DocsUploader),
 * <app files>/google-docs/<user>/, where each sub-folder is a spreadsheet and each .csv file in it
 * a worksheet. Sign-in is DocsUploader's: any non-empty user and password are accepted.
 */
package com.britenex.orangediarydemo.mod.dataimport;

import android.content.Context;

import com.britenex.orangediarydemo.mod.googleapi.DocsUploader;
import com.britenex.share.mod.file.FileBrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GDocsSource {

	/** The path ListImportFile2 is given for the worksheet fetched last. */
	public static final String GDOCS_PATH = "gdocs:worksheet";
	/** The rows (CSV text) of the worksheet fetched last. */
	public static String entriesText;

	public List<File> spreadsheets = new ArrayList<File>();
	public List<File> worksheets = new ArrayList<File>();
	public String errorMessage;
	File account;

	public boolean authenticate(Context context, String user, String pass) {
		DocsUploader docs = new DocsUploader(context, user, pass);
		if (!docs.signIn()) {
			errorMessage = docs.errorMessage;
			return false;
		}
		account = docs.folder;
		return true;
	}

	public void loadSpreadsheets() {
		spreadsheets = list(account, true);
	}

	public void loadWorksheets(int sheetIndex) {
		worksheets = list(spreadsheets.get(sheetIndex), false);
	}

	/** Fetches the rows of the worksheet into entriesText. */
	public boolean loadEntries(int sheetIndex, int worksheetIndex) {
		File f = worksheets.get(worksheetIndex);
		entriesText = FileBrowser.readText(f.getAbsolutePath());
		return f.isFile();
	}

	private static List<File> list(File dir, boolean folders) {
		List<File> found = new ArrayList<File>();
		File[] all = dir == null ? null : dir.listFiles();
		if (all == null) return found;
		Arrays.sort(all);
		for (File f : all) {
			if (folders ? f.isDirectory() : f.isFile() && f.getName().toLowerCase().endsWith(".csv"))
				found.add(f);
		}
		return found;
	}
}
