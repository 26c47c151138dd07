package com.britenex.orangediarydemo.adapter;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.utils.DateUtils2;

/**
 * Wraps the entry rows and puts a date header row before the first entry of each day. Header
 * rows are disabled and have the id -1.
 */
public class GroupedEntryAdapter extends BaseAdapter {

	private final Context context;
	private EntryListAdapter rows;
	/** cursor row per list position, -1 for a header */
	private final List<Integer> cursorRows = new ArrayList<Integer>();
	/** entry time per list position (the day for a header) */
	private final List<Long> times = new ArrayList<Long>();

	public GroupedEntryAdapter(Context context, EntryListAdapter rows) {
		this.context = context;
		this.rows = rows;
	}

	/** Recomputes the header rows from the cursor's "created" column. */
	public void setCursor(Cursor cursor) {
		cursorRows.clear();
		times.clear();
		int col = cursor.getColumnIndex("created");
		String lastDay = null;
		for (int i = 0; cursor.moveToPosition(i); i++) {
			long time = cursor.getLong(col);
			String day = DateFormat.format("yyyyMMdd", time).toString();
			if (!day.equals(lastDay)) {
				cursorRows.add(-1);
				times.add(time);
				lastDay = day;
			}
			cursorRows.add(i);
			times.add(time);
		}
	}

	public void release() {
		cursorRows.clear();
		times.clear();
		rows = null;
	}

	public boolean isHeader(int position) {
		return cursorRows.get(position) < 0;
	}

	/** The cursor row shown at a list position, -1 for a header. */
	public int getCursorPosition(int position) {
		return cursorRows.get(position);
	}

	public int getCount() {
		return cursorRows.size();
	}

	public Object getItem(int position) {
		return isHeader(position) ? null : rows.getItem(cursorRows.get(position));
	}

	public long getItemId(int position) {
		return isHeader(position) ? -1 : rows.getItemId(cursorRows.get(position));
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? 1 : 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isHeader(position))
			return rows.getView(cursorRows.get(position), convertView, parent);
		TextView header = (TextView) convertView;
		if (header == null) {
			header = new TextView(context);
			header.setPadding(8, 2, 8, 2);
			header.setBackgroundColor(Color.GRAY);
			header.setTextColor(Color.WHITE);
		}
		long time = times.get(position);
		header.setText(DateUtils2.formatDate(MyApp.dateFormat, time) + ", "
				+ DateUtils2.formatWithPattern(context, "EEEE", time));
		return header;
	}
}
