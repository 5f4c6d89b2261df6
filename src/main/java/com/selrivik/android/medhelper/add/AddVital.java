/*
 * Runs a form screen that creates a new vital-signs record or edits an existing one through a
 * content provider. onCreate sets a default data URI, fills the date, time and patient with
 * defaults, and, when the intent names a record id that exists, reloads that row and switches into
 * update mode. The date and time live in five int fields that the picker dialog changes,
 * updateDate shows and saveVitalDetails serializes. The menu then saves (update or insert),
 * deletes, or shares the current form as text. The intent's data URI must be set before any query,
 * insert, update or delete, and is_update decides both how a save is written and whether the
 * overflow menu item shows.
 */
package com.selrivik.android.medhelper.add;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.selrivik.android.medhelper.db.DateSerializer;
import com.selrivik.android.medhelper.db.Patient;
import com.selrivik.android.medhelper.db.Vital;

/**
 * Form state lives in fields, not in a model object, so onCreate, the dialog listeners, the save,
 * the delete and the share all read and write the same values.
 */
public class AddVital extends AppCompatActivity {

    /**
     * month is zero-based, the form DatePicker uses, because it is passed straight to
     * DatePicker.init and filled from onDateChanged; only updateDate adds one for display.
     */
    int year, month, day, hours, minutes;
    Context context;
    TextView dateTime;
    /**
     * Row id of the record being edited; it stays 0 unless onCreate found the requested row.
     */
    long Id = 0;
    /**
     * Set from the first patient, then from a loaded record, then from the patient picker's
     * result, whichever runs last; it is written to the row on save.
     */
    long patientId = 0;
    /**
     * Becomes true only when the row named by the intent extra is actually found, so a missing row
     * falls back to insert mode.
     */
    boolean is_update = false ;
    /**
     * Filled only by onActivityResult; saving reads the patient TextView instead.
     */
    String patientName= "";
    TextView patient, partOfDay, exercise;
    EditText pulse, temperature, weight, glucose, hba1c, bpNumerator, bpDenominator, oxygen, sugar, note;
    final CharSequence[] painValues = new CharSequence[]{"", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    /**
     * Each list starts with an empty entry, so picking it clears the field, and saveVitalDetails
     * then stores an empty string.
     */
    final CharSequence[] exerciseValues = new CharSequence[]{"", "Before", "After"};
    final CharSequence[] partOfDayValues = new CharSequence[]{"", "Before Breakfast", "After Breakfast", "Before Snack 1",
            "After Snack 1", "Before Lunch", "After Lunch", "Before Snack 2", "After  Snack 2", "Before Dinner",
            "After Dinner", "Before  Snack 3", "After  Snack 3"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_vital);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);
        setTitle(R.string.vitals);
        this.context = AddVital.this;
        Intent intent = getIntent();
        // A launch with no data URI still gets the vitals table URI, which every later query,
        // insert, update and delete uses as its base.
        if (intent.getData() == null) {
            intent.setData(Vital.CONTENT_URI);
        }
        dateTime = (TextView) findViewById(R.id.date_time);
        patient = (TextView) findViewById(R.id.patient);
        partOfDay = (TextView) findViewById(R.id.part_of_day);
        exercise = (TextView) findViewById(R.id.exercise);

        pulse = (EditText) findViewById(R.id.pulse);
        temperature = (EditText) findViewById(R.id.temp);
        weight = (EditText) findViewById(R.id.weight);
        glucose = (EditText) findViewById(R.id.glucose);
        hba1c = (EditText) findViewById(R.id.hba1c);
        bpNumerator = (EditText) findViewById(R.id.bp_numerator);
        bpDenominator = (EditText) findViewById(R.id.bp_denominator);
        oxygen = (EditText) findViewById(R.id.oxygen);
        sugar = (EditText) findViewById(R.id.sugar);
        note = (EditText) findViewById(R.id.note);
        ((TextView) findViewById(R.id.temp_unit)).setText(
                Html.fromHtml("<sup><small>o</small></sup>F"));
        // These defaults come from a DateSerializer built with no arguments and are replaced below
        // only if an existing record loads.
        DateSerializer dateSerializer = new DateSerializer();
        year = dateSerializer.getYear();
        month = dateSerializer.getMonth();
        day = dateSerializer.getDay();
        hours = dateSerializer.getHours();
        minutes = dateSerializer.getMinutes();
        String[] projection = {Patient._ID, Patient.NAME, Patient.AGE};
        // With no patients the cursor is empty, so patientId stays 0 and the patient text keeps
        // its layout value; otherwise the first row in default sort order becomes the default.
        Cursor cursor = managedQuery(Patient.CONTENT_URI, projection,
                null, null, Patient.DEFAULT_SORT_ORDER);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            patientId = cursor.getLong(cursor.getColumnIndex(Patient._ID));
            patient.setText(cursor.getString(cursor.getColumnIndex(Patient.NAME)));
        }

        // Edit mode is chosen by the presence of the Vital._ID string extra; the id is bound as a
        // selection argument instead of being joined into the SQL.
        if (intent.hasExtra(Vital._ID)) {
            String id = getIntent().getStringExtra(Vital._ID);
            String[] projectionVitals = {Vital._ID, Vital.DATE, Vital.PATIENT_ID, Vital.PATIENT_NAME,
                    Vital.PART_OF_DAY, Vital.EXERCISE, Vital.PULSE, Vital.TEMP, Vital.WEIGHT, Vital.GLUCOSE,
                    Vital.HBA1C, Vital.PAIN, Vital.BP_NUMERATOR, Vital.BP_DENOMINATOR, Vital.OXYGEN,
                    Vital.NOTE,Vital.SUGAR};
            String selectionVitals = Vital._ID + " = ?";
            String[] selectionArgsVitals = {id};
            cursor = managedQuery(getIntent().getData(), projectionVitals,
                    selectionVitals, selectionArgsVitals, Vital.DEFAULT_SORT_ORDER);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                is_update = true;
                Id = cursor.getLong(cursor.getColumnIndex(Vital._ID));
                // The stored date is a single long that DateSerializer splits back into the five
                // date and time fields.
                long date = cursor.getLong(cursor.getColumnIndex(Vital.DATE));
                DateSerializer dateObj = new DateSerializer(date);
                year = dateObj.getYear();
                month = dateObj.getMonth();
                day = dateObj.getDay();
                hours = dateObj.getHours();
                minutes = dateObj.getMinutes();
                patientId = cursor.getLong(cursor.getColumnIndex(Vital.PATIENT_ID));
                // The patient name shown comes from the vital row itself, not from the Patient
                // table, so it reflects the name saved with the record.
                patient.setText(cursor.getString(cursor.getColumnIndex(Vital.PATIENT_NAME)));
                partOfDay.setText(cursor.getString(cursor.getColumnIndex(Vital.PART_OF_DAY)));
                exercise.setText(cursor.getString(cursor.getColumnIndex(Vital.EXERCISE)));
                pulse.setText(cursor.getString(cursor.getColumnIndex(Vital.PULSE)));
                temperature.setText(cursor.getString(cursor.getColumnIndex(Vital.TEMP)));
                weight.setText(cursor.getString(cursor.getColumnIndex(Vital.WEIGHT)));
                glucose.setText(cursor.getString(cursor.getColumnIndex(Vital.GLUCOSE)));
                hba1c.setText(cursor.getString(cursor.getColumnIndex(Vital.HBA1C)));
                bpNumerator.setText(cursor.getString(cursor.getColumnIndex(Vital.BP_NUMERATOR)));
                bpDenominator.setText(cursor.getString(cursor.getColumnIndex(Vital.BP_DENOMINATOR)));
                oxygen.setText(cursor.getString(cursor.getColumnIndex(Vital.OXYGEN)));
                sugar.setText(cursor.getString(cursor.getColumnIndex(Vital.SUGAR)));
                note.setText(cursor.getString(cursor.getColumnIndex(Vital.NOTE)));
            }
        }
        // Called after both the defaults and any loaded date are in place, so the label shows
        // whichever values won.
        updateDate();
        dateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimeDialog();
            }
        });
        patient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPatientsList();
            }
        });
        exercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExerciseList();
            }
        });
        partOfDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPartOfDayList();
            }
        });
    }

    /** Show the pain dialog */
    protected void showPainList() {
        AlertDialog.Builder pain_list = new AlertDialog.Builder(this);
        pain_list.setItems(painValues, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog pain_dialog = pain_list.create();
        pain_dialog.show();
    }
    /** Show the Part of day list dialog */
    protected void showPartOfDayList() {
        AlertDialog.Builder part_of_day_list = new AlertDialog.Builder(this);
        part_of_day_list.setItems(partOfDayValues, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which indexes the same array given to setItems, so it is always in range; the
                // chosen text is saved as shown.
                partOfDay.setText(partOfDayValues[which]);
            }
        });
        AlertDialog part_of_day_dialog = part_of_day_list.create();
        part_of_day_dialog.show();
    }
    /** Show the exercise list dialog */
    protected void showExerciseList() {
        AlertDialog.Builder exercise_list = new AlertDialog.Builder(this);
        exercise_list.setItems(exerciseValues, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                exercise.setText(exerciseValues[which]);
            }
        });
        AlertDialog exercise_dialog = exercise_list.create();
        exercise_dialog.show();
    }
    /** Show the patients list */
    protected void showPatientsList() {
        // The pick comes back asynchronously through onActivityResult, which matches the same
        // request code 1866.
        Intent dialog_intent = new Intent(context, DialogActivity.class);
        dialog_intent.putExtra("dialog_intent", "1");
        startActivityForResult(dialog_intent, 1866);
    }
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // Any other request or result code is ignored and leaves the current patient in place.
        if (reqCode == 1866 && resCode == 1868) {
            try {
                // The id arrives as a string extra and is trimmed before parsing; a null intent,
                // missing extra or non-numeric text throws, is caught and printed, and leaves the
                // previous patient.
                patientId = Long.parseLong((((String) data.getExtras().get("patient_id")).trim()));
                patientName = (String) data.getExtras().get("patient_name");
                patient.setText(patientName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /** to update the date view. */
    private void updateDate() {
        // Adds one to the zero-based month for display, e.g. a stored month 0 is formatted as
        // month 1.
        String date = Preferences.getFormattedDate(context, year, month + 1, day);
        dateTime
                .setText(date + " " + Preferences.getFormattedTime(context, hours, minutes));
    }
    /** Save the vital details */
    void saveVitalDetails() {
        Resources res = getResources();
        // The fields go in unchanged, month still zero-based, so the serialized value round-trips
        // through DateSerializer(long) in onCreate.
        DateSerializer dateObj = new DateSerializer(year, month, day, hours, minutes);
        ContentValues values = new ContentValues();
        values.put(Vital.DATE, dateObj.getSerializedDate());
        values.put(Vital.PATIENT_ID, patientId);
        values.put(Vital.PATIENT_NAME, patient.getText().toString().trim());
        values.put(Vital.PART_OF_DAY, partOfDay.getText().toString().trim());
        values.put(Vital.EXERCISE, exercise.getText().toString().trim());
        values.put(Vital.PULSE, pulse.getText().toString().trim());
        values.put(Vital.TEMP, temperature.getText().toString().trim());
        values.put(Vital.WEIGHT, weight.getText().toString().trim());
        values.put(Vital.GLUCOSE, glucose.getText().toString().trim());
        values.put(Vital.HBA1C, hba1c.getText().toString().trim());
        values.put(Vital.BP_NUMERATOR, bpNumerator.getText().toString().trim());
        values.put(Vital.BP_DENOMINATOR, bpDenominator.getText().toString().trim());
        values.put(Vital.OXYGEN, oxygen.getText().toString().trim());
        values.put(Vital.SUGAR, sugar.getText().toString().trim());
        values.put(Vital.NOTE, note.getText().toString().trim());
        if (is_update) {
            Uri vital = ContentUris.withAppendedId(getIntent().getData(), Id);
            getContentResolver().update(vital, values, null, null);
            Toast.makeText(getBaseContext(), res.getString(R.string.vital_updated), Toast.LENGTH_SHORT)
                    .show();
        } else {
            getContentResolver().insert(getIntent().getData(), values);
            Toast.makeText(getBaseContext(), res.getString(R.string.vital_added), Toast.LENGTH_SHORT)
                    .show();
        }
        finish();
    }
    /** to show the date and time picker view. */
    private void showDateTimeDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.date_time_layout,
                (ViewGroup) findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        // OK, Cancel and the tab labels live inside the inflated layout, so they are looked up on
        // layout rather than on the activity.
        final Dialog dialog = builder.create();
        dialog.setTitle("Date and Time");
        final Button ok_button = (Button) layout.findViewById(R.id.ok);
        final Button cancel_button = (Button) layout.findViewById(R.id.cancel);
        final DatePicker d_picker = (DatePicker) layout.findViewById(R.id.datePicker1);
        final TimePicker t_picker = (TimePicker) layout.findViewById(R.id.timePicker1);
        // The pickers start from the current field values, so reopening the dialog continues from
        // the last choice kept with OK. The listeners write into the fields as the pickers move,
        // and Cancel puts back the values the dialog opened with.
        d_picker.init(year, month, day, dateListener);
        t_picker.setCurrentHour(hours);
        t_picker.setCurrentMinute(minutes);
        t_picker.setOnTimeChangedListener(timeListener);
        ok_button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only OK refreshes the label; the listeners have already written the chosen
                // values into the fields.
                updateDate();
                dialog.dismiss();
            }
        });
        // The snapshot is needed because the listeners change the fields while the pickers move.
        // Opened at 9:30 and moved to 10:15, a cancel restores 9:30, and the label, never
        // refreshed, still shows 9:30.
        final int[] opened = {year, month, day, hours, minutes};
        // An OnCancelListener also runs when the dialog is cancelled with the back key, so that
        // path restores the snapshot too, while dismiss from OK does not.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                year = opened[0];
                month = opened[1];
                day = opened[2];
                hours = opened[3];
                minutes = opened[4];
            }
        });
        cancel_button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        final TextView show_date = (TextView) layout.findViewById(R.id.show_date);
        final TextView show_time = (TextView) layout.findViewById(R.id.show_time);
        // The two labels act as tabs: each shows one picker, hides the other and moves the rounded
        // highlight onto itself.
        show_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                t_picker.setVisibility(View.GONE);
                d_picker.setVisibility(View.VISIBLE);
                show_time.setBackgroundResource(R.color.background_color);
                show_date.setBackgroundResource(R.drawable.rounded_corners);
            }
        });
        show_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d_picker.setVisibility(View.GONE);
                t_picker.setVisibility(View.VISIBLE);
                show_date.setBackgroundResource(R.color.background_color);
                show_time.setBackgroundResource(R.drawable.rounded_corners);
            }
        });
        // The dialog always opens on the date tab.
        t_picker.setVisibility(View.GONE);
        d_picker.setVisibility(View.VISIBLE);
        show_time.setBackgroundResource(R.color.background_color);
        show_date.setBackgroundResource(R.drawable.rounded_corners);
        dialog.show();
    }
    /** on select the date */
    DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker d_picker, int mYear, int mMonth, int mDay) {
            year = mYear;
            month = mMonth;
            day = mDay;
        }
    };
    /** on select the time */
    TimePicker.OnTimeChangedListener timeListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker t_picker, int mHours, int mMinutes) {
            // TimePicker reports hours from 0 to 23 whatever the display mode, and updateDate
            // formats them.
            hours = mHours;
            minutes = mMinutes;
        }
    };
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared before inflating, so repeated builds do not stack duplicate items.
        menu.clear();
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.add_screen_option_menu, menu);
        Intent intent = new Intent(null, getIntent().getData());
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        // Adds items for other activities that declare CATEGORY_ALTERNATIVE actions on this data
        // URI.
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(this, AddVital.class), null, intent, 0, null);
        // A new record, not yet in the provider, gets the overflow item hidden and disabled.
        if (!is_update) {
            MenuItem item = menu.findItem(R.id.menu_overflow);
            item.setEnabled(false);
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Built before the switch but used only by the delete case.
        Uri vital = ContentUris.withAppendedId(getIntent().getData(), Id);
        switch (item.getItemId()) {
            case R.id.menu_delete:
                // Removes the row at the data URI with Id appended and closes the screen, with no
                // confirmation or toast.
                getContentResolver().delete(vital, null, null);
                finish();
                return true;
            case R.id.menu_save:
                // saveVitalDetails calls finish itself, so this case does not.
                saveVitalDetails();
                return true;
            case R.id.menu_share:
                share();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds the message from what the views show now, so unsaved edits are included. Each line
     * reads label, a colon, the value and its unit; an empty field still yields a line showing
     * just the unit. Blood pressure joins both numbers with " / ", and the note line has no
     * trailing newline. The text goes out as plain text through a chooser, so the user picks the
     * target app.
     */
    private void share() {
        String string = "";
        string += getString(R.string.date) + " : " + dateTime.getText().toString().trim() + "\n";
        string += getString(R.string.patients) + " : " + patient.getText().toString().trim() + "\n";
        string += getString(R.string.part_of_day) + " : " + partOfDay.getText().toString().trim() + "\n";
        string += getString(R.string.exercise) + " : " + exercise.getText().toString().trim() + "\n";
        string += getString(R.string.pulse) + " : " + pulse.getText().toString().trim() + " " +
                getString(R.string.pulse_unit) + "\n";
        string += getString(R.string.temp) + " : " + temperature.getText().toString().trim() + " " +
                getString(R.string.temp_unit) + "\n";
        string += getString(R.string.weight) + " : " + weight.getText().toString().trim() + " " +
                getString(R.string.weight_unit) + "\n";
        string += getString(R.string.glucose) + " : " + glucose.getText().toString().trim() + " " +
                getString(R.string.glucose_unit) + "\n";
        string += getString(R.string.hba1c) + " : " + hba1c.getText().toString().trim() + " " +
                getString(R.string.hba1c_unit) + "\n";
        string += getString(R.string.bp) + " : " + bpNumerator.getText().toString().trim() + " / " +
                bpDenominator.getText().toString().trim() + " " + getString(R.string.bp_unit) + "\n";
        string += getString(R.string.oxygen) + " : " + oxygen.getText().toString().trim() + " " +
                getString(R.string.oxygen_unit) + "\n";
        string += getString(R.string.sugar) + " : " + sugar.getText().toString().trim() + " " +
                getString(R.string.sugar_unit) + "\n";
        string += getString(R.string.notes) + " : " + note.getText().toString().trim();
        String share_subject = getString(R.string.vitals);
        Intent share_intent = new Intent(Intent.ACTION_SEND);
        share_intent.setType("text/plain");
        share_intent.putExtra(Intent.EXTRA_TEXT, string);
        share_intent.putExtra(Intent.EXTRA_SUBJECT, share_subject);
        startActivity(Intent.createChooser(share_intent, getResources()
                .getString(R.string.share_via)));
    }
}
