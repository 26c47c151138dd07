package com.britenex.share.mod.send;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends text and files through Android's chooser.
 */
public class ShareHelper {

	private final Activity activity;

	public ShareHelper(Activity activity) {
		this.activity = activity;
	}

	/** Sends the files at the given paths (image files) with a subject and text; no file sends the text alone. */
	public void shareList(String subject, String text, List paths) {
		if (paths.isEmpty()) {
			send(new Intent(Intent.ACTION_SEND).setType("text/plain"), subject, text);
			return;
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (Object p : paths) uris.add(Uri.fromFile(new File((String) p)));
		Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
		i.setType("image/*");
		i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		send(i, subject, text);
	}

	/** Sends one file of any type. */
	public void shareFile(String subject, String text, File file) {
		shareFile(subject, text, file, "*/*");
	}

	/** Sends one file with the given MIME type. */
	public void shareFile(String subject, String text, File file, String mime) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType(mime);
		i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		send(i, subject, text);
	}

	private void send(Intent i, String subject, String text) {
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(i, subject));
	}
}
