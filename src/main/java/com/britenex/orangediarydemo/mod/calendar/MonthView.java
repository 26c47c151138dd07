package com.britenex.orangediarydemo.mod.calendar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenex.orangediarydemo.ListEntryWk;
import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.EntryFilter;
import com.britenex.orangediarydemo.data.RemarkStore;
import com.britenex.share.utils.DateUtils2;

import java.util.Calendar;

/**
 * The month grid of MonthActivity's switcher: six weeks from the activity's week start, each day
 * with its number, its remark (in the remark's colour) and its entries (titles, or a dot), and an
 * optional week-number column. A tap selects a day, a tap on the selected day opens its entries,
 * a long press offers a new entry or the day's remark; a day of another month shows that month.
 */
public class MonthView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	private final MonthActivity activity;
	private Time time = new Time();
	private boolean showWeekNumbers;
	private boolean showEntryTitles;
	private String filterTag;
	/** 0: the selected day was not tapped yet, so a tap only selects; 1: a tap on it opens it. */
	private int selectionMode;

	final TextView[] cells = new TextView[42];
	private final TextView[] weekViews = new TextView[6];
	final long[] cellDays = new long[42];
	private final StringBuilder[] entryText = new StringBuilder[42];
	private final String[] remarkText = new String[42];
	private final int[] remarkColor = new int[42];

	public MonthView(MonthActivity activity) {
		super(activity);
		this.activity = activity;
		setOrientation(VERTICAL);
		for (int r = 0; r < 6; r++) {
			LinearLayout row = new LinearLayout(activity);
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
			weekViews[r] = new TextView(activity);
			weekViews[r].setTextSize(10);
			row.addView(weekViews[r], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			for (int c = 0; c < 7; c++) {
				TextView cell = new TextView(activity);
				cell.setTextSize(11);
				cell.setGravity(Gravity.TOP | Gravity.LEFT);
				cell.setPadding(2, 1, 2, 1);
				cell.setTag(r * 7 + c);
				cell.setOnClickListener(this);
				cell.setOnLongClickListener(this);
				cells[r * 7 + c] = cell;
				row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			}
		}
	}

	public void setSelectedTime(Time t) {
		time = new Time(t);
	}

	public Time getTime() {
		return time;
	}

	public long getSelectedTimeInMillis() {
		return time.toMillis(true);
	}

	public void setShowWeekNumbers(boolean b) {
		showWeekNumbers = b;
	}

	public void setShowEntryTitles(boolean b) {
		showEntryTitles = b;
	}

	public void setFilterTag(String tag) {
		filterTag = tag;
	}

	public void setSelectionMode(int mode) {
		selectionMode = mode;
	}

	/** Start of each cell's day, from the Sunday- or Monday-based week start. */
	private void computeGrid() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(time.year, time.month, 1);
		int back = (c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY - activity.getWeekStart() + 7) % 7;
		c.add(Calendar.DAY_OF_MONTH, -back);
		for (int i = 0; i < 42; i++) {
			cellDays[i] = c.getTimeInMillis();
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	private int cellOf(long t) {
		long day = DateUtils2.startOfDay(t);
		for (int i = 0; i < 42; i++)
			if (cellDays[i] == day) return i;
		return -1;
	}

	/** Reads the grid's entries (tag-filtered) and remarks, and shows them. */
	public void reloadEntries() {
		computeGrid();
		for (int i = 0; i < 42; i++) {
			entryText[i] = new StringBuilder();
			remarkText[i] = null;
		}
		long end = cellDays[41] + 36 * 3600000L;
		end = DateUtils2.startOfDay(end);
		DiaryDatabase db = activity.diaryDatabase;
		db.open();
		EntryFilter filter = new EntryFilter();
		filter.build(activity, null, filterTag, cellDays[0], end);
		Cursor c = db.query(new String[] { "created", "title" }, filter.selection,
				filter.selectionArgs, "created ASC");
		while (c.moveToNext()) {
			int i = cellOf(c.getLong(0));
			if (i < 0) continue;
			String title = c.getString(1);
			entryText[i].append('\n').append(title == null || title.length() == 0 ? "-" : title);
		}
		c.close();
		c = db.query(DiaryDatabase.columns, cellDays[0], end, null);
		while (c.moveToNext()) {
			int i = cellOf(c.getLong(1));
			if (i < 0) continue;
			remarkText[i] = c.getString(2);
			remarkColor[i] = RemarkStore.colors[c.getInt(3)];
		}
		c.close();
		db.close();
		showCells();
	}

	/** Lays the grid out again for the selected month and the current settings. */
	public void refreshLayout() {
		computeGrid();
		showCells();
	}

	public void onSlideEnd() {
		invalidate();
	}

	private void showCells() {
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.SUNDAY + activity.getWeekStart());
		long selected = DateUtils2.startOfDay(getSelectedTimeInMillis());
		for (int r = 0; r < 6; r++) {
			c.setTimeInMillis(cellDays[r * 7]);
			weekViews[r].setText("" + c.get(Calendar.WEEK_OF_YEAR));
			weekViews[r].setVisibility(showWeekNumbers ? VISIBLE : GONE);
		}
		for (int i = 0; i < 42; i++) {
			c.setTimeInMillis(cellDays[i]);
			SpannableStringBuilder sb = new SpannableStringBuilder("" + c.get(Calendar.DAY_OF_MONTH));
			if (remarkText[i] != null) {
				int start = sb.length() + 1;
				sb.append('\n').append(remarkText[i]);
				sb.setSpan(new ForegroundColorSpan(remarkColor[i]), start, sb.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (entryText[i] != null && entryText[i].length() > 0)
				sb.append(showEntryTitles ? entryText[i].toString() : "\n\u2022");
			TextView cell = cells[i];
			cell.setText(sb);
			cell.setTextColor(c.get(Calendar.MONTH) == time.month ? 0xFF000000 : 0xFF999999);
			cell.setTypeface(null, cellDays[i] == DateUtils2.startOfDay(System.currentTimeMillis())
					? Typeface.BOLD : Typeface.NORMAL);
			cell.setBackgroundColor(cellDays[i] == selected ? 0xFFFFE0B2 : 0xFFFFFFFF);
		}
	}

	public void onClick(View v) {
		long day = cellDays[(Integer) v.getTag()];
		Time t = new Time();
		t.set(day);
		if (t.month != time.month) {
			activity.showMonth(t, true);
		} else if (selectionMode == 1 && day == DateUtils2.startOfDay(getSelectedTimeInMillis())) {
			Intent i = new Intent(activity, ListEntryWk.class);
			i.putExtra("mExtraTime", day);
			activity.startActivity(i);
		} else {
			time = t;
			selectionMode = 1;
			showCells();
		}
	}

	/** Selects the day and offers a new entry on it or its remark. */
	public boolean onLongClick(View v) {
		long day = cellDays[(Integer) v.getTag()];
		Time t = new Time();
		t.set(day);
		if (t.month != time.month) {
			activity.showMonth(t, true);
			return true;
		}
		time = t;
		selectionMode = 1;
		showCells();
		String[] items = { activity.getString(R.string.share_new_entry),
				activity.getString(R.string.gridcalendar_date_label) };
		new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// new entry dialog (MonthActivity DIALOG_ON_CREATE) for the selected day
					activity.setMenuPrepared(false);
					activity.removeDialog(0);
					activity.showDialog(0);
				} else {
					// remark dialog (DIALOG_ON_NOTE), read again for this day
					activity.removeDialog(2);
					activity.showDialog(2);
				}
			}
		}).show();
		return true;
	}
}
