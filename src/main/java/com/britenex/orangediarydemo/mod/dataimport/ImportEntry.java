package com.britenex.orangediarydemo.mod.dataimport;

import java.util.ArrayList;
import java.util.List;

import android.text.TextUtils;

/**
 * One record read from an outside file (an entry XML file, a CSV file or a worksheet) before it
 * is inserted as an entry.
 */
public class ImportEntry {

	/** null until a record has been read */
	public String title;
	public String body = "";
	/** the created date as the file gives it */
	public String createdDate = "";
	public long createdMillis = System.currentTimeMillis();
	/** index into IconStore.ICONS; 81 is the app's default marker (pref default_groupid) */
	public int iconIndex = 81;
	public List<String> labels = new ArrayList<String>();

	public String getDetailHtml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<b>Title</b><br>").append(TextUtils.htmlEncode(title == null ? "" : title)).append("<br><br>");
		sb.append("<b>Created</b><br>").append(TextUtils.htmlEncode(createdDate)).append("<br><br>");
		if (labels.size() > 0)
			sb.append("<b>Labels</b><br>").append(TextUtils.htmlEncode(TextUtils.join(", ", labels))).append("<br><br>");
		sb.append("<b>Note</b><br>").append(TextUtils.htmlEncode(body).replaceAll("\n", "<br>"));
		return sb.toString();
	}
}
