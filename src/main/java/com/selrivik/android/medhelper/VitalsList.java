package com.selrivik.android.medhelper;

import android.database.Cursor;

import com.selrivik.android.medhelper.add.AddVital;
import com.selrivik.android.medhelper.db.Vital;

/** Vitals: date and patient. */
public class VitalsList extends RecordList {

	public VitalsList() {
		super(Vital.CONTENT_URI, new String[] { "_id", Vital.DATE, Vital.PATIENT_NAME }, Vital.DEFAULT_SORT_ORDER,
				R.string.vitals, AddVital.class, true);
	}

	@Override
	String[] rowText(Cursor cursor) {
		return new String[] { formatDate(cursor.getLong(1)), cursor.getString(2) };
	}
}
