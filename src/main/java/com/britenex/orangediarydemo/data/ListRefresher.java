/*
 * Builds the main screen's row of shortcut buttons from the stored "~"-joined selection of indexes
 * into keys, falling back to the first eight shortcuts. Each button calls startScreen on the
 * hosting activity with the mode in values at the same index, so keys and values must stay the
 * same length and in step.
 */
package com.britenex.orangediarydemo.data;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.britenex.orangediarydemo.ListTop;
import com.britenex.share.mod.k.PrefListBase;

/**
 * The main screen's shortcut bar: one button per shortcut chosen in PrefShortcut (stored by
 * PrefListBase as "~"-joined indexes into keys), each opening ListTop.startScreen(values[i]).
 */
public class ListRefresher {

	/** Shortcut names, index = startScreen mode. */
	public static String[] keys = { "New entry", "Calendar", "Tags", "All entries", "Search",
			"Tasks", "Expenses", "Settings", "Text", "From template", "Camera", "Voice" };
	/** The startScreen mode of each shortcut. */
	public static String[] values = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11" };

	static final String DEFAULT_SELECTION = "0~1~2~3~4~5~6~7";

	final Activity activity;

	public ListRefresher(Activity activity) {
		this.activity = activity;
	}

	public void refresh(LinearLayout layout) {
		// Clearing first lets refresh be called again without duplicating buttons.
		layout.removeAllViews();
		String selection = PreferenceManager.getDefaultSharedPreferences(activity)
				.getString(PrefListBase.KEY_SELECTION, DEFAULT_SELECTION);
		// For "0~4~x~20", buttons appear for "New entry" and "Search"; "x" fails to parse and 20
		// is out of range, so both are skipped, while a repeated index gives a repeated button.
		for (String s : selection.split("~")) {
			int i;
			try {
				i = Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
				continue;
			}
			if (i < 0 || i >= keys.length) continue;
			final int mode = Integer.parseInt(values[i]);
			Button button = new Button(activity);
			button.setText(keys[i]);
			button.setTextSize(10);
			// The cast requires the activity to be a ListTop; any other activity throws only when
			// the button is clicked.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((ListTop) activity).startScreen(mode);
				}
			});
			// Zero width with weight 1 makes all buttons share the row equally.
			layout.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		}
		layout.setVisibility(layout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}
}
