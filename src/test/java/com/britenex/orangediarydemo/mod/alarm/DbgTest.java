package com.britenex.orangediarydemo.mod.alarm;
import android.content.*;
import android.media.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
@RunWith(RobolectricTestRunner.class)
public class DbgTest {
  @Test public void t() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    Context c = RuntimeEnvironment.getApplication();
    MediaPlayer p = new MediaPlayer();
    try {
    p.setVolume(0.125f, 0.125f);
    android.content.res.AssetFileDescriptor a = c.getResources().openRawResourceFd(com.britenex.orangediarydemo.R.raw.in_call_alarm);
    p.setDataSource(a.getFileDescriptor(), a.getStartOffset(), a.getLength());
    a.close();
    p.setAudioStreamType(AudioManager.STREAM_ALARM);
    p.setLooping(true);
    p.prepare();
    p.start();
    } catch (Throwable t) { t.printStackTrace(System.out); }
    System.out.println("DBG " + org.robolectric.Shadows.shadowOf(p).getState());
  }
}
