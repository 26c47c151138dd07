package com.britenex.orangediarydemo.data;

import android.content.Context;

/**
 * The search screen's store. The screen makes one and searches through the database itself, so
 * it keeps nothing.
 */
public class SearchStore {

	public SearchStore(Context context, DiaryDatabase database) {
	}
}
