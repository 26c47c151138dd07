/*
 * Logs an intent's action, data, type and each extra at error level under the given tag, only
 * while MyApp.debug is true; a null intent gives one line.
 */
package com.britenex.orangediarydemo.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.britenex.orangediarydemo.data.MyApp;

/** Debug dump of an intent's action, data and extras. */
public class IntentLogger {

	public static void log(String tag, Intent intent) {
		if (!MyApp.debug)
			return;
		if (intent == null) {
			Log.e(tag, "intent: null");
			return;
		}
		Log.e(tag, "intent action: " + intent.getAction() + ", data: " + intent.getData()
				+ ", type: " + intent.getType());
		Bundle b = intent.getExtras();
		if (b != null) {
			for (String key : b.keySet())
				Log.e(tag, "intent extra " + key + ": " + b.get(key));
		}
	}
}
