package com.britenex.share.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Amounts are stored as int in minor units (cents) and shown as decimals.
 */
public class MoneyUtils {

	/** Patterns by amount format type: 0 = 1,234.56, 1 = 1,235, 2 = 1.234,56. */
	private static final String[] PATTERNS = { "#,##0.00", "#,##0", "#,##0.00" };

	/** Stored minor units to an amount: 1234 gives 12.34. */
	public static double toAmount(int stored) {
		return stored / 100.0;
	}

	/** An amount to stored minor units: 12.34 gives 1234. */
	public static int fromAmount(double amount) {
		return (int) Math.round(amount * 100.0);
	}

	/** The amount in the given format type, after the prefix (the currency symbol). */
	public static String format(int type, String prefix, double amount) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		if (type == 2) {
			symbols.setDecimalSeparator(',');
			symbols.setGroupingSeparator('.');
		}
		return prefix + new DecimalFormat(PATTERNS[type], symbols).format(amount);
	}
}
