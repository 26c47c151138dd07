package com.britenex.orangediarydemo.data;

import android.content.Context;

/**
 * The search screen's store: the database it searches.
 */
public class SearchStore {

	Context context;
	DiaryDatabase database;

	public SearchStore(Context context, DiaryDatabase database) {
		this.context = context;
		this.database = database;
	}
}
