/*
 * Records microphone audio as 3GPP with the AMR narrowband encoder into the one file the caller
 * names. The recorder field doubles as the screen's state: null means idle, so the single button
 * starts a recording when it is null and stops one otherwise. Every path that ends a recording
 * releases the recorder and nulls it again, and only a normal stop sets a result; a failed start
 * stays on the screen with a toast.
 */
package com.britenex.share.mod.recorder;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.britenex.orangediarydemo.R;

import java.io.File;

/**
 * Records a voice note into the file named by the extra "mExtraVoiceFile". Record starts,
 * Stop ends and returns RESULT_OK with the file's Uri as data. Leaving while recording cancels.
 */
public class SoundRecorder extends Activity {

	File file;
	MediaRecorder recorder;
	Button recordButton;
	TextView statusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shr_sound_recorder);
		// The extra is required, since File's constructor throws NullPointerException for a null
		// path.
		file = new File(getIntent().getStringExtra("mExtraVoiceFile"));
		statusText = (TextView) findViewById(R.id.tv_status);
		statusText.setText(file.getName());
		recordButton = (Button) findViewById(R.id.bt_record);
		recordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (recorder == null) startRecording();
				else stopRecording();
			}
		});
	}

	void startRecording() {
		// The folder is made first so the recorder can create the output file; a bare file name
		// has no parent and skips this.
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			// Any failure during setup or start releases the half-made recorder and nulls it, so
			// the next press starts over from scratch.
			recorder.release();
			recorder = null;
			Toast.makeText(this, R.string.shr2_record_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		statusText.setText(R.string.shr2_recording);
		recordButton.setText(R.string.shr2_stop);
	}

	void stopRecording() {
		recorder.stop();
		recorder.release();
		recorder = null;
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (recorder != null) {
			// Leaving while recording drops the unfinished file.
			recorder.release();
			recorder = null;
			file.delete();
			finish();
		}
	}
}
