package com.britenex.orangediarydemo.data;

import java.io.File;
import java.util.Currency;
import java.util.Locale;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application object. Holds the display settings and storage folders that the screens read
 * as static fields; initialize() fills them from the default preferences.
 */
public class MyApp extends Application {

	public static boolean debug = false;

	// display settings (keys as MyPref reads them)
	public static int themeIndex = 15;			// "default_theme2", row of ThemeColors
	public static int dateFormat = 7;			// "format_date1"
	public static int timeFormat = 0;			// "format_time1", 1 = 24 h
	public static boolean SHOW_STAR_ICON = true;	// "icon_enabled"
	public static String currencySymbol = "$";	// "format_currency1", else the locale's symbol
	public static int amountFormat = 0;			// format type for MoneyUtils.format
	public static float density = 1.0f;
	public static int iconSize = 48;			// marker size in px

	// storage folders (no trailing slash)
	public static String baseDir = "";
	public static String photoDir = "";
	public static String audioDir = "";
	public static String thumbDir = "";
	public static String exportDir = "";
	public static String backupDir = "";
	public static String dataDir = "";
	public static String xmlDir = "";
	public static String logPath = "";

	public static Context appContext;

	// name of each attachment type 0..7
	public static String[] attachTypeNames = { "Camera", "Image", "Video", "Voice",
			"Audio", "File", "Task list", "Expense list" };

	@Override
	public void onCreate() {
		super.onCreate();
		initialize();
	}

	/**
	 * Reloads the settings and folders from the preferences. Called on every start of the main
	 * screen, so changed settings apply.
	 */
	public void initialize() {
		appContext = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		themeIndex = prefs.getInt("default_theme2", 15);
		dateFormat = prefs.getInt("format_date1", 7);
		timeFormat = prefs.getInt("format_time1", 0);
		SHOW_STAR_ICON = prefs.getBoolean("icon_enabled", true);

		String symbol = prefs.getString("format_currency1", "");
		if (symbol == null || symbol.length() <= 0) {
			try {
				symbol = Currency.getInstance(Locale.getDefault()).getSymbol();
			} catch (Exception e) {
				symbol = "$";
			}
		}
		currencySymbol = symbol;

		density = getResources().getDisplayMetrics().density;
		iconSize = (int) (48 * density);

		File base = getExternalFilesDir(null);
		if (base == null)
			base = getFilesDir();
		baseDir = base.getAbsolutePath();
		photoDir = folder("photo");
		audioDir = folder("audio");
		thumbDir = folder("thumbnail");
		exportDir = folder("export");
		backupDir = folder("backup");
		dataDir = folder("data");
		xmlDir = folder("xml");
		logPath = folder("log") + "/job.log";
	}

	private static String folder(String name) {
		File dir = new File(baseDir, name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
