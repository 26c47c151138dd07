/*
 * Shows a full-screen alarm for one diary entry, whose id arrives as the mExtraId extra, and
 * sounds or vibrates it for a limited time. onCreate holds a CPU wake lock, registers the call
 * listener and wires the buttons. onResume reads the entry and, only if it exists, calls
 * startAlarmOutput. That method picks the output from the silent-mode preference and the ringer
 * mode, and posts a runnable on the main-thread handler to end it. onPause stops whatever
 * alarmMode names. alarmMode, audioPlaying and vibrating are shared state that the runnables,
 * listeners and stop methods read and clear.
 */
package com.britenex.orangediarydemo.mod.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.ViewEntry;
import com.britenex.orangediarydemo.data.DiaryDatabase;
import com.britenex.orangediarydemo.data.MyApp;

import java.io.IOException;

public class AlarmAlert extends Activity 
{
  /**
   * Writes job lines to MyApp.logPath, each tagged with "ALR: id." and the alarm id so they can be
   * matched with receiver and notification lines.
   */
  private com.britenex.share.utils.JobLogger logger;

  //runnables
  private Runnable ringRunnable;
  private Runnable vibrateRunnable;
  
  //system services
  private TelephonyManager telephonyManager;
  private AudioManager audioManager;
  private Vibrator vibrator;

  /**
   * Null between a stopAudio or a playback error and the next playRingtone; PlaybackErrorListener
   * clears it from outside the activity.
   */
  MediaPlayer alarmPlayer;
  private SharedPreferences prefs;

  //flags
  private boolean audioPlaying = false;
  /**
   * Guard flags: stopAudio and stopVibration return at once while these are false, so calling
   * either stop twice does nothing the second time.
   */
  private boolean vibrating = false;
  /**
   * True forces the ringtone whatever the phone's ringer mode is.
   */
  private boolean inSilentMode;
  /**
   * 0 means no output, 1 ringtone and 2 vibration. startAlarmOutput sets it and onPause reads it
   * to choose what to stop; it stays 0 if loadEntry closes the screen before starting output.
   */
  private int alarmMode;

  //state holders
  private long alarmId;
  /**
   * Bound to the main looper, so the ring and vibrate runnables run on the UI thread together with
   * the lifecycle methods and click listeners.
   */
  private Handler handler = new AlarmHandler(this);
  /**
   * Created with the activity, registered in onCreate and unregistered in onDestroy.
   */
  private PhoneStateListener phoneListener = new PhoneListener(this);
  
  //UI
  private ImageView iconView;
  private TextView timeView;
  private TextView bodyView;
  private Button dismissButton;
  private Button viewButton;
  private Button snoozeButton;

  @Override
  protected void onCreate(Bundle icicle) 
  {
    super.onCreate(icicle);  
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.logger = new com.britenex.share.utils.JobLogger(MyApp.logPath);
    this.logger.log(0, "ALR: id." + getIntent().getLongExtra("mExtraId", 0) + " Job started"); // alarmId is read below

    // Keeps the CPU awake while the screen loads; the matching release happens in onPause.
    com.britenex.share.mod.wakeup.WakeLockHelper.acquireCpuLock(this);

    Bundle b = getIntent().getExtras();
    // With no extras at all, alarmId keeps its default of 0.
    if(b != null) this.alarmId = b.getLong("mExtraId");

    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);  
    this.telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // Registered before any output starts, so a call that comes in during the alarm can silence
    // it.
    this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    this.audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    this.vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    // The hardware volume keys then adjust the alarm stream, which is the stream the player uses.
    this.setVolumeControlStream(AudioManager.STREAM_ALARM);

    this.initViews();

    this.dismissButton.setOnClickListener(new DismissClickListener(this));    
    this.viewButton.setOnClickListener(new ViewClickListener(this)); 
    this.snoozeButton.setOnClickListener(new SnoozeClickListener(this)); 

    // Read once per creation, so a changed preference applies the next time the screen is created.
    this.loadSilentModePref();  
  }
  
  @Override
  public void onResume() 
  {
    super.onResume();
    this.logger.log(0, "ALR: id." + this.alarmId + " onResume");

    // Runs on every resume, so coming back to the screen rereads the entry and starts the output
    // again from the beginning; onPause has already stopped the previous output.
    loadEntry();
  }
  
  /**
   * Alarm output mode determined from settings and device mode.
   * 
   * SILENT-MODE PREFERENCE SET OR PHONE NORMAL = ringtone plays until the ring runnable fires
   * PHONE VIBRATE = vibration plays until the vibrate runnable fires
   * PHONE SILENT = no output at all
   */
  public void startAlarmOutput()
  {
    this.alarmMode = 0; //muted mode
    // The preference takes priority over the ringer mode: when it is set, even a phone on vibrate
    // or silent rings.
    if(this.inSilentMode) this.alarmMode = 1; //play ringtone 
    else
    {
      switch(audioManager.getRingerMode()) //vibe mode or play ringtone
      {
      case AudioManager.RINGER_MODE_SILENT:
        this.alarmMode = 0;
        break;
      case AudioManager.RINGER_MODE_NORMAL:
        this.alarmMode = 1;
        break;
      case AudioManager.RINGER_MODE_VIBRATE:
        this.alarmMode = 2;
        break;
      }
    }

    switch(this.alarmMode)
    {
    case 1:
      this.playRingtone();
      this.createRingRunnable();
      this.handler.removeCallbacks(this.ringRunnable);
      // Debug builds cut the ring to 30 s instead of 60 s; the screen stays open after the sound
      // ends.
      if(MyApp.debug) this.handler.postDelayed(this.ringRunnable, 30000L);
      else this.handler.postDelayed(this.ringRunnable, 60000L);
      break;
    case 2:
      this.startVibration();
      this.createVibrateRunnable();
      this.handler.removeCallbacks(this.vibrateRunnable);
      // Vibration lasts 15 s in debug builds and 30 s otherwise.
      if(MyApp.debug) this.handler.postDelayed(this.vibrateRunnable, 15000L);
      else this.handler.postDelayed(this.vibrateRunnable, 30000L);
      break;
    }
    
    // Taken in mode 0 too, so a silent alarm still lights the screen and shows over the lock
    // screen.
    com.britenex.share.mod.wakeup.WakeLockHelper.acquireScreenLock(this);
    com.britenex.share.mod.wakeup.KeyguardHelper.disableKeyguard(this);
  }

  /** POSTCONDITION: nothing playing, resources released */
  @Override
  public void onPause() 
  {
    super.onPause();
    this.logger.log(0, "ALR: id." + this.alarmId + " onPause");

    // Mode 0 started no output, so only the lock releases below apply to it.
    switch(this.alarmMode)
    {
    case 1:
      this.handler.removeCallbacks(this.ringRunnable);
      this.stopAudio();
      break;
    case 2:
      this.handler.removeCallbacks(this.vibrateRunnable);
      this.stopVibration();
      break;
    }
    
    // Runs in every mode, because startAlarmOutput changes the screen lock and the keyguard even
    // when no sound or vibration plays.
    com.britenex.share.mod.wakeup.WakeLockHelper.release();
    com.britenex.share.mod.wakeup.KeyguardHelper.reenableKeyguard();
  }
  
  @Override
  public void onBackPressed()
  {
	  // Back closes the alarm without snoozing, just as dismiss does; onPause then silences it.
	  finish();
  }

  @Override
  public void onDestroy() 
  {
    this.logger.log(0, "ALR: id." + this.alarmId + " onDestroy");
    // Registered in onCreate: the system service would keep calling this closed screen.
    this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
    super.onDestroy();
  }

  /** POSTCONDITION: views referenced and initialized */
  public void initViews()
  {
    this.setContentView(R.layout.mod_alarm_splash);

    this.iconView = (ImageView)this.findViewById(R.id.iv_01);
    this.timeView = (TextView)this.findViewById(R.id.tv_time);
    this.bodyView = (TextView)this.findViewById(R.id.tv_text);
    // The shared inc202 button ids map to snooze, view and dismiss, in that order.
    this.snoozeButton = (Button)this.findViewById(R.id.inc202_bt_01);
    this.viewButton = (Button)this.findViewById(R.id.inc202_bt_02);
    this.dismissButton = (Button)this.findViewById(R.id.inc202_bt_03);

    this.iconView.setImageResource(R.drawable.orangediaryproa_icon_main);
    this.snoozeButton.setText(R.string.share_m_alarm_snooze);
    this.viewButton.setText(R.string.share_m_alarm_view);
    this.dismissButton.setText(R.string.share_m_alarm_dismiss);
  }

  final void snooze()
  {
    // The stored string is an index into AlarmScheduler.snoozeIntervals, and the default "1" picks
    // its second entry. A non-numeric value throws NumberFormatException.
    int snoozeInt = Integer.parseInt(this.prefs.getString("alarm_snooze_interval", "1")); 
    // Example: if snoozeIntervals[1] were 300000, a snooze pressed at 10:00:00 sets the alarm for
    // 10:05:00.
    long timeAfterSnooze = System.currentTimeMillis() + AlarmScheduler.snoozeIntervals[snoozeInt];
    
    Intent i = new Intent("com.britenex.orangediarydemo.ACTION_ALARM");
    i.putExtra("mExtraId", this.alarmId);
    // Any type other than 0 makes ReminderReceiver open this alarm screen again instead of posting
    // a notification.
    i.putExtra("mExtraType", 1);
    
    // The action and request code match those used when the reminder was set. So
    // FLAG_UPDATE_CURRENT reuses that PendingIntent, and set replaces the pending alarm rather
    // than adding a second one. The cast keeps only the low 32 bits of the id.
    PendingIntent ni = PendingIntent.getBroadcast(this, (int)this.alarmId, i, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    am.set(AlarmManager.RTC_WAKEUP, timeAfterSnooze, ni);

    Toast.makeText(this, "Snooze set", Toast.LENGTH_SHORT).show();
    this.logger.log(0, "ALR: id." + this.alarmId + " Snooze @ " + DateFormat.format("MM/dd kk:mm", timeAfterSnooze));
  }
  
  private void createRingRunnable()
  {
    this.ringRunnable = new RingRunnable(this);
  }

  /** POSTCONDITION: media player created and playing */
  private void playRingtone() 
  {
    if(MyApp.debug) Log.e("AlarmAlert", "Playing audio");

    // Releases any player left from an earlier start before a new one is made.
    this.stopAudio();

    this.alarmPlayer = new MediaPlayer();
    this.alarmPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
    // Errors that happen during playback are handled by PlaybackErrorListener, which releases the
    // player.
    this.alarmPlayer.setOnErrorListener(new PlaybackErrorListener(this));

    try
    {
      // During a call, a bundled sound at one-eighth volume (0.125) replaces the user's alarm
      // tone.
      if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
      {
        if (MyApp.debug) Log.v("AlarmAlert", "Using the in-call alarm");
        alarmPlayer.setVolume(0.125f, 0.125f);
        this.setRawDataSource(this.getResources(), this.alarmPlayer, R.raw.in_call_alarm);
      }
      else
      {
        // If this source cannot be opened or played, the exception reaches the catch below, which
        // retries with the bundled sound.
        this.alarmPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
      }

      this.startPlayback(this.alarmPlayer);
      if (MyApp.debug) Log.e("AlarmAlert", "Using the normal ringtone");
    }
    catch (Throwable ex)
    {
      if (MyApp.debug) Log.v("AlarmAlert", "Using the fallback ringtone" + ex.toString());
      try
      {
        // reset returns the player to its idle state so that a new data source can be set.
        this.alarmPlayer.reset();
        this.setRawDataSource(this.getResources(), this.alarmPlayer, R.raw.in_call_alarm);
        this.startPlayback(this.alarmPlayer);
      }
      catch (Exception ex2) { if(MyApp.debug) Log.e("AlarmAlert", "Failed to play fallback ringtone"); }
    }
    // Set even when both attempts failed, so that stopAudio still stops and releases the player.
    this.audioPlaying = true;
  }

  /** POSTCONDITION: player released, mplayer control reset */
  public void stopAudio() 
  {
    if(MyApp.debug) Log.e("AlarmAlert", "stopAudio");

    // Returns early when nothing is playing, so onPause after a ring timeout or a playback error
    // does nothing here.
    if (!this.audioPlaying) return;
    else 
    {
      this.audioPlaying = false;

      if (this.alarmPlayer != null) 
      {
        // After a playback error, audioPlaying is already false, so a player the error listener
        // released never reaches these calls.
        this.alarmPlayer.stop();
        this.alarmPlayer.release();
        this.alarmPlayer = null;
        
        this.logger.log(0, "ALR: id." + this.alarmId + " Stopping audio");
      }
    }
  }

  /** COMMENT: helper to set data source, close stream */
  private void setRawDataSource(Resources resources, MediaPlayer mMediaPlayer, int rawid) throws IOException
  {
    AssetFileDescriptor afd = resources.openRawResourceFd(rawid);
    if(afd != null)
    {
      mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      // The player keeps its own copy of the descriptor, so this one is closed as soon as
      // setDataSource returns.
      afd.close();
    }
  }

  /** COMMENT: helper to play mediaplayer */
  private void startPlayback(MediaPlayer mPlayer)
  {
    this.logger.log(0, "ALR: id." + this.alarmId + " Starting alarm");
    
    mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
    // Looping keeps the tone going until RingRunnable, a call or a button stops it.
    mPlayer.setLooping(true);
    try 
    {
      // prepare runs synchronously. Its exceptions are only printed, and start on an unprepared
      // player then throws, which sends playRingtone to its fallback.
      mPlayer.prepare();
    } 
    catch (IllegalStateException e) { e.printStackTrace(); }
    catch (IOException e) { e.printStackTrace(); }

    mPlayer.start();
  }
  
  private void createVibrateRunnable()
  {
    this.vibrateRunnable = new VibrateRunnable(this);
  }

  private void startVibration()
  {
    Log.e("AlarmAlert", "playVibration");

    // Cancelling first lets a second start restart the pattern instead of overlapping it.
    this.stopVibration();

    // Entries alternate off and on: a 0 ms wait, then 1 s on, 1 s off, 1 s on, 1 s off, 1 s on.
    // The repeat index 2 loops from the third entry, so after the first buzz it keeps an even
    // cycle of 1 s off and 1 s on.
    long[] pattern = new long[]{0, 1000, 1000, 1000, 1000, 1000}; 
    this.vibrator.vibrate(pattern, 2);
    this.vibrating = true;
  }

  /** POSTCONDITION: vibration cancelled */
  public void stopVibration()
  {
    Log.e("AlarmAlert", "Stopping vibration");

    // Guarded like stopAudio, so a second call only writes to the log.
    if (!this.vibrating) return;
    else
    {
      this.vibrating = false;

      if(this.vibrator != null)
      {
        this.logger.log(0, "ALR: id." + this.alarmId + " Stopping vibration");
        this.vibrator.cancel();
      }
    }
  }

  /** POSTCONDITION: property set */
  public void loadSilentModePref()
  { this.inSilentMode = this.prefs.getBoolean("alarm_in_silent_mode", false); }

  /** POSTCONDITION: entry view opened */
  public void openEntry()
  {
    Intent i = new Intent(this, ViewEntry.class);
    // Passed under mSelectedId, the same key ReminderNotifService uses when it opens ViewEntry.
    i.putExtra("mSelectedId", this.alarmId);
    this.startActivity(i);
  }

  /** COMMENT: loads db, updates UI, starts alarm, EFFECT finishes if entry not found */
  public void loadEntry()
  {
    DiaryDatabase db = new DiaryDatabase(this); 
    db.open();
    // The column order in this array decides the indexes read below: title at 0 and body at 1.
    Cursor c = db.fetchEntry(new String[]{"title", "body"}, this.alarmId);
    if(c.moveToFirst())
    {
      String t = c.getString(0);
      String b = c.getString(1);
      if(t == null || t.length() == 0) t = "No title";
      // Shows the current time in the app's time format, not the reminder time stored for the
      // entry.
      String dateString = com.britenex.share.utils.DateUtils2.formatTime(MyApp.timeFormat, System.currentTimeMillis());
      
      this.timeView.setText(dateString);
      this.bodyView.setText(t + "\n\n" + b);
      // Output starts only after the views show the entry.
      this.startAlarmOutput();     
    }
    else this.finish();
    c.close();
    db.close();

  }

  /** Carries ringRunnable and vibrateRunnable on the main thread; it is sent no messages. */
  static class AlarmHandler extends Handler
  {
    AlarmHandler(AlarmAlert a) { super(android.os.Looper.getMainLooper()); }
  }

  /**
   * A call ringing or answered silences the alarm; the screen stays for snooze, view or dismiss.
   * The first report, sent on registering, is the state the alarm started in (playRingtone already
   * chose the in-call sound for it), so only later changes count.
   */
  static class PhoneListener extends PhoneStateListener
  {
    private final AlarmAlert a;
    /**
     * -1 marks that no state has been seen yet; the call states themselves are 0 (idle), 1
     * (ringing) and 2 (off-hook).
     */
    private int lastState = -1;
    PhoneListener(AlarmAlert a) { this.a = a; }

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
      int previous = this.lastState;
      this.lastState = state;
      // Example: registered while idle, the first report of 0 is skipped. A ring (1) differs, so
      // output stops. Answering (2) stops it again with no effect. Hanging up (0) is ignored, so
      // the alarm stays silent.
      if(previous == -1 || state == previous || state == TelephonyManager.CALL_STATE_IDLE) return;
      // Both timers are removed whatever the mode; removing one that was never posted does
      // nothing.
      a.handler.removeCallbacks(a.ringRunnable);
      a.handler.removeCallbacks(a.vibrateRunnable);
      a.stopAudio();
      a.stopVibration();
    }
  }

  static class DismissClickListener implements android.view.View.OnClickListener
  {
    private final AlarmAlert a;
    DismissClickListener(AlarmAlert a) { this.a = a; }

    public void onClick(android.view.View v)
    {
      a.logger.log(0, "ALR: id." + a.alarmId + " Dismissed");
      // finish leads to onPause, which stops the output and undoes the locks; nothing is scheduled
      // again.
      a.finish();
    }
  }

  /** Opens the entry and closes the alarm, so coming back does not ring again. */
  static class ViewClickListener implements android.view.View.OnClickListener
  {
    private final AlarmAlert a;
    ViewClickListener(AlarmAlert a) { this.a = a; }

    public void onClick(android.view.View v)
    {
      // The entry screen is started before finish, so it comes up as this screen closes.
      a.openEntry();
      a.finish();
    }
  }

  static class SnoozeClickListener implements android.view.View.OnClickListener
  {
    private final AlarmAlert a;
    SnoozeClickListener(AlarmAlert a) { this.a = a; }

    public void onClick(android.view.View v)
    {
      // The next alarm is scheduled first; finish then leads to onPause, which silences the
      // current one.
      a.snooze();
      a.finish();
    }
  }

  /** Ends the ringtone after its time; the screen stays. */
  static class RingRunnable implements Runnable
  {
    private final AlarmAlert a;
    RingRunnable(AlarmAlert a) { this.a = a; }

    public void run() { a.stopAudio(); }
  }

  /** Releases a player that failed; stop() would throw in the error state. */
  static class PlaybackErrorListener implements MediaPlayer.OnErrorListener
  {
    private final AlarmAlert a;
    PlaybackErrorListener(AlarmAlert a) { this.a = a; }

    public boolean onError(MediaPlayer mp, int what, int extra)
    {
      if(MyApp.debug) Log.e("AlarmAlert", "Playback error " + what + "/" + extra);
      a.logger.log(0, "ALR: id." + a.alarmId + " Playback error " + what + "/" + extra);
      // reset moves the player out of the error state before release. Returning true marks the
      // error as handled, so no completion callback follows.
      mp.reset();
      mp.release();
      // Shared state is cleared only if the failing player is still the current one; an older
      // player that has already been replaced is only released.
      if(a.alarmPlayer == mp)
      {
        a.alarmPlayer = null;
        a.audioPlaying = false;
      }
      return true;
    }
  }

  /** Ends the vibration after its time; the screen stays. */
  static class VibrateRunnable implements Runnable
  {
    private final AlarmAlert a;
    VibrateRunnable(AlarmAlert a) { this.a = a; }

    public void run() { a.stopVibration(); }
  }
}
