package com.selrivik.android.medhelper.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for Prescription Reminder table.
 */
public class PrescriptionReminder implements BaseColumns {
	/**
	 * The content URI for this Prescription Reminder table.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.selrivik.android.medhelper/preminder");

	/** Column for the {@code prescription_id} field. */
	public static String PRESCRIPTION_ID = "prescription_id";

	/** Column for the {@code reminder_hour} field. */
	public static String REMINDER_HOURS = "reminder_hour";

	/** Column for the {@code reminder_min} field. */
	public static String REMINDER_MINUTES = "reminder_min";

	/** Column for the {@code day} field. */
	public static String DAY = "day";

	/** Column for the {@code dosage} field. */
	public static String DOSAGE = "dosage";
	
	/** Column for the {@code next_reminder} field. */
	public static String NEXT_REMINDER = "next_reminder";

	/** Column for the {@code is_alarm} field. */
	public static String IS_ALARM_ON = "is_alarm";
	
	/** Column for the {@code extra_one} field. */
	public static String EXTRA_ONE = "extra_one";

	/** Column for the {@code extra_two} field. */
	public static String EXTRA_TWO = "extra_two";

	/** Column for the {@code extra_three} field. */
	public static String EXTRA_THREE = "extra_three";

	/** Column for the {@code extra_four} field. */
	public static String EXTRA_FOUR = "extra_four";

	/**
	 * The default sort order for this table.
	 */
	public static final String DEFAULT_SORT_ORDER = NEXT_REMINDER + " ASC,  "
			+ REMINDER_HOURS + " ASC ";

}
