/*
 * Checks that SoundRecorder, given a target path in the mExtraVoiceFile extra, starts recording on
 * the first tap of bt_record and stops on the second, then finishes with RESULT_OK and the target
 * path as the result's data Uri.
 */
package com.britenex.share.mod.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.britenex.orangediarydemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SoundRecorderTest {
	@Test
	public void recordAndStopReturnsTheFile() {
		// The path lies in an audio sub-folder of the app files folder, which the test does not
		// create.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio/v1.3gpp");
		Intent i = new Intent().putExtra("mExtraVoiceFile", file.getPath());
		SoundRecorder activity = Robolectric.buildActivity(SoundRecorder.class, i).setup().get();

		// The same button both starts and stops, so both taps go to bt_record.
		activity.findViewById(R.id.bt_record).performClick(); // record
		activity.findViewById(R.id.bt_record).performClick(); // stop

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The path comes back as the result intent's data Uri, not as an extra.
		assertEquals(file.getPath(), shadowOf(activity).getResultIntent().getData().getPath());
	}
}
