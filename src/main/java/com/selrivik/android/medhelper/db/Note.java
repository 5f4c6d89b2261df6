package com.selrivik.android.medhelper.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for Notes table.
 */
public class Note implements BaseColumns {
	/**
	 * The content URI for this note table.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.selrivik.android.medhelper/note");
	
	/** Column for the {@code note} field. */
	public static String NOTE = "note";
	
	/** Column for the {@code date} field. */
	public static String DATE = "date";
	

	/** Column for the {@code created_date} field. */
	public static String CREATED_DATE = "created_date";

	/** Column for the {@code extra_one} field. */
	public static String EXTRA_ONE = "extra_one";

	/** Column for the {@code extra_two} field. */
	public static String EXTRA_TWO = "extra_two";


	/**
	 * The default sort order for this table.
	 */
	public static final String DEFAULT_SORT_ORDER = DATE + " ASC";

}
