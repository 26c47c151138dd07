package com.britenex.share.utils;

/**
 * Display text for file sizes and media durations.
 */
public class FormatUtils {

	/** 512 gives "512 B", 2048 gives "2.0 KB", 3145728 gives "3.0 MB". */
	public static String formatSize(long bytes) {
		if (bytes < 1024) return bytes + " B";
		if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
		return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
	}

	/** Milliseconds as m:ss, e.g. 65000 gives "1:05". */
	public static String formatDuration(int ms) {
		int seconds = ms / 1000;
		return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
	}
}
