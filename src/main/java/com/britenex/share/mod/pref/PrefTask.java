package com.britenex.share.mod.pref;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.britenex.orangediarydemo.R;

/**
 * A screen with one button that runs processRegenerate() on a worker thread under a
 * progress dialog, then shows regeneratedCount.
 */
public abstract class PrefTask extends Activity {

	protected int regeneratedCount;

	TextView resultText;
	ProgressDialog progressDialog;
	final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shr_pref_task);
		resultText = (TextView) findViewById(R.id.tv_result);
		findViewById(R.id.bt_start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				runTask();
			}
		});
	}

	/** The work; runs on a worker thread and counts what it did in regeneratedCount. */
	public abstract void processRegenerate();

	void runTask() {
		progressDialog = ProgressDialog.show(this, null, getString(R.string.shr2_task_running), true);
		new Thread() {
			public void run() {
				processRegenerate();
				handler.post(new Runnable() {
					public void run() {
						if (progressDialog.isShowing()) progressDialog.dismiss();
						resultText.setText(getString(R.string.shr2_task_done, regeneratedCount));
					}
				});
			}
		}.start();
	}
}
