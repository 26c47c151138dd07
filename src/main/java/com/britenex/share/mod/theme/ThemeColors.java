package com.britenex.share.mod.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.britenex.orangediarydemo.R;

/**
 * The colour and background tables of the themes, indexed by the theme number (pref
 * default_theme2, default 15), and the text typefaces.
 */
public class ThemeColors {

	public static final int themeCount = 16;

	/** Base colour of each theme; the header backgrounds are plain drawables of the same colour. */
	private static final int[] BASE = {
		0xFF2E5E8C, 0xFF1F7A4D, 0xFF8C2E2E, 0xFF5E3C8C, 0xFF2E8C8C, 0xFF8C6E2E, 0xFF3C3C3C, 0xFF8C2E6E,
		0xFF2E3C8C, 0xFF4D7A1F, 0xFFB03A2E, 0xFF1F5E7A, 0xFF6E6E6E, 0xFFC2185B, 0xFF00796B, 0xFFE07020,
	};

	/**
	 * colors[theme][slot]: 0 top bar, 1 dark, 2 mid, 3 light, 4 list background, 5 white,
	 * 6 black, 7 title/date text on the header, 8 second title text.
	 */
	public static final int[][] colors = new int[themeCount][];

	/** Header/title bar background drawable of each theme. */
	public static final int[] headerBackgrounds = {
		R.drawable.shr_theme_bg_00, R.drawable.shr_theme_bg_01, R.drawable.shr_theme_bg_02, R.drawable.shr_theme_bg_03,
		R.drawable.shr_theme_bg_04, R.drawable.shr_theme_bg_05, R.drawable.shr_theme_bg_06, R.drawable.shr_theme_bg_07,
		R.drawable.shr_theme_bg_08, R.drawable.shr_theme_bg_09, R.drawable.shr_theme_bg_10, R.drawable.shr_theme_bg_11,
		R.drawable.shr_theme_bg_12, R.drawable.shr_theme_bg_13, R.drawable.shr_theme_bg_14, R.drawable.shr_theme_bg_15,
	};

	/** Swatch image of each theme in the theme chooser. */
	public static final int[] themeIconIds = headerBackgrounds;

	/** The swatch ImageViews of layout shr_dia_list_theme, one per theme. */
	public static final int[] themeViewIds = {
		R.id.shr_theme_00, R.id.shr_theme_01, R.id.shr_theme_02, R.id.shr_theme_03,
		R.id.shr_theme_04, R.id.shr_theme_05, R.id.shr_theme_06, R.id.shr_theme_07,
		R.id.shr_theme_08, R.id.shr_theme_09, R.id.shr_theme_10, R.id.shr_theme_11,
		R.id.shr_theme_12, R.id.shr_theme_13, R.id.shr_theme_14, R.id.shr_theme_15,
	};

	static {
		for (int i = 0; i < themeCount; i++) {
			int b = BASE[i];
			colors[i] = new int[] { b, mix(b, Color.BLACK, 0.3f), mix(b, Color.WHITE, 0.3f), mix(b, Color.WHITE, 0.6f),
					mix(b, Color.WHITE, 0.85f), Color.WHITE, Color.BLACK, mix(b, Color.WHITE, 0.9f), Color.WHITE };
		}
	}

	private static int mix(int c, int with, float f) {
		return Color.rgb((int) (Color.red(c) * (1 - f) + Color.red(with) * f),
				(int) (Color.green(c) * (1 - f) + Color.green(with) * f),
				(int) (Color.blue(c) * (1 - f) + Color.blue(with) * f));
	}

	private static final Typeface[] FAMILIES = { Typeface.SANS_SERIF, Typeface.SERIF, Typeface.MONOSPACE };

	/** Text typeface 0..11: sans, serif, mono, each normal, bold, italic, bold italic. */
	public static Typeface getTypeface(Context context, int index) {
		return Typeface.create(FAMILIES[index / 4], index % 4);
	}
}
