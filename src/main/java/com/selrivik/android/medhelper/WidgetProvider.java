package com.selrivik.android.medhelper;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.selrivik.android.medhelper.db.DateSerializer;
import com.selrivik.android.medhelper.db.Prescription;
import com.selrivik.android.medhelper.db.PrescriptionReminder;

/**
 * Home-screen widget: today's coming medicine reminders, as the Upcoming screen lists them, one
 * line each with time and prescription name. A tap opens Home.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		DateSerializer now = new DateSerializer();
		DateSerializer startOfDay = new DateSerializer(now.getYear(), now.getMonth(), now.getDay(), 0, 0);
		DateSerializer endOfDay = new DateSerializer(now.getYear(), now.getMonth(), now.getDay(), 23, 59);
		Cursor reminders = context.getContentResolver().query(PrescriptionReminder.CONTENT_URI,
				new String[] { PrescriptionReminder.PRESCRIPTION_ID, PrescriptionReminder.NEXT_REMINDER },
				PrescriptionReminder.NEXT_REMINDER + " >= ? AND " + PrescriptionReminder.NEXT_REMINDER + " <= ?",
				new String[] { "" + now.getSerializedDate(), "" + endOfDay.getSerializedDate() },
				PrescriptionReminder.DEFAULT_SORT_ORDER);
		String text = "";
		while (reminders.moveToNext()) {
			DateSerializer time = new DateSerializer(reminders.getLong(1));
			Cursor prescription = context.getContentResolver().query(Prescription.CONTENT_URI,
					new String[] { Prescription.PRESCRIPTION_NAME, Prescription.END_DATE },
					"_id = ?", new String[] { reminders.getString(0) }, null);
			if (prescription.moveToFirst()) {
				// as Upcoming: the prescription's last day, at the reminder's time, is not before today
				DateSerializer end = new DateSerializer(prescription.getLong(1));
				if (new DateSerializer(end.getYear(), end.getMonth(), end.getDay(), time.getHours(),
						time.getMinutes()).getSerializedDate() >= startOfDay.getSerializedDate()) {
					text += Preferences.getFormattedTime(context, time.getHours(), time.getMinutes()) + "  "
							+ prescription.getString(0) + "\n";
				}
			}
			prescription.close();
		}
		reminders.close();

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setTextViewText(R.id.widget_text, text.length() > 0 ? text.trim() : "No more reminders today");
		views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0,
				new Intent(context, Home.class), PendingIntent.FLAG_IMMUTABLE));
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
