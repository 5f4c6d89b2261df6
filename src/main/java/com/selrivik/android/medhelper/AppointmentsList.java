package com.selrivik.android.medhelper;

import android.database.Cursor;

import com.selrivik.android.medhelper.add.AddAppointment;
import com.selrivik.android.medhelper.db.Appointments;

/** Appointments: title, and date and time. */
public class AppointmentsList extends RecordList {

	public AppointmentsList() {
		super(Appointments.CONTENT_URI, new String[] { "_id", Appointments.TITLE, Appointments.DATE_AND_TIME },
				Appointments.DEFAULT_SORT_ORDER, R.string.appointments, AddAppointment.class, true);
	}

	@Override
	String[] rowText(Cursor cursor) {
		return new String[] { cursor.getString(1), formatDate(cursor.getLong(2)) };
	}
}
