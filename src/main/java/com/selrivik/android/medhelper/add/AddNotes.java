/*
 * Creates or edits a dated free-text note in the provider at the intent's data URI, defaulting to
 * Note.CONTENT_URI. onCreate seeds the date fields, then replaces them and the text when the "_id"
 * extra matches a row. The date label opens a dialog whose pickers write straight into those
 * fields. Save serializes the fields and updates or inserts depending on whether a row was loaded.
 * Share sends the note with its date as subject.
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
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.medhelper.Preferences;
import com.selrivik.android.medhelper.R;
import com.selrivik.android.medhelper.db.DateSerializer;
import com.selrivik.android.medhelper.db.Note;

public class AddNotes extends AppCompatActivity {

    EditText note;

    TextView dateTime;

    /**
     * Row id of the loaded note; it stays 0 for a new note and is appended to the data URI for
     * update and delete.
     */
    long Id = 0;

    /**
     * Set only when the "_id" query finds a row; it chooses update over insert and shows the
     * overflow menu item.
     */
    boolean is_update = false;

    /**
     * Note date parts with a 0-based month as DatePicker uses; they are shared by the picker
     * listeners, updateDate and saveNote.
     */
    int hours, minutes, year, month, day;

    Context context;

    /**
     * The pickers write into the fields directly, and OK only refreshes the label. Cancel puts
     * back the values the dialog opened with.
     */
    DatePicker.OnDateChangedListener dateListener =
            (picker, fyear, fmonthOfYear, fdayOfMonth) -> {
                year = fyear;
                month = fmonthOfYear;
                day = fdayOfMonth;
            };

    /**
     * Registered only after the picker is set to the current hour and minute, so setting those
     * does not pass through it.
     */
    TimePicker.OnTimeChangedListener timeListener = (view, hourOfDay, fminute) -> {
        hours = hourOfDay;
        minutes = fminute;
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_notes);

        context = AddNotes.this;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);
        setTitle(R.string.notes);

        final Intent intent = getIntent();

        // Defaults the URI so that the query, insert, update and delete use the notes table when
        // the caller gives none.
        if (intent.getData() == null) {
            intent.setData(Note.CONTENT_URI);
        }

        note = findViewById(R.id.notes);
        dateTime = findViewById(R.id.date_time);
        // Seeds the date fields so that a new note shows and saves a date even if the dialog is
        // never opened.
        DateSerializer ds = new DateSerializer();
        year = ds.getYear();
        month = ds.getMonth();
        day = ds.getDay();
        hours = ds.getHours();
        minutes = ds.getMinutes();

        // With no "_id", or no matching row, the screen stays open as a new note with the seeded
        // date.
        if (intent.hasExtra("_id")) {

            String note_id = getIntent().getStringExtra("_id");

            String[] projection = {"_id", Note.NOTE, Note.DATE};

            String selection = "_id" + " = ?";
            Cursor cur = managedQuery(getIntent().getData(), projection, selection,
                    new String[]{note_id}, Note.DEFAULT_SORT_ORDER);

            int count = cur.getCount();
            if (count > 0) {
                cur.moveToFirst();
                is_update = true;
                Id = cur.getLong(cur.getColumnIndex("_id"));
                long entry_date = cur.getLong(cur.getColumnIndex(Note.DATE));
                String noteText = cur.getString(cur.getColumnIndex(Note.NOTE));
                note.setText(noteText);
                // The stored DATE value is split back into the date fields, so the dialog opens on
                // the note's own date.
                DateSerializer ds1 = new DateSerializer(entry_date);
                year = ds1.getYear();
                month = ds1.getMonth();
                day = ds1.getDay();
                hours = ds1.getHours();
                minutes = ds1.getMinutes();
            }
        }
        updateDate();
        dateTime.setOnClickListener(view -> showDateTimeDialog());
    }

    /**
     * Formats the fields with the month shifted by one, so month 0 is passed as 1.
     */
    private void updateDate() {
        String formattedDt = Preferences.getFormattedDate(context, year, month + 1, day);
        String formattedTm = Preferences.getFormattedTime(context, hours, minutes);
        dateTime.setText(formattedDt + " " + formattedTm);
    }

    /**
     * Text is trimmed first, so a note of only whitespace is refused with a toast and nothing is
     * saved. DATE comes from the fields, and CREATED_DATE from a new no-argument DateSerializer,
     * and both are written on insert and on update.
     */
    void saveNote() {
        Resources resource = getResources();
        String noteText = note.getText().toString().trim();

        if (noteText.length() == 0) {
            Toast.makeText(getBaseContext(), resource.getString(R.string.notes_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        DateSerializer ds = new DateSerializer(year, month, day, hours, minutes);
        DateSerializer ds1 = new DateSerializer();
        ContentValues mNewValues = new ContentValues();
        mNewValues.put(Note.NOTE, noteText);
        mNewValues.put(Note.DATE, ds.getSerializedDate());
        mNewValues.put(Note.CREATED_DATE, ds1.getSerializedDate());

        if (is_update) {
            Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);
            getContentResolver().update(uri, mNewValues, null, null);
            Toast.makeText(getBaseContext(), resource.getString(R.string.notes_updated),
                    Toast.LENGTH_SHORT).show();
        } else {
            getContentResolver().insert(getIntent().getData(), mNewValues);
            Toast.makeText(getBaseContext(), resource.getString(R.string.notes_added),
                    Toast.LENGTH_SHORT).show();
        }
        finish();
    }


    /**
     * Builds a fresh date and time dialog each call, always starting from the current fields,
     * which the listeners change while the pickers move.
     */
    private void showDateTimeDialog() {
        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.date_time_layout,
                findViewById(R.id.linearLayout1));
        AlertDialog.Builder builder = new AlertDialog.Builder(AddNotes.this);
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
        datePicker.init(year, month, day, dateListener);
        timePicker.setCurrentHour(hours);
        timePicker.setCurrentMinute(minutes);
        timePicker.setOnTimeChangedListener(timeListener);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateDate();
                dialog.dismiss();
            }
        });

        // Snapshot taken before showing, so a cancel puts back the opening values even after the
        // pickers have moved the fields.
        final int[] opened = {year, month, day, hours, minutes};
        dialog.setOnCancelListener(d -> {
            year = opened[0];
            month = opened[1];
            day = opened[2];
            hours = opened[3];
            minutes = opened[4];
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        // The labels act as tabs that swap the visible picker and move the highlighted background.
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

        // The dialog opens on the date tab each time.
        timePicker.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);

        showTime.setBackgroundResource(R.color.background_color);
        showDate.setBackgroundResource(R.drawable.rounded_corners);
        dialog.show();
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
                new ComponentName(this, AddNotes.class), null, intent, 0, null);


        if (!is_update) {
            MenuItem item = menu.findItem(R.id.menu_overflow);
            item.setEnabled(false);
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Built from the current Id before the switch; delete removes that row and finishes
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
                saveNote();
                return true;
            case R.id.menu_share:
                share();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void share() {
        // The text is the trimmed note, and the subject is the formatted date label, so the shared
        // date follows the dialog's last confirmed choice.
        String noteText = note.getText().toString().trim();
        String subj = dateTime.getText().toString().trim();

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, noteText);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);

        startActivity(Intent.createChooser(emailIntent, getResources()
                .getString(R.string.share_via)));
        
    }
}
