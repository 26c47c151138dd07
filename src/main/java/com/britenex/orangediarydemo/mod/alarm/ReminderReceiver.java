package com.britenex.orangediarydemo.mod.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.MyApp;

/***********************************************************
 * 2 cases:
 * 1) received alarm broadcast (ACTION_ALARM)
 *    - get id, type from extras 
 *    - type 0 posts a notification, other types open the alarm screen
 * 2) received boot broadcast (BOOT_COMPLETED)
 *    - schedule all alarms
 */
public class ReminderReceiver extends BroadcastReceiver 
{
  private com.britenex.share.utils.JobLogger logger;
  private String actionName;
  private Context context;


  @Override
  public void onReceive(Context context, Intent intent) 
  {
    this.context = context;
    this.logger = new com.britenex.share.utils.JobLogger(MyApp.logPath);
    // Last segment of the action name, used only in log lines; the two handled actions overwrite
    // it.
    this.actionName = intent.getAction().substring(intent.getAction().lastIndexOf(".") + 1);

    //case 1
    if(intent.getAction().equals("com.britenex.orangediarydemo.ACTION_ALARM")) 
    {
      this.actionName = "SINGLE_RMNDR";
      this.handleAlarm(intent);
    }

    //case 2
    else if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
    {
      this.actionName = "SYSTEM_REBOOT";
      this.scheduleAllAlarms();
    }
  }

  /** COMMENT: presents notification for type 0 reminders; starts full alarm otherwise */
  public void handleAlarm(Intent i)
  {
    this.logger.log(0, "RCV: Job request " + this.actionName);
    long eventID = -1;
    // This default applies only without extras. A bundle lacking "mExtraType" reads as 0 and gives
    // a notification.
    int type = 1;

    Bundle b = i.getExtras();
    if(b != null) 
    {
      eventID = b.getLong("mExtraId");
      type = b.getInt("mExtraType");
    }
    this.logger.log(0, "RCV: id."+eventID+" Processing event. type:"+type);

    //check if entry still exists
    DiaryDatabase db = new DiaryDatabase(this.context);
    db.open();
    Cursor c = db.fetchEntry(new String[]{"_id"}, eventID);
    // Only existence matters here; the service or the alarm screen reads the entry's fields again.
    if(c.moveToFirst()) ; //event exists
    else eventID = -1; //event deleted
    c.close();
    db.close();

    // Ids of 0 or below, including the -1 set for a deleted entry, stop here.
    if(eventID > 0) // if good id
    {
      if(type == 0)
      {
        Intent i2 = new Intent(this.context, ReminderNotifService.class);
        //service will look up fresh reminder info, so don't bother putting in extras
        i2.putExtra("mExtraAction", i.getAction());
        i2.putExtra("mExtraId", eventID);
        this.context.startService(i2);
      }
      else
      {
        // Locks are taken before the activity starts, so the device stays awake and the screen
        // turns on while it launches. AlarmAlert acquires and releases through the same helper.
        com.britenex.share.mod.wakeup.WakeLockHelper.acquireCpuLock(this.context);
        com.britenex.share.mod.wakeup.WakeLockHelper.acquireScreenLock(this.context);
        // Closes open system dialogs so they do not hide the alarm screen.
        Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        this.context.sendBroadcast(closeDialogs);

        Intent intent = new Intent(this.context, AlarmAlert.class);
        intent.putExtra("mExtraId", eventID);
        // NEW_TASK is required to start an activity from a receiver's context. NO_USER_ACTION
        // marks the launch as not started by the user, for the activity in front.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        this.context.startActivity(intent);
      }

      this.logger.log(0, "RCV: id."+eventID+" Job triggered");
    }
    else this.logger.log(0, "RCV: id."+eventID+" No event found. stop here");
  }

  /** POSTCONDITION: every stored reminder rescheduled with the alarm manager */
  public void scheduleAllAlarms()
  {
    this.logger.log(0, "RCV: Job request " + this.actionName);

    // zint0 holds the reminder type, passed on as "mExtraType".
    String[] projection = new String[]{"_id", "remindertime", "zint0"};

    long eventID;
    long time;
    int type;
    Intent i;
    PendingIntent ni;

    //set all from database
    DiaryDatabase db = new DiaryDatabase(this.context);
    db.open();
    Cursor c = db.fetchReminders(projection);
    int vCount = c.getCount();
    if(vCount == 0)  this.logger.log(0, "RCV: No event to schdl. stop here.");

    for(int i2=0; i2<vCount; i2++)
    {
      c.moveToPosition(i2);
      eventID = c.getLong(0);
      time = c.getLong(1);
      type = c.getInt(2);
      // Only reminders still ahead are set again; a past one would fire at once on every boot.
      if(time <= System.currentTimeMillis()) continue;

      i = new Intent("com.britenex.orangediarydemo.ACTION_ALARM");
      i.putExtra("mExtraId", eventID); 
      i.putExtra("mExtraType", type);
      // Same action and request code as AlarmPickr and snooze, so each entry has at most one
      // pending alarm.
      ni = PendingIntent.getBroadcast(this.context, (int)eventID, i, PendingIntent.FLAG_UPDATE_CURRENT);
      AlarmManager am = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
      // Alarm manager alarms do not survive a reboot, hence this pass.
      am.set(AlarmManager.RTC_WAKEUP, time, ni);

      this.logger.log(0, "RCV: schdl notif #" + eventID + " @" + DateFormat.format("MM/dd kk:mm", time));
    }
    c.close();
    db.close();
  }
}
