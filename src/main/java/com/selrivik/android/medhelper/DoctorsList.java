package com.selrivik.android.medhelper;

import android.database.Cursor;
import android.view.View;

import com.selrivik.android.medhelper.add.AddDoctor;
import com.selrivik.android.medhelper.db.Doctor;

/**
 * Doctors: name and speciality. With the "dialog_intent" argument set to 1 it picks a doctor
 * inside DialogActivity, as PatientsList picks a patient.
 */
public class DoctorsList extends RecordList {

	public DoctorsList() {
		super(Doctor.CONTENT_URI, new String[] { "_id", Doctor.NAME, Doctor.SPECIALITY }, Doctor.DEFAULT_SORT_ORDER,
				R.string.doctors, AddDoctor.class, true);
	}

	@Override
	String[] rowText(Cursor cursor) {
		return new String[] { cursor.getString(1), cursor.getString(2) };
	}

	@Override
	void onRowClick(View v, Cursor row, long id) {
		if (getArguments() != null && getArguments().getInt("dialog_intent", 0) == 1) {
			((DialogActivity) getActivity()).finishDoctorDialog(id, row.getString(1));
		} else {
			super.onRowClick(v, row, id);
		}
	}
}
