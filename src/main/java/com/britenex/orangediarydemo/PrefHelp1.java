/*
 * Shows the help screen: the shared header with the help icon and title, and the help text from
 * resources.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Help screen: how to use the diary.
 */
public class PrefHelp1 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pref_help1);
		((ImageView) findViewById(R.id.inc001_iv_01)).setImageResource(R.drawable.ic_menud_letter_help);
		((TextView) findViewById(R.id.inc001_tv_01)).setText(R.string.settings_help_title);
		((TextView) findViewById(R.id.tv_01)).setText(R.string.settings_help_text);
	}
}
