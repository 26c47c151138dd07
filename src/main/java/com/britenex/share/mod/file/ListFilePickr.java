/*
 * Starts at the external storage root and keeps currentDir as the folder shown. showDir reloads
 * the FileBrowser without a filter and sets a new adapter each time. A tapped folder is opened and
 * a tapped file ends the activity with its path. onBackPressed climbs through getParent until
 * currentDir equals rootDir.
 */
package com.britenex.share.mod.file;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.orangediarydemo.R;

import java.io.File;

/**
 * Browses the folders of the storage and picks any file: returns RESULT_OK with its
 * absolute path in the extra "mExtrageneralFile". Back goes up a folder until the top.
 */
public class ListFilePickr extends Activity {

	String rootDir;
	String currentDir;
	FileBrowser fileBrowser;
	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shr_list_file_pickr);
		rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		currentDir = rootDir;
		fileBrowser = new FileBrowser(this, null);
		listView = (ListView) findViewById(R.id.lv_01);
		listView.setEmptyView(findViewById(R.id.tv_empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (fileBrowser.isDirectory(position)) {
					showDir(fileBrowser.getPath(position));
				} else {
					Intent data = new Intent();
					data.putExtra("mExtrageneralFile", fileBrowser.getPath(position));
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		showDir(currentDir);
	}

	void showDir(String dir) {
		currentDir = dir;
		((TextView) findViewById(R.id.tv_dir)).setText(dir);
		fileBrowser.load(dir);
		// Row positions match fileBrowser.files indexes because both come from this same load, and
		// the click listener relies on that.
		listView.setAdapter(new FileListAdapter(this, fileBrowser.files));
	}

	@Override
	public void onBackPressed() {
		// The paths shown are absolute paths below rootDir, so climbing with getParent reaches the
		// same string, and Back then leaves.
		if (currentDir.equals(rootDir)) super.onBackPressed();
		else showDir(new File(currentDir).getParent());
	}
}
