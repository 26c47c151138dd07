package com.britenex.orangediarydemo.data;

import java.util.List;

import android.content.Context;

import com.britenex.orangediarydemo.mod.dataimport.ImportEntry;

/**
 * Inserts import records as entries, with their labels, plus the given label (if not empty) and
 * marker id (if above 0, as the editor takes extra markers). Stops between records once cancelled.
 */
public class ImportTask {

	public volatile boolean cancelled;
	private final DiaryDatabase database;
	private final EntryStore store;

	public ImportTask(Context context, DiaryDatabase database) {
		this.database = database;
		store = new EntryStore(context, database);
	}

	/** Returns the number of entries made. */
	public int importEntries(List<ImportEntry> entries, String label, int markerId) {
		int count = 0;
		for (ImportEntry e : entries) {
			if (cancelled) break;
			long id = store.insert(e.title, e.body, e.createdMillis, markerId > 0 ? markerId : e.iconIndex);
			if (id < 0) continue;
			for (String l : e.labels)
				database.addLabelToEntry(id, l);
			if (label != null && label.length() > 0)
				database.addLabelToEntry(id, label);
			count++;
		}
		return count;
	}
}
