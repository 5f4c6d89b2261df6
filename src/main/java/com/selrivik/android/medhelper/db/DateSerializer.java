package com.selrivik.android.medhelper.db;

import java.util.Calendar;
import java.util.Locale;

/**
 * One point in local time, stored as milliseconds since the epoch (the form every date column
 * holds). Months are 0-based, as in java.util.Calendar.
 */
public class DateSerializer {

	private final Calendar calendar = Calendar.getInstance();

	/** Now. */
	public DateSerializer() {
	}

	public DateSerializer(long serializedDate) {
		calendar.setTimeInMillis(serializedDate);
	}

	/** The given minute, at 0 seconds; month is 0-based. */
	public DateSerializer(int year, int month, int day, int hours, int minutes) {
		calendar.clear();
		calendar.set(year, month, day, hours, minutes, 0);
	}

	public long getSerializedDate() {
		return calendar.getTimeInMillis();
	}

	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	public int getMonth() {
		return calendar.get(Calendar.MONTH);
	}

	public int getDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public int getHours() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinutes() {
		return calendar.get(Calendar.MINUTE);
	}

	/** The weekday's name, e.g. "Tuesday". */
	public String getDayOfWeek() {
		return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
	}
}
