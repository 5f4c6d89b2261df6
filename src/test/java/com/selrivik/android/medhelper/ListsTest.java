/*
 * Robolectric tests of the list screens Home's menu opens. Each test inserts rows, opens the list
 * through firstRow to read the first row's two text lines, and most then open that row's edit
 * screen through the row's action dialog with editFirstRow and check the fields it loaded. Several
 * check that a date changed in the dialog and then cancelled leaves the stored date as it was
 * after saving; others check that delete updates the list at once and that a pause and resume
 * replace the cursor. Expected dates go through Preferences formatting, so the tests do not depend
 * on the date or time format.
 */
package com.selrivik.android.medhelper;

import static com.selrivik.android.medhelper.Rows.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivik.android.medhelper.add.AddAppointment;
import com.selrivik.android.medhelper.add.AddMedLog;
import com.selrivik.android.medhelper.add.AddNotes;
import com.selrivik.android.medhelper.add.AddVital;
import com.selrivik.android.medhelper.db.Appointments;
import com.selrivik.android.medhelper.db.DateSerializer;
import com.selrivik.android.medhelper.db.Doctor;
import com.selrivik.android.medhelper.db.MedLog;
import com.selrivik.android.medhelper.db.Note;
import com.selrivik.android.medhelper.db.Patient;
import com.selrivik.android.medhelper.db.Pharmacy;
import com.selrivik.android.medhelper.db.Prescription;
import com.selrivik.android.medhelper.db.Vital;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/**
	 * Month 4 is 0-based, so this is the fifth month at 9:15 local time; when() therefore passes 5
	 * to getFormattedDate.
	 */
	final long date = new DateSerializer(2026, 4, 3, 9, 15).getSerializedDate();

	/** Opens the list from Home's menu and returns its first row's two lines. */
	static String[] firstRow(Home home, int menuItem) {
		// Clicking the menu item and idling attaches the list fragment before its ListView is
		// read.
		shadowOf(home).clickMenuItem(menuItem);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = home.findViewById(android.R.id.list);
		// populateItems creates the row views, so getChildAt(0) is not null.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		return new String[] { ((TextView) row.findViewById(android.R.id.text1)).getText().toString(),
				((TextView) row.findViewById(android.R.id.text2)).getText().toString() };
	}

	/** Picks "Edit" in the first row's context menu and returns the screen it starts. */
	static <T extends Activity> T editFirstRow(Home home, Class<T> screen) {
		ListView list = home.findViewById(android.R.id.list);
		// A row tap opens a dialog of actions: item 0 edits, and item 1 deletes, as
		// deleteFromTheContextMenuRemovesTheRow uses.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The edit intent must target the expected screen class; the test then builds that screen
		// from it, since Robolectric does not launch it.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the date dialog from this view, moves the date a year on and presses Cancel. */
	static void changeTheDateAndCancel(Activity screen, int dateView) {
		screen.findViewById(dateView).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		DatePicker picker = dialog.findViewById(R.id.datePicker1);
		// One year later with the same month and day, so a save after the cancel would differ from
		// the stored date if the change were kept.
		picker.updateDate(picker.getYear() + 1, picker.getMonth(), picker.getDayOfMonth());
		dialog.findViewById(R.id.cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String when(Home home) {
		// A row's date line is the formatted date, one space, then the formatted time.
		return Preferences.getFormattedDate(home, 2026, 5, 3) + " " + Preferences.getFormattedTime(home, 9, 15);
	}

	@Test
	public void appointmentsListAndEdit() {
		long patient = insert(Patient.CONTENT_URI, Patient.NAME, "Zoe Park");
		insert(Doctor.CONTENT_URI, Doctor.NAME, "Dr Ada Lee");
		insert(Doctor.CONTENT_URI, Doctor.NAME, "Dr Ben Okafor");
		// saved with no doctor: the edit preselects the first doctor, as a new appointment does
		insert(Appointments.CONTENT_URI, Appointments.TITLE, "Dentist", Appointments.DATE_AND_TIME, date,
				Appointments.PATIENT_ID, patient);
		Home home = HomeTest.startHome();
		assertEquals("Dentist", firstRow(home, R.id.appointment)[0]);
		// firstRow clicks the menu again, which rebuilds the list before the second line is read.
		assertEquals(when(home), firstRow(home, R.id.appointment)[1]);
		AddAppointment screen = editFirstRow(home, AddAppointment.class);
		assertEquals("Dentist", ((TextView) screen.findViewById(R.id.label)).getText().toString());
		assertEquals(when(home), ((TextView) screen.findViewById(R.id.date_time)).getText().toString());
		assertEquals("Zoe Park", ((TextView) screen.findViewById(R.id.patient)).getText().toString());
		assertEquals("Dr Ada Lee", ((TextView) screen.findViewById(R.id.doctor)).getText().toString());
	}

	@Test
	public void vitalsListAndEdit() {
		// Patient 1 is named "Me"; in the vitals list the date is the first line and the patient
		// the second.
		insert(Vital.CONTENT_URI, Vital.DATE, date, Vital.PATIENT_ID, 1, Vital.PATIENT_NAME, "Me", Vital.PULSE, 72);
		Home home = HomeTest.startHome();
		String[] row = firstRow(home, R.id.vitals);
		assertEquals(when(home), row[0]);
		assertEquals("Me", row[1]);
		AddVital screen = editFirstRow(home, AddVital.class);
		assertEquals("72", ((TextView) screen.findViewById(R.id.pulse)).getText().toString());
		// a date changed in the dialog and cancelled is not saved
		changeTheDateAndCancel(screen, R.id.date_time);
		shadowOf(screen).clickMenuItem(R.id.menu_save);
		// Read back from row 1 as a string, it must equal the millis inserted.
		assertEquals("" + date, Rows.get(Vital.CONTENT_URI, 1, Vital.DATE));
	}

	@Test
	public void notesListAndEdit() {
		insert(Note.CONTENT_URI, Note.NOTE, "Ask about the dose", Note.DATE, date);
		Home home = HomeTest.startHome();
		// Notes show their text on the second line.
		assertEquals("Ask about the dose", firstRow(home, R.id.note)[1]);
		AddNotes screen = editFirstRow(home, AddNotes.class);
		assertEquals("Ask about the dose", ((TextView) screen.findViewById(R.id.notes)).getText().toString());
		changeTheDateAndCancel(screen, R.id.date_time);
		shadowOf(screen).clickMenuItem(R.id.menu_save);
		assertEquals("" + date, Rows.get(Note.CONTENT_URI, 1, Note.DATE));
	}

	@Test
	public void medLogListEditSavesAChangedStatus() {
		// Status 2 is shown as missed; the edit below changes it to status 1.
		long entry = insert(MedLog.CONTENT_URI, MedLog.PATIENT_ID, 1, MedLog.PATIENT_NAME, "Me",
				MedLog.PRESCRIPTION_NAME, "Aspirin", MedLog.SCHEDULED_DATE, date, MedLog.STATUS, 2,
				MedLog.TAKEN_DATE, date);
		Home home = HomeTest.startHome();
		String[] row = firstRow(home, R.id.medlog);
		assertEquals("Aspirin", row[0]);
		// Two spaces separate the date and time from the status label.
		assertEquals(when(home) + "  " + home.getString(R.string.missed), row[1]);
		// the med log list has no add
		assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.add) == null);

		AddMedLog screen = editFirstRow(home, AddMedLog.class);
		// Opens the status choices; item 0 is saved as status 1.
		screen.findViewById(R.id.status).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		changeTheDateAndCancel(screen, R.id.taken_date);
		shadowOf(screen).clickMenuItem(R.id.menu_save);
		assertEquals("1", Rows.get(MedLog.CONTENT_URI, entry, MedLog.STATUS));
		assertEquals("" + date, Rows.get(MedLog.CONTENT_URI, entry, MedLog.TAKEN_DATE));
		// Drops the date-time and its two spaces so only the status label is compared.
		assertEquals(home.getString(R.string.taken), firstRow(home, R.id.medlog)[1].substring(when(home).length() + 2));
	}

	@Test
	public void deleteFromTheContextMenuRemovesTheRow() {
		insert(Note.CONTENT_URI, Note.NOTE, "Old note", Note.DATE, date);
		insert(Patient.CONTENT_URI, Patient.NAME, "Ann Park");
		insert(Pharmacy.CONTENT_URI, Pharmacy.NAME, "Hilltop Drugs");
		insert(Prescription.CONTENT_URI, Prescription.PATIENT_ID, 1, Prescription.PATIENT_NAME, "Me",
				Prescription.PRESCRIPTION_NAME, "Aspirin");
		Home home = HomeTest.startHome();
		// Each row holds the menu item and the URI whose row count must fall by one.
		Object[][] lists = { { R.id.note, Note.CONTENT_URI }, { R.id.patients, Patient.CONTENT_URI },
				{ R.id.pharmacies, Pharmacy.CONTENT_URI }, { R.id.prescription, Prescription.CONTENT_URI } };
		for (Object[] item : lists) {
			firstRow(home, (Integer) item[0]);
			Uri uri = (Uri) item[1];
			// Row count in the table before the delete.
			int rows = Rows.count(uri, null);
			ListView list = home.findViewById(android.R.id.list);
			list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
			// Item 1 of the row's action dialog is delete.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(rows - 1, Rows.count(uri, null));
			// the list shows the delete at once, without leaving the screen
			assertEquals(uri.toString(), rows - 1, list.getAdapter().getCount());
		}
	}

	@Test
	public void aResumedListClosesTheCursorItShowedBefore() {
		insert(Note.CONTENT_URI, Note.NOTE, "Old note", Note.DATE, date);
		// The controller is kept so pause and resume can be driven on the same Home instance.
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		Object[][] lists = { { R.id.note, Note.CONTENT_URI }, { R.id.patients, Patient.CONTENT_URI },
				{ R.id.pharmacies, Pharmacy.CONTENT_URI }, { R.id.prescription, Prescription.CONTENT_URI } };
		for (Object[] item : lists) {
			shadowOf(controller.get()).clickMenuItem((Integer) item[0]);
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = controller.get().findViewById(android.R.id.list);
			// The cursor the adapter holds before the pause.
			Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
			// After resume the old cursor must be closed and the adapter must show the current row
			// count.
			controller.pause().resume();
			assertTrue(item[1].toString(), shown.isClosed());
			assertEquals(Rows.count((Uri) item[1], null), list.getAdapter().getCount());
		}
	}
}
