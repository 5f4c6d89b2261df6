package com.selrivik.android.medhelper.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for Vitals table.
 */
public class Vital implements BaseColumns {
	/**
	 * The content URI for this vital table.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.selrivik.android.medhelper/vital");

	/** Column for the {@code date} field. */
	public static String DATE = "date";
	
	/** Column for the {@code patient_id} field. */
	public static String PATIENT_ID = "patient_id";
	
	/** Column for the {@code patient_name} field. */
	public static String PATIENT_NAME = "patient_name";

	/** Column for the {@code part_of_day} field. */
	public static String PART_OF_DAY = "part_of_day";

	/** Column for the {@code exercise} field. */
	public static String EXERCISE = "exercise";

	/** Column for the {@code pulse} field. */
	public static String PULSE = "pulse";

	/** Column for the {@code temp} field. */
	public static String TEMP = "temp";

	/** Column for the {@code weight} field. */
	public static String WEIGHT = "weight";

	/** Column for the {@code glucose} field. */
	public static String GLUCOSE = "glucose";
	
	/** Column for the {@code hba} field. */
	public static String HBA1C = "hba";
	
	/** Column for the {@code pain} field. */
	public static String PAIN = "pain";

	/** Column for the {@code bp_num} field. */
	public static String BP_NUMERATOR = "bp_num";

	/** Column for the {@code bp_den} field. */
	public static String BP_DENOMINATOR = "bp_den";

	/** Column for the {@code oxygen} field. */
	public static String OXYGEN = "oxygen";

	/** Column for the {@code note} field. */
	public static String NOTE = "note";
	
	/** Column for the {@code extra_one} field. */
	public static String SUGAR = "extra_one";

	/** Column for the {@code extra_two} field. */
	public static String EXTRA_TWO = "extra_two";

	/** Column for the {@code extra_three} field. */
	public static String EXTRA_THREE = "extra_three";

	/** Column for the {@code created_date} field. */
	public static String CREATED_DATE = "created_date";

	/**
	 * The default sort order for this table.
	 */
	public static final String DEFAULT_SORT_ORDER = DATE + " DESC";

}
