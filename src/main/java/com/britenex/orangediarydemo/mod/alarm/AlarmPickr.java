/*
 * Edits a reminder for one diary entry, by type, date, time or a lead time before an event, then
 * saves it to the database and sets or cancels a broadcast alarm for it. onCreate seeds
 * reminderTime and reminderType from the intent extras. Each row opens a managed dialog whose
 * listener rewrites one of these and calls refreshLabels. scheduleAlarm is the one path for both
 * set and delete. It builds the same broadcast that ReminderReceiver and AlarmAlert.snooze build,
 * so a later set replaces an earlier one.
 */
package com.britenex.orangediarydemo.mod.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.mod.picker.DatePickerDialog;
import com.britenex.share.mod.picker.TimePickerDialog;
import com.britenex.share.utils.DateUtils2;

import java.util.Calendar;

public class AlarmPickr extends Activity 
{
  /**
   * The reminder time being edited, in epoch milliseconds; the date, time and before listeners
   * each rewrite it.
   */
  long reminderTime;
  int reminderType;
  /**
   * Minutes chosen in the before dialog, taken from shr_m_alarm_reminder_min_value.
   */
  int reminderExtra;
  /**
   * Supplies the typeNames labels, indexed by reminder type.
   */
  AlarmScheduler reminderTypes;

  private long alarmId;
  private long requestedTime = -1;  //-1 if not specified as an extra
  /**
   * Event start time; zero or less hides the before row in initViews.
   */
  long eventTime = -1;
  /**
   * Must be a valid index into typeNames, because onCreate looks up its label.
   */
  private int alarmType = 0;
  /**
   * 0 hides the delete button; any other value shows it.
   */
  private int alarmAction = 0;
  private SharedPreferences prefs;

  // UI elements
  private Button setButton;
  private Button deleteButton;
  private Button closeButton;

  private ImageView iconView;
  private TextView titleView;

  TextView typeText;
  private TextView dateText;
  private TextView timeText;
  private TextView beforeText;

  private LinearLayout typeRow;
  private LinearLayout dateRow;
  private LinearLayout timeRow;
  private LinearLayout beforeRow;

  @Override
  protected void onCreate(Bundle icicle) 
  {
    // requestWindowFeature must run before setContentView, which initViews calls.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(icicle);

    Bundle b = getIntent().getExtras();
    if(b != null)
    {
      this.alarmId = b.getLong("mExtraId");
      this.eventTime = b.getLong("mExtraTime2");
      this.requestedTime = b.getLong("mExtraTime");
      this.alarmType = b.getInt("mExtraType");
      this.alarmAction = b.getInt("mExtraAction");
    }

    this.reminderTypes = new AlarmScheduler(this);
    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

    this.initViews();

    // With no requested time the picker starts at the current moment, which Set rejects as not in
    // the future until a later time is picked.
    if(this.requestedTime == -1) this.reminderTime = System.currentTimeMillis();
    else this.reminderTime = this.requestedTime;
    this.reminderType = this.alarmType;

    this.typeText.setText(this.reminderTypes.typeNames[this.alarmType]);
    this.refreshLabels();

    this.typeRow.setOnClickListener(new TypeRowClickListener(this));
    this.dateRow.setOnClickListener(new DateRowClickListener(this));
    this.timeRow.setOnClickListener(new TimeRowClickListener(this));
    this.beforeRow.setOnClickListener(new BeforeRowClickListener(this));
    this.setButton.setOnClickListener(new SetClickListener(this));
    this.deleteButton.setOnClickListener(new DeleteClickListener(this));
    this.closeButton.setOnClickListener(new CloseClickListener(this));
  }

  @Override
  protected void onPause() 
  {
    super.onPause();
  }

  @Override
  protected void onDestroy() 
  { 
    super.onDestroy(); 
  }

  @Override
  protected Dialog onCreateDialog(int id) 
  {
    AlertDialog dialog;
    switch (id) 
    {
    // Dialog ids 0 to 3 match the type, date, time and before row listeners; the activity builds
    // each dialog once and reuses it for later showDialog calls.
    case 0:
      dialog = this.createTypeDialog();
      break;

    case 1:
      dialog = this.createDateDialog();
      break;

    case 2:
      dialog = this.createTimeDialog();
      break;

    case 3:
      dialog = this.createBeforeDialog();
      break;
    default:
      dialog = null;
      break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) 
  {
    // Runs before every display, so the reused pickers open on the current reminderTime rather
    // than the values they were built with.
    Calendar c = Calendar.getInstance();

    switch (id) 
    {
    case 1:
      c.setTimeInMillis(this.reminderTime);
      ((DatePickerDialog) dialog).setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
      break;

    case 2:
      c.setTimeInMillis(this.reminderTime);
      ((TimePickerDialog) dialog).setTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
      break;
    }
  }

  /** COMMENT: create and return the reminder type selection dialog */
  public AlertDialog createTypeDialog() 
  {
    return new AlertDialog.Builder(this).setTitle(R.string.share_m_alarm_reminder_type)
    .setItems(R.array.shr_m_alarm_reminder_type, new TypeSelectListener(this)).create();
  }

  /** COMMENT: create and return the date selection dialog */
  public DatePickerDialog createDateDialog() 
  {
    // onPrepareDialog sets the shown date from reminderTime before each display.
    return new DatePickerDialog(this, new DateSetListener(this), 1999, 2, 28);
  }

  /** COMMENT: create and return the time selection dialog; use 24hr format if app option set */
  public TimePickerDialog createTimeDialog() 
  {
    return new TimePickerDialog(this, new TimeSetListener(this), 11, 59, MyApp.timeFormat == 1);
  }

  /** COMMENT: create and return the "before" selection dialog */
  public AlertDialog createBeforeDialog()
  {
    // List positions line up with shr_m_alarm_reminder_min_value, which BeforeSelectListener reads
    // by the same index.
    return new AlertDialog.Builder(this).setTitle(R.string.share_m_alarm_before)
    .setItems(R.array.shr_m_alarm_reminder_min_desc, new BeforeSelectListener(this)).create();
  }

  /** COMMENT: update all labels with local vars */
  final void refreshLabels()
  {
    // The EEEE pattern adds the full weekday name after the date.
    String dateValue = DateUtils2.formatDate(MyApp.dateFormat, this.reminderTime) + ", " + DateUtils2.formatWithPattern(this, "EEEE", this.reminderTime);
    String timeValue = DateUtils2.formatTime(MyApp.timeFormat, this.reminderTime, "h:mm");
    // The difference is positive when the reminder comes before the event.
    String beforeValue = formatTimeUntil(this.eventTime - this.reminderTime); 

    this.dateText.setText(dateValue);
    this.timeText.setText(timeValue);
    this.beforeText.setText(beforeValue);
  }

  /** COMMENT: format a millisecond offset as hours/minutes before or after the start time */
  public static String formatTimeUntil(long ms) 
  {
    // Integer division truncates toward zero, so leftover seconds are dropped, and both hours and
    // minutes keep the sign of ms.
    long remainingSeconds = (ms / 1000);
    long minutes = remainingSeconds % 3600 / 60;
    long hours = remainingSeconds / 3600;

    StringBuilder sb = new StringBuilder();
    // Example: ms = -5,400,000 gives -5400 s, hours -1 and minutes -30, since Java's remainder
    // keeps the sign. The abs calls turn this into "1 hour 30 min. after".
    if (hours != 0) sb.append(String.valueOf(Math.abs(hours)) + " hour ");
    if(minutes != 0) sb.append(String.valueOf(Math.abs(minutes)) + " min.");
    // With a non-zero second count under a minute, only the direction word is shown: 30,000 ms
    // gives " before".
    if (remainingSeconds > 0) sb.append(" before");
    if (remainingSeconds == 0) sb.append(" at start time");
    if (remainingSeconds < 0) sb.append(" after");
    return sb.toString();
  }

  /** COMMENT: get references to all UI elements */
  public void initViews()
  {
    // Every id looked up below must exist in this layout, because the setters that follow use each
    // result.
    this.setContentView(R.layout.mod_alarm_set1);

    this.iconView = (ImageView)this.findViewById(R.id.inc001_iv_01);
    this.titleView = (TextView)this.findViewById(R.id.inc001_tv_01);

    this.typeRow = (LinearLayout)this.findViewById(R.id.ll_01);
    this.dateRow = (LinearLayout)this.findViewById(R.id.ll_02);
    this.timeRow = (LinearLayout)this.findViewById(R.id.ll_03);
    this.beforeRow = (LinearLayout)this.findViewById(R.id.ll_04);

    this.typeText = (TextView)this.findViewById(R.id.tv_choice1);
    this.dateText = (TextView)this.findViewById(R.id.tv_choice2);
    this.timeText = (TextView)this.findViewById(R.id.tv_choice3);
    this.beforeText = (TextView)this.findViewById(R.id.tv_choice4);

    this.setButton = (Button)this.findViewById(R.id.inc202_bt_01);
    this.deleteButton = (Button)this.findViewById(R.id.inc202_bt_02);
    this.closeButton = (Button)this.findViewById(R.id.inc202_bt_03);

    this.iconView.setImageResource(R.drawable.ic_menud_alarm);
    this.titleView.setText(R.string.share_reminder);

    this.closeButton.setText(R.string.share_close);
    this.deleteButton.setText(R.string.share_delete);
    this.setButton.setText(R.string.share_set);

    if(this.alarmAction == 0) //hide delete 
      this.deleteButton.setVisibility(View.GONE);
    if(this.eventTime <= 0) //hide 'before'
      this.beforeRow.setVisibility(View.GONE);
  }

  /** EFFECT: saves to database and schedules a notification if reminderTime > current time */
  public void onSetClicked()
  {
    //check time is in future
    if(this.reminderTime > System.currentTimeMillis()) //in future
      this.scheduleAlarm(0, this.alarmId, this.reminderType, this.reminderTime);
    else Toast.makeText(this, R.string.share_m_alarm_cannot_set_reminder, Toast.LENGTH_LONG).show();
  }

  /** EFFECT: clear reminder in database and cancel scheduled notification */
  public void onCancelClicked()
  {
    // Mode 1 writes type 0 and time 0 to the database and cancels the pending broadcast.
    this.scheduleAlarm(1, this.alarmId, 0, 0);
  }

  /** POSTCONDITION: notif scheduled or cancelled, reminder saved to db */
  public int scheduleAlarm(int mode, long entryId, int type, long time)
  {
    AlarmManager am = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);

    //create pending intent for this reminder
    Intent i = new Intent("com.britenex.orangediarydemo.ACTION_ALARM");
    i.putExtra("mExtraId", entryId);
    i.putExtra("mExtraType", type);
    // The same action and request code are used in AlarmAlert.snooze and ReminderReceiver, so this
    // matches any earlier PendingIntent for the entry. set then replaces it and cancel removes it;
    // extras play no part in the match, and FLAG_UPDATE_CURRENT refreshes them.
    PendingIntent ni = PendingIntent.getBroadcast(this, (int)entryId, i, PendingIntent.FLAG_UPDATE_CURRENT);

    //save reminder to database
    DiaryDatabase db = new DiaryDatabase(this);
    db.open();
    // Written in both modes before the alarm manager call, so the stored reminder is what the boot
    // pass in ReminderReceiver reads later.
    db.updateReminder(entryId, type, time);
    db.close();

    String mString;
    if(mode == 0)
    {
      // RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm fires.
      am.set(AlarmManager.RTC_WAKEUP, time, ni);
      mString = this.getString(R.string.share_m_alarm_reminder_set) + "\n" + 
      this.reminderTypes.typeNames[type] + ": " + DateFormat.format("M/d (EEE) h:mm a", time);
    }
    else
    {
      am.cancel(ni);
      mString = this.getString(R.string.share_m_alarm_reminder_cancelled);
    }
    Toast.makeText(this, mString, Toast.LENGTH_SHORT).show();

    // Returns 0 in both modes.
    return 0; 
  }

  static class TypeRowClickListener implements View.OnClickListener
  {
    final AlarmPickr a;
    TypeRowClickListener(AlarmPickr a) { this.a = a; }
    public void onClick(View v) { a.showDialog(0); }
  }

  static class DateRowClickListener implements View.OnClickListener
  {
    final AlarmPickr a;
    DateRowClickListener(AlarmPickr a) { this.a = a; }
    public void onClick(View v) { a.showDialog(1); }
  }

  static class TimeRowClickListener implements View.OnClickListener
  {
    final AlarmPickr a;
    TimeRowClickListener(AlarmPickr a) { this.a = a; }
    public void onClick(View v) { a.showDialog(2); }
  }

  static class BeforeRowClickListener implements View.OnClickListener
  {
    final AlarmPickr a;
    BeforeRowClickListener(AlarmPickr a) { this.a = a; }
    public void onClick(View v) { a.showDialog(3); }
  }

  /** Saves and schedules; the screen stays open when the time is not in the future. */
  static class SetClickListener implements View.OnClickListener
  {
    final AlarmPickr a;
    SetClickListener(AlarmPickr a) { this.a = a; }
    public void onClick(View v)
    {
      // Tested here because onSetClicked only shows a toast on failure; the same test decides
      // whether the screen closes.
      boolean ok = a.reminderTime > System.currentTimeMillis();
      a.onSetClicked();
      if(ok) a.finish();
    }
  }

  static class DeleteClickListener implements View.OnClickListener
  {
    final AlarmPickr a;
    DeleteClickListener(AlarmPickr a) { this.a = a; }
    public void onClick(View v)
    {
      a.onCancelClicked();
      a.finish();
    }
  }

  static class CloseClickListener implements View.OnClickListener
  {
    final AlarmPickr a;
    CloseClickListener(AlarmPickr a) { this.a = a; }
    public void onClick(View v) { a.finish(); }
  }

  static class TypeSelectListener implements DialogInterface.OnClickListener
  {
    final AlarmPickr a;
    TypeSelectListener(AlarmPickr a) { this.a = a; }
    public void onClick(DialogInterface dialog, int which)
    {
      // The list position becomes the stored type, so the type array and typeNames must keep the
      // same order.
      a.reminderType = which;
      a.typeText.setText(a.reminderTypes.typeNames[which]);
    }
  }

  /** Changes the date of reminderTime, keeping its time of day. */
  static class DateSetListener implements DatePickerDialog.OnDateSetListener
  {
    final AlarmPickr a;
    DateSetListener(AlarmPickr a) { this.a = a; }
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth)
    {
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(a.reminderTime);
      // set(year, month, day) leaves the hour, minute and second of the old reminderTime
      // unchanged.
      c.set(year, monthOfYear, dayOfMonth);
      a.reminderTime = c.getTimeInMillis();
      a.refreshLabels();
    }
  }

  static class TimeSetListener implements TimePickerDialog.OnTimeSetListener
  {
    final AlarmPickr a;
    TimeSetListener(AlarmPickr a) { this.a = a; }
    public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute)
    {
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(a.reminderTime);
      c.set(Calendar.HOUR_OF_DAY, hourOfDay);
      c.set(Calendar.MINUTE, minute);
      // Seconds and milliseconds are zeroed so the alarm fires exactly on the minute.
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      a.reminderTime = c.getTimeInMillis();
      a.refreshLabels();
    }
  }

  /** Sets reminderTime the chosen number of minutes before the event start. */
  static class BeforeSelectListener implements DialogInterface.OnClickListener
  {
    final AlarmPickr a;
    BeforeSelectListener(AlarmPickr a) { this.a = a; }
    public void onClick(DialogInterface dialog, int which)
    {
      a.reminderExtra = a.getResources().getIntArray(R.array.shr_m_alarm_reminder_min_value)[which];
      // Example: a value of 15 with an event at 14:00 gives a reminder at 13:45, since 15 × 60000
      // = 900000 ms earlier. The long literal makes the product use long arithmetic.
      a.reminderTime = a.eventTime - a.reminderExtra * 60000L;
      a.refreshLabels();
    }
  }
}
