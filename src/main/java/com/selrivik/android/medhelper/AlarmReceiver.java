package com.selrivik.android.medhelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.selrivik.android.medhelper.db.Appointments;
import com.selrivik.android.medhelper.db.DateSerializer;
import com.selrivik.android.medhelper.db.MedLog;
import com.selrivik.android.medhelper.db.Prescription;
import com.selrivik.android.medhelper.db.PrescriptionReminder;

/**
 * Fired by the alarm Utils.setAlarm sets. Writes a med log row for each medicine reminder due
 * and moves the reminder on, collects the appointments whose reminder came due since the alarm
 * was set, tells the user as the reminder settings say, then sets the next alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

	/** Extra: the time the alarm was set; appointment reminders after it are due. */
	static final String SINCE = "since";

	@Override
	public void onReceive(Context context, Intent intent) {
		ContentResolver resolver = context.getContentResolver();
		long now = new DateSerializer().getSerializedDate();
		String medLogIds = "";
		String appointIds = "";
		String names = "";

		Cursor reminders = resolver.query(PrescriptionReminder.CONTENT_URI, new String[] { "_id",
				PrescriptionReminder.PRESCRIPTION_ID, PrescriptionReminder.NEXT_REMINDER,
				PrescriptionReminder.DAY, PrescriptionReminder.DOSAGE, PrescriptionReminder.IS_ALARM_ON,
				PrescriptionReminder.REMINDER_HOURS, PrescriptionReminder.REMINDER_MINUTES },
				PrescriptionReminder.NEXT_REMINDER + " <= ?", new String[] { "" + now },
				PrescriptionReminder.DEFAULT_SORT_ORDER);
		while (reminders.moveToNext()) {
			long next = reminders.getLong(2);
			Cursor prescription = resolver.query(Prescription.CONTENT_URI, new String[] {
					Prescription.PATIENT_ID, Prescription.PATIENT_NAME, Prescription.PRESCRIPTION_NAME,
					Prescription.MEDICINE_TYPE, Prescription.SCHEDULE_PATTERN, Prescription.INTERVAL },
					"_id = ? AND " + Prescription.END_DATE + " >= ?",
					new String[] { reminders.getString(1), "" + next }, null);
			if (prescription.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put(MedLog.PATIENT_ID, prescription.getLong(0));
				values.put(MedLog.PATIENT_NAME, prescription.getString(1));
				values.put(MedLog.PRESCRIPTION_ID, reminders.getLong(1));
				values.put(MedLog.PRESCRIPTION_NAME, prescription.getString(2));
				values.put(MedLog.PRESCRIPTION_REMINDER_ID, reminders.getLong(0));
				values.put(MedLog.SCHEDULED_DATE, next);
				values.put(MedLog.MEDICINE_TYPE, prescription.getString(3));
				values.put(MedLog.TAKEN_DOSAGE, reminders.getString(4));
				values.put(MedLog.STATUS, 0);
				values.put(MedLog.HOW_DO_YOU_FEEL, "");
				values.put(MedLog.NOTE, "");
				values.put(MedLog.CREATED_DATE, now);
				Uri row = resolver.insert(MedLog.CONTENT_URI, values);
				// IS_ALARM_ON "2" is a reminder whose alarm box is checked
				if (reminders.getInt(5) == 2) {
					medLogIds += ContentUris.parseId(row) + ",";
					names += prescription.getString(2) + ", ";
				}
				while (next <= now) {
					next = Utils.calculateNextReminderTime(next, prescription.getInt(4), prescription.getInt(5),
							reminders.getInt(3), reminders.getInt(6), reminders.getInt(7));
				}
				values = new ContentValues();
				values.put(PrescriptionReminder.NEXT_REMINDER, next);
				resolver.update(ContentUris.withAppendedId(PrescriptionReminder.CONTENT_URI, reminders.getLong(0)),
						values, null, null);
			}
			prescription.close();
		}
		reminders.close();

		Cursor appointments = resolver.query(Appointments.CONTENT_URI, new String[] { "_id", Appointments.TITLE },
				Appointments.REMINDER + " > ? AND " + Appointments.REMINDER + " <= ?",
				new String[] { "" + intent.getLongExtra(SINCE, now), "" + now }, Appointments.DEFAULT_SORT_ORDER);
		while (appointments.moveToNext()) {
			appointIds += appointments.getLong(0) + ",";
			names += appointments.getString(1) + ", ";
		}
		appointments.close();

		if (names.length() > 0 && Preferences.getIsReminderOn(context)) {
			notify(context, medLogIds, appointIds, names.substring(0, names.length() - 2));
		}

		Intent update = new Intent(context, WidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context)
				.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)));
		context.sendBroadcast(update);
		Utils.setAlarm(context);
	}

	/**
	 * Posts the notification that opens NotificationScreen. Profile 1 is sound and vibration, 2
	 * sound only, 3 vibration only, 4 silent; display 2 also opens the screen at once.
	 */
	private void notify(Context context, String medLogIds, String appointIds, String text) {
		Intent screen = new Intent(context, NotificationScreen.class).putExtra("medlog_ids", medLogIds)
				.putExtra("appoint_ids", appointIds).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		int profile = Preferences.getReminderProfile(context);
		Uri sound = profile <= 2 ? Preferences.getReminderSound(context) : null;
		boolean vibrate = profile == 1 || profile == 3;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// a channel's sound and vibration are fixed once made, so each setting has its own
			String channelId = "reminder" + profile + (sound == null ? "" : sound.toString());
			NotificationChannel channel = new NotificationChannel(channelId, "Reminders",
					NotificationManager.IMPORTANCE_HIGH);
			channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			channel.enableVibration(vibrate);
			manager.createNotificationChannel(channel);
			builder = new Notification.Builder(context, channelId);
		} else {
			builder = new Notification.Builder(context).setSound(sound)
					.setDefaults(vibrate ? Notification.DEFAULT_VIBRATE : 0);
		}
		builder.setSmallIcon(R.drawable.icon).setContentTitle(context.getString(R.string.app_name))
				.setContentText(text).setContentIntent(pendingIntent).setAutoCancel(true);
		if (Preferences.getReminderDisplay(context) == 2) {
			builder.setFullScreenIntent(pendingIntent, true);
		}
		manager.notify(1, builder.build());
	}
}
