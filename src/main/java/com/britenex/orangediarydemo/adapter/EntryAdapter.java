/*
 * Binds entry, template or trash rows through bindEntry, which EntryListAdapter also uses. Columns
 * are looked up by name, so any projection works; a missing column hides its view, or leaves the
 * title empty.
 */
package com.britenex.orangediarydemo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.IconStore;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.utils.DateUtils2;

/**
 * Rows of entries, templates or trashed entries: icon (groupid), title, body and date
 * (created). mode 0 = trash, 1 = templates, which show no date.
 */
public class EntryAdapter extends ResourceCursorAdapter {

	/**
	 * 0 is trash, the only mode that shows the date.
	 */
	private final int mode;

	public EntryAdapter(Context context, int layout, Cursor cursor, int mode) {
		super(context, layout, cursor, 0);
		this.mode = mode;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Integer.MAX_VALUE lines shows the whole body.
		bindEntry(view, cursor, Integer.MAX_VALUE, mode == 0);
	}

	/** Fills a row from the columns the cursor has; bodyLines 0 hides the body. */
	static void bindEntry(View view, Cursor cursor, int bodyLines, boolean showDate) {
		ImageView icon = (ImageView) view.findViewById(R.id.iv_star);
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		TextView body = (TextView) view.findViewById(R.id.tv_body);
		TextView date = (TextView) view.findViewById(R.id.tv_date);

		// A cursor without groupid gives -1, which hides the icon.
		int col = cursor.getColumnIndex("groupid");
		int iconId = col < 0 ? -1 : cursor.getInt(col);
		// The icon shows only when MyApp.SHOW_STAR_ICON is set and the id is a valid index into
		// IconStore.ICONS. For example, -1 or any value past the array's end hides it.
		if (MyApp.SHOW_STAR_ICON && iconId >= 0 && iconId < IconStore.ICONS.length) {
			icon.setImageResource(IconStore.ICONS[iconId]);
			icon.setVisibility(View.VISIBLE);
		} else
			icon.setVisibility(View.GONE);

		col = cursor.getColumnIndex("title");
		title.setText(col < 0 ? "" : cursor.getString(col));

		col = cursor.getColumnIndex("body");
		// bodyLines 0, or a cursor without body, hides the body; any other value caps the shown
		// lines.
		if (bodyLines > 0 && col >= 0) {
			body.setText(cursor.getString(col));
			body.setMaxLines(bodyLines);
			body.setVisibility(View.VISIBLE);
		} else
			body.setVisibility(View.GONE);

		col = cursor.getColumnIndex("created");
		if (showDate && col >= 0) {
			long time = cursor.getLong(col);
			// The date and time are joined by a space, each formatted with the app-wide format
			// setting.
			date.setText(DateUtils2.formatDate(MyApp.dateFormat, time) + " "
					+ DateUtils2.formatTime(MyApp.timeFormat, time, "h:mm"));
			date.setVisibility(View.VISIBLE);
		} else
			date.setVisibility(View.GONE);
	}
}
