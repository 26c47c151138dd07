package com.britenex.orangediarydemo.util;

import android.content.Context;
import android.content.Intent;

import com.britenex.orangediarydemo.R;

/**
 * Sends a short text (an entry's title, or a task or expense list's name) through Android's
 * chooser. The id is that of the entry or list; the text is sent as given.
 */
public class EntryShareHelper {

	public static void share(Context context, long id, String text) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(i, context.getString(R.string.share_share)));
	}
}
