package com.selrivik.android.medhelper.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for Appointments table.
 */
public class Appointments implements BaseColumns {

	/**
	 * The content URI for this appointment table.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.selrivik.android.medhelper/appointment");

	/** Column for the {@code title} field. */
	public static String TITLE = "title";

	/** Column for the {@code patient_id} field. */
	public static String PATIENT_ID = "patient_id";

	/** Column for the {@code doctor_id} field. */
	public static String DOCTOR_ID = "doctor_id";

	/** Column for the {@code date_time} field. */
	public static String DATE_AND_TIME = "date_time";

	/** Column for the {@code notify_before} field, in minutes. */
	public static String NOTIFY_BEFORE = "notify_before";

	/** Column for the {@code note} field. */
	public static String NOTE = "note";

	/** Column for the {@code reminder} field: the appointment time less the notify-before minutes. */
	public static String REMINDER = "reminder";

	/** Column for the {@code extra_one} field. */
	public static String EXTRA_ONE = "extra_one";

	/** Column for the {@code extra_two} field. */
	public static String EXTRA_TWO = "extra_two";

	/** Column for the {@code extra_three} field. */
	public static String EXTRA_THREE = "extra_three";

	/** Column for the {@code created_date} field. */
	public static String CREATED_DATE = "created_date";

	/**
	 * The default sort order for this table.
	 */
	public static final String DEFAULT_SORT_ORDER = DATE_AND_TIME + " ASC";

}
