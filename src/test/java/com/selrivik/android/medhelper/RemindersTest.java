/*
 * Robolectric tests of reminders: the next-time arithmetic in Utils.calculateNextReminderTime, the
 * alarm scheduled when a prescription is saved, what a fired alarm writes to the med log and posts
 * as a notification, appointment reminders, and the reminder preferences. Tests that fire alarms
 * insert a row due one second ahead, let Utils.setAlarm schedule it, sleep past its trigger time
 * and fire it through the shadow AlarmManager, then read back rows and notifications. Rows go in
 * and out through the Rows helpers, so every check reads what the content provider stored.
 */
package com.selrivik.android.medhelper;

import static com.selrivik.android.medhelper.Rows.get;
import static com.selrivik.android.medhelper.Rows.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrivik.android.medhelper.add.AddPrescription;
import com.selrivik.android.medhelper.db.Appointments;
import com.selrivik.android.medhelper.db.Doctor;
import com.selrivik.android.medhelper.db.MedLog;
import com.selrivik.android.medhelper.db.Prescription;
import com.selrivik.android.medhelper.db.PrescriptionReminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	final Application context = RuntimeEnvironment.getApplication();
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	final long day = 24 * 60 * 60 * 1000L;

	/**
	 * A local time with seconds and milliseconds at 0, since clear() resets every field before
	 * set, so results compare exactly with computed reminder times.
	 */
	static long at(int year, int month, int dayOfMonth, int hours, int minutes) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, dayOfMonth, hours, minutes);
		return calendar.getTimeInMillis();
	}

	/**
	 * Arguments after the previous time are schedule pattern (1 days, 2 months, 3 day of week),
	 * interval, day, hours and minutes, and each expected result carries the given hours and
	 * minutes.
	 */
	@Test
	public void nextReminderTimeFollowsEachSchedulePattern() {
		// days: interval days later, at the reminder's own time
		assertEquals(at(2024, Calendar.MARCH, 7, 9, 30),
				Utils.calculateNextReminderTime(at(2024, Calendar.MARCH, 5, 8, 0), 1, 2, 1, 9, 30));
		// months: a month end falls back to the next month's last day, December goes on to January
		assertEquals(at(2028, Calendar.FEBRUARY, 29, 8, 0),
				Utils.calculateNextReminderTime(at(2028, Calendar.JANUARY, 31, 8, 0), 2, 1, 1, 8, 0));
		// One month on from the 15th of December crosses the year and lands on the 15th of the
		// next January.
		assertEquals(at(2028, Calendar.JANUARY, 15, 8, 0),
				Utils.calculateNextReminderTime(at(2027, Calendar.DECEMBER, 15, 8, 0), 2, 1, 1, 8, 0));
		// by day of week: Saturday 9 March 2024 to Monday (2), and Tuesday to the next Tuesday (3)
		assertEquals(at(2024, Calendar.MARCH, 11, 7, 0),
				Utils.calculateNextReminderTime(at(2024, Calendar.MARCH, 9, 7, 0), 3, 1, 2, 7, 0));
		// Day 3 is Calendar.TUESDAY; starting on a Tuesday gives the Tuesday a week later, not the
		// same day.
		assertEquals(at(2024, Calendar.MARCH, 12, 7, 0),
				Utils.calculateNextReminderTime(at(2024, Calendar.MARCH, 5, 7, 0), 3, 1, 3, 7, 0));
		// an empty interval (0) still moves on, so AddPrescription's loop ends
		assertEquals(at(2024, Calendar.MARCH, 6, 8, 0),
				Utils.calculateNextReminderTime(at(2024, Calendar.MARCH, 5, 8, 0), 1, 0, 1, 8, 0));
	}

	@Test
	public void savingAPrescriptionWithAReminderSchedulesTheAlarmForIt() {
		// The controller is kept so the screen can be paused after the save.
		ActivityController<AddPrescription> controller = Robolectric.buildActivity(AddPrescription.class).setup();
		AddPrescription screen = controller.get();
		((EditText) screen.findViewById(R.id.label)).setText("Aspirin");
		// Adds one reminder row; its time is then typed as text two hours ahead in the display
		// format, which the save reads back.
		screen.findViewById(R.id.add_reminders_icon).performClick();
		Calendar inTwoHours = Calendar.getInstance();
		inTwoHours.add(Calendar.HOUR_OF_DAY, 2);
		LinearLayout reminders = screen.findViewById(R.id.reminders);
		((TextView) reminders.getChildAt(0).findViewById(R.id.reminder_time)).setText(Preferences.getFormattedTime(
				screen, inTwoHours.get(Calendar.HOUR_OF_DAY), inTwoHours.get(Calendar.MINUTE)));
		// it ends in a week
		screen.findViewById(R.id.end_date_time).performClick();
		// The end date dialog is the latest dialog raised by the click.
		DatePickerDialog endDate = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar inAWeek = Calendar.getInstance();
		inAWeek.add(Calendar.DAY_OF_MONTH, 7);
		endDate.updateDate(inAWeek.get(Calendar.YEAR), inAWeek.get(Calendar.MONTH), inAWeek.get(Calendar.DAY_OF_MONTH));
		endDate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(screen).clickMenuItem(R.id.menu_save);
		controller.pause();

		// Row 1 is the reminder just saved.
		long next = Long.parseLong(get(PrescriptionReminder.CONTENT_URI, 1, PrescriptionReminder.NEXT_REMINDER));
		// Seconds and milliseconds are zeroed, since the typed time holds only hours and minutes.
		inTwoHours.set(Calendar.SECOND, 0);
		inTwoHours.set(Calendar.MILLISECOND, 0);
		assertEquals(inTwoHours.getTimeInMillis(), next);
		// The next scheduled alarm fires at that reminder.
		assertEquals(next, alarms().peekNextScheduledAlarm().triggerAtTime);
	}

	/** A prescription of patient 1 ("Me") every 2 days, with one reminder at the given time. */
	long[] prescriptionDueAt(long time, int alarmOn) {
		// Starts a day before and ends 30 days after the given time, so the prescription is
		// current; pattern 1 with interval 2 means every 2 days.
		long prescription = insert(Prescription.CONTENT_URI, Prescription.PATIENT_ID, 1, Prescription.PATIENT_NAME,
				"Me", Prescription.PRESCRIPTION_NAME, "Aspirin", Prescription.MEDICINE_TYPE, "Tablets",
				Prescription.SCHEDULE_PATTERN, 1, Prescription.INTERVAL, 2, Prescription.START_DATE, time - day,
				Prescription.END_DATE, time + 30 * day);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// Hours and minutes are taken from the given time so later reminders keep the same clock
		// time; dosage 2 is what the med log is expected to copy.
		long reminder = insert(PrescriptionReminder.CONTENT_URI, PrescriptionReminder.PRESCRIPTION_ID, prescription,
				PrescriptionReminder.NEXT_REMINDER, time, PrescriptionReminder.DOSAGE, 2,
				PrescriptionReminder.IS_ALARM_ON, alarmOn, PrescriptionReminder.DAY, 1,
				PrescriptionReminder.REMINDER_HOURS, calendar.get(Calendar.HOUR_OF_DAY),
				PrescriptionReminder.REMINDER_MINUTES, calendar.get(Calendar.MINUTE));
		// Prescription id first, then reminder id.
		return new long[] { prescription, reminder };
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	/** Waits for the alarm Utils.setAlarm set, then lets it fire. */
	void fireAlarm() throws InterruptedException {
		Utils.setAlarm(context);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// Sleeps until 50 ms past the trigger time so the reminder is no longer in the future when
		// it fires; max(0, …) covers a trigger already past.
		Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis() + 50));
		alarms().fireAlarm(alarm);
		// Runs the broadcast and anything it posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theAlarmLogsTheDoseMovesTheReminderOnAndOpensTheScreenToAnswerIt() throws Exception {
		// Due one second from now, which fireAlarm waits out.
		long time = System.currentTimeMillis() + 1000;
		long[] ids = prescriptionDueAt(time, 2);
		fireAlarm();

		Cursor log = Rows.resolver().query(MedLog.CONTENT_URI, null, null, null, null);
		// Firing writes exactly one med log row, copied from the prescription and the reminder.
		assertEquals(1, log.getCount());
		log.moveToFirst();
		assertEquals("Me", log.getString(log.getColumnIndex(MedLog.PATIENT_NAME)));
		assertEquals(1, log.getLong(log.getColumnIndex(MedLog.PATIENT_ID)));
		assertEquals("Aspirin", log.getString(log.getColumnIndex(MedLog.PRESCRIPTION_NAME)));
		assertEquals(ids[0], log.getLong(log.getColumnIndex(MedLog.PRESCRIPTION_ID)));
		assertEquals(ids[1], log.getLong(log.getColumnIndex(MedLog.PRESCRIPTION_REMINDER_ID)));
		assertEquals(time, log.getLong(log.getColumnIndex(MedLog.SCHEDULED_DATE)));
		assertEquals("Tablets", log.getString(log.getColumnIndex(MedLog.MEDICINE_TYPE)));
		assertEquals("2", log.getString(log.getColumnIndex(MedLog.TAKEN_DOSAGE)));
		// Status 0 until the dose is answered; the taken button below sets 1.
		assertEquals(0, log.getInt(log.getColumnIndex(MedLog.STATUS)));
		// empty, as AddMedLog saves them, so the export shows no "null"
		assertEquals("", log.getString(log.getColumnIndex(MedLog.HOW_DO_YOU_FEEL)));
		assertEquals("", log.getString(log.getColumnIndex(MedLog.NOTE)));
		// The _id is kept to read the same row after NotificationScreen answers it.
		long logId = log.getLong(log.getColumnIndex("_id"));
		log.close();

		Calendar inTwoDays = Calendar.getInstance();
		// Interval 2 days: the next reminder is the fired time plus 2 * 86,400,000 ms at the same
		// hour and minute, with seconds zeroed.
		inTwoDays.setTimeInMillis(time + 2 * day);
		inTwoDays.set(Calendar.SECOND, 0);
		inTwoDays.set(Calendar.MILLISECOND, 0);
		long next = Long.parseLong(get(PrescriptionReminder.CONTENT_URI, ids[1], PrescriptionReminder.NEXT_REMINDER));
		assertEquals(inTwoDays.getTimeInMillis(), next);
		// The alarm is rescheduled for that next reminder.
		assertEquals(next, alarms().peekNextScheduledAlarm().triggerAtTime);

		assertEquals(1, notifications().size());
		// The notification's content intent opens NotificationScreen; the test builds the screen
		// from the saved intent.
		Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(NotificationScreen.class.getName(), open.getComponent().getClassName());
		NotificationScreen screen = Robolectric.buildActivity(NotificationScreen.class, open).setup().get();
		((EditText) screen.findViewById(R.id.dosage)).setText("3");
		// Taken with an edited dosage stores dosage 3, status 1 and a taken time within a minute
		// of now.
		screen.findViewById(R.id.taken_button).performClick();

		assertEquals("1", get(MedLog.CONTENT_URI, logId, MedLog.STATUS));
		assertEquals("3", get(MedLog.CONTENT_URI, logId, MedLog.TAKEN_DOSAGE));
		long taken = Long.parseLong(get(MedLog.CONTENT_URI, logId, MedLog.TAKEN_DATE));
		assertTrue(Math.abs(System.currentTimeMillis() - taken) < 60000);
	}

	@Test
	public void anEditedPrescriptionKeepsAReminderAtHalfPastMidnightAndSharesItOnItsOwnLine() {
		// Hour 0 is the case under test: the loaded reminder must show 0:30 and be saved with
		// hours 0.
		long[] ids = prescriptionDueAt(at(2030, Calendar.JANUARY, 2, 0, 30), 2);
		AddPrescription screen = Robolectric.buildActivity(AddPrescription.class,
				new Intent().putExtra("_id", "" + ids[0])).setup().get();
		String time = Preferences.getFormattedTime(screen, 0, 30);
		LinearLayout reminders = screen.findViewById(R.id.reminders);
		assertEquals(time, ((TextView) reminders.getChildAt(0).findViewById(R.id.reminder_time)).getText().toString());

		// Share starts a chooser; its EXTRA_INTENT holds the send intent with the text.
		shadowOf(screen).clickMenuItem(R.id.menu_share);
		Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The text ends with a header line, then one line per reminder giving time, dosage and
		// alarm flag.
		assertTrue(text, text.endsWith("Reminders : \n" + screen.getString(R.string.reminder_time) + " : " + time + " , "
				+ screen.getString(R.string.dosage) + " : 2, " + screen.getString(R.string.alarm) + " : true\n"));

		// saved again at 0:30
		shadowOf(screen).clickMenuItem(R.id.menu_save);
		assertEquals("0", get(PrescriptionReminder.CONTENT_URI, ids[1], PrescriptionReminder.REMINDER_HOURS));
	}

	@Test
	public void anAppointmentReminderIsNotifiedOnce() throws Exception {
		// the appointment has no doctor, though one is stored
		insert(Doctor.CONTENT_URI, Doctor.NAME, "Dr Ada Lee");
		// Reminder one second ahead, appointment 30 minutes after the reminder.
		long reminder = System.currentTimeMillis() + 1000;
		long appointment = insert(Appointments.CONTENT_URI, Appointments.TITLE, "Dentist",
				Appointments.DATE_AND_TIME, reminder + 30 * 60000, Appointments.REMINDER, reminder);
		fireAlarm();

		assertEquals(1, notifications().size());
		Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		// The screen receives the appointment ids as a comma-terminated list.
		assertEquals(appointment + ",", open.getStringExtra("appoint_ids"));
		// With nothing else due, no further alarm is scheduled.
		assertNull(alarms().peekNextScheduledAlarm());

		// a later alarm (set after this one fired) leaves it out
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// SINCE is set to now, later than the appointment's reminder, so the broadcast posts
		// nothing for it.
		context.sendBroadcast(new Intent(context, AlarmReceiver.class).putExtra(AlarmReceiver.SINCE,
				System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications().size());

		ActivityController<NotificationScreen> controller = Robolectric.buildActivity(NotificationScreen.class, open).setup();
		assertEquals("Dentist", ((TextView) controller.get().findViewById(R.id.title)).getText().toString());
		// Details are hidden because the appointment has no doctor.
		assertEquals(View.GONE, controller.get().findViewById(R.id.details).getVisibility());

		// the notification tapped again while the screen is open rebuilds the screen for it
		NotificationScreen shown = controller.get();
		// Delivering the same intent again replaces the screen with a new instance that still
		// lists the one appointment.
		controller.newIntent(open);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(shown, controller.get());
		assertEquals(1, ((LinearLayout) controller.get().findViewById(R.id.appointments_list)).getChildCount());
	}

	@Test
	public void withRemindersSwitchedOffTheDoseIsLoggedButNothingIsPosted() throws Exception {
		// With the remind preference off the alarm still writes the med log row.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.preference_remind), false).commit();
		prescriptionDueAt(System.currentTimeMillis() + 1000, 2);
		fireAlarm();

		assertEquals(1, Rows.count(MedLog.CONTENT_URI, null));
		assertEquals(0, notifications().size());
	}

	@Test
	public void theReminderSettingsChooseSoundVibrationAndDisplay() throws Exception {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each pair sets the remind profile and display values together; the test expects profile
		// 3 with display 2 to have no sound and a full-screen intent, and the first pair the
		// reminder sound and no full-screen intent.
		String[][] settings = { { "1", "1" }, { "3", "2" } };
		for (String[] setting : settings) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString(context.getString(R.string.preference_remind_profile), setting[0])
					.putString(context.getString(R.string.preference_remind_display), setting[1]).commit();
			// Clears earlier notifications so get(0) below is this round's.
			manager.cancelAll();
			prescriptionDueAt(System.currentTimeMillis() + 1000, 2);
			fireAlarm();

			Notification notification = notifications().get(0);
			// Sound and vibration are read from the notification's channel, not the notification
			// itself.
			NotificationChannel channel = manager.getNotificationChannel(notification.getChannelId());
			boolean vibrationOnly = setting[0].equals("3");
			assertEquals(vibrationOnly ? null : Preferences.getReminderSound(context), channel.getSound());
			assertTrue(channel.shouldVibrate());
			assertEquals(vibrationOnly, notification.fullScreenIntent != null);
		}
	}
}
