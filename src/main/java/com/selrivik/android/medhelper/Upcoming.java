/*
 * Builds a home screen for today with two sections: prescription reminders due from now until
 * 23:59, and appointments whose reminder falls on today, plus an empty-state panel and, for users
 * who have not upgraded, an ad. init runs from onActivityCreated; it finds the root view and the
 * empty panel, builds the lists through updateListViewAlerts and sets up the ad. onResume calls
 * updateListViewAlerts again, which clears and refills both sections each time. Each reminder row
 * triggers a second query for its prescription, and each appointment looks up names through
 * getPatientName and getDoctorName. The options menu opens the add screens.
 */
package com.selrivik.android.medhelper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.selrivik.android.medhelper.add.AddAppointment;
import com.selrivik.android.medhelper.add.AddDoctor;
import com.selrivik.android.medhelper.add.AddNotes;
import com.selrivik.android.medhelper.add.AddPatient;
import com.selrivik.android.medhelper.add.AddPharmacy;
import com.selrivik.android.medhelper.add.AddPrescription;
import com.selrivik.android.medhelper.add.AddVital;
import com.selrivik.android.medhelper.db.Appointments;
import com.selrivik.android.medhelper.db.DateSerializer;
import com.selrivik.android.medhelper.db.Doctor;
import com.selrivik.android.medhelper.db.Patient;
import com.selrivik.android.medhelper.db.Prescription;
import com.selrivik.android.medhelper.db.PrescriptionReminder;

public class Upcoming extends Fragment {

	/**
	 * Host activity, set in onActivityCreated before init; updateListViewAlerts and the name
	 * lookups query the providers through it.
	 */
	Context context;
	/**
	 * Fragment root, set by init; updateListViewAlerts finds every view through it, so that method
	 * must not run before init.
	 */
	View layoutView;
	ListView todayDueListView;
	/**
	 * Empty-state panel, shown when neither section gets a row; tapping it opens AddPrescription.
	 */
	LinearLayout noDueLayout;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Required for onCreateOptionsMenu to be called, which supplies the add shortcuts.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.upcoming, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle bundle) {
		// The title step casts the host to Home, so this fragment only works inside that activity.
		super.onActivityCreated(bundle);

		((Home) getActivity()).setActionBarTitle(R.string.app_name);

		context = getActivity();

		init();

	}

	void init() {

		// By onActivityCreated the view returned from onCreateView exists, so getView is not null
		// here.
		layoutView = getView();
		noDueLayout = (LinearLayout) layoutView.findViewById(R.id.ll_empty);
		noDueLayout.setSelected(true);

		// List building and ad setup each have their own try, so a failure while building the
		// lists still lets the ad section be set up.
		try {
			updateListViewAlerts();
		} catch (final Exception e) {
			e.printStackTrace();
		}

		try {

			final RelativeLayout adlayout = (RelativeLayout) layoutView.findViewById(R.id.ad_layout);

			// Upgraded users get the ad container hidden; everyone else gets an ad view inflated
			// into it and a request sent.
			if (Preferences.getIsUpgraded(context)) {
				adlayout.setVisibility(View.GONE);
			}
			else {
				// The completion callback does nothing, and the ad request below is sent without
				// waiting for it.
				MobileAds.initialize(context, new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(final InitializationStatus initializationStatus) {}
				});
				adlayout.setVisibility(View.VISIBLE);
				final LayoutInflater layoutInflater = (LayoutInflater) getActivity()
						.getApplicationContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				final View adLayoutView = layoutInflater.inflate(R.layout.ad_layout, null);

				adlayout.addView(adLayoutView);

				final AdView mAdView = (AdView) adLayoutView.findViewById(R.id.adView);
				// The ad stays hidden until onAdLoaded fires, so a slow or failed load leaves no
				// blank banner space.
				mAdView.setVisibility(View.GONE);

				mAdView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						mAdView.setVisibility(View.VISIBLE);
					}

					public void onAdFailedToLoad(final int errorCode) {
						mAdView.setVisibility(View.GONE);
					}
				});

				final AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds both sections from scratch. It clears the containers, queries today's prescription
	 * reminders and appointments, inflates one row per shown item, and at the end shows the empty
	 * panel if nothing was added. It runs from init and from each onResume, and removeAllViews
	 * stops rows from piling up across those calls.
	 */
	void updateListViewAlerts() {

		final TextView download = (TextView) layoutView.findViewById(R.id.download_full_version);

		// Upgraded users don't see the download link; the click listener is attached in both
		// cases.
		if (Preferences.getIsUpgraded(context)) {

			download.setVisibility(View.GONE);
		}

		download.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				Utils.showUpgradeDialog(getActivity());
			}
		});

		final String[] PROJECTION = new String[] {
				"_id", PrescriptionReminder.PRESCRIPTION_ID,
				PrescriptionReminder.NEXT_REMINDER, PrescriptionReminder.DOSAGE
		};

		// startDate is 00:00 and endDate is 23:59 of the current day, built from dateNow's year,
		// month and day.
		final DateSerializer dateNow = new DateSerializer();
		final DateSerializer startDate = new DateSerializer(dateNow.getYear(), dateNow.getMonth(),
				dateNow.getDay(), 0, 0);
		final DateSerializer endDate = new DateSerializer(dateNow.getYear(), dateNow.getMonth(),
				dateNow.getDay(), 23, 59);

		// The window opens at the current moment, not at startDate, so reminders earlier today are
		// left out: at 14:30 a 09:00 reminder is skipped and an 18:00 one is listed.
		final String selection = PrescriptionReminder.NEXT_REMINDER + " >= "
				+ dateNow.getSerializedDate() + " AND " + PrescriptionReminder.NEXT_REMINDER
				+ " <= " + endDate.getSerializedDate();

		final Cursor cursor = context.getContentResolver()
				.query(PrescriptionReminder.CONTENT_URI, PROJECTION, selection,
						null,
						PrescriptionReminder.DEFAULT_SORT_ORDER);

		noDueLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				startActivity(new Intent(context, AddPrescription.class));
			}
		});

		boolean isEmptyView = true;

		final LinearLayout medicineReminderListLayout = (LinearLayout) layoutView
				.findViewById(R.id.medicine_reminder_list_layout);
		final LinearLayout appointmentReminderListLayout = (LinearLayout) layoutView
				.findViewById(R.id.appointment_reminder_list_layout);

		final LinearLayout prescriptionLayout = (LinearLayout) layoutView
				.findViewById(R.id.medicine_reminder_list);
		prescriptionLayout.removeAllViews();

		final LinearLayout appointmentLayout = (LinearLayout) layoutView
				.findViewById(R.id.appointment_reminder_list);
		appointmentLayout.removeAllViews();

		// The section becomes visible whenever the query returns rows, before the end-date check
		// below decides which rows are drawn; it is hidden again if none was drawn.
		if (cursor.getCount() > 0) {

			medicineReminderListLayout.setVisibility(View.VISIBLE);

			// Iterate over the cursors rows.
			cursor.moveToFirst();
			// The loop runs getCount times and advances the cursor in the update clause after each
			// row.
			for (int i = 0, count = cursor.getCount(); i < count; i++, cursor.moveToNext()) {

				// Get the field values
				final long nextReminderDate = cursor.getLong(cursor
						.getColumnIndex(PrescriptionReminder.NEXT_REMINDER));

				final DateSerializer reminder = new DateSerializer(nextReminderDate);

				final long prescriptionId = cursor.getLong(cursor
						.getColumnIndex(PrescriptionReminder.PRESCRIPTION_ID));

				final int dosage = cursor.getInt(cursor
						.getColumnIndex(PrescriptionReminder.DOSAGE));

				final String[] prescriptionProjection = new String[] {
						"_id",
						Prescription.PRESCRIPTION_NAME,
						Prescription.PATIENT_ID,
						Prescription.PATIENT_NAME,
						Prescription.MEDICINE_TYPE,
						Prescription.END_DATE,
				};

				// One extra query per reminder row fetches the prescription it belongs to, for its
				// name, patient, type and end date.
				final String prescriptionSelection = "_id = " + prescriptionId;

				final Cursor cursor2 = context.getContentResolver().query(
						Prescription.CONTENT_URI, prescriptionProjection, prescriptionSelection, null,
						Prescription.DEFAULT_SORT_ORDER);

				cursor2.moveToFirst();
				final long endDateMillis = cursor2.getLong(cursor2
						.getColumnIndex(Prescription.END_DATE));

				final DateSerializer prescriptionEndDate = new DateSerializer(endDateMillis);

				// Reminder time of day on the prescription's last day
				final DateSerializer reminderEndDate = new DateSerializer(prescriptionEndDate.getYear(),
						prescriptionEndDate.getMonth(), prescriptionEndDate.getDay(),
						reminder.getHours(), reminder.getMinutes());

				// The row is drawn only if the prescription has not ended before today, which
				// means its end day at the reminder's time must be no earlier than 00:00 today.
				// With an 18:00 reminder, a prescription ending yesterday gives yesterday 18:00
				// and is skipped, while one ending today gives today 18:00 and is shown.
				if (startDate.getSerializedDate() <= reminderEndDate.getSerializedDate()) {
					// Cleared only when a row is actually drawn, so reminders filtered out above
					// do not hide the empty panel.
					isEmptyView = false;
					final String prescriptionName = cursor2
							.getString(cursor2
									.getColumnIndex(Prescription.PRESCRIPTION_NAME));

					final String patientName = cursor2
							.getString(cursor2
									.getColumnIndex(Prescription.PATIENT_NAME));

					final String medicineType = cursor2
							.getString(cursor2
									.getColumnIndex(Prescription.MEDICINE_TYPE));

					// Only a time is shown, since every row in this section falls on today.
					final String reminderTime = Preferences.getFormattedTime(context,
							reminder.getHours(),
							reminder.getMinutes());

					final RelativeLayout medicineListView = (RelativeLayout) RelativeLayout.inflate(
							context, R.layout.reminder_list_item, null);

					prescriptionLayout.addView(medicineListView);

					final TextView time = (TextView) medicineListView.findViewById(R.id.time);
					final TextView prescription = (TextView) medicineListView
							.findViewById(R.id.prescription);
					final TextView patient = (TextView) medicineListView
							.findViewById(R.id.patient);

					time.setText(reminderTime);
					prescription.setText(prescriptionName);
					patient.setText("Patient : " + patientName + ", " + medicineType + " - "
							+ dosage);

				}

				// Closed inside the loop, so at most one prescription cursor is open at a time.
				if (cursor2 != null) {
					cursor2.close();
				}
			}
		}
		if (prescriptionLayout.getChildCount() == 0) {
			medicineReminderListLayout.setVisibility(View.GONE);
		}

		if (cursor != null) {
			try {
				cursor.close();
			} catch (final Exception e) {}
		}

		final String[] PROJECTION2 = new String[] {
				"_id",
				Appointments.PATIENT_ID,
				Appointments.DOCTOR_ID,
				Appointments.DATE_AND_TIME,
				Appointments.TITLE,
		};

		// Appointments are picked by their REMINDER value over the whole day, from 00:00 to 23:59,
		// unlike prescription reminders, which start at the current moment.
		final String selection2 = Appointments.REMINDER + " >= "
				+ startDate.getSerializedDate() + " AND " + Appointments.REMINDER
				+ " <= " + endDate.getSerializedDate();

		final Cursor cursor2 = context.getContentResolver()
				.query(Appointments.CONTENT_URI, PROJECTION2, selection2,
						null,
						Appointments.DEFAULT_SORT_ORDER);

		if (cursor2.getCount() > 0) {

			appointmentReminderListLayout.setVisibility(View.VISIBLE);

			// Iterate over the cursors rows.
			cursor2.moveToFirst();
			for (int i = 0, count = cursor2.getCount(); i < count; i++, cursor2.moveToNext()) {

				// Every returned appointment counts as shown; there is no second filter like the
				// end-date check for prescriptions.
				isEmptyView = false;

				final String title = cursor2.getString(cursor2
						.getColumnIndex(Appointments.TITLE));

				final long patientId = cursor2.getLong(cursor2
						.getColumnIndex(Appointments.PATIENT_ID));

				final long doctorId = cursor2.getLong(cursor2
						.getColumnIndex(Appointments.DOCTOR_ID));

				final long date = cursor2.getLong(cursor2
						.getColumnIndex(Appointments.DATE_AND_TIME));

				final DateSerializer appointmentDate = new DateSerializer(date);

				final String patientName = getPatientName(patientId);

				final String doctorName = getDoctorName(doctorId);

				// Rows are picked by reminder time, but the text shows the appointment's own date
				// and time, which need not be today, so the date is printed as well; the month
				// goes to the formatter with one added.
				final String reminderDateTime = Preferences.getFormattedDate(context,
						appointmentDate.getYear(),
						appointmentDate.getMonth() + 1, appointmentDate.getDay()) + " "
						+ Preferences.getFormattedTime(context,
								appointmentDate.getHours(),
								appointmentDate.getMinutes());

				final LinearLayout linearLayout = (LinearLayout) LinearLayout.inflate(context,
						R.layout.notify_appointment_view, null);

				final TextView titleView = (TextView) linearLayout.findViewById(R.id.title);

				final TextView details = (TextView) linearLayout.findViewById(R.id.details);

				final TextView time = (TextView) linearLayout.findViewById(R.id.time);

				titleView.setText(title);

				// Details hold only the doctor. The string stays empty when the doctor id is not
				// above zero or no name is stored, and then the details view is hidden.
				String strDetails = "";

				if (doctorName.length() > 0) {
					strDetails = "Doctor : " + doctorName;
				}

				if (strDetails.trim().length() > 0) {
					details.setVisibility(View.VISIBLE);
					details.setText(strDetails);
				}
				else {
					details.setVisibility(View.GONE);
				}

				time.setText(reminderDateTime);

				appointmentLayout.addView(linearLayout);
			}
		}
		else {
			appointmentReminderListLayout.setVisibility(View.GONE);
		}

		if (cursor2 != null) {
			try {
				cursor2.close();
			} catch (final Exception e) {}
		}

		if (isEmptyView) {
			noDueLayout.setVisibility(View.VISIBLE);
			// Moves the panel above its siblings in the parent, so it is not drawn beneath the
			// hidden sections.
			noDueLayout.bringToFront();
		}
		else {
			noDueLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Returns the patient's name for an id, or "" when the id is not positive or no row matches;
	 * only the first row of the result is read.
	 */
	String getPatientName(final long patientId) {

		String namePatient = "";

		if (patientId > 0) {

			final String selection = "_id = " + patientId;

			final String[] PROJECTION = new String[] {
					"_id",
					Patient.NAME
			};

			final Cursor cursor = context.getContentResolver()
					.query(Patient.CONTENT_URI, PROJECTION, selection, null,
							Patient.DEFAULT_SORT_ORDER);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				namePatient = cursor.getString(cursor.getColumnIndex(Patient.NAME));
			}

			if (cursor != null) {
				try {

					cursor.close();
				} catch (final Exception e) {}
			}
		}

		return namePatient;

	}

	String getDoctorName(final long doctorId) {

		String name = "";

		// A doctor id of zero or below means none is set, so "" is returned without a query.
		if (doctorId <= 0) {
			return name;
		}

		final String selection = "_id = " + doctorId;

		final String[] PROJECTION = new String[] {
				"_id",
				Doctor.NAME
		};

		final Cursor cursor = context.getContentResolver()
				.query(Doctor.CONTENT_URI, PROJECTION, selection, null,
						Doctor.DEFAULT_SORT_ORDER);

		// When no row matches, name stays "".
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			name = cursor.getString(cursor.getColumnIndex(Doctor.NAME));
		}

		if (cursor != null) {
			try {

				cursor.close();
			} catch (final Exception e) {}
		}

		return name;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the lists are rebuilt on resume; the ad from init is left in place. On first
		// display this is the second build, after the one from init.
		updateListViewAlerts();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.upcoming_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Each item starts its matching add screen; other ids start nothing, and true is returned
		// for all of them.
		switch (item.getItemId()) {

		case R.id.add_vitals:
			startActivity(new Intent(context, AddVital.class));
			break;
		case R.id.add_prescription:
			startActivity(new Intent(context, AddPrescription.class));
			break;
		case R.id.add_doctor:
			startActivity(new Intent(context, AddDoctor.class));
			break;
		case R.id.add_patient:
			startActivity(new Intent(context, AddPatient.class));
			break;
		case R.id.add_notes:
			startActivity(new Intent(context, AddNotes.class));
			break;
		case R.id.add_appointment:
			startActivity(new Intent(context, AddAppointment.class));
			break;
		case R.id.add_pharmacies:
			startActivity(new Intent(context, AddPharmacy.class));
			break;
		}
		return true;
	}
}
