/*
 * Tests the content provider end to end through the Rows helpers: required-key checks, cascading
 * deletes, cleared references, copied names, DateSerializer's round trip, and file backup and
 * restore driven through Preferences. Robolectric gives each test a fresh app and database. That
 * database starts with one patient row of its own, so patient counts run one above the test's
 * inserts. For example, two inserts give a count of 3.
 */
package com.selrivik.android.medhelper.db;

import static com.selrivik.android.medhelper.Rows.count;
import static com.selrivik.android.medhelper.Rows.get;
import static com.selrivik.android.medhelper.Rows.insert;
import static com.selrivik.android.medhelper.Rows.resolver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;

import com.selrivik.android.medhelper.Preferences;
import com.selrivik.android.medhelper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	@Test
	public void eachTableButVitalsRefusesARowWithoutItsRequiredKey() {
		// Each entry pairs a table URI with the column that table demands.
		Object[][] required = { { Prescription.CONTENT_URI, Prescription.PATIENT_ID },
				{ PrescriptionDetails.CONTENT_URI, PrescriptionDetails.PRESCRIPTION_ID },
				{ PrescriptionReminder.CONTENT_URI, PrescriptionReminder.PRESCRIPTION_ID },
				{ Patient.CONTENT_URI, Patient.NAME }, { Doctor.CONTENT_URI, Doctor.NAME },
				{ Pharmacy.CONTENT_URI, Pharmacy.NAME }, { Appointments.CONTENT_URI, Appointments.TITLE },
				{ MedLog.CONTENT_URI, MedLog.PATIENT_ID }, { Note.CONTENT_URI, Note.NOTE } };
		for (Object[] table : required) {
			try {
				insert((Uri) table[0], "extra_one", "x");
				// fail throws AssertionError, not IllegalArgumentException, so it escapes the
				// catch below and ends the test.
				fail("accepted a row without " + table[1] + " in " + table[0]);
			} catch (IllegalArgumentException expected) {
			}
			// the key alone is enough, even with a null value
			insert((Uri) table[0], (String) table[1], null);
		}
		// Vital demands no column. The count of 1 is this row alone.
		insert(Vital.CONTENT_URI, Vital.NOTE, "no key needed");
		assertEquals(1, count(Vital.CONTENT_URI, null));
	}

	@Test
	public void deletingAPatientDeletesTheirPrescriptionsAndRecords() {
		long patient = insert(Patient.CONTENT_URI, Patient.NAME, "Ann");
		long other = insert(Patient.CONTENT_URI, Patient.NAME, "Bob");
		long prescription = insert(Prescription.CONTENT_URI, Prescription.PATIENT_ID, patient);
		long kept = insert(Prescription.CONTENT_URI, Prescription.PATIENT_ID, other);
		insert(PrescriptionDetails.CONTENT_URI, PrescriptionDetails.PRESCRIPTION_ID, prescription);
		insert(PrescriptionReminder.CONTENT_URI, PrescriptionReminder.PRESCRIPTION_ID, prescription);
		insert(PrescriptionReminder.CONTENT_URI, PrescriptionReminder.PRESCRIPTION_ID, kept);
		insert(Appointments.CONTENT_URI, Appointments.TITLE, "Visit", Appointments.PATIENT_ID, patient);
		insert(MedLog.CONTENT_URI, MedLog.PATIENT_ID, patient);
		insert(Vital.CONTENT_URI, Vital.PATIENT_ID, patient);
		// the query that groups its rows: two patients hold prescriptions
		try (ContentProviderClient client = resolver().acquireContentProviderClient(Patient.CONTENT_URI);
				Cursor grouped = ((DBProvider) client.getLocalContentProvider()).query(Prescription.CONTENT_URI,
						new String[] { Prescription.PATIENT_ID }, null, null, null, Prescription.PATIENT_ID, null)) {
			// ContentResolver.query has no group-by argument, so the provider is reached through
			// the client and cast to DBProvider. Grouping by PATIENT_ID gives one row per patient,
			// which is two here.
			assertEquals(2, grouped.getCount());
		}

		// The delete goes by the id URI, with no selection.
		resolver().delete(ContentUris.withAppendedId(Patient.CONTENT_URI, patient), null, null);

		assertNull(get(Patient.CONTENT_URI, patient, Patient.NAME));
		// The prescription and reminder that remain are Bob's. Ann's details row had no other
		// owner, so that table is left empty.
		assertEquals(1, count(Prescription.CONTENT_URI, null));
		assertEquals(0, count(PrescriptionDetails.CONTENT_URI, null));
		assertEquals(1, count(PrescriptionReminder.CONTENT_URI, null));
		assertEquals(0, count(Appointments.CONTENT_URI, null));
		assertEquals(0, count(MedLog.CONTENT_URI, null));
		assertEquals(0, count(Vital.CONTENT_URI, null));

		// a delete by a where clause alone takes the matching patients' prescriptions too
		assertEquals(1, resolver().delete(Patient.CONTENT_URI, Patient.NAME + " = ?", new String[] { "Bob" }));
		// Bob's delete used only a selection and returned 1. His prescription and reminder are
		// gone too, so the cascade follows a where clause as well as an id.
		assertEquals(0, count(Prescription.CONTENT_URI, null));
		assertEquals(0, count(PrescriptionReminder.CONTENT_URI, null));
	}

	@Test
	public void deletingAPrescriptionKeepsItsLogEntriesDetached() {
		// No patient row with id 1 is inserted. The test relies on the provider taking the id as
		// given.
		long prescription = insert(Prescription.CONTENT_URI, Prescription.PATIENT_ID, 1);
		insert(PrescriptionDetails.CONTENT_URI, PrescriptionDetails.PRESCRIPTION_ID, prescription);
		insert(PrescriptionReminder.CONTENT_URI, PrescriptionReminder.PRESCRIPTION_ID, prescription);
		long log = insert(MedLog.CONTENT_URI, MedLog.PATIENT_ID, 1, MedLog.PRESCRIPTION_ID, prescription);

		resolver().delete(ContentUris.withAppendedId(Prescription.CONTENT_URI, prescription), null, null);

		assertEquals(0, count(Prescription.CONTENT_URI, null));
		assertEquals(0, count(PrescriptionDetails.CONTENT_URI, null));
		assertEquals(0, count(PrescriptionReminder.CONTENT_URI, null));
		// The log row outlives its prescription, and its reference now reads "0". It is a string
		// because Rows.get reads columns with getString.
		assertEquals("0", get(MedLog.CONTENT_URI, log, MedLog.PRESCRIPTION_ID));
	}

	@Test
	public void deletingADoctorOrPharmacyClearsTheirReferences() {
		long doctor = insert(Doctor.CONTENT_URI, Doctor.NAME, "Dr Who");
		long pharmacy = insert(Pharmacy.CONTENT_URI, Pharmacy.NAME, "Corner");
		long details = insert(PrescriptionDetails.CONTENT_URI, PrescriptionDetails.PRESCRIPTION_ID, 1,
				PrescriptionDetails.DOCTOR_ID, doctor, PrescriptionDetails.PHARMACY_ID, pharmacy);
		insert(Appointments.CONTENT_URI, Appointments.TITLE, "Check", Appointments.DOCTOR_ID, doctor);

		resolver().delete(ContentUris.withAppendedId(Doctor.CONTENT_URI, doctor), null, null);
		assertEquals(0, count(Appointments.CONTENT_URI, null));
		assertEquals("0", get(PrescriptionDetails.CONTENT_URI, details, PrescriptionDetails.DOCTOR_ID));
		// Concatenating with "" turns the long into the decimal string that getString returns.
		assertEquals("" + pharmacy, get(PrescriptionDetails.CONTENT_URI, details, PrescriptionDetails.PHARMACY_ID));

		resolver().delete(ContentUris.withAppendedId(Pharmacy.CONTENT_URI, pharmacy), null, null);
		assertEquals("0", get(PrescriptionDetails.CONTENT_URI, details, PrescriptionDetails.PHARMACY_ID));
		// After both deletes the details row still exists, with both references zeroed.
		assertEquals(1, count(PrescriptionDetails.CONTENT_URI, null));
	}

	@Test
	public void renamingCopiesTheNameToTheRowsThatHoldIt() {
		long patient = insert(Patient.CONTENT_URI, Patient.NAME, "Ann");
		long prescription = insert(Prescription.CONTENT_URI, Prescription.PATIENT_ID, patient,
				Prescription.PATIENT_NAME, "Ann", Prescription.PRESCRIPTION_NAME, "Aspirin");
		long log = insert(MedLog.CONTENT_URI, MedLog.PATIENT_ID, patient, MedLog.PATIENT_NAME, "Ann",
				MedLog.PRESCRIPTION_ID, prescription, MedLog.PRESCRIPTION_NAME, "Aspirin");

		ContentValues values = new ContentValues();
		values.put(Patient.NAME, "Ann O'Neil");
		resolver().update(ContentUris.withAppendedId(Patient.CONTENT_URI, patient), values, null, null);
		// A fresh ContentValues keeps Patient.NAME out of the prescription update.
		values = new ContentValues();
		values.put(Prescription.PRESCRIPTION_NAME, "Ibuprofen");
		resolver().update(ContentUris.withAppendedId(Prescription.CONTENT_URI, prescription), values, null, null);

		assertEquals("Ann O'Neil", get(MedLog.CONTENT_URI, log, MedLog.PATIENT_NAME));
		assertEquals("Ann O'Neil", get(Prescription.CONTENT_URI, prescription, Prescription.PATIENT_NAME));
		assertEquals("Ibuprofen", get(MedLog.CONTENT_URI, log, MedLog.PRESCRIPTION_NAME));
	}

	@Test
	public void dateSerializerAgreesWithCalendar() {
		// Months count from zero as in Calendar, so MARCH is 2 and getMonth returns 2 below. The
		// serialized value is read back through a Calendar in the default time zone.
		DateSerializer date = new DateSerializer(2024, Calendar.MARCH, 5, 14, 30);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getSerializedDate());
		assertEquals(2024, calendar.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, calendar.get(Calendar.MONTH));
		assertEquals(5, calendar.get(Calendar.DAY_OF_MONTH));
		assertEquals(14, calendar.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, calendar.get(Calendar.MINUTE));
		// No seconds are set, so the serialized time falls on a whole minute.
		assertEquals(0, calendar.get(Calendar.SECOND));
		assertEquals("Tuesday", date.getDayOfWeek());

		DateSerializer back = new DateSerializer(date.getSerializedDate());
		assertEquals(2, back.getMonth());
		assertEquals(5, back.getDay());
		assertEquals(14, back.getHours());
		// Next, 14:31 minus 14:30 must be exactly 60000 ms, which rules out leftover seconds or
		// milliseconds in either value.
		assertEquals(30, back.getMinutes());
		// a minute is 60000 ms, as AddAppointment's notify-before counts
		assertEquals(60000, new DateSerializer(2024, 2, 5, 14, 31).getSerializedDate() - date.getSerializedDate());
	}

	@Test
	public void aBackupFileRestoresTheRowsItHeld() throws Exception {
		insert(Patient.CONTENT_URI, Patient.NAME, "Backed up");
		File backup = File.createTempFile("backup", ".db");
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		click(preferences, R.string.preference_backup, backup);

		insert(Patient.CONTENT_URI, Patient.NAME, "Added later");
		assertEquals(3, count(Patient.CONTENT_URI, null));
		click(preferences, R.string.preference_restore, backup);

		assertEquals(2, count(Patient.CONTENT_URI, null));
		assertEquals(1, count(Patient.CONTENT_URI, Patient.NAME + " = 'Backed up'"));
		assertEquals(0, count(Patient.CONTENT_URI, Patient.NAME + " = 'Added later'"));
	}

	@Test
	public void aFileThatIsNoBackupIsRefusedAndTheDataStays() throws Exception {
		insert(Patient.CONTENT_URI, Patient.NAME, "Kept");
		File notADatabase = File.createTempFile("notes", ".txt");
		try (FileOutputStream out = new FileOutputStream(notADatabase)) {
			out.write("just some text, not a database".getBytes());
		}
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		click(preferences, R.string.preference_restore, notADatabase);

		assertEquals("Invalid backup", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(Patient.CONTENT_URI, Patient.NAME + " = 'Kept'"));
		insert(Patient.CONTENT_URI, Patient.NAME, "Still writable");
		// Inserting after the refused restore succeeds, so the database stays usable. The 3 rows
		// are the built-in patient, "Kept" and "Still writable".
		assertEquals(3, count(Patient.CONTENT_URI, null));
	}

	/** Clicks a preference whose document picker the user answers with this file. */
	static void click(Preferences preferences, int key, File file) {
		// The preference key is the string behind the resource id, not the id itself.
		Preference preference = preferences.findPreference(RuntimeEnvironment.getApplication().getString(key));
		// Calling the listener directly does what a tap would, without a view.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		// The listener starts a document picker for a result, and the shadow records that start.
		Intent picker = shadowOf(preferences).getNextStartedActivityForResult().intent;
		// Either picker action is accepted, so the same helper serves both the backup key and the
		// restore key.
		assertTrue(picker.getAction().equals(Intent.ACTION_CREATE_DOCUMENT)
				|| picker.getAction().equals(Intent.ACTION_GET_CONTENT));
		// Answering RESULT_OK with a file URI stands for the user choosing that file, and it
		// reaches the activity's onActivityResult.
		shadowOf(preferences).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}
}
