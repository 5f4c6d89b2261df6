/*
 * Edits the outcome of one scheduled medication log entry, loaded by the "_id" extra from the
 * provider at the intent's data URI. onCreate reads the row into labels and into two sets of int
 * date fields, one for the scheduled time and one for the taken time. Status, feeling and taken
 * time are changed through dialogs that write back into those labels and fields. Saving turns the
 * status label back into a code and the taken fields into a serialized date, then updates or
 * inserts. Sharing builds plain text from the same labels.
 */
package com.selrivik.android.medhelper.add;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.medhelper.Preferences;
import com.selrivik.android.medhelper.R;
import com.selrivik.android.medhelper.db.DateSerializer;
import com.selrivik.android.medhelper.db.MedLog;

public class AddMedLog extends AppCompatActivity {

    TextView prescriptionName;

    TextView patientName;

    EditText dosage;

    TextView status;

    TextView feeling;

    TextView takenDate;

    EditText note;

    TextView medicine;

    TextView scheduledDate;

    /**
     * Container for the taken date and dosage rows; it is shown only while the status is taken,
     * both on load and after a pick in showStatusList.
     */
    LinearLayout takenStatusDetails;

    /**
     * Row id read from the query; it stays 0 unless a row was found, and it is appended to the
     * data URI for update and delete.
     */
    long Id = 0;

    /**
     * Set only when the query finds the row; it picks update over insert in saveMedLogDetails and
     * keeps the overflow menu item visible.
     */
    boolean is_update = false;

    /**
     * Taken date parts use a 0-based month, as DatePicker does; they are seeded in onCreate,
     * replaced by a stored taken date, and moved live by the picker listeners.
     */
    int takenYear = 0;

    int takenMonth = 0;

    int takenDay = 0;

    int takenHours = 0;

    int takenMins = 0;

    /**
     * Scheduled date parts stay 0 unless a row is loaded; the date dialog falls back to them, and
     * they are never saved.
     */
    int schYear = 0;

    int schMonth = 0;

    int schDay = 0;

    int schHours = 0;

    int schMins = 0;

    Context context;

    /**
     * The listeners write into the fields as the pickers move, not on OK. OK only refreshes the
     * label, and Cancel puts back the values the dialog opened with.
     */
    DatePicker.OnDateChangedListener dateListener =
            (picker, year, monthOfYear, dayOfMonth) -> {
                takenYear = year;
                takenMonth = monthOfYear;
                takenDay = dayOfMonth;
            };

    /**
     * Registered only after the picker has been set to its opening hour and minute, so setting
     * those values does not pass through it.
     */
    TimePicker.OnTimeChangedListener timeListener = (view, hourOfDay, minute) -> {
        takenHours = hourOfDay;
        takenMins = minute;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_medlog);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);
        setTitle(R.string.medlog);
        context = AddMedLog.this;

        final Intent intent = getIntent();

        // Defaults the URI so that the query, insert, update and delete all address
        // MedLog.CONTENT_URI when the caller gives none.
        if (intent.getData() == null) {
            intent.setData(MedLog.CONTENT_URI);
        }

        dosage = findViewById(R.id.dosage);
        note = findViewById(R.id.note);
        prescriptionName = findViewById(R.id.prescription_name);
        patientName = findViewById(R.id.patient_name);
        status = findViewById(R.id.status);
        feeling = findViewById(R.id.feel);
        takenDate = findViewById(R.id.taken_date);
        scheduledDate = findViewById(R.id.scheduled_date);
        medicine = findViewById(R.id.mtype);
        takenStatusDetails = findViewById(R.id.taken_details);

        // Seeds the taken fields from a no-argument DateSerializer so that an entry with no stored
        // taken date still shows a value and opens the dialog somewhere.
        DateSerializer ds = new DateSerializer();
        takenYear = ds.getYear();
        takenMonth = ds.getMonth();
        takenDay = ds.getDay();
        takenHours = ds.getHours();
        takenMins = ds.getMinutes();

        if (intent.hasExtra("_id")) {
            String medlog_id = getIntent().getStringExtra("_id");
            String[] projection = {
                    "_id",
                    MedLog.PRESCRIPTION_NAME,
                    MedLog.PATIENT_NAME,
                    MedLog.HOW_DO_YOU_FEEL,
                    MedLog.MEDICINE_TYPE,
                    MedLog.NOTE,
                    MedLog.SCHEDULED_DATE,
                    MedLog.STATUS,
                    MedLog.TAKEN_DATE,
                    MedLog.TAKEN_DOSAGE
            };

            // The "?" is bound to the "_id" extra, so at most the rows with that id come back.
            String selection = "_id" + " = ?";
            Cursor cur = managedQuery(getIntent().getData(), projection, selection,
                    new String[]{medlog_id}, MedLog.DEFAULT_SORT_ORDER);

            int count = cur.getCount();
            // Only a found row makes this an update; the first row is used.
            if (count > 0) {
                cur.moveToFirst();
                is_update = true;
                Id = cur.getLong(cur.getColumnIndex("_id"));
                String p_name = cur.getString(cur.getColumnIndex(MedLog.PRESCRIPTION_NAME));
                prescriptionName.setText(p_name);
                String pa_name = cur.getString(cur.getColumnIndex(MedLog.PATIENT_NAME));
                // The prefix becomes part of the label text, and share later copies that text, so
                // the prefix also appears in the shared message.
                patientName.setText("Patient : " + pa_name);
                String dose = cur.getString(cur.getColumnIndex(MedLog.TAKEN_DOSAGE));
                String medType = cur.getString(cur.getColumnIndex(MedLog.MEDICINE_TYPE));
                dosage.setText(dose + "");
                medicine.setText("Medicine : " + medType);

                String how_feel = cur.getString(cur.getColumnIndex(MedLog.HOW_DO_YOU_FEEL));
                feeling.setText(how_feel);

                String notes = cur.getString(cur.getColumnIndex(MedLog.NOTE));
                note.setText(notes);

                // Status codes: 1 = taken, 2 = missed, 3 = skipped
                int statusId = cur.getInt(cur.getColumnIndex(MedLog.STATUS));
                // A status outside 1 to 3 keeps the layout's default label and hides the taken
                // details.
                if (statusId == 2) {
                    status.setText(R.string.missed);
                    takenStatusDetails.setVisibility(View.GONE);
                } else if (statusId == 3) {
                    status.setText(R.string.skipped);
                    takenStatusDetails.setVisibility(View.GONE);
                } else if (statusId == 1) {
                    status.setText(R.string.taken);
                    takenStatusDetails.setVisibility(View.VISIBLE);
                } else {
                    takenStatusDetails.setVisibility(View.GONE);
                }

                long scheduledDt = cur.getLong(cur.getColumnIndex(MedLog.SCHEDULED_DATE));
                long takenDt = cur.getLong(cur.getColumnIndex(MedLog.TAKEN_DATE));
                DateSerializer sd = new DateSerializer(scheduledDt);

                schYear = sd.getYear();
                schMonth = sd.getMonth();
                schDay = sd.getDay();
                schHours = sd.getHours();
                schMins = sd.getMinutes();
                // The month is 0-based, so it is shifted for formatting: a stored schMonth of 2 is
                // passed as 3.
                String schDate = Preferences.getFormattedDate(context, schYear,
                        schMonth + 1, schDay);
                String schTime = Preferences.getFormattedTime(context, schHours, schMins);
                scheduledDate.setText("Time : " + schDate + " " + schTime);
                // A stored taken date of 0 means none, which matches the 0 that saveMedLogDetails
                // writes, and the seeded values are kept.
                if (takenDt > 0) {
                    DateSerializer t = new DateSerializer(takenDt);
                    takenYear = t.getYear();
                    takenMonth = t.getMonth();
                    takenDay = t.getDay();
                    takenHours = t.getHours();
                    takenMins = t.getMinutes();
                }
            } else {
                Toast.makeText(context,
                        "Invalid MedLog", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(context,
                    "Invalid MedLog", Toast.LENGTH_SHORT).show();
            finish();
        }
        // Listeners are wired after loading, and updateTakenDate shows whichever taken values are
        // now in the fields.
        status.setOnClickListener(view -> showStatusList());
        feeling.setOnClickListener(view -> showFeelingsList());
        takenDate.setOnClickListener(view -> showDateTimeDialog());
        updateTakenDate();
    }

    /**
     * Formats the taken fields with the month shifted by one, so takenMonth 11 is passed as 12,
     * and the result becomes the label's text.
     */
    private void updateTakenDate() {
        String formattedDt = Preferences.getFormattedDate(context,
                takenYear, takenMonth + 1, takenDay);
        String formattedTm = Preferences.getFormattedTime(context, takenHours, takenMins);
        takenDate.setText(formattedDt + " " + formattedTm);
    }

    /**
     * The chosen text is copied into the label, and saveMedLogDetails stores that text as it
     * stands rather than as a code.
     */
    protected void showFeelingsList() {
        Resources resource = getResources();

        final CharSequence[] feelingArray = {resource.getString(R.string.better),
                resource.getString(R.string.same),
                resource.getString(R.string.worse)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(feelingArray, (dialog, item) -> feeling.setText(feelingArray[item]));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The list order is taken, missed, skipped, so index 0 is the only pick that shows the taken
     * details; save later maps the label text back to a code.
     */
    void showStatusList() {
        Resources resource = getResources();

        final CharSequence[] statusArray = {resource.getString(R.string.taken),
                resource.getString(R.string.missed),
                resource.getString(R.string.skipped)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(statusArray, (dialog, item) -> {
            status.setText(statusArray[item]);
            if (item == 0) {
                takenStatusDetails.setVisibility(View.VISIBLE);
            } else {
                takenStatusDetails.setVisibility(View.GONE);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds a one-shot date and time dialog from date_time_layout each time it is called, so a
     * fresh snapshot and fresh listeners are taken on every opening.
     */
    private void showDateTimeDialog() {
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.date_time_layout,
                findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(AddMedLog.this);
        // Set layout to AlertDialog
        builder.setView(layout);
        final Dialog dialog = builder.create();
        // Set title
        dialog.setTitle("Date and Time");
        // get add and cancel buttons
        Button add = layout.findViewById(R.id.ok);
        Button cancel = layout.findViewById(R.id.cancel);
        final DatePicker datePicker = layout.findViewById(R.id.datePicker1);
        final TimePicker timePicker = layout.findViewById(R.id.timePicker1);
        // Opens on the taken date when its year and day are positive, and otherwise on the
        // scheduled date.
        if (takenYear > 0 && takenYear > 0 && takenDay > 0) {
            datePicker.init(takenYear, takenMonth, takenDay, dateListener);
            timePicker.setCurrentHour(takenHours);
            timePicker.setCurrentMinute(takenMins);
        } else {
            datePicker.init(schYear, schMonth, schDay, dateListener);
            timePicker.setCurrentHour(schHours);
            timePicker.setCurrentMinute(schMins);
        }
        timePicker.setOnTimeChangedListener(timeListener);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateTakenDate();
                dialog.dismiss();
            }
        });

        // Snapshot of the taken fields before the dialog shows; canceling, whether by the Cancel
        // button or by a dismissal that counts as cancel, puts these values back.
        final int[] opened = {takenYear, takenMonth, takenDay, takenHours, takenMins};
        dialog.setOnCancelListener(d -> {
            takenYear = opened[0];
            takenMonth = opened[1];
            takenDay = opened[2];
            takenHours = opened[3];
            takenMins = opened[4];
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        // The two labels act as tabs that swap which picker is visible and which label carries the
        // highlighted background.
        final TextView showDate = layout.findViewById(R.id.show_date);
        final TextView showTime = layout.findViewById(R.id.show_time);
        showDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePicker.setVisibility(View.GONE);
                datePicker.setVisibility(View.VISIBLE);
                showTime.setBackgroundResource(R.color.background_color);
                showDate.setBackgroundResource(R.drawable.rounded_corners);
            }
        });

        showTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker.setVisibility(View.GONE);
                timePicker.setVisibility(View.VISIBLE);
                showDate.setBackgroundResource(R.color.background_color);
                showTime.setBackgroundResource(R.drawable.rounded_corners);
            }
        });

        // The dialog always opens on the date tab.
        timePicker.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);

        showTime.setBackgroundResource(R.color.background_color);
        showDate.setBackgroundResource(R.drawable.rounded_corners);
        dialog.show();
    }

    /**
     * Saves only the fields this screen edits, then finishes. The status label is compared
     * case-insensitively with the three strings, and any label that matches none of them is stored
     * as 0.
     */
    void saveMedLogDetails() {
        Resources resource = getResources();
        String statusVal = status.getText().toString();
        int statusItem = 0;
        if (statusVal.equalsIgnoreCase(resource.getString(R.string.missed))) {
            statusItem = 2;
        } else if (statusVal.equalsIgnoreCase(resource.getString(R.string.skipped))) {
            statusItem = 3;
        } else if (statusVal.equalsIgnoreCase(resource.getString(R.string.taken))) {
            statusItem = 1;
        }
        long takenDt = 0;

        // With takenYear 0 no date is serialized and 0 is stored, which onCreate reads back as no
        // taken date.
        if (takenYear > 0) {
            DateSerializer ds = new DateSerializer(takenYear, takenMonth, takenDay,
                    takenHours, takenMins);
            takenDt = ds.getSerializedDate();
        }

        // The taken date and dosage are written whatever the status is; the names and the
        // scheduled date are not written.
        ContentValues mNewValues = new ContentValues();
        mNewValues.put(MedLog.STATUS, statusItem);
        mNewValues.put(MedLog.HOW_DO_YOU_FEEL, feeling.getText().toString());
        mNewValues.put(MedLog.TAKEN_DOSAGE, dosage.getText().toString());
        mNewValues.put(MedLog.TAKEN_DATE, takenDt);
        mNewValues.put(MedLog.NOTE, note.getText().toString());

        if (is_update) {
            // Targets the single row, for example data URI plus "/5" when Id is 5.
            Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);
            getContentResolver().update(uri, mNewValues, null, null);
            Toast.makeText(getBaseContext(), resource.getString(R.string.medlog_updated),
                    Toast.LENGTH_SHORT).show();
        } else {
            getContentResolver().insert(getIntent().getData(), mNewValues);
            Toast.makeText(getBaseContext(), resource.getString(R.string.medlog_added),
                    Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();

        // Inflate the menu from xml.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_screen_option_menu, menu);

        Intent intent = new Intent(null, getIntent().getData());
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(this, AddMedLog.class), null, intent, 0, null);

        if (!is_update) {
            MenuItem item = menu.findItem(R.id.menu_overflow);
            item.setEnabled(false);
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Built before the switch from the current Id, so delete removes that row and finishes
        // without asking.
        Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_delete:
                getContentResolver().delete(uri, null, null);
                finish();
                return true;
            case R.id.menu_save:
                saveMedLogDetails();
                return true;
            case R.id.menu_share:
                share();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Recomputes the status code from the label in the same way as save. The taken date and dosage
     * lines are added only when the status is taken, so missed or skipped entries share no taken
     * details.
     */
    private void share() {
        String takenDetails = "";
        String statusText = status.getText().toString();
        int statusCode = 0;
        if (statusText.equalsIgnoreCase(getString(R.string.missed))) {
            statusCode = 2;
        } else if (statusText.equalsIgnoreCase(getString(R.string.skipped))) {
            statusCode = 3;
        } else if (statusText.equalsIgnoreCase(getString(R.string.taken))) {
            statusCode = 1;
            takenDetails = getString(R.string.taken_date) + " : " + takenDate.getText().toString() + "\n";
            takenDetails += getString(R.string.dosage) + " : " + dosage.getText().toString() + "\n";
        }

        // Every line comes from displayed text, so values appear as formatted and prefixed on
        // screen rather than as stored.
        String medLog = prescriptionName.getText().toString() + "\n";
        medLog += patientName.getText().toString().trim() + "\n";

        medLog += scheduledDate.getText().toString().trim() + "\n";
        medLog += medicine.getText().toString().trim() + "\n";

        medLog += getString(R.string.status) + " : " + statusText + "\n";
        if (statusCode == 1) {
            medLog += takenDetails;
        }

        medLog += getString(R.string.how_do_you_feel) + " : " + feeling.getText().toString() + "\n";
        medLog += getString(R.string.notes) + " : " + note.getText().toString().trim();

        String sub = getString(R.string.medlog);

        // A plain-text ACTION_SEND wrapped in a chooser, with the log title as subject and the
        // built text as body.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, medLog);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sub);

        startActivity(Intent.createChooser(emailIntent, getResources()
                .getString(R.string.share_via)));
    }
}
