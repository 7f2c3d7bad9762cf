package com.peltera.watchface.ebonitemight.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The current date in the style chosen by format: 0 day before month, 1 month before day, 2
 * numeric month/day; any other value is style 1. Each style is a weekday line and a date line:
 * with one line they are joined. Abbreviated uses short weekday and month names.
 */
public class DateFormatter {
	private static final String[][] STYLES = {
			{"EEE", "d MMM"},
			{"EEE", "MMM d"},
			{"EEE", "M/d"}};
	private final int lines;
	private final int format;
	private final boolean abbreviated;

	public DateFormatter(int lines, int format, boolean abbreviated) {
		this.lines = lines;
		this.format = format;
		this.abbreviated = abbreviated;
	}

	public String[] getDateStringArray() {
		String[] style = STYLES[format >= 0 && format < STYLES.length ? format : 1];
		String weekday = format(style[0]);
		String date = format(style[1]);
		if (lines <= 1) {
			return new String[]{weekday + " " + date};
		}
		String[] dateStrings = new String[lines];
		dateStrings[0] = weekday;
		dateStrings[1] = date;
		return dateStrings;
	}

	private String format(String pattern) {
		if (!abbreviated) {
			pattern = pattern.replace("EEE", "EEEE").replace("MMM", "MMMM");
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}
}
