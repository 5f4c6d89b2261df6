package com.selrivik.android.medhelper.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for Patient table.
 */
public class Patient implements BaseColumns {

	/**
	 * The content URI for this patient table.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.selrivik.android.medhelper/patient");

	/** Column for the {@code name} field. */
	public static String NAME = "name";

	/** Column for the {@code age} field. */
	public static String AGE = "age";

	/** Column for the {@code note} field. */
	public static String NOTE = "note";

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
	public static final String DEFAULT_SORT_ORDER = NAME + " ASC";

}
