package com.britenex.orangediarydemo.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.britenex.orangediarydemo.R;

/**
 * An entry's attachments (table attach: noteid, seq = type, title, desc1 = path or list id).
 */
public class AttachmentStore {

	/** Icon per attachment type 0..7. */
	public static final int[] typeIcons = { R.drawable.att_camera, R.drawable.att_image,
			R.drawable.att_video, R.drawable.att_voice, R.drawable.att_audio,
			R.drawable.att_file, R.drawable.att_task, R.drawable.att_expense };

	/** Title per attachment type 0..7. */
	public static final String[] typeTitles = { "Photo", "Image", "Video", "Voice", "Audio",
			"File", "Task list", "Expense list" };

	/** Media store projection: 0 title, 1 file path. */
	public static final String[] mediaProjection = { MediaStore.MediaColumns.TITLE,
			MediaStore.MediaColumns.DATA };

	/** Gallery projection, read back by fromCursor. */
	public static final String[] columns = { "_id", "noteid", "seq", "title", "desc1" };

	private final DiaryDatabase database;

	public AttachmentStore(Context context, DiaryDatabase database) {
		this.database = database;
	}

	/** Inserts the attachment; returns its id (-1 on failure). */
	public long save(Attachment attachment) {
		ContentValues values = new ContentValues();
		values.put("noteid", attachment.entryId);
		values.put("seq", attachment.type);
		values.put("title", attachment.title);
		values.put("desc1", attachment.path);
		return database.getDatabase().insert(DiaryDatabase.ATTACH, null, values);
	}

	public long add(long entryId, String title, String path, int type) {
		Attachment attachment = new Attachment();
		attachment.entryId = entryId;
		attachment.title = title;
		attachment.path = path;
		attachment.type = type;
		return save(attachment);
	}

	public void delete(long id) {
		database.getDatabase().delete(DiaryDatabase.ATTACH, "_id=?", new String[] { "" + id });
	}

	/** Removes the rows of entries that no longer exist; returns how many. */
	public int cleanupOrphans() {
		return database.getDatabase().delete(DiaryDatabase.ATTACH,
				"noteid NOT IN (SELECT _id FROM " + DiaryDatabase.NOTE + ")", null);
	}

	/** The attachment at the cursor's row, read in the order of columns. */
	public static Attachment fromCursor(Cursor c) {
		Attachment attachment = new Attachment();
		attachment.id = c.getLong(0);
		attachment.entryId = c.getLong(1);
		attachment.type = c.getInt(2);
		attachment.title = c.getString(3);
		attachment.path = c.getString(4);
		return attachment;
	}
}
