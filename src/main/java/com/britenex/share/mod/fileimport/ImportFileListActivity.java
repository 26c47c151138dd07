/*
 * onCreate calls setDir() first, so a subclass fills storageDir and backupDir before the browser
 * and views use them. The list is rebuilt in onResume, so files written while away appear on
 * return. A tap stores the file's folder, name and modification time in the protected fields
 * before importLite runs, so the subclass can read them there.
 */
package com.britenex.share.mod.fileimport;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.orangediarydemo.R;
import com.britenex.share.mod.file.FileBrowser;
import com.britenex.share.mod.file.FileListAdapter;

import java.io.File;

/**
 * Lists the data files (.csv) of storageDir. A tapped file is handed to importLite(path) with
 * dirPath, fileName and timeStamp (its last-modified time) set; the button calls importNow().
 * A subclass sets storageDir and backupDir in setDir().
 */
public abstract class ImportFileListActivity extends Activity {

	protected String storageDir;
	protected String backupDir;
	protected String dirPath;
	protected String fileName;
	protected long timeStamp;

	FileBrowser fileBrowser;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shr_list_file_import);
		setDir();
		// Extensions need a space on each side, because matches looks for " ext " in the filter.
		fileBrowser = new FileBrowser(this, storageDir, " csv ");
		listView = (ListView) findViewById(R.id.lv_01);
		listView.setEmptyView(findViewById(R.id.tv_empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the list with folders removed, which is the list the
				// adapter shows.
				File f = fileBrowser.files.get(position);
				dirPath = f.getParent();
				fileName = f.getName();
				timeStamp = f.lastModified();
				importLite(f.getAbsolutePath());
			}
		});
		findViewById(R.id.bt_import).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				importNow();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.tv_dir)).setText(storageDir);
		fileBrowser.load(storageDir);
		// Removing from the back keeps the indexes still to visit valid; afterwards only .csv
		// files remain, so row positions match files indexes.
		for (int i = fileBrowser.files.size() - 1; i >= 0; i--) {
			if (fileBrowser.isDirectory(i)) fileBrowser.files.remove(i);
		}
		listView.setAdapter(new FileListAdapter(this, fileBrowser.files));
	}

	public abstract void setDir();

	public abstract void importNow();

	public abstract void importLite(String filePath);
}
