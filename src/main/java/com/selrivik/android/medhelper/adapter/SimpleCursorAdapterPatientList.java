package com.selrivik.android.medhelper.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

import com.selrivik.android.medhelper.db.Patient;

/**
 * Rows show the two columns in text1 and text2. The lists pass their own fragment layout, so
 * each row uses the two-line list item instead. A row's tag is the patient's name, which the
 * patient picker returns.
 */
public class SimpleCursorAdapterPatientList extends SimpleCursorAdapter {

	public SimpleCursorAdapterPatientList(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, android.R.layout.simple_list_item_2, c, from, to, CursorAdapter.FLAG_AUTO_REQUERY);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		view.setTag(cursor.getString(cursor.getColumnIndex(Patient.NAME)));
	}
}
