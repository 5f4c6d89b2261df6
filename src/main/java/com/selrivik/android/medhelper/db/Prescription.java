package com.selrivik.android.medhelper.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for Prescription table.
 */
public class Prescription implements BaseColumns {
	/**
	 * The content URI for this Prescription table.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.selrivik.android.medhelper/prescription");

    /** Column for the {@code prescription} field. */
    public static String PRESCRIPTION_NAME = "prescription";
    
	/** Column for the {@code patient_id} field. */
	public static String PATIENT_ID = "patient_id";
	
	/** Column for the {@code patient_name} field. */
	public static String PATIENT_NAME = "patient_name";
	
	
	/** Column for the {@code start_date} field. */
	public static String START_DATE = "start_date";
	
	/** Column for the {@code end_date} field. */
	public static String END_DATE = "end_date";
	
	/** Column for the {@code schd_pattern} field.*/
	public static String SCHEDULE_PATTERN ="schd_pattern";
	
	/** Column for the {@code mtype} field. */
	public static String MEDICINE_TYPE = "mtype";	
	
	/** Column for the {@code interval} field. */
	public static String INTERVAL = "interval";	
	
	
	/** Column for the {@code extra_one} field. */
	public static String EXTRA_ONE = "extra_one";
	
	/** Column for the {@code extra_two} field. */
	public static String EXTRA_TWO = "extra_two";
	
	/** Column for the {@code extra_three} field. */
	public static String EXTRA_THREE = "extra_three";
	
	/** Column for the {@code extra_four} field. */
	public static String EXTRA_FOUR = "extra_four";

	/** Column for the {@code created_date} field. */
	public static String CREATED_DATE = "created_date";
	
	/**
	 * The default sort order for this table.
	 */
	public static final String DEFAULT_SORT_ORDER = PATIENT_NAME
			+ " ASC ";

}
