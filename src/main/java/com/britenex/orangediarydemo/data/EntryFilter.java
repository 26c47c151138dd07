package com.britenex.orangediarydemo.data;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

/**
 * Turns a tag filter (comma-joined label names) and a time range [start, end) into a selection
 * on table note for DiaryDatabase.count/query.
 */
public class EntryFilter {

	public String selection;
	public String[] selectionArgs;

	public EntryFilter() {
	}

	public void build(Context context, LabelManager labelManager, String tagFilter, long start,
			long end) {
		List<String> args = new ArrayList<String>();
		StringBuilder sb = new StringBuilder(DiaryDatabase.NOT_TRASHED);
		sb.append(" AND created>=? AND created<?");
		args.add("" + start);
		args.add("" + end);
		if (tagFilter != null && tagFilter.length() > 0) {
			String[] tags = tagFilter.split(TagFilter.SEPARATOR);
			sb.append(" AND _id IN (SELECT noteid FROM lbl WHERE label IN (")
					.append(DiaryDatabase.placeholders(tags.length)).append("))");
			for (String tag : tags)
				args.add(tag);
		}
		selection = sb.toString();
		selectionArgs = args.toArray(new String[args.size()]);
	}
}
