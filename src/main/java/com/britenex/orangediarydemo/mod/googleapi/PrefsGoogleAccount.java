package com.britenex.orangediarydemo.mod.googleapi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.britenex.orangediarydemo.R;

/**
 * The Google account of the uploaders: user name and password in the prefs google_user and
 * google_pass. Save stores them (another user drops the blog choice and the validation), Clear
 * removes them; both close the screen, whose callers re-read the prefs in onResume.
 */
public class PrefsGoogleAccount extends Activity{
	
	private SharedPreferences prefs;
	private EditText userEdit, passEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prefs_google_account);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		((ImageView) findViewById(R.id.inc001_iv_01)).setImageResource(R.drawable.logo_gdrive);
		((TextView) findViewById(R.id.inc001_tv_01)).setText(R.string.uploads_google_account);
		userEdit = (EditText) findViewById(R.id.dia_et_userid);
		passEdit = (EditText) findViewById(R.id.dia_et_password);
		userEdit.setText(prefs.getString("google_user", ""));
		passEdit.setText(prefs.getString("google_pass", ""));
		Button saveButton = (Button) findViewById(R.id.inc202_bt_01);
		Button clearButton = (Button) findViewById(R.id.inc202_bt_02);
		Button cancelButton = (Button) findViewById(R.id.inc202_bt_03);
		saveButton.setText(R.string.share_save);
		clearButton.setText(R.string.uploads_clear);
		cancelButton.setText(R.string.share_cancel);
		saveButton.setOnClickListener(new OnClickListener(){@Override public void onClick(View v){
			save(userEdit.getText().toString().trim(), passEdit.getText().toString());
		}});
		clearButton.setOnClickListener(new OnClickListener(){@Override public void onClick(View v){
			save("", "");
		}});
		cancelButton.setOnClickListener(new OnClickListener(){@Override public void onClick(View v){
			finish();
		}});
	}//-----
	
	/**
	 * store the account; the blog picked and the validation belong to the previous user
	 */
	void save(String user, String pass){
		SharedPreferences.Editor editor = prefs.edit();
		if(!user.equals(prefs.getString("google_user", ""))){
			editor.remove("google_blogid").remove("google_blogname").putBoolean("google_user_validated", false);
		}//if(...
		editor.putString("google_user", user).putString("google_pass", pass).commit();
		finish();
	}//-----
	
}//class-end
