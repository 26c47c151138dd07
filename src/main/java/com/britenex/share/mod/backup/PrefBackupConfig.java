/*
 * Edits the automatic backup schedule. onCreate takes the three extras and fills the checkbox and
 * the two fields from key_backup_auto, key_backup_auto_days and key_backup_auto_hour, which
 * default to off, 1 and 3. The Save button calls save(), which clamps the fields, commits them,
 * then arms or cancels the alarm before closing.
 */
package com.britenex.share.mod.backup;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.R;

import java.util.Calendar;

/**
 * Backup schedule: on or off, every n days at an hour. Save stores it in the preferences and
 * sets (or cancels) a repeating alarm that starts the service of the action "mExtraActionBackup".
 * Extras in: "mExtraBaseDir" (shown), "mExtraIncludePhoto" (handed to the service).
 */
public class PrefBackupConfig extends Activity {

	String actionBackup;
	boolean includePhoto;
	SharedPreferences prefs;
	CheckBox enabledBox;
	EditText daysText;
	EditText hourText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shr_backup_config);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		actionBackup = getIntent().getStringExtra("mExtraActionBackup");
		includePhoto = getIntent().getBooleanExtra("mExtraIncludePhoto", false);
		((TextView) findViewById(R.id.tv_dir)).setText(getIntent().getStringExtra("mExtraBaseDir"));

		enabledBox = (CheckBox) findViewById(R.id.cb_enabled);
		daysText = (EditText) findViewById(R.id.et_days);
		hourText = (EditText) findViewById(R.id.et_hour);
		enabledBox.setChecked(prefs.getBoolean("key_backup_auto", false));
		daysText.setText(String.valueOf(prefs.getInt("key_backup_auto_days", 1)));
		hourText.setText(String.valueOf(prefs.getInt("key_backup_auto_hour", 3)));
		findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	/**
	 * Numbers out of range are clamped, not rejected: for days, "0" gives 1 and "500" gives 365.
	 * Only text that is not an int (empty, letters, too large) falls back to def.
	 */
	static int parse(EditText text, int def, int min, int max) {
		try {
			return Math.max(min, Math.min(max, Integer.parseInt(text.getText().toString().trim())));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	void save() {
		boolean enabled = enabledBox.isChecked();
		int days = parse(daysText, 1, 1, 365);
		int hour = parse(hourText, 3, 0, 23);
		prefs.edit().putBoolean("key_backup_auto", enabled).putInt("key_backup_auto_days", days)
				.putInt("key_backup_auto_hour", hour).commit();

		// cancel finds the earlier alarm only if this PendingIntent matches it by action, package
		// and request code 0, and extras play no part in that match. FLAG_UPDATE_CURRENT replaces
		// the stored extra with the current includePhoto.
		Intent i = new Intent(actionBackup);
		i.setPackage(getPackageName());
		i.putExtra("mExtraIncludePhoto", includePhoto);
		PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (enabled) {
			Calendar first = Calendar.getInstance();
			first.set(Calendar.HOUR_OF_DAY, hour);
			first.set(Calendar.MINUTE, 0);
			first.set(Calendar.SECOND, 0);
			first.set(Calendar.MILLISECOND, 0);
			// A start at or before now moves to the next day: at 14:10 with hour 3 the first run
			// is 03:00 tomorrow, while at 02:10 it is 03:00 today.
			if (first.getTimeInMillis() <= System.currentTimeMillis()) first.add(Calendar.DAY_OF_MONTH, 1);
			// INTERVAL_DAY is a long and days is at most 365, so the product is computed in long
			// without overflow.
			am.setRepeating(AlarmManager.RTC_WAKEUP, first.getTimeInMillis(), days * AlarmManager.INTERVAL_DAY, pi);
		} else {
			am.cancel(pi);
		}
		Toast.makeText(this, R.string.shr2_saved, Toast.LENGTH_SHORT).show();
		finish();
	}
}
