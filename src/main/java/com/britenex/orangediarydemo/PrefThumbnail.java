/*
 * Rebuilds thumbnails for diary attachments. It opens the database, runs the orphan cleanup first,
 * then reads desc1 and noteid for the queried attachments. For each desc1 path that is an existing
 * file, it calls MediaHelper.createThumbnail and counts each positive result in regeneratedCount.
 * The method is synchronized, so calls on the same instance run one after another.
 */
package com.britenex.orangediarydemo;

import android.database.Cursor;

import com.britenex.orangediarydemo.data.AttachmentStore;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.MediaHelper;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.mod.pref.PrefTask;

import java.io.File;

public class PrefThumbnail extends PrefTask {
	
	@Override
	public synchronized void processRegenerate() {
		if (MyApp.debug) android.util.Log.e("PrefThumbnail", "processRegenerate - start");
		
		// Reset so the count covers only this run.
		regeneratedCount = 0;// reset
		
		final MediaHelper mediaHelper = new MediaHelper(this);
		final DiaryDatabase database = new DiaryDatabase(this);
		database.open();
		
		// first check orphan first
		final AttachmentStore attachmentStore = new AttachmentStore(this, database);
		// The cleanup result is only logged. The loop below runs whatever it returns.
		final int orphanResult = attachmentStore.cleanupOrphans();
		if (MyApp.debug) android.util.Log.e("PrefThumbnail", "processRegenerate - cleanup orphan: "+ orphanResult);
		
		String[] projection = { "desc1", "noteid" };
		Cursor cursor = database.queryAttachments(projection, "0,1");
		final int count = cursor.getCount();// get count
		
		String desc1;
		long noteId;
		for (int i = 0; i < count; i++) {
			cursor.moveToPosition(i);// move cursor
			
			desc1 = cursor.getString(0);// get attachment
			noteId = cursor.getLong(1);
			if (MyApp.debug) android.util.Log.e("PrefThumbnail", "processRegenerate - process start "+ desc1);
			
			int result = 0;
			// Paths that are not existing files are skipped with result 0, and the count is
			// unchanged.
			if (new File(desc1).isFile()) {
				result = mediaHelper.createThumbnail(desc1, noteId);
				if (result > 0) regeneratedCount++;
				// Each processed file adds a collection request and a 200 ms pause, so 50 files
				// add at least 10 seconds.
				System.gc();// trigger garbage collection
				
				try { Thread.sleep(200); }
				catch (InterruptedException e) { }
			}
			
			if (MyApp.debug) android.util.Log.e("PrefThumbnail", "processRegenerate - process completed - result: "+ result);
		}// for i
		
		// The cursor is closed before the database it reads from.
		cursor.close();// close
		database.close();// close database
	}
	
}
