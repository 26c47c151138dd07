/*
 * Checks or stores the passcode, as mExtraMode chooses. Passcodes are kept only in encoded form
 * under lock_passcode, and lock_enabled holds whether the lock is on. A check compares encodings;
 * a match sets key_pass_passcode and starts mainClass. configure() runs last in onCreate, after
 * the views and the OK listener are set.
 */
package com.britenex.share.mod.passcode;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.R;

/**
 * Passcode screen. Extra "mExtraMode": 0 asks for the passcode and opens mainClass,
 * 1 sets or changes it. A subclass sets iconResId, title and mainClass in configure().
 */
public abstract class PasscodeBase extends Activity {

	/** Key of PasscodeStore.encode, the same one ListTop.checkPasscode uses. */
	static final String PASSCODE_KEY = "PASSCODE_KEY_PLACEHOLDER";

	/**
	 * Set by the subclass in configure() before it calls super.
	 */
	protected int iconResId;
	protected String title;
	protected Class<?> mainClass;

	int mode;
	/**
	 * Handed on unchanged to mainClass after a correct passcode.
	 */
	int startMode;
	SharedPreferences prefs;
	CheckBox enabledBox;
	EditText passcodeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shr_passcode);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mode = getIntent().getIntExtra("mExtraMode", 0);
		startMode = getIntent().getIntExtra("mExtraStartMode", 0);

		enabledBox = (CheckBox) findViewById(R.id.cb_enabled);
		passcodeText = (EditText) findViewById(R.id.et_passcode);
		TextView prompt = (TextView) findViewById(R.id.tv_prompt);
		if (mode == 1) {
			prompt.setText(R.string.shr2_passcode_new);
			enabledBox.setChecked(prefs.getBoolean("lock_enabled", false));
		} else {
			prompt.setText(R.string.shr2_passcode_enter);
			enabledBox.setVisibility(View.GONE);
		}
		((Button) findViewById(R.id.bt_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mode == 1) savePasscode();
				else checkPasscode();
			}
		});
		configure();
	}

	/** Shows the icon and title; subclasses set them first, then call super. */
	public void configure() {
		if (iconResId != 0) ((ImageView) findViewById(R.id.iv_icon)).setImageResource(iconResId);
		((TextView) findViewById(R.id.tv_title)).setText(title);
	}

	/**
	 * Returns null when encoding throws. Callers treat null as failure: a check is refused, and a
	 * save stores nothing.
	 */
	static String encode(String plain) {
		try {
			return PasscodeStore.encode(PASSCODE_KEY, plain);
		} catch (Exception e) {
			return null;
		}
	}

	void checkPasscode() {
		String stored = prefs.getString("lock_passcode", encode(""));
		String typed = encode(passcodeText.getText().toString());
		// The null test comes first, so a failed encoding never unlocks.
		if (typed == null || !typed.equals(stored)) {
			passcodeText.setText("");
			Toast.makeText(this, R.string.shr2_passcode_wrong, Toast.LENGTH_SHORT).show();
			return;
		}
		// Committed before mainClass starts, so the flag is written by the time it opens.
		prefs.edit().putBoolean("key_pass_passcode", true).commit();
		Intent i = new Intent(this, mainClass);
		i.putExtra("mExtraStartMode", startMode);
		startActivity(i);
		finish();
	}

	void savePasscode() {
		SharedPreferences.Editor editor = prefs.edit();
		// An empty field keeps the current passcode and only turns the lock on or off.
		String plain = passcodeText.getText().toString();
		if (plain.length() > 0) {
			String encoded = encode(plain);
			// Returns before commit, so neither the passcode nor the lock switch changes and the
			// screen stays open.
			if (encoded == null) return;
			editor.putString("lock_passcode", encoded);
		}
		// The switch is saved even when the field is empty.
		editor.putBoolean("lock_enabled", enabledBox.isChecked()).commit();
		Toast.makeText(this, R.string.shr2_passcode_saved, Toast.LENGTH_SHORT).show();
		finish();
	}
}
