package com.britenex.orangediarydemo.mod.dataimport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.preference.PreferenceManager;

import com.britenex.share.mod.file.FileBrowser;

/**
 * The records of a CSV file (or of every .csv file of a folder, or of the worksheet fetched last
 * when the path is GDocsSource.GDOCS_PATH). Columns as the CSV export writes them: date
 * (yyyy-MM-dd kk:mm or yyyy-MM-dd; empty = now), title, body, labels (comma separated). A first
 * row starting with "Date" is a header. A file that can't be read, holds no record, has an open
 * quote or a date that can't be read is refused: entries stays null and error says why.
 */
public class ImportSource {

	public List<ImportEntry> entries;
	public String error;
	private final int defaultIcon;

	public ImportSource(Context context) {
		defaultIcon = PreferenceManager.getDefaultSharedPreferences(context).getInt("default_groupid", 81);
	}

	public boolean load(String path) {
		entries = null;
		error = null;
		List<ImportEntry> found = new ArrayList<ImportEntry>();
		if (path.equals(GDocsSource.GDOCS_PATH)) {
			read(GDocsSource.entriesText, "worksheet", found);
		} else if (new File(path).isDirectory()) {
			File[] files = new File(path).listFiles();
			Arrays.sort(files);
			for (File f : files) {
				if (f.getName().toLowerCase().endsWith(".csv"))
					read(FileBrowser.readText(f.getPath()), f.getName(), found);
			}
		} else {
			read(new File(path).isFile() ? FileBrowser.readText(path) : null, path, found);
		}
		if (error == null && found.isEmpty())
			error = "No record found";
		if (error == null)
			entries = found;
		return entries != null;
	}

	private void read(String text, String name, List<ImportEntry> found) {
		if (text == null || error != null) {
			if (error == null) error = name + ": cannot be read";
			return;
		}
		List<List<String>> rows = parse(text);
		if (rows == null) {
			error = name + ": a quote is not closed";
			return;
		}
		SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		SimpleDateFormat days = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		minutes.setLenient(false);
		days.setLenient(false);
		for (int i = 0; i < rows.size(); i++) {
			List<String> row = rows.get(i);
			String date = row.get(0).trim();
			if (i == 0 && date.equalsIgnoreCase("date")) continue;
			if (row.size() == 1 && date.length() == 0) continue; // blank line
			ImportEntry e = new ImportEntry();
			e.createdDate = date;
			e.iconIndex = defaultIcon;
			try {
				if (date.length() > 0)
					e.createdMillis = (date.length() > 10 ? minutes : days).parse(date).getTime();
			} catch (Exception ex) {
				error = name + ", record " + (i + 1) + ": date not readable: " + date;
				return;
			}
			e.title = row.size() > 1 ? row.get(1) : "";
			e.body = row.size() > 2 ? row.get(2) : "";
			if (row.size() > 3) {
				for (String label : row.get(3).split(",")) {
					if (label.trim().length() > 0) e.labels.add(label.trim());
				}
			}
			found.add(e);
		}
	}

	/** Rows of fields; quoted fields may hold commas, line breaks and doubled quotes. Null on an open quote. */
	static List<List<String>> parse(String text) {
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c != '"') field.append(c);
				else if (i + 1 < text.length() && text.charAt(i + 1) == '"') field.append(text.charAt(++i));
				else quoted = false;
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				row.add(field.toString());
				field.setLength(0);
			} else if (c == '\n') {
				row.add(field.toString());
				field.setLength(0);
				rows.add(row);
				row = new ArrayList<String>();
			} else if (c != '\r') {
				field.append(c);
			}
		}
		if (quoted) return null;
		if (field.length() > 0 || row.size() > 0) {
			row.add(field.toString());
			rows.add(row);
		}
		return rows;
	}
}
