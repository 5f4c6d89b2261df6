/*
 * Shows a reminder screen for the med log entries and appointments whose _id values arrive as
 * comma-separated strings in the launching intent's "medlog_ids" and "appoint_ids" extras.
 * onCreate reads both extras, shows each section only when its string is non-empty, and hands the
 * string to showMedLog or showAppointments, which query the content providers per id and inflate
 * one row view per returned record. Each med log row has three buttons tagged with the row's
 * generated view id; a click goes through updateMedLogStatus, which maps that id back to the _id
 * in medLogLayoutIds, writes the status and locks the row. Every onPause broadcasts a widget
 * update.
 */
package com.selrivik.android.medhelper;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.medhelper.add.AddPrescription;
import com.selrivik.android.medhelper.db.Appointments;
import com.selrivik.android.medhelper.db.DateSerializer;
import com.selrivik.android.medhelper.db.Doctor;
import com.selrivik.android.medhelper.db.MedLog;
import com.selrivik.android.medhelper.db.Patient;
import com.selrivik.android.medhelper.db.PrescriptionReminder;

import java.util.HashMap;

public class NotificationScreen extends AppCompatActivity {

	/**
	 * Outer section containers; onCreate makes each one visible only when its id string is
	 * non-empty.
	 */
	LinearLayout medLogLayout;
	LinearLayout appointLayout;

	/**
	 * Inner lists that the inflated rows are appended to; updateMedLogStatus searches the medicine
	 * list to find a row again by its view id.
	 */
	LinearLayout medLogListLinearLayout;
	LinearLayout appointListLinearLayout;

	/**
	 * Maps each inflated row's view id to its med log _id. A new intent recreates the screen, so
	 * the map and the counter start afresh for its rows.
	 */
	HashMap<Integer, Long> medLogLayoutIds = new HashMap<Integer, Long>();
	/**
	 * Last id handed to a med log row; it is raised before each inflate, so the rows of one screen
	 * get 1, 2, 3 and so on.
	 */
	int presentMedLogLayoutId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Empty defaults make a missing extra behave like an empty list, and trim turns an extra
		// of only spaces into an empty one too.
		String medLogIds = "";
		String appointIds = "";

		if (intent.hasExtra("medlog_ids")) {
			medLogIds = intent.getStringExtra("medlog_ids").trim();
		}
		if (intent.hasExtra("appoint_ids")) {
			appointIds = intent.getStringExtra("appoint_ids").trim();
		}
		Log.i("Tag", "MedIid:" + medLogIds);

		// With neither list given there is nothing to show, so the screen is closed.
		if (medLogIds.length() == 0 && appointIds.length() == 0) {
			Log.i("Tag", "No Ids");
			finish();
		}
		setContentView(R.layout.notification_view);

		// Action Bar Customisation
		ActionBar actionBar = getSupportActionBar();

		// Up and home are turned off, so the action bar offers no way back; the menu's done item
		// leads to Home instead.
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setElevation(0);

		medLogLayout = (LinearLayout) findViewById(R.id.medicine_layout);
		appointLayout = (LinearLayout) findViewById(R.id.appointments_layout);

		medLogListLinearLayout = (LinearLayout) findViewById(R.id.medicine_list);
		// Cleared so that the lists hold only the rows added below for this intent.
		medLogListLinearLayout.removeAllViews();

		appointListLinearLayout = (LinearLayout) findViewById(R.id.appointments_list);
		appointListLinearLayout.removeAllViews();

		// Appointments are filled before medicines, each only for a non-empty id string.
		if (appointIds.length() > 0) {
			appointLayout.setVisibility(View.VISIBLE);
			showAppointments(appointIds);
		}

		if (medLogIds.length() > 0) {
			medLogLayout.setVisibility(View.VISIBLE);
			showMedLog(medLogIds);
		}
	}

	/**
	 * Splits the id string on commas and, for each non-blank entry, queries the med log row with
	 * that _id and then the prescription reminder it points to, appending one filled row per
	 * record returned. For example "5, ,7" gives three entries: the blank one is skipped, and 5
	 * and 7 are each looked up. Since the try sits inside the loop, an entry that fails
	 * Long.parseLong or throws later ends the work for that entry only.
	 */
	private void showMedLog(String medIds) {
		String[] ids = medIds.split(",");

		medLogListLinearLayout = (LinearLayout) findViewById(R.id.medicine_list);

		String[] medlogProjection = { "_id", MedLog.PATIENT_NAME,
				MedLog.PRESCRIPTION_ID, MedLog.PRESCRIPTION_NAME,
				MedLog.PRESCRIPTION_REMINDER_ID, MedLog.STATUS,
				MedLog.TAKEN_DATE, MedLog.TAKEN_DOSAGE };
		String[] reminderProjection = { "_id",
				PrescriptionReminder.DOSAGE,
				PrescriptionReminder.REMINDER_HOURS,
				PrescriptionReminder.REMINDER_MINUTES };

		for (int i = 0; i < ids.length; i++) {
			try {
				if (ids[i].trim().length() == 0) {
					continue;
				}
				Log.i("Tag", "new MId : " + ids[i].trim());
				// Parsing first makes a non-numeric entry throw before it reaches the where
				// clause; the parsed value is also what every row for this entry maps to.
				long medLogId = Long.parseLong(ids[i].trim());

				String where = "_id = " + ids[i];
				Cursor cursor = managedQuery(MedLog.CONTENT_URI, medlogProjection, where, null, MedLog.DEFAULT_SORT_ORDER);
				
				int count = cursor.getCount();
				Log.i("Tag", "Count by MId : " + count);

				if (cursor.getCount() > 0) {

					String prescriptionName = "";
					String patientName = "";
					long reminderId = 0;

					cursor.moveToFirst();

					// Each record returned gets its own row view, and all of them map to the same
					// medLogId.
					for (int row = 0; row < count; row++) {
						prescriptionName = cursor.getString(cursor.getColumnIndex(MedLog.PRESCRIPTION_NAME));
						patientName = cursor.getString(cursor.getColumnIndex(MedLog.PATIENT_NAME));
						reminderId = cursor.getLong(cursor.getColumnIndex(MedLog.PRESCRIPTION_REMINDER_ID));

						
						//Now get the dosage and time from prescription reminder
						where = "_id = " + reminderId;
						Cursor c = managedQuery(PrescriptionReminder.CONTENT_URI, reminderProjection, where, null, PrescriptionReminder.DEFAULT_SORT_ORDER);

						// Values shown when no reminder row matches: dosage "0" and a time of hour
						// 0, minute 0.
						String dosage = "0";
						int hours = 0;
						int minutes = 0;

						if (c.getCount() > 0) {
							c.moveToFirst();
							dosage = c.getString(c.getColumnIndex(PrescriptionReminder.DOSAGE));
							hours = c.getInt(c.getColumnIndex(PrescriptionReminder.REMINDER_HOURS));
							minutes = c.getInt(c.getColumnIndex(PrescriptionReminder.REMINDER_MINUTES));
						}

						// Append view and add id to the list
						presentMedLogLayoutId++;
						LinearLayout layout = (LinearLayout) LinearLayout.inflate(getBaseContext(), R.layout.notify_medlog_view, null);
						medLogLayoutIds.put(presentMedLogLayoutId, medLogId);
						layout.setId(presentMedLogLayoutId);

						EditText dosageEditText = (EditText) layout.findViewById(R.id.dosage);
						TextView prescNameTextView = (TextView) layout.findViewById(R.id.prescription_name);
						TextView patientNameTextView = (TextView) layout.findViewById(R.id.patient_name);
						TextView timeTextView = (TextView) layout.findViewById(R.id.time);

						// Fill in data
						prescNameTextView.setText(prescriptionName);
						patientNameTextView.setText("Patient : "+patientName);
						String time = Preferences.getFormattedTime(this, hours, minutes);
						timeTextView.setText("Time : "+time);
						dosageEditText.setText("" + dosage);

						Button takenButton = (Button) layout.findViewById(R.id.taken_button);
						Button skippedButton = (Button) layout.findViewById(R.id.skipped_button);
						Button missedButton = (Button) layout.findViewById(R.id.missed_button);

						// Set Tag to layout's present id
						takenButton.setTag(presentMedLogLayoutId + "");
						skippedButton.setTag(presentMedLogLayoutId + "");
						missedButton.setTag(presentMedLogLayoutId + "");

						// Handle click on the button (status 1 = taken, 3 = skipped, 2 = missed)
						takenButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								if (v.getTag() == null) {
									return;
								}

								int layoutId = Integer.parseInt(v.getTag().toString());
								updateMedLogStatus(layoutId, 1);
							}
						});

						skippedButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								if (v.getTag() == null) {
									return;
								}

								int layoutId = Integer.parseInt(v.getTag().toString());
								updateMedLogStatus(layoutId, 3);
							}
						});

						missedButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (v.getTag() == null) {
									return;
								}
								int layoutId = Integer.parseInt(v.getTag().toString());
								updateMedLogStatus(layoutId, 2);
							}
						});

						medLogListLinearLayout.addView(layout);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes the dosage typed in the row, the current serialized date and the given status to the
	 * med log entry mapped from layoutId, then hides the row's buttons, locks its dosage field and
	 * shows the new status. A layoutId missing from medLogLayoutIds does nothing. Statuses 1, 2
	 * and 3 set the taken, missed and skipped text; any other value leaves the status view's
	 * earlier text in place before the prefix is added.
	 */
	protected void updateMedLogStatus(int layoutId, int status) {

		if (medLogLayoutIds.containsKey(layoutId)) {
			LinearLayout medicineList = (LinearLayout) findViewById(R.id.medicine_list);
			// Searching inside the medicine list limits the lookup to the rows this screen added.
			LinearLayout layout = (LinearLayout) medicineList.findViewById(layoutId);
			
			//Get the taken dosage value
			EditText dosageEditText = (EditText) layout.findViewById(R.id.dosage);
			
			// Get medLog Id
			long medLogId = medLogLayoutIds.get(layoutId);
			ContentResolver cr = getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MedLog.TAKEN_DOSAGE, dosageEditText.getText().toString().trim());
			values.put(MedLog.TAKEN_DATE, new DateSerializer().getSerializedDate());
			values.put(MedLog.STATUS, status);
			// The _id appended to the content URI addresses the single row, so no where clause is
			// passed.
			cr.update(ContentUris.withAppendedId(MedLog.CONTENT_URI, medLogId),	values, null, null);
			
			//Hide Buttons
			LinearLayout buttonsLayout = (LinearLayout)layout.findViewById(R.id.buttons);
			// With the buttons gone, the row cannot be updated a second time from this screen.
			buttonsLayout.setVisibility(View.GONE);
			
			//Disable Dosage input
			dosageEditText.setEnabled(false);
			dosageEditText.setFocusable(false);
			
			TextView statusView =(TextView)layout.findViewById(R.id.status);
			
			if(1 == status){
				statusView.setText(R.string.taken);
			} else if(2 == status){
				statusView.setText(R.string.missed);
			} else if(3 == status){
				statusView.setText(R.string.skipped);
			}
			
			// Reads back the text just set and prefixes it, so status 1 shows "Status updated to "
			// followed by the taken string.
			statusView.setText("Status updated to "+statusView.getText());
		}
	}

	/**
	 * Follows the same split-and-query pattern as showMedLog for appointment ids. For each
	 * non-blank entry it reads the title, patient id, doctor id and stored date-and-time value,
	 * looks up the names, formats the date and time through Preferences and appends one row per
	 * record to the appointment list. An entry that throws is skipped on its own.
	 */
	private void showAppointments(String ids) {

		Context context = getBaseContext();

		String[] appointIds = ids.split(",");

		String[] appointProjection = { "_id",
				Appointments.PATIENT_ID, Appointments.DOCTOR_ID,
				Appointments.DATE_AND_TIME,
				Appointments.TITLE
		};

		for (int i = 0; i < appointIds.length; i++) {
			try {
				if (appointIds[i].trim().length() == 0) {
					continue;
				}
				Log.i("Tag", "new AId : " + appointIds[i].trim());
				// The parsed value is discarded; the call only makes a non-numeric entry throw, so
				// it is skipped before the query.
				Long.parseLong(appointIds[i].trim());

				String where = "_id = " + appointIds[i];
				Cursor cursor = managedQuery(Appointments.CONTENT_URI,
						appointProjection, where, null,
						Appointments.DEFAULT_SORT_ORDER);

				int count = cursor.getCount();
				Log.i("Tag", "Count by AId : " + count);

				if (cursor.getCount() > 0) {

					// Appointments
					String title = "";
					long patId = 0;
					long docId = 0;
					long dateAndTime = 0;

					cursor.moveToFirst();

					for (int row = 0; row < count; row++) {

						title = cursor.getString(cursor
								.getColumnIndex(Appointments.TITLE));
						patId = cursor.getLong(cursor
								.getColumnIndex(Appointments.PATIENT_ID));
						Log.i("Tag", "Count 1 ");
						docId = cursor.getLong(cursor
								.getColumnIndex(Appointments.DOCTOR_ID));
						Log.i("Tag", "Count 2 ");
						dateAndTime = cursor.getLong(cursor
								.getColumnIndex(Appointments.DATE_AND_TIME));
						Log.i("Tag", "Count 3 ");

						DateSerializer ds = new DateSerializer(dateAndTime);

						String patientName = getPatientName(patId);

						String docName = getDoctorName(docId);

						// The month from the serializer is passed plus one; for example, a month
						// of 0 reaches the formatter as 1.
						String formattedDateTime = Preferences.getFormattedDate(
								context, ds.getYear(), ds.getMonth() + 1,
								ds.getDay())
								+ " "
								+ Preferences.getFormattedTime(context,
										ds.getHours(), ds.getMinutes());

						// Append View to layout
						LinearLayout layout = (LinearLayout) LinearLayout
								.inflate(getBaseContext(),
										R.layout.notify_appointment_view, null);

						TextView titleView = (TextView) layout
								.findViewById(R.id.title);
						TextView detailsView = (TextView) layout
								.findViewById(R.id.details);

						TextView timeView = (TextView) layout
								.findViewById(R.id.time);

						titleView.setText(title);

						// details stays empty unless a doctor name was found; the details view is
						// then shown with it, and hidden otherwise.
						String details = "";
						
						if(patientName.length()>0){
							patientName ="";// Patient name is not shown in the details
						}
						
						if (docName.length() > 0){
							details  = "Doctor : "+docName;
						}

						if (details.trim().length() > 0) {
							detailsView.setVisibility(View.VISIBLE);
							detailsView.setText(details);
						} else {
							detailsView.setVisibility(View.GONE);
						}

						timeView.setText(formattedDateTime);

						appointListLinearLayout.addView(layout);

						cursor.moveToNext();
					}

				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * get patient name by pat id
	 * 
	 * @param patId
	 * @return patient name
	 */
	String getPatientName(long patId) {
		String name = "";

		// An id of 0 or less means no patient and returns "" without a query; an id with no
		// matching row also returns "".
		if (patId > 0) {
			String where = "_id = " + patId;

			String[] pat_projection = new String[] { "_id", Patient.NAME };
			Cursor cursor = managedQuery(Patient.CONTENT_URI, pat_projection,
					where, null, Patient.DEFAULT_SORT_ORDER);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				name = cursor.getString(cursor.getColumnIndex(Patient.NAME));
			}
		}
		return name;
	}

	/**
	 * 
	 * @param docId
	 * @return doctor name
	 */
	String getDoctorName(long docId) {

		// Returns "" when docId is 0 or less, without querying, as getPatientName does.
		String name = "";

		if (docId <= 0) {
			return name;
		}
		String docWhere = "_id = " + docId;
		String[] doc_projection = new String[] { "_id", Doctor.NAME };
		Cursor cursor = managedQuery(Doctor.CONTENT_URI, doc_projection,
				docWhere, null, Doctor.DEFAULT_SORT_ORDER);

		// An id with no matching doctor row also returns "", which the caller tests by length.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			name = cursor.getString(cursor.getColumnIndex(Doctor.NAME));
		}
		return name;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come first so that the recreated screen's getIntent() reads the new extras.
		setIntent(intent);
		recreate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();

		getMenuInflater().inflate(R.menu.add_screen_option_menu, menu);

		// Alternative actions are added for activities matching CATEGORY_ALTERNATIVE on this
		// screen's intent data, with AddPrescription named as the caller.
		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, AddPrescription.class), null, intent, 0, null);

		// The shared menu's overflow item is hidden here, and the save item is given the app icon
		// so it acts as a done button.
		MenuItem overflowItem = menu.findItem(R.id.menu_overflow);
		overflowItem.setEnabled(false);
		overflowItem.setVisible(false);

		MenuItem doneItem = menu.findItem(R.id.menu_save);

		doneItem.setIcon(R.drawable.icon);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		// Done opens Home and finishes this screen, so it is removed from the back stack.
		case R.id.menu_save:
			// Go to the home screen
			Intent i = new Intent(getBaseContext(),Home.class);
			startActivity(i);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Refreshing on every pause lets the widget reflect statuses changed on this screen.
		updateWidget();
	}

	/**
	 * Sends ACTION_APPWIDGET_UPDATE straight to WidgetProvider, carrying the ids of all its
	 * widgets that AppWidgetManager knows of.
	 */
	void updateWidget() {

		Intent intent = new Intent(this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				AppWidgetManager.getInstance(getApplication())
						.getAppWidgetIds(
								new ComponentName(getApplication(),
										WidgetProvider.class)));
		sendBroadcast(intent);

	}

}
