/*
 * Lets the user edit a diary entry's label, title and body, then hands it off to be posted to a
 * chosen blog. onCreate reads the entry extras, builds the views and wires the buttons. onResume
 * reloads the stored account and blog from the default shared preferences, lists the attached
 * image paths and refreshes button state through updateButtons. Fetching blogs runs BloggerClient
 * on a worker thread and passes its status code to the main-thread handler, which reopens dialog 1
 * with the new list; picking an item stores its 1-based position as google_blogid. publishPost
 * only schedules UploaderBloggerService through AlarmManager, and the upload itself happens in
 * that service.
 */
package com.britenex.orangediarydemo.mod.googleapi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.ShareConfig;
import com.britenex.share.utils.JobLogger;

public class UploaderBlogger extends Activity{
	
	// services
	private SharedPreferences prefs;
	/**
	 * The blog dialog shares this editor and commits each pick at once, so onResume and the
	 * service read the same stored values.
	 */
	SharedPreferences.Editor prefsEditor;
	
	// intent extras
	private String[] blogNames;
	/**
	 * Defaults to 0 when there are no extras. initViews shows the edit fields only when the value
	 * is above zero, and publishPost forwards it to the service, which uses it as the job id.
	 */
	private long selectedId;
	private String label, title, body;
	private String[] imagePaths;
	/**
	 * Nothing here assigns this field, so publishPost sends true as the post mode only when it
	 * equals 1.
	 */
	int postMode;
	
	// accounts
	String userName, password;
	/**
	 * blogId holds the picked blog's 1-based position in the fetched list, stored as a string by
	 * the blog dialog.
	 */
	String blogId, blogName;
	ProgressDialog progressDialog;
	/**
	 * Replaced by the worker thread in fetchBlogs; createBlogDialog reads it only after the
	 * handler receives status 200.
	 */
	com.britenex.share.mod.blogger.BlogList bloggerList;
	private com.britenex.share.mod.blogger.BloggerClient blogClient;
	
	// ui controls
	private EditText titleEdit, labelEdit, bodyEdit;
	private TextView selectionText, attachText;
	private Button userButton, blogButton;
	private Button publishButton, saveButton, cancelButton;
	
	// job log writer
	private JobLogger logWriter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which initViews calls a few
		// lines below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Bundle bundle = getIntent().getExtras();
		// Without extras selectedId stays 0 and label, title, body and imagePaths stay null.
		if(bundle != null){
			selectedId = bundle.getLong("mSelectedId");
			label = bundle.getString("mExtraBloggerLabel");
			title = bundle.getString("mExtraBloggerTitle");
			body = bundle.getString("mExtraBloggerBody");
			imagePaths = bundle.getStringArray("mExtraBloggerImage");
		}//if(bundle...
		bloggerList = new com.britenex.share.mod.blogger.BlogList();
		blogClient = new com.britenex.share.mod.blogger.BloggerClient();
		logWriter = new JobLogger(MyApp.logPath);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		// initViews has to run first, because it assigns the button and edit fields that the
		// listeners below use.
		initViews();
		userButton.setOnClickListener(new OnClickListener(){@Override public void onClick(View v){
			Intent optIntent = new Intent(getApplicationContext(), PrefsGoogleAccount.class);
			startActivity(optIntent);
		}});
		blogButton.setOnClickListener(new OnClickListener(){@Override public void onClick(View v){
			fetchBlogs();
		}});
		publishButton.setOnClickListener(new OnClickListener(){@Override public void onClick(View v){
			publishPost();
		}});
		saveButton.setOnClickListener(new OnClickListener(){@Override public void onClick(View v){
			// Save stores nothing here; it only tells the user which menu path to use instead.
			Toast.makeText(UploaderBlogger.this, "Menu -> More -> Move to private account", Toast.LENGTH_LONG).show();
		}});
		cancelButton.setOnClickListener(new OnClickListener(){@Override public void onClick(View v){
			finish();
		}});
		labelEdit.setText(label);
		titleEdit.setText(title);
		bodyEdit.setText(body);
	}//-----

	@Override
	protected void onResume(){
		// Reloaded on every resume, so account changes made in PrefsGoogleAccount show up when the
		// user returns from it.
		loadAccount();
		int imgCount = imagePaths == null ? 0 : imagePaths.length;
		if(0 < imgCount){
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append(" " + MyApp.photoDir + "/...\n");
			for(int i=0; i<imgCount; i++){
				// Strips the photo directory from each path. For example, "/d/photos/a.jpg" with
				// photoDir "/d/photos" shows as " • a.jpg". replaceAll treats the directory as a
				// regular expression.
				strBuilder.append(" \u2022 " + imagePaths[i].replaceAll(MyApp.photoDir + "/", "") + "\n");
			}//for(...
			attachText.setText(strBuilder.toString());
		}else attachText.setText("");
		// Depends on the values loadAccount has just read.
		updateButtons();
		super.onResume();
	}//-----
	
	@Override
	protected void onPause(){
		if(MyApp.debug)Log.e("EditBlogPost", "onPause");
		super.onPause();
	}//-----
	
	@Override
	protected void onDestroy(){
		if(MyApp.debug)Log.e("EditBlogPost", "onDestroy");
		super.onDestroy();
	}//-----
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		return true;
	}//-----

	/**
	 * gather account info
	 */
	public void loadAccount(){
		// The empty-string defaults keep the length checks in updateButtons, fetchBlogs and
		// publishPost from ever seeing null.
		userName = prefs.getString("google_user", "");
		password = prefs.getString("google_pass", "");
		blogId = prefs.getString("google_blogid", "");
		blogName = prefs.getString("google_blogname", "");
	}//-----
	
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		switch(id){
		// Id 1 is the blog picker; any other id gets a null dialog.
		case 1: // select blog dialog
			dialog = createBlogDialog();
			break;
		}//switch
		return dialog;
	}//----
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){

	}//-----
	public AlertDialog createBlogDialog(){
		// Builds the names from the current bloggerList. The handler removes dialog 1 before
		// showing it, so this runs again after every fetch.
		int len = bloggerList.blogs.size();
		blogNames = new String[len];
		for(int i=0; i<len; i++){
			blogNames[i] = ((com.britenex.share.mod.blogger.BlogEntry) bloggerList.blogs.get(i)).title;
		}//for(...
		return new AlertDialog.Builder(this)
		.setTitle(R.string.share_m_blogger_blog_list)
		.setItems(blogNames, new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface dialog, int which){
			// The position is stored, not an id from the list. Picking the third entry (which = 2)
			// stores "3", and the service subtracts 1 to reach index 2 of a list it fetches again,
			// so the order of the two lists has to match.
			blogId = String.valueOf(which + 1);
			blogName = blogNames[which];
			prefsEditor.putString("google_blogid" , blogId);
			prefsEditor.putString("google_blogname" , blogName);
			// commit writes synchronously, so updateButtons and any later service run see the new
			// blog.
			prefsEditor.commit();
			updateButtons();
		}})
		.create();
	}//-----
	
	/**
	 * initialize UI controls
	 */
	public void initViews(){
		setContentView(R.layout.shr_blog_post_edit);
		// header area
		final ImageView iconImg = (ImageView) findViewById(R.id.inc001_iv_01);
		final TextView titleText = (TextView) findViewById(R.id.inc001_tv_01);
		iconImg.setImageResource(R.drawable.logo_blogger);
		titleText.setText(R.string.share_m_blogger_title);
		// body area
		labelEdit = (EditText) findViewById(R.id.et_label);
		titleEdit = (EditText) findViewById(R.id.et_title);
		bodyEdit = (EditText) findViewById(R.id.et_body);
		selectionText = (TextView) findViewById(R.id.tv_selection);
		attachText = (TextView) findViewById(R.id.tv_attach);
		blogButton = (Button) findViewById(R.id.bt_blog);
		userButton = (Button) findViewById(R.id.bt_user);
		// bottom area
		publishButton = (Button) findViewById(R.id.inc202_bt_01);
		saveButton = (Button) findViewById(R.id.inc202_bt_02);
		cancelButton = (Button) findViewById(R.id.inc202_bt_03);
		publishButton.setText(R.string.share_m_blogger_publish);
		saveButton.setText(R.string.share_save);
		cancelButton.setText(R.string.share_cancel);
		// selectedId must already be read from the extras, as onCreate does before it calls this
		// method.
		if(selectedId > 0){
			selectionText.setVisibility(View.GONE);
			
			labelEdit.setVisibility(View.VISIBLE);
			titleEdit.setVisibility(View.VISIBLE);
			bodyEdit.setVisibility(View.VISIBLE);
		}else{
			selectionText.setVisibility(View.VISIBLE);

			labelEdit.setVisibility(View.GONE);
			titleEdit.setVisibility(View.GONE);
			bodyEdit.setVisibility(View.GONE);
		}//if(...
	}//-----
	
	/**
	 * update post controls
	 */
	public void updateButtons(){
		if(userName.length() > 0 && password.length() > 0){
			userButton.setTextColor(Color.rgb(0x22, 0x80, 0x00));
			userButton.setText(userName);
			blogButton.setEnabled(true);
		}else{
			userButton.setTextColor(Color.rgb(0xff, 0x40, 0x40));
			userButton.setText("No account set");
			blogButton.setEnabled(false);
		}//if(...
		if(blogName.length() > 0){
			blogButton.setTextColor(Color.rgb(0x22, 0x80, 0x00));
			String buttonText = blogName;
			// In debug builds the stored position is shown before the name, for example "2. My
			// blog".
			if(ShareConfig.debug){
				buttonText = blogId + ". " + blogName;
			}//if(ShareConfig.debug)
			blogButton.setText(buttonText);
		}else{
			blogButton.setTextColor(Color.rgb(0xff, 0x40, 0x40));
			blogButton.setText("No traget blog set");
		}//if(...
		// Publish needs user, password and a blog name; publishPost checks user and blogId again
		// on its own.
		if(userName.length() > 0 && password.length() > 0 && blogName.length() > 0){
			publishButton.setEnabled(true);
		}else{
			publishButton.setEnabled(false);
		}//if(...
	}//-----
	
	/**
	 * fetch blogs
	 */
	public void fetchBlogs(){
		if(userName.length() > 0 && password.length() > 0){
			// Indeterminate and cancelable; the handler dismisses it when the worker reports.
			progressDialog = ProgressDialog.show(this, null, getString(R.string.share_loading), true, true);
			Thread thread = new Thread(){@Override public void run(){
				// Runs off the main thread. Only the status code crosses back, as the message's
				// what value, and the handler then reads the shared field.
				bloggerList = blogClient.getBlogList(bloggerList, userName, password);
				handler.sendEmptyMessage(bloggerList.status);
			}};
			thread.start();
		}else{
			Toast.makeText(this, R.string.share_m_blogger_user_required, Toast.LENGTH_LONG).show();
		}//if(...
	}//-----
	
	/**
	 * handler for blogger-list
	 */
	final Handler handler = new Handler(){@Override public void handleMessage(Message msg){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}//if(...
		switch(msg.what){
		case 200:
			removeDialog(1); // the dialog shows the list just fetched
			showDialog(1);
			break;
		default:
			// Any status other than 200 is shown as a bare number in a toast.
			Toast.makeText(UploaderBlogger.this, String.valueOf(msg.what), Toast.LENGTH_LONG).show();
		}//switch(msg.what)
	}};
	
	/**
	 * collect UI data, start background service
	 */
	public void publishPost(){
		if(userName.length() > 0 && password.length() > 0){
			if(blogId != null && blogId.length() > 0){
				boolean mode = postMode == 1;
				String			post_label	= labelEdit.getText().toString();
				String			post_title	= titleEdit.getText().toString();
				String			post_body	= bodyEdit.getText().toString();
				// The post is refused only when both title and body are empty; a label on its own
				// does not count.
				if(post_title.length() <= 0 && post_body.length() <= 0){
					Toast.makeText(this, R.string.share_m_blogger_nothing_to_post, Toast.LENGTH_LONG).show();
				}else{
					// send post data through the alarm manager, run in background service
					AlarmManager alarmMan = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					Intent intent = new Intent(this, UploaderBloggerService.class);
					// Intent data takes part in PendingIntent matching, so the elapsed-time URI
					// keeps each publish a separate pending intent, and FLAG_CANCEL_CURRENT does
					// not drop a post scheduled earlier.
					intent.setData(Uri.parse("custom://" + SystemClock.elapsedRealtime()));
					intent.putExtra("mSelectedId", selectedId);
					intent.putExtra("mExtraBloggerLabel", post_label);
					intent.putExtra("mExtraBloggerTitle", post_title);
					intent.putExtra("mExtraBloggerBody", post_body);
					intent.putExtra("mExtraBloggerPostMode", mode);
					intent.putExtra("mExtraBloggerImage", imagePaths);
					// The string resource id serves only as a fixed request code.
					PendingIntent pending = PendingIntent.getService(this, R.string.service_blog, intent, 
							PendingIntent.FLAG_CANCEL_CURRENT);
					// schedule the posting job 2 sec after this call
					alarmMan.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, pending);
					if(MyApp.debug)Log.e("EditBlogPost", "alarm fired");
				}//if(...
			}else{
				Toast.makeText(this, R.string.share_m_blogger_select_blog, Toast.LENGTH_LONG).show();
			}//if(...
		}else{
			Toast.makeText(this, R.string.share_m_blogger_user_required, Toast.LENGTH_LONG).show();
		}//if(...
	}//-----
	
}//class-end
//end-of-file
