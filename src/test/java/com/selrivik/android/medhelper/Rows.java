package com.selrivik.android.medhelper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

/** Test helper: rows written and read through the app's provider. */
public class Rows {

	public static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Inserts column/value pairs and returns the new row id. */
	public static long insert(Uri uri, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
		}
		return ContentUris.parseId(resolver().insert(uri, values));
	}

	public static int count(Uri uri, String selection) {
		try (Cursor cursor = resolver().query(uri, null, selection, null, null)) {
			return cursor.getCount();
		}
	}

	/** One column of the row with this id, or null when there is no such row. */
	public static String get(Uri uri, long id, String column) {
		try (Cursor cursor = resolver().query(uri, new String[] { column }, "_id = " + id, null, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}
}
