package com.selrivik.android.medhelper.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for Medication Log table.
 */
public class MedLog implements BaseColumns {
	/**
	 * The content URI for this table.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.selrivik.android.medhelper/medlog");

	/** Column for the {@code patient_id} field. */
	public static String PATIENT_ID = "patient_id";

	/** Column for the patient {@code name} field. */
	public static String PATIENT_NAME = "name";

	/** Column for the {@code prescription_id} field. */
	public static String PRESCRIPTION_ID = "prescription_id";

	/** Column for the {@code prescription_name} field. */
	public static String PRESCRIPTION_NAME = "prescription_name";
	
	/** Column for the {@code pres_remind_id} field. */
	public static String PRESCRIPTION_REMINDER_ID = "pres_remind_id";

	/** Column for the {@code status} field. */
	public static String STATUS = "status";

	/** Column for the {@code feeling} field. */
	public static String HOW_DO_YOU_FEEL = "feeling";

	/** Column for the {@code dosage} field. */
	public static String TAKEN_DOSAGE = "dosage";

	/** Column for the {@code taken_date} field. */
	public static String TAKEN_DATE = "taken_date";

	/** Column for the {@code sch_date} field. */
	public static String SCHEDULED_DATE = "sch_date";

	/** Column for the {@code note} field. */
	public static String NOTE = "note";

	/** Column for the {@code mtype} field. */
	public static String MEDICINE_TYPE = "mtype";

	/** Column for the {@code created_date} field. */
	public static String CREATED_DATE = "created_date";

	/** Column for the {@code extra_one} field. */
	public static String EXTRA_ONE = "extra_one";

	/** Column for the {@code extra_two} field. */
	public static String EXTRA_TWO = "extra_two";

	/** Column for the {@code extra_three} field. */
	public static String EXTRA_THREE = "extra_three";

	/**
	 * The default sort order for this table.
	 */
	public static final String DEFAULT_SORT_ORDER = SCHEDULED_DATE + " DESC";

}
