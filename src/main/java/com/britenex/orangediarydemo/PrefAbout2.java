/*
 * Shows the about screen: the header icon and title, then the about text filled in with the app
 * name and the installed version name.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * About screen: the app's name and version.
 */
public class PrefAbout2 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pref_about2);
		((ImageView) findViewById(R.id.inc001_iv_01)).setImageResource(R.drawable.ic_menud_letter_help);
		((TextView) findViewById(R.id.inc001_tv_01)).setText(R.string.settings_about_title);

		// Stays empty if the package lookup throws, so the text is still shown without a version.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		((TextView) findViewById(R.id.tv_01)).setText(getString(R.string.settings_about_text, getString(R.string.app_name), version));
	}
}
