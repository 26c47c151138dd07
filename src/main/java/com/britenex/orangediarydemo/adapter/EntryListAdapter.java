package com.britenex.orangediarydemo.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ResourceCursorAdapter;

import com.britenex.orangediarydemo.data.DiaryDatabase;

/**
 * Entry rows of the main list and the week list. The detail level (0 title only, 1 title and
 * some lines, 2 full text) and the line count are the host screen's settings.
 */
public class EntryListAdapter extends ResourceCursorAdapter {

	private final SharedPreferences prefs;
	private final boolean weekList;

	public EntryListAdapter(Context context, int layout, Cursor cursor, DiaryDatabase database) {
		super(context, layout, cursor, 0);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// ListEntryWk keeps its own detail settings; every other host uses the main list's.
		weekList = context.getClass().getSimpleName().equals("ListEntryWk");
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int level = weekList ? prefs.getInt("listwk_detail_level", 0)
				: prefs.getInt("detail_level_main", 2);
		int lines = weekList ? prefs.getInt("listwk_detail_level_line", 200)
				: prefs.getInt("detail_level_main_line", 200);
		int bodyLines = level == 0 ? 0 : level == 1 ? lines : Integer.MAX_VALUE;
		EntryAdapter.bindEntry(view, cursor, bodyLines, true);
	}
}
