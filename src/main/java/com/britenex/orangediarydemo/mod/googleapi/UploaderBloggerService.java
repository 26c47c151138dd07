/*
 * Runs, in the background, the posts that UploaderBlogger queues. onCreate starts a HandlerThread
 * and binds a ServiceHandler to its looper. onStart forwards each start's extras and start id as a
 * message, so jobs run one at a time off the main thread. For each job the handler reads the
 * account from preferences, uploads each image through ImageUploader and turns it into HTML with
 * buildImageHtml, fetches the blog list again and publishes the image HTML followed by the escaped
 * body. writeProgressLog records each step in the JobLogger, shows a notification and, at step 9,
 * calls stopSelf with the job's start id.
 */
package com.britenex.orangediarydemo.mod.googleapi;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.alarm.AlarmScheduler;
import com.britenex.share.ShareConfig;
import com.britenex.share.utils.JobLogger;
import com.britenex.share.utils.ViewLogFile;

import java.io.File;

public class UploaderBloggerService extends Service{
	
	/**
	 * Assigned in onCreate; onDestroy quits it, which ends the worker thread.
	 */
	private volatile Looper looper;
	private volatile ServiceHandler serviceHandler;
	
	// intent extras
	long jobId;
	/**
	 * Start id of the job being processed. stopSelf(startId) stops the service only if no newer
	 * start has arrived since.
	 */
	int startId;
	String label, title, body;
	String[] imagePaths;
	boolean postMode;
	
	// accounts
	String userName, password;
	String blogId;
	com.britenex.share.mod.blogger.BlogList bloggerList;
	ImageUploader uploader;
	
	// error handling
	public int errorCode;
	public String errorMessage;
	
	// notification stuff
	int stepCount = 0;
	private NotificationManager notificationManager; 
	private Intent logIntent;
	
	// logging
	JobLogger logWriter;
	
	@Override
	public void onCreate(){
		if(ShareConfig.debug)Log.e("BloggerPostService", "onCreate");
		// notification area icon
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// logging setup
		logIntent = new Intent(UploaderBloggerService.this, ViewLogFile.class);
		
	    // A single worker thread handles the messages, so posts are processed strictly in the
	    // order they were started.
	    HandlerThread thread = new HandlerThread("ServiceStartArguments");
	    thread.start();
	    // Get the HandlerThread's Looper and use it for our Handler 
	    looper = thread.getLooper();
	    serviceHandler = new ServiceHandler(this, looper);
	}//-----
	
	@Override
	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId);
		if(ShareConfig.debug)Log.e("BloggerPostService", "onStart-" + "Starting #" + startId + ": " + intent.getExtras());
	    // For each start request, send a message to start a job and deliver the
	    // start ID so we know which request we're stopping when we finish the job
		Message msg = serviceHandler.obtainMessage();
	    msg.arg1 = startId;
	    // getExtras may be null; handleMessage then uses an empty Bundle instead.
	    msg.obj = intent.getExtras();
	    serviceHandler.sendMessage(msg);
	    if(ShareConfig.debug)Log.e("BloggerPostService", "msg queue: " + msg);
	    if(ShareConfig.debug)Log.e("BloggerPostService", "onStart-end");
	}//-----
	
	@Override
	public void onDestroy(){
		if(ShareConfig.debug)Log.e("BloggerPostService", "onDestroy");
		// Quitting the looper discards any queued jobs that have not been handled yet.
		looper.quit();
		Toast.makeText(this, "Blogger posting completed", Toast.LENGTH_SHORT).show();
	}//-----
	
	/**
	 * not supported
	 */
	@Override
	public IBinder onBind(Intent intent){
		if(ShareConfig.debug)Log.e("BloggerPostService", "onBind");
		return null;
	}//-----
	
	/**
	 * update log info
	 * @param progressSteps
	 *    0  image upload starting
	 *    1  text data upload starting
	 *    2  preparing upload
	 *    9  finishing
	 */
	private void writeProgressLog(int progressSteps){
		String title = this.title;
		String message = "";
		if(progressSteps == 0){
			message = "Starting image upload";
			logWriter.log("");
			logWriter.log(message);
		}else if(progressSteps == 1){
			message = "Starting text data upload";
			logWriter.log("");
			logWriter.log(message);
		}else if(progressSteps == 2){
			message = "Preparing upload";
			logWriter.log(message);
		}else if(progressSteps == 9){
			// At step 9 the text reflects the job's result. For example, errorCode 404 gives "
			// .error. 404. error: Blog not found".
			if(errorCode == 0){
				message = " .upload completed.";
			}else{
				message = " .error. " + errorCode + ". " + errorMessage;
			}//if(...
			logWriter.log(message);
		}//if(progressSteps...
		String notiText = "Orange Diary. " + message;
		Intent logIntent = new Intent(this, ViewLogFile.class);
		logIntent.putExtra("mExtraLogFile", logWriter.getFilePath());
		logIntent.putExtra("mExtraLogTitle", "Blogger upload log");
		// Narrowed to int for the scheduler's id argument; ids beyond the int range wrap.
		int _jobId = (int) jobId;
		AlarmScheduler alarmScheduler = new AlarmScheduler(this);
		alarmScheduler.showNotification(_jobId, logIntent, notiText, title, message);
		if(progressSteps == 9){
			// Called on the worker thread; the closing log lines are still written after it.
			stopSelf(startId);
			logWriter.log("");
			logWriter.log("End of upload job");
			logWriter.log(". . . . . . . . . . . . . . . . . . . . ");
			logWriter.log("");
		}//if(progressSteps...
	}//-----
	
	/**
	 * upload image, get uploaded url, build <img /> tag
	 * @param imagePath path of the image file to upload
	 * @return html block showing the uploaded image, or a placeholder image on failure
	 */
	public String buildImageHtml(String imagePath){
		// A template whose link target (xxxxx) and image source (yyyyy) are filled in with
		// replaceAll.
		String imageHtml = "<div class=\"separator\" style=\"clear: both; text-align: center;\"><a href='xxxxx' imageanchor=\"1\" style=\"margin-left: 1em; margin-right: 1em;\"><img border=\"0\" src=\"yyyyy\" /></a></div><br>";
		StringBuilder builder = new StringBuilder();
		File imageFile = new File(imagePath);
		if(imageFile != null && imageFile.isFile()){
			String url = uploader.upload(imageFile);
			// An error reported by the uploader takes precedence over whatever URL it returned.
			if(uploader.errorCode > 0){
				errorCode = uploader.errorCode;
				errorMessage = "error: " + uploader.errorMessage;
				String linkUrl = "https://photos.example/s400/imagenotfound.jpg";
				String imageUrl = "https://photos.example/s400/imagenotfound.jpg";
				imageHtml = imageHtml.replaceAll("xxxxx", linkUrl);
				imageHtml = imageHtml.replaceAll("yyyyy", imageUrl);
				builder.append(imageHtml + "<br><br><br>");
			}else if(url == null || url.length() == 0){
				// 998 marks an upload that reported no error but returned no URL.
				errorCode = 998;
				errorMessage = "error: Image url not received";
				String linkUrl = "https://photos.example/s400/imagenotfound.jpg";
				String imageUrl = "https://photos.example/s400/imagenotfound.jpg";
				imageHtml = imageHtml.replaceAll("xxxxx", linkUrl);
				imageHtml = imageHtml.replaceAll("yyyyy", imageUrl);
				builder.append(imageHtml + "<br><br><br>");
			}else{
				errorCode = 0;
				errorMessage = "Success: " + url;
				// insert a size segment before the file name: .../name.jpg --> .../s288/name.jpg
				int i = url.lastIndexOf("/");
				String folder = url.substring(0, i);
				String imageUrl = url.substring(i + 1);
				imageUrl = folder + "/s288/" + imageUrl;
				imageHtml = imageHtml.replaceAll("xxxxx", url);
				imageHtml = imageHtml.replaceAll("yyyyy", imageUrl);
				builder.append(imageHtml + "<br><br><br>");
			}//if(...
		}else{
			// A missing file leaves errorCode at 0, so the loop goes on and the post still goes
			// out, with the placeholder image in that place.
			errorCode = 0;
			errorMessage = "error: File not found";
			String linkUrl = "https://photos.example/s400/imagenotfound.jpg";
			String imageUrl = "https://photos.example/s400/imagenotfound.jpg";
			imageHtml = imageHtml.replaceAll("xxxxx", linkUrl);
			imageHtml = imageHtml.replaceAll("yyyyy", imageUrl);
			builder.append(imageHtml + "<br><br><br>");
		}//if(...
		return builder.toString();
	}//-----
	
	
	/**
	 * Runs one queued post on the service's thread: the extras as UploaderBlogger put them, the
	 * account from the prefs, the images first, then the post to the blog at the stored position.
	 */
	static class ServiceHandler extends Handler{
		final UploaderBloggerService service;
		
		ServiceHandler(UploaderBloggerService service, Looper looper){
			super(looper);
			this.service = service;
		}
		
		@Override
		public void handleMessage(Message msg){
			UploaderBloggerService s = service;
			// With no extras every field falls back to 0, null or false.
			Bundle b = msg.obj == null ? new Bundle() : (Bundle) msg.obj;
			s.startId = msg.arg1;
			s.jobId = b.getLong("mSelectedId");
			s.label = b.getString("mExtraBloggerLabel");
			s.title = b.getString("mExtraBloggerTitle");
			s.body = b.getString("mExtraBloggerBody");
			s.postMode = b.getBoolean("mExtraBloggerPostMode");
			s.imagePaths = b.getStringArray("mExtraBloggerImage");
			// An empty array lets the image loop and the length check work without null tests.
			if(s.imagePaths == null) s.imagePaths = new String[0];
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);
			s.userName = prefs.getString("google_user", "");
			s.password = prefs.getString("google_pass", "");
			s.blogId = prefs.getString("google_blogid", "");
			// Created once per service instance and reused by later jobs.
			if(s.logWriter == null) s.logWriter = new JobLogger(MyApp.logPath);
			// Reset for each job, so an error from one job does not stop the next.
			s.errorCode = 0;
			s.errorMessage = "";
			try{
				s.writeProgressLog(2);
				s.uploader = new ImageUploader(s, s.userName, s.password);
				StringBuilder html = new StringBuilder();
				if(s.imagePaths.length > 0) s.writeProgressLog(0);
				// Stops at the first image that sets errorCode; the post step then does not run,
				// so nothing is published.
				for(int i=0; i<s.imagePaths.length && s.errorCode == 0; i++){
					s.logWriter.log(" .processing image: " + s.imagePaths[i].replaceAll(MyApp.photoDir, ""));
					html.append(s.buildImageHtml(s.imagePaths[i]));
					s.logWriter.log(" ." + s.errorMessage);
				}//for(...
				if(s.errorCode == 0){
					s.writeProgressLog(1);
					com.britenex.share.mod.blogger.BloggerClient client = new com.britenex.share.mod.blogger.BloggerClient();
					// Fetched again because the stored blogId is only a position in this list.
					s.bloggerList = client.getBlogList(new com.britenex.share.mod.blogger.BlogList(), s.userName, s.password);
					// blogId is the 1-based position in the list the user picked from
					int position = s.blogId.length() > 0 ? Integer.parseInt(s.blogId) - 1 : -1;
					if(s.bloggerList.status != 200){
						s.errorCode = s.bloggerList.status;
						s.errorMessage = "error: Blog list not received";
					}else if(position < 0 || position >= s.bloggerList.blogs.size()){
						s.errorCode = 404;
						s.errorMessage = "error: Blog not found";
					}else{
						// The body is HTML-escaped, its newlines become <br>, and it goes after
						// the images. For example, "a<b\nc" becomes "a&lt;b<br>c".
						html.append(TextUtils.htmlEncode(s.body == null ? "" : s.body).replaceAll("\n", "<br>"));
						String address = client.publish((com.britenex.share.mod.blogger.BlogEntry) s.bloggerList.blogs.get(position),
								s.userName, s.password, s.title, s.label, html.toString(), s.postMode);
						// A null address means publishing failed; the client's own code and
						// message are kept.
						if(address == null){
							s.errorCode = client.errorCode;
							s.errorMessage = "error: " + client.errorMessage;
						}else{
							s.errorMessage = "Success: " + address;
						}//if(...
					}//if(...
					s.logWriter.log(" ." + s.errorMessage);
				}//if(...
			}catch(Exception e){
				// Any exception becomes 999, and the step-9 call below still runs, so stopSelf is
				// always reached.
				s.errorCode = 999;
				s.errorMessage = "error: " + e;
			}//try
			s.writeProgressLog(9);
		}//-----
	}
	
}//class-end
//end-of-file
