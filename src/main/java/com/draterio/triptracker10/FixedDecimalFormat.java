package com.draterio.triptracker10;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

/**
 * Formats numbers with a fixed count of decimals and a dot as the decimal separator, and parses
 * them back.
 */
public final class FixedDecimalFormat {
	private final DecimalFormat format;

	public FixedDecimalFormat(int decimals) {
		format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
	}

	public String format(double value) {
		return format.format(value);
	}

	public double parse(String text) throws ParseException {
		return format.parse(text).doubleValue();
	}
}
