package com.selrivik.android.medhelper;

import android.database.Cursor;

import com.selrivik.android.medhelper.add.AddMedLog;
import com.selrivik.android.medhelper.db.MedLog;

/** Med log entries: prescription name, scheduled date and status. Entries are only edited. */
public class MedLogList extends RecordList {

	public MedLogList() {
		super(MedLog.CONTENT_URI, new String[] { "_id", MedLog.PRESCRIPTION_NAME, MedLog.SCHEDULED_DATE,
				MedLog.STATUS }, MedLog.DEFAULT_SORT_ORDER, R.string.medlog, AddMedLog.class, false);
	}

	@Override
	String[] rowText(Cursor cursor) {
		// status codes: 1 = taken, 2 = missed, 3 = skipped, 0 = not answered yet
		int status = cursor.getInt(3);
		String statusText = status == 1 ? getString(R.string.taken) : status == 2 ? getString(R.string.missed)
				: status == 3 ? getString(R.string.skipped) : "";
		return new String[] { cursor.getString(1), formatDate(cursor.getLong(2)) + "  " + statusText };
	}
}
