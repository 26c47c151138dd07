package com.britenex.share.mod.wakeup;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Lifts the key guard while the alarm screen shows, and puts it back.
 */
public class KeyguardHelper {

	private static KeyguardManager.KeyguardLock lock;

	public static synchronized void disableKeyguard(Context context) {
		if (lock != null) return;
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		lock = km.newKeyguardLock("share");
		lock.disableKeyguard();
	}

	public static synchronized void reenableKeyguard() {
		if (lock != null) lock.reenableKeyguard();
		lock = null;
	}
}
