package com.britenex.share;

/**
 * Settings of the shared library.
 */
public class ShareConfig {

	/** Guards the library's Log.e calls. */
	public static boolean debug = false;
}
