/*
 * Lets the user create or edit a prescription together with its list of reminder rows, and writes
 * both through the content resolver. When the intent carries an "_id" extra, onCreate loads that
 * prescription and its reminders and marks the screen as an update; otherwise the form starts with
 * both dates taken from a no-argument DateSerializer. Each reminder row is an inflated layout.
 * reminderLayoutIds maps the row's generated view id to its database id, which is 0 for a new row,
 * and deletedRemindersId queues stored rows the user removed. Saving from the menu checks the name
 * and the date order, inserts or updates the prescription, then addReminders deletes the queued
 * rows and writes every visible row with its next reminder time. After that the widget is
 * refreshed and the screen closes, and onPause calls Utils.setAlarm whenever the screen pauses.
 */
package com.selrivik.android.medhelper.add;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.medhelper.DialogActivity;
import com.selrivik.android.medhelper.Preferences;
import com.selrivik.android.medhelper.R;
import com.selrivik.android.medhelper.Utils;
import com.selrivik.android.medhelper.WidgetProvider;
import com.selrivik.android.medhelper.db.DateSerializer;
import com.selrivik.android.medhelper.db.Patient;
import com.selrivik.android.medhelper.db.Prescription;
import com.selrivik.android.medhelper.db.PrescriptionReminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddPrescription extends AppCompatActivity {
    /**
     * Set to this activity in onCreate and passed to the dialogs, pickers and formatting helpers.
     */
    Context context;
    /**
     * Database id of the prescription being edited. It stays 0 for a new one, and
     * onOptionsItemSelected builds the item URI from it.
     */
    long Id = 0;
    /**
     * Becomes true only when the "_id" lookup in onCreate finds a row. It decides between update
     * and insert on save and whether the overflow menu is shown.
     */
    boolean is_update = false;
    // 1 = days, 2 = months, 3 = by day of week
    int schedulePattern = 1;
    /**
     * Keys are the view ids given to the inflated rows. This is a HashMap, so updateReminderView,
     * addReminders and share visit rows in no guaranteed order.
     */
    HashMap<Integer, Long> reminderLayoutIds = new HashMap<>(); //reminder layout id, ( 0  or  reminder_db_id)
    /**
     * Database ids of stored rows removed on screen. They are deleted only when addReminders runs
     * on save, so leaving without saving keeps them.
     */
    ArrayList<Long> deletedRemindersId = new ArrayList<>();
    /**
     * Next view id for a reminder row. It starts at 0, rises by one per row and is never reused
     * while the activity lives.
     */
    int presentReminderLayoutId = 0;
    /**
     * Stays 0 until a prescription or patient is loaded. At 0, the patient query in onCreate has
     * no filter and takes the first patient in default sort order.
     */
    long patientId = 0;

    TextView startDateView, endDateView, medicine, schedule, patient, addReminderTextView, addReminderIcon;
    EditText interval, name;

    RelativeLayout addRemindersLayout;

    LinearLayout remindersLinearLayout;

    /**
     * Months are held in the zero-based form that DatePickerDialog takes and returns. One is added
     * only when formatting for display.
     */
    int startDay, startMonth, startYear, endDay, endMonth, endYear;

    /**
     * Binds the views, loads an existing prescription and its reminders when asked, chooses the
     * patient shown, and wires every click listener. The dates are drawn last so that loaded
     * values replace the defaults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_prescription);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setElevation(0);

        setTitle(R.string.prescription);
        context = this;

        Intent intent = getIntent();

        // Querying, inserting, updating, deleting and the alternative menu intents all use
        // getIntent().getData(), so a plain launch needs this default.
        if (intent.getData() == null) {
            intent.setData(Prescription.CONTENT_URI);
        }

        name = (EditText) findViewById(R.id.label);
        patient = (TextView) findViewById(R.id.patient);
        startDateView = (TextView) findViewById(R.id.start_date_time);
        endDateView = (TextView) findViewById(R.id.end_date_time);
        medicine = (TextView) findViewById(R.id.medicine);
        interval = (EditText) findViewById(R.id.interval);
        schedule = (TextView) findViewById(R.id.schedule);
        addReminderTextView = (TextView) findViewById(R.id.add_reminders_view);
        addReminderIcon = (TextView) findViewById(R.id.add_reminders_icon);

        addRemindersLayout = (RelativeLayout) findViewById(R.id.add_reminders_layout);

        remindersLinearLayout = (LinearLayout) findViewById(R.id.reminders);
        // The container must hold only rows added through addReminderView, because each row is
        // found again by its registered view id.
        remindersLinearLayout.removeAllViews();

        DateSerializer ds = new DateSerializer();

        startDay = ds.getDay();
        startMonth = ds.getMonth();
        startYear = ds.getYear();

        endDay = startDay;
        endMonth = startMonth;
        endYear = startYear;

        // The defaults are the first entries of both arrays, "Tablets" and "Days". "Days" matches
        // the initial schedulePattern of 1.
        medicine.setText(medicineTypes[0]);
        schedule.setText(scheduleTypes[0]);

        if (intent.hasExtra("_id")) {
            String values[] = {"_id", Prescription.PRESCRIPTION_NAME, Prescription.PATIENT_ID, Prescription.PATIENT_NAME, Prescription.START_DATE, Prescription.END_DATE, Prescription.SCHEDULE_PATTERN, Prescription.MEDICINE_TYPE, Prescription.INTERVAL};

            // The id arrives as a String extra and is bound as a selection argument, not joined
            // into the where text.
            String cid = getIntent().getStringExtra("_id");

            String where = "_id = ?";

            Cursor cursor = managedQuery(getIntent().getData(), values, where, new String[]{cid},
                    Prescription.DEFAULT_SORT_ORDER);

            // If no row matches, is_update stays false and saving inserts a new prescription
            // instead.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                is_update = true;

                Id = cursor.getLong(cursor.getColumnIndex("_id"));
                name.setText(cursor.getString(cursor.getColumnIndex(Prescription.PRESCRIPTION_NAME)));
                patient.setText(cursor.getString(cursor.getColumnIndex(Prescription.PATIENT_NAME)));
                patientId = cursor.getLong(cursor.getColumnIndex(Prescription.PATIENT_ID));
                medicine.setText(cursor.getString(cursor.getColumnIndex(Prescription.MEDICINE_TYPE)));
                schedulePattern = cursor.getInt(cursor.getColumnIndex(Prescription.SCHEDULE_PATTERN));
                interval.setText(cursor.getInt(cursor.getColumnIndex(Prescription.INTERVAL)) + "");

                // Maps the stored pattern 1, 2 or 3 to its label. Any other value leaves the
                // "Days" label on screen while schedulePattern keeps the stored number.
                if (schedulePattern == 1) {
                    schedule.setText(scheduleTypes[0]);
                } else if (schedulePattern == 2) {
                    schedule.setText(scheduleTypes[1]);
                } else if (schedulePattern == 3) {
                    schedule.setText(scheduleTypes[2]);
                }


                long temp_start_date = cursor.getLong(cursor.getColumnIndex(Prescription.START_DATE));
                long temp_end_date = cursor.getLong(cursor.getColumnIndex(Prescription.END_DATE));

                DateSerializer ds_start = new DateSerializer(temp_start_date);
                DateSerializer ds_end = new DateSerializer(temp_end_date);

                startDay = ds_start.getDay();
                startMonth = ds_start.getMonth();
                startYear = ds_start.getYear();

                endDay = ds_end.getDay();
                endMonth = ds_end.getMonth();
                endYear = ds_end.getYear();


                // Id is a long read from the cursor, so it is built straight into the where
                // clause.
                String where2 = PrescriptionReminder.PRESCRIPTION_ID + " = " + Id;

                String[] values2 = {"_id", PrescriptionReminder.PRESCRIPTION_ID, PrescriptionReminder.REMINDER_HOURS, PrescriptionReminder.REMINDER_MINUTES, PrescriptionReminder.DAY, PrescriptionReminder.DOSAGE, PrescriptionReminder.IS_ALARM_ON};

                Cursor cursor2 = managedQuery(PrescriptionReminder.CONTENT_URI, values2, where2,
                        null, PrescriptionReminder.DEFAULT_SORT_ORDER);

                // Moves to the first row, then steps once per counted row. With no reminders the
                // loop body never runs.
                cursor2.moveToFirst();

                int rCount = cursor2.getCount();
                for (int i = 0; i < rCount; i++) {
                    addReminderView(cursor2.getLong(cursor2.getColumnIndex("_id")), cursor2.getString(cursor2.getColumnIndex(PrescriptionReminder.DOSAGE)), cursor2.getInt(cursor2.getColumnIndex(PrescriptionReminder.DAY)), cursor2.getInt(cursor2.getColumnIndex(PrescriptionReminder.IS_ALARM_ON)), cursor2.getInt(cursor2.getColumnIndex(PrescriptionReminder.REMINDER_HOURS)), cursor2.getInt(cursor2.getColumnIndex(PrescriptionReminder.REMINDER_MINUTES)));
                    cursor2.moveToNext();
                }
                // Shows or hides the day field on every loaded row according to the loaded
                // pattern.
                updateReminderView();
            }
        }

        // With a known patientId this filter refreshes that patient's name from the patient table.
        // With 0 the first patient becomes the default choice. If no patient row comes back, both
        // the name and the id stay as they were.
        String where = null;

        if (patientId > 0) {
            where = "_id = " + patientId;
        }

        String[] values2 = {"_id", Patient.NAME};
        Cursor cursor = managedQuery(Patient.CONTENT_URI, values2, where, null,
                Patient.DEFAULT_SORT_ORDER);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            patientId = cursor.getLong(cursor.getColumnIndex("_id"));

            patient.setText(cursor.getString(cursor.getColumnIndex(Patient.NAME)));
        }


        patient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPatientsList();
            }
        });

        schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSchedulePatterns();
            }
        });

        medicine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMedicineTypeList();
            }
        });

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the date currently held, and startDateSetListener writes the
                // choice back.
                new DatePickerDialog(context, startDateSetListener,
                        startYear, startMonth, startDay).show();
            }
        });


        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(context, endDateSetListener,
                        endYear, endMonth, endDay).show();
            }
        });


        addRemindersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new row has no database id, so it starts at the current time, with dosage "1"
                // and day 0, which becomes Sunday. Its alarm value of 0 leaves the box checked.
                addReminderView(0, "1", 0, 0, 0, 0);
            }
        });

        addReminderTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addReminderView(0, "1", 0, 0, 0, 0);
            }
        });

        addReminderIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addReminderView(0, "1", 0, 0, 0, 0);
            }
        });

        // Draws both dates after any load, so an edited prescription shows its stored dates.
        updateStartTime();
        updateEndTime();

    }

    //listeners


    private DatePickerDialog.OnDateSetListener startDateSetListener
            = new DatePickerDialog.OnDateSetListener() {

        // Stores the chosen start date and redraws it. Its order against the end date is checked
        // only when saving.
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            startYear = year;
            startMonth = monthOfYear;
            startDay = dayOfMonth;

            updateStartTime();

        }
    };


    private DatePickerDialog.OnDateSetListener endDateSetListener
            = new DatePickerDialog.OnDateSetListener() {

        // Stores the chosen end date and redraws it. As with the start date, nothing compares the
        // two here.
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            endYear = year;
            endMonth = monthOfYear;
            endDay = dayOfMonth;

            updateEndTime();

        }
    };

    //helper functions

    void updateStartTime() {
        // The month is passed as startMonth + 1, turning the picker's 0 to 11 into 1 to 12. For
        // example, March held as 2 is passed as 3.
        startDateView.setText(
                Preferences.getFormattedDate(context, startYear, startMonth + 1, startDay));
    }


    /**
     * Same conversion as updateStartTime, applied to the end date fields.
     */
    void updateEndTime() {
        endDateView.setText(
                Preferences.getFormattedDate(context, endYear, endMonth + 1, endDay));
    }


    /**
     * Inflates one reminder row, registers it, fills its dosage, day, time and alarm box, and
     * wires its day, time and remove clicks. db_id 0 marks a new row. day runs 1 for Sunday to 7
     * for Saturday, is_alarm_on 1 means unchecked, and hours and minutes use the 24-hour clock.
     */
    void addReminderView(long db_id, String dosage, int day, int is_alarm_on, int hours, int minutes) {
        // Captures the id before the counter moves, so the listeners below refer to this row. The
        // first row gets 0, the second 1, and so on.
        final int reminderId = presentReminderLayoutId;
        final long reminderDBId = db_id;
        presentReminderLayoutId++;

        // A new row (db_id 0) starts at the current time; a stored reminder keeps its own.
        if (db_id == 0) {
            Calendar c = Calendar.getInstance();
            minutes = c.get(Calendar.MINUTE);
            hours = c.get(Calendar.HOUR_OF_DAY);
        }

        // Any other value outside 1 to 7 shows an empty day name. On save, getDayValueByDayName
        // turns that empty name back into 1.
        if (day == 0) {
            day = 1; //sunday
        }

        // The row is inflated without a parent, given its view id and then added, so
        // remindersLinearLayout.findViewById(reminderId) finds it later.
        final LinearLayout template = (LinearLayout) LinearLayout.inflate(getBaseContext(), R.layout.add_reminder_view, null);
        template.setId(reminderId);

        remindersLinearLayout.addView(template);

        // Registering the row here makes updateReminderView, addReminders and share include it.
        reminderLayoutIds.put(reminderId, reminderDBId);

        final EditText dosage_view = (EditText) template.findViewById(R.id.dosage);
        // Focus moves to the dosage field of the newest row.
        dosage_view.requestFocus();
        dosage_view.setText("" + dosage);

        final TextView reminder_day = (TextView) template.findViewById(R.id.reminder_day);

        reminder_day.setText(getDayNameByDayValue(day));

        reminder_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view is the day label itself. The picked name is written into it,
                // and the day value is derived from that text on save.
                showDaysList(
                        (TextView) v);
            }
        });

        final TextView reminder_time_view = (TextView) template.findViewById(R.id.reminder_time);
        // The time is kept only as this formatted text. Both the picker and addReminders parse it
        // back into numbers.
        reminder_time_view.setText(Preferences.getFormattedTime(
                context, hours, minutes));

        reminder_time_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView textView = (TextView) v;

                // The picked time is written back as formatted text. No field outside the row
                // holds it.
                final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minuteOfHour) {
                        textView.setText(Preferences.getFormattedTime(
                                context, hourOfDay, minuteOfHour));
                    }
                };


                // Turns the displayed time back into 24-hour values for the picker. It expects
                // "hours:minutes" with an optional AM or PM suffix, for example "7:05 PM" gives
                // hour 19 and mins 5, "12:30 PM" keeps hour 12 and "12:30 AM" gives hour 0. Any
                // other shape throws on parse.
                String time[] = textView.getText().toString().trim().split(":");

                int hour = Integer.parseInt(time[0]);
                int mins = 0;

                if (time[1].contains("AM")) {
                    time[1] = time[1].replace("AM", "").trim();
                    if (hour == 12) {
                        hour = 0;
                    }
                } else if (time[1].contains("PM")) {
                    time[1] = time[1].replace("PM", "").trim();
                    if (hour != 12) {
                        hour += 12;
                    }
                }

                mins = Integer.parseInt(time[1]);

                // Passing false asks for the 12-hour picker layout. The hour handed in is already
                // on the 24-hour clock.
                TimePickerDialog timePicker = new TimePickerDialog(
                        context, timeSetListener, hour, mins, false);

                timePicker.show();
            }
        });

        // stored value 1 leaves the alarm box unchecked, anything else checks it
        if (is_alarm_on == 1) {
            final CheckBox alarmSetView = (CheckBox) template.findViewById(R.id.alarm);
            alarmSetView.setChecked(false);
        } else {
            final CheckBox alarmSetView = (CheckBox) template.findViewById(R.id.alarm);
            alarmSetView.setChecked(true);
        }


        // Removal unregisters the row first and then takes it out of the container, so later loops
        // never look up a missing view. A stored row is queued for deletion at save time.
        final TextView removeIcon = (TextView) template.findViewById(R.id.remove_reminders_icon);
        removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reminderLayoutIds.remove(reminderId);

                if (reminderDBId > 0) {
                    deletedRemindersId.add(reminderDBId);
                }

                remindersLinearLayout.removeView(template);

                updateReminderView();
            }
        });

        // The day field matters only for pattern 3, by day of week, so it is hidden for the other
        // patterns.
        if (schedulePattern == 3) {
            final TextView reminder_day_view = (TextView) template.findViewById(R.id.reminder_day);
            reminder_day_view.setVisibility(View.VISIBLE);
        } else {
            final TextView reminder_day_view = (TextView) template.findViewById(R.id.reminder_day);
            reminder_day_view.setVisibility(View.GONE);
        }
    }


    /**
     * Shows or hides the day field of every registered row according to the current
     * schedulePattern. It is called after loading, after a row is removed and after the pattern
     * changes.
     */
    void updateReminderView() {
        for (Map.Entry<Integer, Long> m : reminderLayoutIds.entrySet()) {
            Integer reminderId = m.getKey();

            LinearLayout template = (LinearLayout) remindersLinearLayout.findViewById(reminderId);

            if (schedulePattern == 3) {
                final TextView reminder_day_view = (TextView) template.findViewById(R.id.reminder_day);
                reminder_day_view.setVisibility(View.VISIBLE);
            } else {
                final TextView reminder_day_view = (TextView) template.findViewById(R.id.reminder_day);
                reminder_day_view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An index in this array plus one gives the schedulePattern value. For example, "Months" at
     * index 1 is pattern 2.
     */
    final CharSequence[] scheduleTypes = {"Days", "Months", "By Day of Week"};

    /**
     * The names follow the 1 to 7 order that getDayValueByDayName uses, so items[i] stands for day
     * value i + 1.
     */
    void showDaysList(final TextView view) {
        final CharSequence[] items = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                view.setText(items[item]);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Reverses getDayNameByDayValue without regard to case. Any unknown text, including an empty
     * string, gives 1, which is Sunday.
     */
    public static int getDayValueByDayName(String dayName) {
        if (dayName.equalsIgnoreCase("Sunday")) {
            return 1;
        } else if (dayName.equalsIgnoreCase("Monday")) {
            return 2;
        } else if (dayName.equalsIgnoreCase("Tuesday")) {
            return 3;
        } else if (dayName.equalsIgnoreCase("Wednesday")) {
            return 4;
        } else if (dayName.equalsIgnoreCase("Thursday")) {
            return 5;
        } else if (dayName.equalsIgnoreCase("Friday")) {
            return 6;
        } else if (dayName.equalsIgnoreCase("Saturday")) {
            return 7;
        } else {
            return 1;
        }
    }

    /**
     * Opens DialogActivity with the "dialog_intent" extra set to "1" and request code 1866.
     * onActivityResult reads the choice.
     */
    protected void showPatientsList() {
        Intent i = new Intent(context, DialogActivity.class);

        i.putExtra("dialog_intent", "1");

        startActivityForResult(i, 1866);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts only request 1866 answered with result code 1868. A missing extra or a
        // non-numeric id throws inside the try, the trace is printed, and the earlier patient
        // stays.
        if (requestCode == 1866 && resultCode == 1868) {
            try {
                String pid = (String) data.getExtras().get("patient_id");
                patientId = Long.parseLong(pid.trim());

                String name = (String) data.getExtras().get("patient_name");

                patient.setText(name);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Turns the chosen index into pattern 1, 2 or 3, updates the label, and at once shows or hides
     * the day fields of existing rows.
     */
    protected void showSchedulePatterns() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(scheduleTypes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    schedulePattern = 1;
                } else if (item == 1) {
                    schedulePattern = 2;
                } else if (item == 2) {
                    schedulePattern = 3;
                } else {
                    schedulePattern = 1;
                }

                schedule.setText(scheduleTypes[item]);

                updateReminderView();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The chosen text itself, not an index, is stored in the medicine type column.
     */
    final CharSequence[] medicineTypes = {"Tablets",
            "Capsules", "Injection", "Liquids/Syrups", "Lozenges", "Inhalants",
            "Creams/Ointments ", "Suppositories", "Aerosol", "Pessary"};

    protected void showMedicineTypeList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(medicineTypes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                medicine.setText(medicineTypes[item]);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs only from the save menu item. Any failed check shows a toast and returns before
     * anything is written or the screen closes.
     */
    void savePrescriptionDetails() {
        Resources r = getResources();
        String pname = name.getText().toString().trim();

        // A name made only of whitespace also counts as empty after trim.
        if (pname.length() == 0) {
            Toast.makeText(getBaseContext(), r.getString(R.string.prescription_name_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        // The start becomes 00:00 on the start day and the end 23:59 on the end day. So equal
        // dates pass the check, for example 00:00 against 23:59 on the same day.
        DateSerializer ds_start = new DateSerializer(startYear, startMonth, startDay, 0, 0);
        DateSerializer ds_end = new DateSerializer(endYear, endMonth, endDay, 23, 59);

        long temp_start_date = ds_start.getSerializedDate();
        long temp_end_date = ds_end.getSerializedDate();

        if (temp_end_date < temp_start_date) {
            Toast.makeText(getBaseContext(), r.getString(R.string.end_date_less_than_start_date), Toast.LENGTH_SHORT).show();
            return;
        }

        // The creation date is taken anew on every save, updates included.
        DateSerializer cal = new DateSerializer();
        long temp_created_date = cal.getSerializedDate();

        ContentValues values = new ContentValues();

        values.put(Prescription.PRESCRIPTION_NAME, pname);
        values.put(Prescription.PATIENT_NAME, patient.getText().toString().trim());
        // Numeric fields are stored as strings, like the schedule pattern below.
        values.put(Prescription.PATIENT_ID, patientId + "");
        values.put(Prescription.INTERVAL, interval.getText().toString().trim());
        values.put(Prescription.MEDICINE_TYPE, medicine.getText().toString().trim());
        values.put(Prescription.SCHEDULE_PATTERN, schedulePattern + "");
        values.put(Prescription.START_DATE, temp_start_date);
        values.put(Prescription.END_DATE, temp_end_date);
        values.put(Prescription.CREATED_DATE, temp_created_date);

        long insertId = 0;

        ContentResolver cr = getContentResolver();

        // On update the id is already known, so reminders are written before the prescription row.
        // On insert they must wait for the new id.
        if (is_update) {
            addReminders(cr, Id);

            cr.update(ContentUris.withAppendedId(getIntent().getData(), Id), values, null, null);
            Toast.makeText(getBaseContext(), r.getString(R.string.prescription_updated), Toast.LENGTH_SHORT).show();
        } else {
            Uri insert = cr.insert(getIntent().getData(), values);
            try {
                // The new id is read from the second path segment of the returned URI, so segments
                // "x" and "42" give 42. A null URI or a non-numeric segment is only logged, no
                // reminders are written, and the added toast still shows.
                List<String> mPath = insert.getPathSegments();
                insertId = Long.parseLong(mPath.get(1).trim());
                addReminders(cr, insertId);
            } catch (Exception ex) {
                Log.i("Tag", "Insertion Problem");
            }

            Toast.makeText(getBaseContext(), r.getString(R.string.prescription_added), Toast.LENGTH_SHORT).show();
        }

        // Refreshes the widgets and closes on both paths. onPause then calls Utils.setAlarm.
        updateWidget();

        finish();
    }

    /**
     * Deletes the queued rows, then writes every row on screen under prescription id, computing
     * each row's next reminder time from the form's dates, pattern and interval.
     */
    private void addReminders(ContentResolver cr, long id) {
        Log.i("tag", "Running add reminder");

        DateSerializer ds_start = new DateSerializer(startYear, startMonth, startDay, 0, 0);
        DateSerializer ds_end = new DateSerializer(endYear, endMonth, endDay, 23, 59);
        DateSerializer ds_now = new DateSerializer();

        // An empty interval field means 1. Text that is not a number makes parseInt throw out of
        // this method.
        int dInterval = 1;

        if (interval.getText().toString().trim().length() > 0) {
            dInterval = Integer.parseInt(interval.getText().toString().trim());
        }

        // Queued deletions go first, before the remaining rows are written.
        for (Long l : deletedRemindersId) {
            cr.delete(ContentUris.withAppendedId(PrescriptionReminder.CONTENT_URI, l), null, null);
        }

        // Each row's values are read back from its views, not from the arguments it was built
        // with.
        for (Map.Entry<Integer, Long> m : reminderLayoutIds.entrySet()) {
            Integer reminderId = m.getKey();
            long reminderDBId = m.getValue();

            LinearLayout template = (LinearLayout) remindersLinearLayout.findViewById(reminderId);

            TextView r_time = (TextView) template.findViewById(R.id.reminder_time);
            String timeText = r_time.getText().toString().trim();
            TextView r_day = (TextView) template.findViewById(R.id.reminder_day);
            String dayText = r_day.getText().toString().trim();
            EditText r_dosage = (EditText) template.findViewById(R.id.dosage);
            String dosageText = r_dosage.getText().toString().trim();
            CheckBox r_alarm = (CheckBox) template.findViewById(R.id.alarm);
            boolean alarmOn = r_alarm.isChecked();

            // Same 12-to-24-hour conversion as the time picker listener. "9:15 PM" is stored as
            // hours 21 and minutes 15, "12:15 AM" as hours 0.
            String time[] = timeText.split(":");
            int hours = Integer.parseInt(time[0]);
            int minutes = 0;
            if (time[1].contains("AM")) {
                time[1] = time[1].replace("AM", "").trim();
                if (hours == 12) {
                    hours = 0;
                }
            } else if (time[1].contains("PM")) {
                time[1] = time[1].replace("PM", "").trim();
                if (hours != 12) {
                    hours += 12;
                }
            }

            minutes = Integer.parseInt(time[1]);

            ContentValues reminderValues = new ContentValues();

            reminderValues.clear();
            reminderValues.put(PrescriptionReminder.PRESCRIPTION_ID, id);
            // The day name becomes 1 to 7 and is stored whatever the pattern is.
            reminderValues.put(PrescriptionReminder.DAY, getDayValueByDayName(dayText) + "");
            reminderValues.put(PrescriptionReminder.DOSAGE, dosageText);

            // Checked is stored as "2" and unchecked as "1", the values addReminderView reads
            // back.
            if (alarmOn) {
                reminderValues.put(PrescriptionReminder.IS_ALARM_ON, "2");
            } else {
                reminderValues.put(PrescriptionReminder.IS_ALARM_ON, "1");
            }

            reminderValues.put(PrescriptionReminder.REMINDER_HOURS, hours + "");
            reminderValues.put(PrescriptionReminder.REMINDER_MINUTES, minutes + "");

            // The first candidate is the start date at the row's own time. The limit is the end
            // date at that same time, not at 23:59.
            DateSerializer start = new DateSerializer(startYear, startMonth, startDay, hours, minutes);
            DateSerializer end = new DateSerializer(ds_end.getYear(), ds_end.getMonth(), ds_end.getDay(), hours, minutes);

            long nextReminderTime = start.getSerializedDate();

            long endReminderTime = end.getSerializedDate();

            Log.i("Tag", "Inital  : " + ds_now.getSerializedDate() + " - " + nextReminderTime);

            // advance to the first reminder that is not in the past, without passing the end date
            while (ds_now.getSerializedDate() > nextReminderTime && nextReminderTime <= endReminderTime) {
                // Each step hands the candidate, pattern, interval, weekday value and time to
                // Utils.calculateNextReminderTime. With a start date still ahead the loop never
                // runs and the start itself is stored. Once the candidate passes the limit the
                // loop stops, so the stored value may lie after the end date.
                nextReminderTime = Utils.calculateNextReminderTime(nextReminderTime, schedulePattern, dInterval, getDayValueByDayName(dayText), hours, minutes);
            }

            Log.i("Tag", "Inserted : " + nextReminderTime);

            reminderValues.put(PrescriptionReminder.NEXT_REMINDER, nextReminderTime + "");

            // A stored row is updated in place, and a new row is inserted.
            if (reminderDBId > 0) {
                cr.update(ContentUris.withAppendedId(PrescriptionReminder.CONTENT_URI, reminderDBId), reminderValues, null, null);
            } else {
                cr.insert(PrescriptionReminder.CONTENT_URI, reminderValues);
            }
        }
    }

    /**
     * Inflates the screen menu, adds alternative actions for the data URI, and hides the overflow
     * item while creating a new prescription.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();

        getMenuInflater().inflate(R.menu.add_screen_option_menu, menu);

        Intent intent = new Intent(null, getIntent().getData());
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(this, AddPrescription.class), null, intent, 0, null);

        if (!is_update) {
            MenuItem overflowMenuItem = menu.findItem(R.id.menu_overflow);
            overflowMenuItem.setEnabled(false);
            overflowMenuItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Built before the switch from Id, which is 0 for a new prescription.
        Uri prescriptionUri = ContentUris.withAppendedId(getIntent().getData(), Id);

        switch (item.getItemId()) {
            case android.R.id.home:

                finish();

                return true;

            case R.id.menu_save:

                savePrescriptionDetails();

                return true;

            case R.id.menu_delete:

                // Deletes only the prescription URI, then refreshes the widgets and closes the
                // screen.
                getContentResolver().delete(prescriptionUri, null, null);

                updateWidget();

                finish();

                return true;

            case R.id.menu_share:
                share();
                return true;

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Builds a plain-text summary from what the screen shows, so unsaved edits are included, and
     * offers it through the system share chooser. The day is listed only for pattern 3, and the
     * alarm appears as true or false.
     */
    private void share() {
        String sharetxt = getString(R.string.title) + " : " + name.getText().toString().trim() + "\n"
                + getString(R.string.patient_name) + " : " + patient.getText().toString().trim() + "\n"
                + getString(R.string.start_date) + " : " + startDateView.getText().toString().trim() + "\n"
                + getString(R.string.end_date) + " : " + endDateView.getText().toString().trim() + "\n"
                + getString(R.string.medicine) + " : " + medicine.getText().toString().trim() + "\n"
                + getString(R.string.schedule_pattern) + " : " + schedule.getText().toString().trim() + "\n"
                + getString(R.string.interval) + " : " + interval.getText().toString().trim() + "\n";

        sharetxt = sharetxt + "Reminders : \n";

        for (Map.Entry<Integer, Long> m : reminderLayoutIds.entrySet()) {
            Integer reminderId = m.getKey();

            LinearLayout template = (LinearLayout) remindersLinearLayout.findViewById(reminderId);

            TextView rtime = (TextView) template.findViewById(R.id.reminder_time);
            String remindertime = rtime.getText().toString().trim();

            TextView rday = (TextView) template.findViewById(R.id.reminder_day);
            String reminderday = rday.getText().toString().trim();

            final EditText dosage = (EditText) template.findViewById(R.id.dosage);
            String reminderdosage = dosage.getText().toString().trim();

            final CheckBox alarm_device = (CheckBox) template.findViewById(R.id.alarm);
            boolean alarmOn = alarm_device.isChecked();

            if (schedulePattern == 3) {
                sharetxt = sharetxt + getString(R.string.reminder_time) + " : " + remindertime
                        + " , Day : " + reminderday + " , "
                        + getString(R.string.dosage) + " : " + reminderdosage
                        + ", " + getString(R.string.alarm) + " : " + alarmOn + "\n";
            } else {
                sharetxt = sharetxt + getString(R.string.reminder_time) + " : " + remindertime
                        + " , " + getString(R.string.dosage) + " : " + reminderdosage
                        + ", " + getString(R.string.alarm) + " : " + alarmOn + "\n";
            }
        }

        String subject = getString(R.string.prescription);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, sharetxt);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
    }

    /**
     * Utils.setAlarm runs on every pause, including the one that follows finish after a save or
     * delete.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utils.setAlarm(context);
    }

    /**
     * Broadcasts an app widget update carrying every widget id registered for WidgetProvider.
     */
    void updateWidget() {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                        new ComponentName(getApplication(), WidgetProvider.class)));
        sendBroadcast(intent);
    }


    /**
     * 1 gives Sunday through 7 for Saturday. Any other value gives an empty string, which
     * getDayValueByDayName maps back to 1.
     */
    public static String getDayNameByDayValue(int day) {
        if (day == 1) {
            return "Sunday";
        } else if (day == 2) {
            return "Monday";
        } else if (day == 3) {
            return "Tuesday";
        } else if (day == 4) {
            return "Wednesday";
        } else if (day == 5) {
            return "Thursday";
        } else if (day == 6) {
            return "Friday";
        } else if (day == 7) {
            return "Saturday";
        } else {
            return "";
        }
    }
}
