package com.britenex.orangediarydemo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.LinearLayout;

import com.britenex.ads.AdView;
import com.britenex.orangediarydemo.R;

/**
 * The demo edition's ad strip and notice. The notice is shown once each time the app runs
 * (or always when asked); the ad slot gets the ad view.
 */
public class AdHelper {

	private static boolean noticeShown;

	private final Activity activity;

	public AdHelper(Activity activity) {
		this.activity = activity;
	}

	public void showNotice(boolean always) {
		if (noticeShown && !always)
			return;
		noticeShown = true;
		new AlertDialog.Builder(activity).setTitle(R.string.demo_notice_title)
				.setMessage(R.string.demo_notice_msg)
				.setPositiveButton(R.string.share_ok, null).show();
	}

	public void setupAd(LinearLayout layout) {
		layout.removeAllViews();
		layout.addView(new AdView(activity), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
}
