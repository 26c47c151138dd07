/*
 * Lists other apps by name from a string array; a tap builds a market details URI from the app id
 * at the same position and opens it. openMarket starts the view intent and is also used by
 * PrefUpgrade2.
 */
package com.britenex.orangediarydemo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The maker's other apps; a tap opens the app's page in the market.
 */
public class PrefMoreApps extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pref_more_apps);
		((ImageView) findViewById(R.id.inc001_iv_01)).setImageResource(R.drawable.ic_menud_more_menu);
		((TextView) findViewById(R.id.inc001_tv_01)).setText(R.string.settings_more_apps_title);

		// The ids and the names come from two resource arrays read in parallel, so both must have
		// the same order and length. The tapped position indexes ids.
		final String[] ids = getResources().getStringArray(R.array.settings_more_apps_ids);
		ListView listView = (ListView) findViewById(R.id.lv_01);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.settings_more_apps_names)));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openMarket(PrefMoreApps.this, "market://details?id=" + ids[position]);
			}
		});
	}

	/** Opens a market page; shared with PrefUpgrade2. */
	static void openMarket(Activity activity, String uri) {
		// If no app can handle the URI, startActivity throws ActivityNotFoundException; a short
		// toast is shown in its place, so the screen stays open.
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.settings_market_missing, Toast.LENGTH_SHORT).show();
		}
	}
}
