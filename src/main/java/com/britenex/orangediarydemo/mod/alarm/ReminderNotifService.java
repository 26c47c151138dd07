/*
 * Handles each start request by reading a diary entry's title and body and posting a notification
 * that opens that entry, then stops itself. onStart takes the action and entry id from the extras.
 * postEntryNotification acts only for the two alarm action strings. ReminderReceiver passes on the
 * broadcast action it received as mExtraAction.
 */
package com.britenex.orangediarydemo.mod.alarm;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.britenex.orangediarydemo.ViewEntry;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.MyApp;

/***********************************************************
 * Posts a notification for a reminder entry and stops itself.
 */
public class ReminderNotifService extends Service
{
  private com.britenex.share.utils.JobLogger logger;
  private AlarmScheduler notifier;
  
  private String action;
  /**
   * Stays -1 in the log lines when the intent is null.
   */
  private long entryId = -1;
  private String title;
  private String body;
  
  @Override
  public void onCreate()
  {
    if(MyApp.debug) Log.e("OrangeDiaryDemo ReminderNotifService", "onCreate");
  }
  
  @Override
  public void onStart(Intent intent, int startId)
  {
    if(MyApp.debug) Log.e("OrangeDiaryDemo ReminderNotifService", "onStart-start");
   
    this.logger = new com.britenex.share.utils.JobLogger(MyApp.logPath);
    this.notifier = new AlarmScheduler(this);
    
    //get intent data
    if(intent == null) 
    {
      // A service the system restarts can be handed a null intent; this path logs and stops
      // without posting anything.
      this.logger.log(0, "NTF: id." + this.entryId + " Job start failed. null intent");
      this.stopSelf();
      return;
    }
    Bundle b = intent.getExtras();
    if(b != null)
    {
      this.action = b.getString("mExtraAction");
      this.entryId = b.getLong("mExtraId");
    }
    this.logger.log(0, "NTF: id." + this.entryId + " Job started");
    this.postEntryNotification();

    if(MyApp.debug) Log.e("OrangeDiaryDemo ReminderNotifService", "onStart-end");
    // The work above runs synchronously, so the service can stop as soon as the notification is
    // posted.
    this.stopSelf();
    super.onStart(intent, startId);
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    if(MyApp.debug) Log.e("OrangeDiaryDemo ReminderNotifService", "onBind");
    return null;
  }
  
  @Override
  public void onDestroy()
  { 
    if(MyApp.debug) Log.e("OrangeDiaryDemo ReminderNotifService", "onDestroy");
    this.logger.log(0, "NTF: id." + this.entryId + " Job destroyed");
  }
  
  /** POSTCONDITION: notification posted for alarm actions */
  private void postEntryNotification()
  {
    //only handle alarm actions
    if(this.action == null) return;
    // Any other action string, or a missing one, returns without reading the database or posting.
    if(!this.action.equals("com.britenex.orangediarydemo.ACTION_ALARM") && !this.action.equals("com.britenex.orangediarydemo.ACTION_MULTI_ALARM_TRIGGER")) return;
    
    DiaryDatabase db = new DiaryDatabase(this); 
    db.open();
    // The projection order gives title at index 0 and body at index 1.
    Cursor c = db.fetchEntry(new String[]{"title", "body"}, this.entryId);
    if(c.moveToFirst())
    {
      this.title = c.getString(0);
      this.body = c.getString(1);
    }
    c.close();
    db.close();

    Intent i2 = new Intent(this, ViewEntry.class);
    // A tap on the notification opens ViewEntry on this entry through mSelectedId, the same key
    // AlarmAlert uses.
    i2.putExtra("mSelectedId", this.entryId);
    
    this.notifier.showNotification(
        (int)this.entryId, i2, "Orange Diary notification", this.title, this.body);
  }
  
}
