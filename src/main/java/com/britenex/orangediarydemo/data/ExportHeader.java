package com.britenex.orangediarydemo.data;

/**
 * Text put before the exported entries, per export format (the codes of
 * EntryRecord.toExportText: 0 CSV, 1 HTML, 2 XML, 3 plain text).
 */
public class ExportHeader {

	public static String headerFor(int format) {
		switch (format) {
		case 0:
			return "\"Date\",\"Title\",\"Body\",\"Labels\"\n";
		case 1:
			return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>\n";
		case 2:
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
		default:
			return "";
		}
	}
}
