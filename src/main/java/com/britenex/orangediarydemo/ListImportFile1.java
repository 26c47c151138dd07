/*
 * Connects the shared import-file list screen to this app: storage and backup both use
 * MyApp.dataDir, and imports go to EntryImporter.
 */
package com.britenex.orangediarydemo;

import com.britenex.orangediarydemo.data.EntryImporter;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.mod.fileimport.ImportFileListActivity;

public class ListImportFile1 extends ImportFileListActivity {

	@Override
	public void setDir() {
		storageDir = MyApp.dataDir;
		backupDir = MyApp.dataDir;
	}

	@Override
	public void importNow() {
		EntryImporter.startImport(this, 7);
	}

	@Override
	public void importLite(final String filePath) {
		EntryImporter.importFile(this, filePath, dirPath, fileName, timeStamp);
	}
}
