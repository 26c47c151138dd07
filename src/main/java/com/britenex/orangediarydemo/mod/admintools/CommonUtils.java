package com.britenex.orangediarydemo.mod.admintools;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.share.mod.file.FileBrowser;

/**
 * Helpers of the admin tools.
 */
public class CommonUtils {

	/** Opens an e-mail to the developer (the user picks the mail app) with the device and the job log. */
	public static void sendEmail(Context context) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.settings_dev_email) });
		i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + context.getString(R.string.share_m_admintools_title));
		i.putExtra(Intent.EXTRA_TEXT, "Device: " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
				+ "\n\n" + FileBrowser.readText(MyApp.logPath));
		context.startActivity(Intent.createChooser(i, context.getString(R.string.share_send_to_dev)));
	}
}
