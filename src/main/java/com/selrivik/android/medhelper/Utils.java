package com.selrivik.android.medhelper;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.selrivik.android.medhelper.db.Appointments;
import com.selrivik.android.medhelper.db.DateSerializer;
import com.selrivik.android.medhelper.db.Prescription;
import com.selrivik.android.medhelper.db.PrescriptionReminder;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class Utils {

	/** Converts dp to pixels for this screen. */
	public static int getPixelsFromDips(int dips, Context context) {
		return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Jan to Dec for month 0 to 11. */
	public static String getMonthShortName(int month, Context context) {
		return new DateFormatSymbols().getShortMonths()[month];
	}

	/** Says the feature belongs to the full version and offers its store page. */
	public static void showUpgradeDialog(final Context context) {
		new AlertDialog.Builder(context).setTitle(R.string.app_name)
				.setMessage("This feature is part of the full version.")
				.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
								"https://play.google.com/store/apps/details?id=" + context.getPackageName())));
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * The reminder time after next, at hours:minutes: pattern 1 is interval days later, 2 is
	 * interval months later, 3 is the next date that falls on day (1 = Sunday to 7 = Saturday).
	 * An interval below 1 counts as 1, so the result is always later than next.
	 */
	public static long calculateNextReminderTime(long next, int schedulePattern, int interval, int day,
			int hours, int minutes) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(next);
		if (schedulePattern == 3) {
			do {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			} while (calendar.get(Calendar.DAY_OF_WEEK) != day);
		} else {
			calendar.add(schedulePattern == 2 ? Calendar.MONTH : Calendar.DAY_OF_MONTH, Math.max(interval, 1));
		}
		calendar.set(Calendar.HOUR_OF_DAY, hours);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Sets one alarm, replacing the last, at the earliest time still to come among the
	 * reminders of prescriptions not past their end date and the appointments' reminders.
	 */
	public static void setAlarm(Context context) {
		long now = new DateSerializer().getSerializedDate();
		long next = Long.MAX_VALUE;
		String[] args = { "" + now };
		Cursor cursor = context.getContentResolver().query(PrescriptionReminder.CONTENT_URI,
				new String[] { PrescriptionReminder.PRESCRIPTION_ID, PrescriptionReminder.NEXT_REMINDER },
				PrescriptionReminder.NEXT_REMINDER + " > ?", args, PrescriptionReminder.DEFAULT_SORT_ORDER);
		// the first reminder, in time order, whose prescription has not ended by then
		while (next == Long.MAX_VALUE && cursor.moveToNext()) {
			Cursor prescription = context.getContentResolver().query(Prescription.CONTENT_URI,
					new String[] { "_id" }, "_id = ? AND " + Prescription.END_DATE + " >= ?",
					new String[] { cursor.getString(0), cursor.getString(1) }, null);
			if (prescription.getCount() > 0) {
				next = cursor.getLong(1);
			}
			prescription.close();
		}
		cursor.close();
		cursor = context.getContentResolver().query(Appointments.CONTENT_URI,
				new String[] { "min(" + Appointments.REMINDER + ")" }, Appointments.REMINDER + " > ?", args, null);
		if (cursor.moveToFirst() && !cursor.isNull(0)) {
			next = Math.min(next, cursor.getLong(0));
		}
		cursor.close();

		Intent intent = new Intent(context, AlarmReceiver.class).putExtra(AlarmReceiver.SINCE, now);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (next == Long.MAX_VALUE) {
			alarmManager.cancel(pendingIntent);
		} else {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, next, pendingIntent);
		}
	}
}
