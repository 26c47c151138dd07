package com.britenex.orangediarydemo.data;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.britenex.orangediarydemo.R;

/**
 * Start-up work of the main screen: on the first run, stores the settings' default values.
 */
public class ListSetup {

	Activity activity;

	public ListSetup(Activity activity) {
		this.activity = activity;
	}

	public void setup() {
		PreferenceManager.setDefaultValues(activity, R.xml.preferences, false);
	}
}
