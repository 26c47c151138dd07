package com.britenex.share.mod.wakeup;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wake locks shared by the reminder receiver and the alarm screen: one keeps the CPU running,
 * one turns the screen on. Acquiring again keeps the lock held; release() frees both.
 */
public class WakeLockHelper {

	private static PowerManager.WakeLock cpuLock;
	private static PowerManager.WakeLock screenLock;

	public static synchronized void acquireCpuLock(Context context) {
		if (cpuLock != null) return;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "share:cpu");
		cpuLock.acquire();
	}

	public static synchronized void acquireScreenLock(Context context) {
		if (screenLock != null) return;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "share:screen");
		screenLock.acquire();
	}

	public static synchronized void release() {
		if (cpuLock != null) cpuLock.release();
		if (screenLock != null) screenLock.release();
		cpuLock = null;
		screenLock = null;
	}
}
