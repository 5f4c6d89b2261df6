package com.selrivik.android.medhelper;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Picker host: the String extra "dialog_intent" "1" lists patients, "2" doctors; a tap returns
 * the row (result 1868 for a patient, 1848 for a doctor).
 */
public class DialogActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Fragment list = "2".equals(getIntent().getStringExtra("dialog_intent")) ? new DoctorsList()
					: new PatientsList();
			Bundle arguments = new Bundle();
			arguments.putInt("dialog_intent", 1);
			list.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, list).commit();
		}
	}

	public void setActionBarTitle(int title) {
		getSupportActionBar().setTitle(title);
	}

	public void finishPatientDialog(long id, String name) {
		returnPick(1868, "patient", id, name);
	}

	public void finishDoctorDialog(long id, String name) {
		returnPick(1848, "doctor", id, name);
	}

	private void returnPick(int resultCode, String prefix, long id, String name) {
		setResult(resultCode, new Intent().putExtra(prefix + "_id", "" + id).putExtra(prefix + "_name", name));
		finish();
	}
}
