/*
 * Builds ImportEntry objects from SAX callbacks. startElement clears the text buffer and opens a
 * fresh entry on <entry>, characters appends to the buffer, and endElement stores the buffered
 * text in the field its tag names. On </entry> it fills createdMillis from createdDate when needed
 * and appends the entry to the list that getEntries returns. Tag names are compared in lower case,
 * and each field's parse errors are swallowed on their own.
 */
package com.britenex.orangediarydemo.mod.xml;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.britenex.orangediarydemo.mod.dataimport.ImportEntry;

/**
 * Reads the entries XML the app exports (EntryRecord.toExportText(2)): one or more
 * <entry><odtitle/><odbody/><odcreated>yyyy-MM-dd kk:mm</odcreated><odmillis/><odicon/><odlabel/>…</entry>,
 * under any root. A missing odmillis is taken from odcreated.
 */
public class EntryXmlHandler extends DefaultHandler {

	private final List<ImportEntry> entries = new ArrayList<ImportEntry>();
	private ImportEntry entry;
	private boolean hasMillis;
	/**
	 * Cleared at every start and end tag, so at an end tag it holds only the text read since the
	 * previous tag.
	 */
	private final StringBuilder text = new StringBuilder();

	public List<ImportEntry> getEntries() {
		return entries;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		if (name(localName, qName).equals("entry")) {
			entry = new ImportEntry();
			// An entry without odtitle keeps this empty title.
			entry.title = "";
			hasMillis = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String tag = name(localName, qName);
		// Tags outside an entry, such as the root, are skipped.
		if (entry == null) return;
		String value = text.toString();
		try {
			// One try covers every branch, but the entry is added after it, so an entry whose
			// number or date fails to parse is still kept.
			if (tag.equals("odtitle")) entry.title = value;
			else if (tag.equals("odbody")) entry.body = value;
			else if (tag.equals("odcreated")) entry.createdDate = value.trim();
			else if (tag.equals("odlabel")) entry.labels.add(value);
			else if (tag.equals("odicon")) entry.iconIndex = Integer.parseInt(value.trim());
			else if (tag.equals("odmillis")) {
				// hasMillis is set only after a successful parse, so an unreadable odmillis lets
				// odcreated supply the time.
				entry.createdMillis = Long.parseLong(value.trim());
				hasMillis = true;
			} else if (tag.equals("entry") && !hasMillis && entry.createdDate.length() > 0)
				entry.createdMillis = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
						.parse(entry.createdDate).getTime();
		} catch (Exception e) {
			// an unreadable number or date keeps the default
		}
		if (tag.equals("entry")) {
			entries.add(entry);
			entry = null;
		}
		text.setLength(0);
	}

	private static String name(String localName, String qName) {
		// A parser without namespaces gives an empty localName, so qName is used; lower case lets
		// <Entry> match "entry".
		return (localName != null && localName.length() > 0 ? localName : qName).toLowerCase(Locale.US);
	}
}
