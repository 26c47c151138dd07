/*
 * Shows the upgrade notice text and a button that opens the market URI from resources through
 * PrefMoreApps.openMarket. When no market app is installed, openMarket shows a toast.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The full-version notice of the demo edition, with a link to the market. Nothing is bought or
 * unlocked here.
 */
public class PrefUpgrade2 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pref_upgrade2);
		((ImageView) findViewById(R.id.inc001_iv_01)).setImageResource(R.drawable.ic_menud_star);
		((TextView) findViewById(R.id.inc001_tv_01)).setText(R.string.settings_upgrade_title);
		((TextView) findViewById(R.id.tv_01)).setText(R.string.settings_upgrade_text);

		Button marketButton = (Button) findViewById(R.id.bt_01);
		marketButton.setText(R.string.settings_upgrade_market);
		marketButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PrefMoreApps.openMarket(PrefUpgrade2.this, getString(R.string.settings_upgrade_uri));
			}
		});
	}
}
