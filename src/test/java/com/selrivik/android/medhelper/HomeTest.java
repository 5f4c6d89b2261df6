/*
 * Robolectric tests of Home and the screens and dialogs it leads to: rows go in through
 * Rows.insert before Home starts, and the test then reads the views Home built from them. Every
 * Home start goes through startHome, which drains the main looper so posted work has run before
 * views are read. Pickers and document requests are not launched by Robolectric, so the tests read
 * the recorded intent, build or answer the target themselves and hand the result back. ListsTest
 * reuses startHome, and reminderLaterToday is shared by the upcoming-list and widget tests.
 */
package com.selrivik.android.medhelper;

import static com.selrivik.android.medhelper.Rows.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selrivik.android.medhelper.add.AddAppointment;
import com.selrivik.android.medhelper.db.Appointments;
import com.selrivik.android.medhelper.db.DateSerializer;
import com.selrivik.android.medhelper.db.Doctor;
import com.selrivik.android.medhelper.db.Patient;
import com.selrivik.android.medhelper.db.Prescription;
import com.selrivik.android.medhelper.db.PrescriptionReminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Builds Home through create, start and resume, then idles the main looper so anything posted
	 * during setup has run before the caller looks at views or fragments.
	 */
	static Home startHome() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/**
	 * The fragment attached to the content view, or null when none is, as while the password
	 * prompt is up in aStoredPasswordLocksHomeUntilItIsTyped.
	 */
	static Fragment screen(Home home) {
		return home.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** A reminder of "Aspirin" later today, halfway between now and midnight. */
	static long reminderLaterToday() {
		DateSerializer now = new DateSerializer();
		long endOfDay = new DateSerializer(now.getYear(), now.getMonth(), now.getDay(), 23, 59).getSerializedDate();
		// Midpoint of now and 23:59 today, so the reminder is still later today whenever the test
		// runs before 23:59; for example 10:00 and 23:59 give about 16:59.
		long time = (now.getSerializedDate() + endOfDay) / 2;
		// The prescription ends at 23:59 today, so it is still current when the reminder is due;
		// patient 1 is named "Me".
		long prescription = insert(Prescription.CONTENT_URI, Prescription.PATIENT_ID, 1, Prescription.PATIENT_NAME,
				"Me", Prescription.PRESCRIPTION_NAME, "Aspirin", Prescription.MEDICINE_TYPE, "Tablets",
				Prescription.END_DATE, endOfDay);
		// One reminder row pointing at that prescription, due at the midpoint time with dosage 1.
		insert(PrescriptionReminder.CONTENT_URI, PrescriptionReminder.PRESCRIPTION_ID, prescription,
				PrescriptionReminder.NEXT_REMINDER, time, PrescriptionReminder.DOSAGE, 1);
		return time;
	}

	@Test
	public void homeShowsTodaysRemindersAndAppointmentsUnderTheirOwnDate() {
		// Inserted before Home starts, so the upcoming list reads it on its first load.
		DateSerializer time = new DateSerializer(reminderLaterToday());
		long now = System.currentTimeMillis();
		long doctor = insert(Doctor.CONTENT_URI, Doctor.NAME, "Dr Who");
		// The appointment and its reminder both sit at the current instant and point at the doctor
		// row, so the details line can name the doctor.
		insert(Appointments.CONTENT_URI, Appointments.TITLE, "Dentist", Appointments.DOCTOR_ID, doctor,
				Appointments.DATE_AND_TIME, now, Appointments.REMINDER, now);
		Home home = startHome();

		// Upcoming is the screen Home opens on, and the empty panel is hidden once anything is
		// due.
		assertTrue(screen(home) instanceof Upcoming);
		assertEquals(View.GONE, home.findViewById(R.id.ll_empty).getVisibility());
		View reminder = ((LinearLayout) home.findViewById(R.id.medicine_reminder_list)).getChildAt(0);
		assertEquals("Aspirin", ((TextView) reminder.findViewById(R.id.prescription)).getText().toString());
		// Compared through Preferences.getFormattedTime, so the assertion holds whatever time
		// format that helper picks.
		assertEquals(Preferences.getFormattedTime(home, time.getHours(), time.getMinutes()),
				((TextView) reminder.findViewById(R.id.time)).getText().toString());
		View appointment = ((LinearLayout) home.findViewById(R.id.appointment_reminder_list)).getChildAt(0);
		assertEquals("Dentist", ((TextView) appointment.findViewById(R.id.title)).getText().toString());
		assertEquals("Doctor : Dr Who", ((TextView) appointment.findViewById(R.id.details)).getText().toString());
		DateSerializer today = new DateSerializer(now);
		String when = ((TextView) appointment.findViewById(R.id.time)).getText().toString();
		// The test hands getFormattedDate a 1-based month, hence getMonth() + 1, and
		// getMonthShortName the 0-based one.
		assertTrue(when, when.startsWith(Preferences.getFormattedDate(home, today.getYear(), today.getMonth() + 1,
				today.getDay())));
		assertTrue(when, when.contains(Utils.getMonthShortName(today.getMonth(), home)));
	}

	@Test
	public void withNothingDueHomeShowsTheEmptyPanel() {
		// With an empty database the empty panel shows and both reminder sections are hidden.
		Home home = startHome();
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_empty).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.medicine_reminder_list_layout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.appointment_reminder_list_layout).getVisibility());
	}

	@Test
	public void theMenuReachesEachScreen() {
		Home home = startHome();
		// Each row holds the menu item id, the fragment class it must attach and the string
		// resource the action bar title must show; the last row goes back to Upcoming, titled with
		// the app name.
		Object[][] screens = { { R.id.prescription, PrescriptionList.class, R.string.prescription },
				{ R.id.appointment, AppointmentsList.class, R.string.appointments },
				{ R.id.medlog, MedLogList.class, R.string.medlog }, { R.id.vitals, VitalsList.class, R.string.vitals },
				{ R.id.note, NotesList.class, R.string.notes }, { R.id.patients, PatientsList.class, R.string.patients },
				{ R.id.doctor, DoctorsList.class, R.string.doctors },
				{ R.id.pharmacies, PharmaciesList.class, R.string.pharmacies },
				{ R.id.export, Export.class, R.string.export }, { R.id.upcoming, Upcoming.class, R.string.app_name } };
		for (Object[] item : screens) {
			// Idles after each click so the fragment change has run before screen(home) reads it.
			shadowOf(home).clickMenuItem((Integer) item[0]);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(item[1], screen(home).getClass());
			assertEquals(home.getString((Integer) item[2]), home.getSupportActionBar().getTitle().toString());
		}
		// Settings starts an activity rather than swapping a fragment, so it is checked through
		// the next started intent.
		shadowOf(home).clickMenuItem(R.id.settings);
		assertEquals(Preferences.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** Taps the row with this text in the picker AddAppointment starts, and hands its answer back. */
	static void pick(AddAppointment screen, int field, String name) {
		// The click starts the picker for a result; Robolectric records that request instead of
		// launching it, so the test builds the DialogActivity itself from the recorded intent.
		screen.findViewById(field).performClick();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		DialogActivity picker = Robolectric.buildActivity(DialogActivity.class, request).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = picker.findViewById(android.R.id.list);
		// populateItems creates the row views so getChildAt can reach them.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Matches on text1; a name no row holds leaves the picker open, and the isFinishing
			// assertion below then fails.
			if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(name)) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
			}
		}
		assertTrue(picker.isFinishing());
		// Delivers the picker's result code and intent to AddAppointment as the system would on
		// return.
		shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void patientAndDoctorPicksComeBackToTheAppointment() {
		// The saved patient id is expected as "2", after the patient with id 1 that the database
		// already holds.
		insert(Patient.CONTENT_URI, Patient.NAME, "Zoe");
		long doctor = insert(Doctor.CONTENT_URI, Doctor.NAME, "Dr Yu");
		// A second doctor, so the pick below has to choose among rows.
		insert(Doctor.CONTENT_URI, Doctor.NAME, "Dr Abel");
		AddAppointment screen = Robolectric.buildActivity(AddAppointment.class).setup().get();
		pick(screen, R.id.patient, "Zoe");
		pick(screen, R.id.doctor, "Dr Yu");
		((EditText) screen.findViewById(R.id.label)).setText("Check-up");
		// Saving inserts the first appointment, which is read back as row 1.
		shadowOf(screen).clickMenuItem(R.id.menu_save);

		assertEquals("Zoe", ((TextView) screen.findViewById(R.id.patient)).getText().toString());
		assertEquals("Dr Yu", ((TextView) screen.findViewById(R.id.doctor)).getText().toString());
		assertEquals("2", Rows.get(Appointments.CONTENT_URI, 1, Appointments.PATIENT_ID));
		// The saved doctor id must be the picked row's id, not the other doctor's.
		assertEquals("" + doctor, Rows.get(Appointments.CONTENT_URI, 1, Appointments.DOCTOR_ID));
	}

	@Test
	public void theWidgetShowsTodaysReminder() {
		// createWidget runs the provider's update, so before any reminder exists the widget shows
		// the empty text.
		int widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
				.createWidget(WidgetProvider.class, R.layout.widget);
		TextView text = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
				.getViewFor(widget).findViewById(R.id.widget_text);
		assertEquals("No more reminders today", text.getText().toString());

		// The reminder is inserted after the widget exists, so the widget shows it only once
		// something refreshes it.
		DateSerializer time = new DateSerializer(reminderLaterToday());
		// NotificationScreen refreshes the widgets when it is left
		Robolectric.buildActivity(NotificationScreen.class,
				new Intent().putExtra("medlog_ids", "1,")).setup().pause();
		// Runs the work posted by the pause before the widget's views are read again.
		shadowOf(Looper.getMainLooper()).idle();
		text = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widget)
				.findViewById(R.id.widget_text);
		// The widget line is the formatted time, two spaces, then the prescription name.
		assertEquals(Preferences.getFormattedTime(RuntimeEnvironment.getApplication(), time.getHours(),
				time.getMinutes()) + "  Aspirin", text.getText().toString());
	}

	@Test
	public void helpAndFaqOpenTheirPages() {
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		// Each row holds the preference key, read from string resources, and the asset page name
		// its viewer must load.
		String[][] pages = { { preferences.getString(R.string.preference_help), "help" },
				{ preferences.getString(R.string.preference_faq), "faq" } };
		for (String[] page : pages) {
			Preference item = preferences.findPreference(page[0]);
			// Calls the preference's click listener directly, then builds HtmlViewer from the
			// intent it started.
			item.getOnPreferenceClickListener().onPreferenceClick(item);
			Intent intent = shadowOf(preferences).getNextStartedActivity();
			HtmlViewer viewer = Robolectric.buildActivity(HtmlViewer.class, intent).setup().get();
			// The WebView is the first child of the content frame.
			WebView webView = (WebView) ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals("file:///android_asset/" + page[1] + ".html", shadowOf(webView).getLastLoadedUrl());
		}
	}

	@Test
	public void paidFeaturesShowTheUpgradeDialog() {
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		// In the free state the password preference is a paid feature: its click raises the
		// upgrade dialog instead of starting a screen.
		Preference password = preferences.findPreference(preferences.getString(R.string.preference_password));
		password.getOnPreferenceClickListener().onPreferenceClick(password);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This feature is part of the full version.", shadowOf(dialog).getMessage().toString());
		// Nothing starts until the dialog is answered.
		assertNull(shadowOf(preferences).getNextStartedActivity());

		// The positive button starts a view intent for the app's store page.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.selrivik.android.medhelper"),
				shadowOf(preferences).getNextStartedActivity().getData());

		Home home = startHome();
		// Home's download button also raises an alert dialog that is showing.
		home.findViewById(R.id.download_full_version).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aStoredPasswordLocksHomeUntilItIsTyped() {
		// the paid state is set here, in the test alone
		Preferences.setIsUpgraded(RuntimeEnvironment.getApplication(), true);
		// A stored password and hint make Home ask for the password before attaching any screen,
		// with the hint in the prompt's message.
		Preferences.savePassword(RuntimeEnvironment.getApplication(), "secret");
		Preferences.savePasswordHint(RuntimeEnvironment.getApplication(), "the usual");
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		// The prompt from the first start, kept to show that recreate raises a new one.
		android.app.Dialog first = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// turned at the prompt: recreated from its saved state, it asks again
		Home home = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
				org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// After recreate a new prompt is showing and no fragment is attached.
		assertTrue(dialog != first && dialog.isShowing());
		assertNull(screen(home));
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("the usual"));

		// The password field is the first child of the dialog's custom view.
		EditText input = (EditText) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom))
				.getChildAt(0);
		// A wrong answer keeps the dialog up and still attaches no screen.
		input.setText("guess");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(screen(home));
		assertTrue(dialog.isShowing());

		// The right answer attaches Upcoming.
		input.setText("secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(home) instanceof Upcoming);

		// once it was typed, the screen is restored and nothing asks again
		shadowOf(home).clickMenuItem(R.id.patients);
		shadowOf(Looper.getMainLooper()).idle();
		// Recreating after the unlock restores the last screen chosen, the patients list, without
		// asking again.
		home = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen(home) instanceof PatientsList);
		// The latest dialog here is the prompt already answered, unless recreate raised a new one;
		// either way it must not be showing.
		assertTrue(!org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theExportIsOfferedUnderOneHtmlNameAndWritesTheCheckedTables() throws Exception {
		// The doctor and the appointment are stored with no link between them, and the appointment
		// has no patient either.
		insert(Doctor.CONTENT_URI, Doctor.NAME, "Dr Ada Lee");
		// A date of 0 milliseconds is enough, since only the title and the empty name cells are
		// checked.
		insert(Appointments.CONTENT_URI, Appointments.TITLE, "Dentist", Appointments.DATE_AND_TIME, 0);
		Home home = startHome();
		shadowOf(home).clickMenuItem(R.id.export);
		shadowOf(Looper.getMainLooper()).idle();
		((CheckBox) home.findViewById(R.id.patients)).setChecked(true);
		((CheckBox) screen(home).getView().findViewById(R.id.appointment)).setChecked(true);
		// The view with the export id on the Export screen starts the document request.
		home.findViewById(R.id.export).performClick();

		Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
		// A create-document request with a suggested file name; the test answers it with a
		// temporary file instead of a real picker.
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
		assertEquals("MedHelper.html", picker.getStringExtra(Intent.EXTRA_TITLE));
		File file = File.createTempFile("export", ".html");
		// Returning the file's URI makes Export write the HTML into it.
		shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		String html = new String(Files.readAllBytes(file.toPath()));
		// Only checked sections are written: Patients appears with the patient the database
		// already holds, while Notes, left unchecked, is absent.
		assertTrue(html, html.contains("<h3>Patients</h3>") && html.contains("<td>Me</td>"));
		assertTrue(html, !html.contains("<h3>Notes</h3>"));
		// an appointment with no patient or doctor names neither
		assertTrue(html, html.contains("<tr><td>Dentist</td><td></td><td></td>"));
	}
}
