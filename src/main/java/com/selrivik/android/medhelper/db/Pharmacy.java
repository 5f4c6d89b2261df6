package com.selrivik.android.medhelper.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for Pharmacy table.
 */
public class Pharmacy implements BaseColumns {
	/**
	 * The content URI for this pharmacy table.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.selrivik.android.medhelper/pharmacy");
	/** Column for the {@code name} field. */
	public static String NAME = "name";

	/** Column for the {@code phone} field. */
	public static String PHONE = "phone";

	/** Column for the {@code fax} field. */
	public static String FAX = "fax";

	/** Column for the {@code email} field. */
	public static String EMAIL = "email";

	/** Column for the {@code website} field. */
	public static String WEBSITE = "website";

	/** Column for the {@code address} field. */
	public static String ADDRESS = "address";

	/** Column for the {@code note} field. */
	public static String NOTE = "note";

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
	public static final String DEFAULT_SORT_ORDER = NAME + " ASC";

}
