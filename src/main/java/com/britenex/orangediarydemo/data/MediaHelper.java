package com.britenex.orangediarydemo.data;

import java.io.File;
import java.io.FileOutputStream;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

/**
 * Opens attachments with the app that fits them, and makes their thumbnails
 * (thumbDir/<entryId>_<fileName>).
 */
public class MediaHelper {

	/** Longest side of a thumbnail, in pixels. */
	private static final int THUMB_SIZE = 96;

	/** MIME type per attachment type 0..5 when the extension tells none. */
	private static final String[] TYPE_MIMES = { "image/*", "image/*", "video/*", "audio/*",
			"audio/*", "*/*" };

	public MediaHelper(Context context) {
	}

	/** Task and expense lists open in their list screens; files open with ACTION_VIEW. */
	public static void open(Context context, Attachment attachment) {
		Intent i = new Intent();
		if (attachment.type == 6 || attachment.type == 7) {
			i.setClass(context, attachment.type == 6
					? com.britenex.orangediarydemo.mod.task.ListTaskItem.class
					: com.britenex.orangediarydemo.mod.expn.ListExpnItem.class);
			i.putExtra("mSelectedHeaderId", Long.parseLong(attachment.path));
		} else {
			File file = new File(attachment.path);
			String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
			if (mime == null)
				mime = TYPE_MIMES[attachment.type];
			i.setAction(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(file), mime);
		}
		context.startActivity(i);
	}

	/** Length of an audio or video file in ms, 0 when it can't be read. */
	public static int getDuration(String path) {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
			return player.getDuration();
		} catch (Exception e) {
			return 0;
		} finally {
			player.release();
		}
	}

	/** The thumbnail file of an entry's image. */
	public static File thumbFile(long entryId, String path) {
		return new File(MyApp.thumbDir, entryId + "_" + new File(path).getName());
	}

	/** Writes the thumbnail of an image; returns 1 when written, 0 otherwise. */
	public int createThumbnail(String path, long entryId) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= THUMB_SIZE
					&& options.outHeight / (sample * 2) >= THUMB_SIZE)
				sample *= 2;
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null)
				return 0;
			float scale = Math.min(1f, (float) THUMB_SIZE
					/ Math.max(bitmap.getWidth(), bitmap.getHeight()));
			Bitmap thumb = Bitmap.createScaledBitmap(bitmap,
					Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			FileOutputStream stream = new FileOutputStream(thumbFile(entryId, path));
			thumb.compress(Bitmap.CompressFormat.JPEG, 85, stream);
			stream.close();
			return 1;
		} catch (Exception e) {
			if (MyApp.debug)
				Log.e("MediaHelper", "createThumbnail: " + path + ", " + e);
			return 0;
		}
	}
}
