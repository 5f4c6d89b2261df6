package com.selrivik.android.medhelper.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

/**
 * Rows show the two columns in text1 and text2. The lists pass their own fragment layout, so
 * each row uses the two-line list item instead.
 */
public class SimpleCursorAdapterPharmacyList extends SimpleCursorAdapter {

	public SimpleCursorAdapterPharmacyList(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, android.R.layout.simple_list_item_2, c, from, to, CursorAdapter.FLAG_AUTO_REQUERY);
	}
}
