package com.selrivik.android.medhelper.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for Prescription Details table.
 */
public class PrescriptionDetails implements BaseColumns {
	/**
	 * The content URI for this Prescription Details table.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.selrivik.android.medhelper/pdetails");

	/** Column for the {@code prescription_id} field. */
	public static String PRESCRIPTION_ID = "prescription_id";

	/** Column for the {@code medication_alias} field. */
	public static String MEDICATION_ALIAS = "medication_alias";

	/** Column for the {@code pnumber} field. */
	public static String PRESCRIPTION_NUMBER = "pnumber";

	/** Column for the {@code pdate} field. */
	public static String PRESCRIPTION_DATE = "pdate";

	/** Column for the {@code instructions} field. */
	public static String INSTRUCTIONS = "instructions";

	/** Column for the {@code reason} field. */
	public static String REASON = "reason";

	/** Column for the {@code desc} field. */
	public static String DESCRIPTION = "desc";

	/** Column for the {@code side_effects} field. */
	public static String SIDE_EFFECTS = "side_effects";

	/** Column for the {@code reactions} field. */
	public static String REACTIONS = "reactions";

	/** Column for the {@code take_with} field. */
	public static String TAKE_WITH = "take_with";

	/** Column for the {@code doctor_id} field. */
	public static String DOCTOR_ID = "doctor_id";

	/** Column for the {@code pharmacy_id} field. */
	public static String PHARMACY_ID = "pharmacy_id";

	/** Column for the {@code quantity} field. */
	public static String QUANTITY = "quantity";

	/** Column for the {@code amount} field. */
	public static String AMOUNT = "amount";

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
	public static final String DEFAULT_SORT_ORDER = PRESCRIPTION_DATE
			+ " ASC ";

}
