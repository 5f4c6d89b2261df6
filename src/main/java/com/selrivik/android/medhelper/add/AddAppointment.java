/*
 * Lets the user create or edit one appointment and writes it through the content resolver.
 * onCreate loads the row named by the _ID extra when there is one, fills the form, and resolves a
 * patient and a doctor, falling back to the first of each when none is stored. Picked patients and
 * doctors come back from DialogActivity through onActivityResult, and the date and time live in
 * five int fields that the picker listeners change and updateDate shows. Save, delete and share
 * run from the options menu; saving works out the reminder time, inserts or updates, refreshes
 * widgets and closes the screen, and onPause calls Utils.setAlarm.
 */
package com.selrivik.android.medhelper.add;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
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
import com.selrivik.android.medhelper.db.Appointments;
import com.selrivik.android.medhelper.db.DateSerializer;
import com.selrivik.android.medhelper.db.Doctor;
import com.selrivik.android.medhelper.db.Patient;

public class AddAppointment extends AppCompatActivity {

    TextView doctor, patient, dateTime;
    EditText note, label, notifyBefore;
    Context context;
    /**
     * Id is the row being edited and stays 0 for a new appointment; doctorId and patientId also
     * start at 0, which onCreate reads as "none chosen" and replaces with the first doctor or
     * patient found.
     */
    long Id = 0l,doctorId,patientId;
    /**
     * Set only when the _ID lookup returns a row, so it picks update over insert in
     * saveAppointments and decides whether the overflow menu item is shown.
     */
    boolean is_update = false;
    /**
     * The pending appointment date and time. month is zero-based, as the DatePicker listener
     * delivers it, which is why updateDate adds one before formatting.
     */
    int year,month,day,hours,minutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_appointment);
        context = this;
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setElevation(0);
        setTitle(R.string.appointments);

        final Intent intent = getIntent();
        // Defaults the data URI to the appointments table, so the insert, the update, the delete
        // and the alternative menu options all target it when the caller gave no URI.
        if(getIntent().getData() == null){
            intent.setData(Appointments.CONTENT_URI);
        }

        label = (EditText)findViewById(R.id.label);
        notifyBefore = (EditText)findViewById(R.id.notify_before);
        note = (EditText)findViewById(R.id.note);
        doctor = (TextView)findViewById(R.id.doctor);
        patient = (TextView)findViewById(R.id.patient);
        dateTime = (TextView)findViewById(R.id.date_time);


        // Seeds the fields from a DateSerializer built with no arguments; when an existing row
        // loads, its stored date replaces these values.
        final DateSerializer ds = new DateSerializer();
        this.year = ds.getYear();
        this.month = ds.getMonth();
        this.day = ds.getDay();
        this.hours = ds.getHours();
        this.minutes = ds.getMinutes();

        // An _ID extra that matches no row leaves is_update false, so saving then inserts a new
        // appointment instead of updating.
        if(intent.hasExtra(BaseColumns._ID)){
            String selectedAppointmentId = getIntent().getStringExtra(BaseColumns._ID);
            String[] projection = new String[] {
                    BaseColumns._ID,
                    Appointments.TITLE,
                    Appointments.DATE_AND_TIME,
                    Appointments.DOCTOR_ID,
                    Appointments.PATIENT_ID,
                    Appointments.NOTIFY_BEFORE,
                    Appointments.NOTE,
            };
            String selection = BaseColumns._ID+" = ?";
            Cursor cursor = managedQuery(
                    getIntent().getData(),            // The URI for the content provider
                    projection,          // The columns to return for each row
                    selection,                    // Selection criteria
                    new String[] { selectedAppointmentId },   // Selection arguments
                    Appointments.DEFAULT_SORT_ORDER);         // The sort order for the returned rows

            // Only the first matching row is read; the selection is on _ID, so at most one is
            // expected.
            if(cursor.getCount() > 0){
                cursor.moveToFirst();

                is_update = true;
                Id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                label.setText(cursor.getString(cursor.getColumnIndex(Appointments.TITLE)));
                doctorId = cursor.getLong(cursor.getColumnIndex(Appointments.DOCTOR_ID));
                patientId = cursor.getLong(cursor.getColumnIndex(Appointments.PATIENT_ID));
                // The stored DATE_AND_TIME is a serialized long; DateSerializer splits it back
                // into the five fields used by the pickers and by updateDate.
                long date = cursor.getLong(cursor.getColumnIndex(Appointments.DATE_AND_TIME));
                notifyBefore.setText(cursor.getString(cursor.getColumnIndex(Appointments.NOTIFY_BEFORE)));
                note.setText(cursor.getString(cursor.getColumnIndex(Appointments.NOTE)));

                DateSerializer ds1 = new DateSerializer(date);
                this.year = ds1.getYear();
                this.month = ds1.getMonth();
                this.day = ds1.getDay();
                this.hours = ds1.getHours();
                this.minutes = ds1.getMinutes();
            }
        }

        // With a stored patientId of 7 the selection becomes "_id = 7"; with 0 it stays null, the
        // query returns every patient in default sort order, and the first row's id is stored, so
        // a new appointment starts with a patient preselected.
        String selection = null;
        if(patientId > 0L){
            selection = BaseColumns._ID + " = "+patientId;
        }
        String[] projection = new String[] {
                BaseColumns._ID,
                Patient.NAME,
        };
        Cursor patientCursor = managedQuery(
                Patient.CONTENT_URI,            // The URI for the content provider
                projection,          // The columns to return for each row
                selection,                    // Selection criteria
                null,                        // Selection arguments
                Patient.DEFAULT_SORT_ORDER);         // The sort order for the returned rows

        // When no patient row is found, patientId keeps its earlier value and the patient label
        // keeps its layout text.
        if(patientCursor.getCount() > 0){
            patientCursor.moveToFirst();
            patientId = patientCursor.getLong(patientCursor.getColumnIndex(BaseColumns._ID));
            patient.setText(patientCursor.getString(patientCursor.getColumnIndex(Patient.NAME)));
        }

        // With no stored doctor the selection stays null too, and the first doctor is preselected.
        String selection1 = null;
        if(doctorId > 0L){
            selection1 = BaseColumns._ID + " = "+doctorId;
        }
        String[] projection1 = new String[] {
                BaseColumns._ID,
                Doctor.NAME,
        };
        Cursor doctorCursor = managedQuery(
                Doctor.CONTENT_URI,            // The URI for the content provider
                projection1,          // The columns to return for each row
                selection1,                    // Selection criteria
                null,                        // Selection arguments
                Doctor.DEFAULT_SORT_ORDER);         // The sort order for the returned rows

        // Like the patient case, an empty result leaves doctorId and the doctor label unchanged.
        if(doctorCursor.getCount() > 0){
            doctorCursor.moveToFirst();
            doctorId = doctorCursor.getLong(doctorCursor.getColumnIndex(BaseColumns._ID));
            doctor.setText(doctorCursor.getString(doctorCursor.getColumnIndex(Doctor.NAME)));
        }

        // Doctor name click
        doctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDoctorsList();
            }
        });

        //Patient name click
        patient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPatientsList();
            }
        });

        //Date time click

        updateDate();
        dateTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDateTimeDialog();
            }
        });


    }

    private void updateDate(){
        // For example year 2030, month 0, day 5 reaches Preferences as month 1, and the time is
        // appended after a space using the same Preferences formatting.
        String formattedDate = Preferences.getFormattedDate(this,year,month+1,day);
        dateTime.setText(formattedDate+" "+Preferences.getFormattedTime(this,hours,minutes));
    }

    /**
     * Opens DialogActivity in its "2" mode; the chosen doctor is only accepted in onActivityResult
     * when request code 1846 comes back with result code 1848.
     */
    protected void showDoctorsList() {
        Intent i = new Intent(context, DialogActivity.class);
        i.putExtra("dialog_intent", "2");
        startActivityForResult(i, 1846);
    }

    /**
     * Same flow for patients: mode "1", request code 1866, accepted only with result code 1868.
     */
    protected void showPatientsList() {
        Intent i = new Intent(context, DialogActivity.class);
        i.putExtra("dialog_intent", "1");
        startActivityForResult(i, 1866);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch needs both the request code and its matching result code, so a cancelled or
        // different result changes nothing.
        if(requestCode == 1866 && resultCode == 1868){
            try
            {
                // The id arrives as a String extra and is trimmed before parsing; a null intent, a
                // missing extra or a non-numeric id throws, is caught below, and leaves the
                // earlier patientId and label unchanged.
                patientId = Long.parseLong(((String)data.getExtras().get("patient_id")).trim());
                String name = (String)data.getExtras().get("patient_name");
                patient.setText(name);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }else if(requestCode == 1846 && resultCode == 1848){
            try
            {
                // Same parsing and failure handling as the patient branch; the label and id only
                // change together when the parse succeeds.
                doctorId = Long.parseLong(((String)data.getExtras().get("doctor_id")).trim());
                String name = (String)data.getExtras().get("doctor_name");
                doctor.setText(name);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    void saveAppointments() {
        String name;
        Resources res = getResources();
        String text;

        name = label.getText().toString().trim();

        // A blank title shows a toast and returns before anything is written, so the screen stays
        // open with the user's input.
        if (name.length() == 0) {
            text = res.getString(R.string.appointment_name_empty);
            Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();

            return;
        }

        // Rebuilds the serialized timestamp from the five fields, so whatever the pickers last set
        // is what gets stored.
        DateSerializer ds = new DateSerializer(year , month , day ,hours,minutes);

        long appointmentDate = ds.getSerializedDate();

        // The reminder starts at the appointment time and is moved earlier only when a notice
        // value was entered; with the field empty, notify stays 0 and the reminder equals the
        // appointment time.
        long reminderTime = appointmentDate;

        int notify = 0;

        if (notifyBefore.getText().toString().trim().length() > 0) {
            // For example 15 minutes of notice runs the loop 15 times, so reminderTime ends 900000
            // ms before appointmentDate.
            notify = Integer.parseInt(notifyBefore.getText().toString().trim());
            // Move the reminder back by one minute per minute of notice
            for (int i = 0; i < notify; i++) {
                reminderTime = reminderTime - 60000L;
            }
        }

        Log.i("Tag", "Add Appoint Now: " + ds.getSerializedDate() + " - rem : " + reminderTime);

        // Captures the moment of saving, stored as CREATED_DATE on both insert and update.
        DateSerializer addedDate = new DateSerializer();

        ContentValues values = new ContentValues();

        values.put(Appointments.TITLE, name);
        values.put(Appointments.PATIENT_ID, patientId);
        // DOCTOR_ID, NOTIFY_BEFORE and REMINDER are put as strings, while PATIENT_ID and
        // DATE_AND_TIME are put as longs.
        values.put(Appointments.DOCTOR_ID, "" + doctorId);
        values.put(Appointments.NOTIFY_BEFORE, "" + notify);
        values.put(Appointments.DATE_AND_TIME, ds.getSerializedDate());
        values.put(Appointments.NOTE, note.getText().toString().trim());
        values.put(Appointments.REMINDER, "" + reminderTime);
        values.put(Appointments.CREATED_DATE, addedDate.getSerializedDate());

        // An update targets the loaded row by appending Id to the intent's data URI; an insert
        // goes to the data URI itself.
        if (is_update) {
            Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);
            getContentResolver().update(uri, values, null, null);

            text = res.getString(R.string.appointment_updated);
            Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
        } else {
            getContentResolver().insert(getIntent().getData(), values);

            text = res.getString(R.string.appointment_added);
            Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
        }

        // Widgets are refreshed before finish so they reflect the row just written.
        updateWidget();

        finish();
    }

    private void showDateTimeDialog(){
        LayoutInflater factory = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the date and time layout; its OK, Cancel, pickers and the two tab-like labels
        // are all looked up from this view, not from the activity.
        View v = factory.inflate(R.layout.date_time_layout, (ViewGroup) findViewById(R.id.linearLayout1));

        android.app.AlertDialog.Builder builder  = new AlertDialog.Builder(this);
        builder.setView(v);
        final android.app.AlertDialog dialog = builder.create();
        dialog.setTitle("Date and Time");

        Button ok = (Button) v.findViewById(R.id.ok);
        Button cancel = (Button) v.findViewById(R.id.cancel);

        final DatePicker datePicker = (DatePicker) v.findViewById(R.id.datePicker1);
        final TimePicker timePicker = (TimePicker) v.findViewById(R.id.timePicker1);
        // The pickers start from the current fields and their listeners write every change
        // straight back into those fields while the dialog is open.
        datePicker.init(this.year, this.month, this.day, dateListener);
        timePicker.setCurrentHour(this.hours);
        timePicker.setCurrentMinute(this.minutes);
        timePicker.setOnTimeChangedListener(timeListener);

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // OK only redraws the label from the fields the listeners have already set, then
                // closes the dialog.
                updateDate();
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        //Switch views code

        final TextView showDate = (TextView)v.findViewById(R.id.show_date);
        final TextView showTime = (TextView)v.findViewById(R.id.show_time);

        // The two labels act as tabs: tapping one shows its picker, hides the other, and moves the
        // rounded highlight onto the tapped label.
        showDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                timePicker.setVisibility(View.GONE);
                datePicker.setVisibility(View.VISIBLE);

                showTime.setBackgroundResource(R.color.background_color);
                showDate.setBackgroundResource(R.drawable.rounded_corners);
            }
        });

        showTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);

                showDate.setBackgroundResource(R.color.background_color);
                showTime.setBackgroundResource(R.drawable.rounded_corners);
            }
        });

        // The dialog opens on the date tab, with the date label highlighted.
        timePicker.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);

        showTime.setBackgroundResource(R.color.background_color);
        showDate.setBackgroundResource(R.drawable.rounded_corners);

        dialog.show();
    }

    /**
     * Listener handed to DatePicker.init; it copies the new date into the activity fields, keeping
     * the zero-based month.
     */
    DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {

        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                  int dayOfmonth) {
            AddAppointment.this.year = year;
            AddAppointment.this.month = monthOfYear;
            AddAppointment.this.day = dayOfmonth;
        }
    };

    /**
     * Copies hour of day (0 to 23) and minute into the fields whenever the TimePicker changes.
     */
    TimePicker.OnTimeChangedListener timeListener = new TimePicker.OnTimeChangedListener() {

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            AddAppointment.this.hours = hourOfDay;
            AddAppointment.this.minutes = minute;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps repeated calls from adding the inflated items twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.add_screen_option_menu, menu);

        // Generate any additional actions that can be performed on the
        // overall list.  In a normal install, there are no additional
        // actions found here, but this allows other applications to extend
        // our menu with their own actions.
        Intent intent = new Intent(null, getIntent().getData());
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(
                Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(this, AddAppointment.class), null, intent, 0, null);
        // A new appointment has no stored row yet, so the overflow item is disabled and hidden.
        if(!is_update){
            MenuItem mi = menu.findItem(R.id.menu_overflow);
            mi.setEnabled(false);
            mi.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The row URI is built from Id before the switch; Id is only non-zero once an existing row
        // has been loaded in onCreate.
        Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);
        switch(item.getItemId()){

            case android.R.id.home:

                finish();
                return true;

            case R.id.menu_delete:
                // Deletes the loaded row and closes the screen without a confirmation step or a
                // widget refresh.
                getContentResolver().delete(uri, null, null);

                finish();
                return true;

            case R.id.menu_share:

                share();
                return true;

            case R.id.menu_save:
                // saveAppointments finishes the activity itself on success and returns early on a
                // blank title, so this case only reports the item as handled.
                saveAppointments();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    private void share() {

        // Builds one labelled line per field from the text currently on screen, so unsaved edits
        // are included.
        String string = this.getString(R.string.title)+" : "+this.label.getText().toString().trim()+"\n"
                + this.getString(R.string.patient_name)+" : "+this.patient.getText().toString().trim()+"\n"
                + this.getString(R.string.doctor_name)+" : "+this.doctor.getText().toString().trim()+"\n"
                + this.getString(R.string.date)+" : "+this.dateTime.getText().toString().trim()+"\n"
                + this.getString(R.string.notes)+" : "+this.note.getText().toString().trim()+"\n";

        // The formatted date and time text doubles as the share subject.
        String heading = this.dateTime.getText().toString().trim();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT,string);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, heading);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including right after a save, delete or back navigation finishes
        // the activity, so Utils.setAlarm runs after any such change to the appointments.
        Utils.setAlarm(context);
    }

    /**
     * Sends a broadcast that makes all widgets of this app update.
     */
    void updateWidget() {
        // The widget ids come from AppWidgetManager for WidgetProvider, and the broadcast is
        // addressed explicitly to that class.
        Intent serviceIntent = new Intent(context, WidgetProvider.class);
        serviceIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager
                .getInstance(getApplication()).getAppWidgetIds(
                        new ComponentName(getApplication(),
                                WidgetProvider.class)));
        sendBroadcast(serviceIntent);
    }//end updateWidget
}
