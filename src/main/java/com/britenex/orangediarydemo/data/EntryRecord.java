package com.britenex.orangediarydemo.data;

import java.util.ArrayList;
import java.util.List;

import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

/**
 * One entry in memory, as the editor, the exporters and the auto-export use it.
 */
public class EntryRecord {

	/** Full entry projection, read back by readCursor: 0 _id, 1 title, 2 body, 3 created, 4 groupid. */
	public static final String[] COLUMNS = { "_id", "title", "body", "created", "groupid" };

	public long id = -1;
	public String title = "";
	public String body = "";
	/** created, ms */
	public long time;
	/** icon id (groupid), index into IconStore.ICONS */
	public int icon = -1;
	public List<String> tags = new ArrayList<String>();

	// auto-export values
	public String photo;
	public long date;
	public String category;

	/** HTML of the entry's uploaded images, appended to the format 4 export */
	public String attachPosition;

	public EntryRecord() {
		time = System.currentTimeMillis();
		date = time;
	}

	public void readCursor(Cursor cursor) {
		id = cursor.getLong(0);
		title = cursor.getString(1);
		body = cursor.getString(2);
		time = cursor.getLong(3);
		icon = cursor.getInt(4);
		date = time;
		if (title == null)
			title = "";
		if (body == null)
			body = "";
	}

	/** The entry in an export format: 0 CSV, 1 HTML, 2 XML, 3 text, 4 HTML with images. */
	public String toExportText(int format) {
		String created = DateFormat.format("yyyy-MM-dd kk:mm", time).toString();
		String tagText = TextUtils.join(", ", tags);
		switch (format) {
		case 0:
			return csv(created) + "," + csv(title) + "," + csv(body) + "," + csv(tagText) + "\n";
		case 1:
		case 4:
			StringBuilder sb = new StringBuilder();
			sb.append("<h3>").append(TextUtils.htmlEncode(title)).append("</h3>\n");
			sb.append("<p><i>").append(created);
			if (tagText.length() > 0)
				sb.append(" \u2022 ").append(TextUtils.htmlEncode(tagText));
			sb.append("</i></p>\n<p>")
					.append(TextUtils.htmlEncode(body).replaceAll("\n", "<br>")).append("</p>\n");
			if (format == 4 && attachPosition != null)
				sb.append(attachPosition).append("\n");
			sb.append("<hr>\n");
			return sb.toString();
		case 2:
			return "<entry><odtitle>" + TextUtils.htmlEncode(title) + "</odtitle><odbody>"
					+ TextUtils.htmlEncode(body) + "</odbody><odcreated>" + created
					+ "</odcreated><odmillis>" + time + "</odmillis><odicon>" + icon
					+ "</odicon>" + labelXml() + "</entry>\n";
		default:
			return title + "\n" + created + (tagText.length() > 0 ? " (" + tagText + ")" : "")
					+ "\n" + body + "\n\n";
		}
	}

	/** One odlabel element a label, for the XML format. */
	private String labelXml() {
		StringBuilder sb = new StringBuilder();
		for (String tag : tags)
			sb.append("<odlabel>").append(TextUtils.htmlEncode(tag)).append("</odlabel>");
		return sb.toString();
	}

	private static String csv(String s) {
		return "\"" + (s == null ? "" : s.replace("\"", "\"\"")) + "\"";
	}
}
