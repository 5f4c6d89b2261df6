/*
 * Builds an HTML report of the user's health records and saves it as one file. The export button
 * goes through CheckPermissions: below Android 11 the Home activity's permission check runs, and
 * from Android 11 on export runs at once and passes a file name and MIME type to Home, after which
 * exportToUri writes into the Uri it receives. Both write paths call writeToFile, which writes the
 * page header and then one section per checked box, each from its own content-provider query. The
 * context and checkbox fields are set in onActivityCreated and init, and every write path reads
 * them, so no export can run before the view is set up.
 */
package com.selrivik.android.medhelper;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.selrivik.android.medhelper.add.AddPrescription;
import com.selrivik.android.medhelper.db.Appointments;
import com.selrivik.android.medhelper.db.DateSerializer;
import com.selrivik.android.medhelper.db.Doctor;
import com.selrivik.android.medhelper.db.MedLog;
import com.selrivik.android.medhelper.db.Note;
import com.selrivik.android.medhelper.db.Patient;
import com.selrivik.android.medhelper.db.Pharmacy;
import com.selrivik.android.medhelper.db.Prescription;
import com.selrivik.android.medhelper.db.PrescriptionReminder;
import com.selrivik.android.medhelper.db.Vital;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Fragment that writes the user's data to one HTML document. It has one checkbox per table, and
 * each checked table becomes its own section. Below Android 11 the file is written straight to
 * external storage; from Android 11 on, writing is left to the activity, and exportToUri writes
 * the same content to a Uri.
 */
public class Export extends Fragment {
    /**
     * Set from the hosting activity in onActivityCreated and used for every content-resolver
     * query, date and time formatting and toast, so it is null until that callback has run.
     */
    Context context;
    /**
     * Assigned in init from the inflated layout. writeToFile reads their checked state when it
     * writes, not when the button is pressed, so the state at that moment decides which sections
     * appear.
     */
    CheckBox prescription, patients, doctors, appointments, medlog, pharmacy, vitals, notes;


    /**
     * Inflates the export layout without attaching it, because the fragment framework adds the
     * returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers the fragment for options-menu callbacks from the hosting activity.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.export, container, false);
    }

    /**
     * The view from onCreateView exists by this point, so init can look up the button and
     * checkboxes. The cast below assumes the fragment is always hosted by Home and throws
     * ClassCastException otherwise.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((Home) getActivity()).setActionBarTitle(R.string.export);
        // Must be assigned before init wires the button, because every export path reads this
        // field.
        context = getActivity();
        init();
    }

    /**
     * Wires the export button and caches the eight checkboxes. It must run after the view is
     * created, because getView() is dereferenced directly.
     */
    void init(){
        View view = getView();
        Button exportButton = (Button) view.findViewById(R.id.export);
        // The click does not call export directly. It goes through CheckPermissions, so storage
        // access can be settled first on older Android versions.
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CheckPermissions();
            }
        });

        // The fields stay null until these lookups run, and each id must exist in the export
        // layout or the later isChecked calls fail.
        patients = (CheckBox) view.findViewById(R.id.patients);
        prescription = (CheckBox) view.findViewById(R.id.prescription);
        medlog = (CheckBox) view.findViewById(R.id.medlog);
        vitals = (CheckBox) view.findViewById(R.id.vitals);
        doctors = (CheckBox) view.findViewById(R.id.doctor);
        pharmacy = (CheckBox) view.findViewById(R.id.pharmacies);
        appointments = (CheckBox) view.findViewById(R.id.appointment);
        notes = (CheckBox) view.findViewById(R.id.note);
    }

    /**
     * Checks that at least one section is selected, then either passes the save to the activity
     * (Android 11 and later) or writes the file itself to a folder on external storage.
     */
    protected void export(){
        // Returns early when all eight boxes are unchecked, so no file holding only the page
        // header is ever created.
        if(!patients.isChecked() && !prescription.isChecked() && !medlog.isChecked() && !vitals.isChecked() && !doctors.isChecked() && !pharmacy.isChecked() && !appointments.isChecked() && !notes.isChecked()){
            Toast.makeText(context, R.string.no_option_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        Resources resources = getResources();
        // The report is named after the app's display name with an .html extension. The same name
        // is used on both the Uri path and the direct file path.
        String filename = resources.getString(R.string.app_name) + ".html";
        // From Android 11 this method writes nothing itself. Home receives the name and the
        // text/html type, and the content is written later through exportToUri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Home home = (Home) getActivity();
            home.SaveToFile_API30(filename, "text/html");
            return;
        }



        // The direct file path needs mounted external storage. Any other state, such as read-only
        // or removed, stops the export with a toast.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context, "No SD card found.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Toast.makeText(context, R.string.saving, Toast.LENGTH_SHORT).show();
            String directoryName = context.getResources().getString(R.string.app_name);

            // For example, with app name "Med" this builds "<external root>/Med/", ending in a
            // separator so the file name can be appended directly.
            String sdCardPath = Environment.getExternalStorageDirectory().getPath();
            String folderString = sdCardPath + File.separator + directoryName + File.separator;
            File folder = new File(folderString);
            // mkdir creates only the last path element, and its result is not checked. A failure
            // shows up later when the output stream is opened.
            if(!folder.exists())
                folder.mkdir();
            // Trims the name, then replaces spaces and the characters \ / : * ? " ' < > | with
            // underscores, so an app name like "My App" gives "My_App.html".
            filename = filename.trim().replace(" ", "_");
            filename = filename.replace("\\", "_");
            filename = filename.replace("/", "_");
            filename = filename.replace(":", "_");
            filename = filename.replace("*", "_");
            filename = filename.replace("?", "_");
            filename = filename.replace("\"", "_");
            filename = filename.replace("'", "_");
            filename = filename.replace("<", "_");
            filename = filename.replace(">", "_");
            filename = filename.replace("|", "_");
            File file = new File(folderString + filename);
            // FileOutputStream opened on a File truncates existing content, so an earlier report
            // with the same name is overwritten, not appended to.
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream fileOutputStream = new FileOutputStream(file);

            // writing the text file using writer class
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            writeToFile(outputStreamWriter);
            // Closing the writer flushes its buffered text into the stream. Closing the stream
            // first would lose whatever the writer had not yet flushed.
            outputStreamWriter.close();
            fileOutputStream.close();
            // Shows the absolute path so the user can find the file. The message is reached only
            // if no exception was thrown above, but writeToFile catches its own errors, so a
            // partly written file still reaches this toast.
            Toast
                    .makeText(context, resources.getString(R.string.saved_at) + file.getAbsolutePath(), Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) {
            // Any failure while creating the folder, the file or the streams is logged under a
            // fixed tag and shown to the user as its message.
            Log.i("Tag", "Exception Raised...");
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            e.getStackTrace();
        }
    }

    /**
     * Writes a full HTML page to the writer in a fixed section order: patients, prescriptions, med
     * log, vitals, doctors, appointments, pharmacies, notes. Exceptions are caught here, so a
     * failing section stops the remaining sections and the closing tags, but the caller still
     * closes the streams normally.
     */
    void writeToFile(OutputStreamWriter outputStreamWriter){
        try {
            // Inline CSS makes rows with class thead bold and gives every table and cell a
            // collapsed 1px grey border. The centred heading text is fixed and does not come from
            // resources.
            outputStreamWriter.append("<html><body><style>.thead{font-weight: bold;}table{border-collapse:collapse;}table,th, td{border: 1px solid #9B9999;}</style><center><h1 style='color:#E64B50;'>Pills Reminder</h1></center>");
            if(patients.isChecked())
                exportPatients(outputStreamWriter);

            if(prescription.isChecked())
                exportPrescription(outputStreamWriter);

            if(medlog.isChecked())
                exportMedLog(outputStreamWriter);

            if(vitals.isChecked())
                exportVitals(outputStreamWriter);

            if(doctors.isChecked())
                exportDoctors(outputStreamWriter);

            if(appointments.isChecked())
                exportAppointments(outputStreamWriter);

            if(pharmacy.isChecked())
                exportPharmacy(outputStreamWriter);

            if(notes.isChecked())
                exportNotes(outputStreamWriter);

            // Closes the page opened in the header. It is skipped if any section threw, because
            // control jumps to the catch.
            outputStreamWriter.append("</body></html>");
        } catch (Exception e) {
            Log.i("Tag", "Exception Raised...");
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            e.getStackTrace();
        }
    }
    /**
     * Lists every patient's name and age in the provider's default sort order. The heading and
     * table are written only when rows exist, so an empty table adds nothing to the page.
     */
    private void exportPatients(OutputStreamWriter outputStreamWriter) throws Exception {
        String[] PROJECTION = new String[] {BaseColumns._ID ,Patient.NAME, Patient.AGE};
        Cursor cursor = context
                .getContentResolver()
                .query(Patient.CONTENT_URI, PROJECTION, null,
                        null,Patient.DEFAULT_SORT_ORDER);
        // The row count drives the loop, so moveToNext's return value is never checked. Each pass
        // reads the current row and then advances once.
        int count = cursor.getCount();
        if(count > 0)
            outputStreamWriter.append("<h3>Patients</h3><table><tr class='thead'><td>Name</td><td>Age</td></tr>");

        // Positions the cursor on the first row before reading. With zero rows the loop body never
        // runs, so the failed move does no harm.
        cursor.moveToFirst();
        for(int i = 0; i < count; i++){
            String age = cursor.getString(cursor.getColumnIndex(Patient.AGE));
            // A stored age of null becomes an empty cell. Without this, string concatenation would
            // write the text "null".
            if(age == null)
                age = "";
            outputStreamWriter.append("<tr><td>" + cursor.getString(cursor.getColumnIndex(Patient.NAME)) +  "</td><td>" + age + "</td></tr>");
            cursor.moveToNext();
        }

        // Closes the table only when the matching opening tag was written, so the markup stays
        // balanced when the table is empty.
        if(count > 0)
            outputStreamWriter.append("</table><br/></br/>");

        // Closes the cursor and ignores any exception from close, because the section's output is
        // already written.
        if(cursor != null)
        {
            try{
                cursor.close();
            }catch(Exception e){

            }

        }

    }

    /**
     * Writes one row per med-log entry with its scheduled time, a status label, and, for taken
     * doses, the taken time and dosage. Other columns are copied as stored.
     */
    private void exportMedLog(OutputStreamWriter outputStreamWriter) throws Exception {
        String[] PROJECTION = new String[] { BaseColumns._ID, MedLog.PRESCRIPTION_NAME,
                MedLog.PATIENT_NAME, MedLog.HOW_DO_YOU_FEEL, MedLog.MEDICINE_TYPE, MedLog.NOTE,
                MedLog.SCHEDULED_DATE, MedLog.STATUS, MedLog.TAKEN_DATE, MedLog.TAKEN_DOSAGE };
        Cursor cursor = context.getContentResolver().query(MedLog.CONTENT_URI, PROJECTION, null,
                null, MedLog.DEFAULT_SORT_ORDER);
        int count = cursor.getCount();
        if(count > 0)
            outputStreamWriter.append("<h3>Med Log</h3><br/><table><tr class='thead'><td>Prescription Name</td><td>Patient Name</td><td>Scheduled Time</td><td>Status</td><td>How Do You Feel</td><td>Taken Time</td><td>Dosage</td><td>Note</td></tr>");

        cursor.moveToFirst();

        for (int i = 0; i < count; i++) {
            // Both timestamps are epoch milliseconds. The taken date is read for every row but
            // used only when the status is taken.
            long scheduledDateInMillis = cursor.getLong(cursor.getColumnIndex(MedLog.SCHEDULED_DATE));
            long takenTimeInMillis = cursor.getLong(cursor.getColumnIndex(MedLog.TAKEN_DATE));
            String scheduledTime="", status = "", takenTime = "", dosage = "";

            // Every section adds 1 to getMonth() before calling getFormattedDate, so the
            // serializer's month numbering is one lower than the one the formatter takes.
            DateSerializer ds = new DateSerializer(scheduledDateInMillis);
            int year = ds.getYear();
            int month = ds.getMonth() + 1;
            int day = ds.getDay();
            int hours = ds.getHours();
            int minutes = ds.getMinutes();
            scheduledTime = Preferences.getFormattedDate(context, year, month, day) + " " + Preferences.getFormattedTime(context, hours, minutes);

            // status codes: 1 = taken, 2 = missed, 3 = skipped
            int statusInteger = cursor.getInt(cursor.getColumnIndex(MedLog.STATUS));
            // Codes other than 1, 2 or 3 leave status, taken time and dosage empty, so such a row
            // shows only the scheduled time and the copied columns.
            if (statusInteger == 2){
                status="Missed";
            }else if (statusInteger == 3){
                status="Skipped";
            }else if (statusInteger == 1){

                // A taken entry whose taken timestamp is 0 or negative gets an empty taken-time
                // cell but still gets its dosage and the Taken label.
                if (takenTimeInMillis > 0){
                    DateSerializer ds1 = new DateSerializer(takenTimeInMillis);
                    int year1 = ds1.getYear();
                    int month1 = ds1.getMonth() + 1;
                    int day1 = ds1.getDay();
                    int hours1 = ds1.getHours();
                    int minutes1 = ds1.getMinutes();
                    takenTime = Preferences.getFormattedDate(context, year1, month1, day1)
                            + " " + Preferences.getFormattedTime(context, hours1, minutes1);
                }
                // Dosage is filled only here, so missed and skipped rows always show an empty
                // dosage cell.
                dosage += cursor.getString(cursor.getColumnIndex(MedLog.TAKEN_DOSAGE));
                status="Taken";
            }
            // The cells follow the header order above: prescription, patient, scheduled time,
            // status, feeling, taken time, dosage, note.
            outputStreamWriter.append("<tr><td>" + cursor.getString(cursor.getColumnIndex(MedLog.PRESCRIPTION_NAME)) +  "</td><td>" + cursor.getString(cursor.getColumnIndex(MedLog.PATIENT_NAME)) + "</td><td>" + scheduledTime + "</td><td>" + status + "</td><td>" + cursor.getString(cursor.getColumnIndex(MedLog.HOW_DO_YOU_FEEL)) + "</td><td>" + takenTime + "</td><td>" + dosage + "</td><td>" + cursor.getString(cursor.getColumnIndex(MedLog.NOTE)) + "</td></tr>");
            cursor.moveToNext();
        }

        if(count > 0)
            outputStreamWriter.append("</table><br/></br/>");

        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Writes one row per prescription. For each one it runs a second query for that prescription's
     * reminders and puts them all into the last cell.
     */
    private void exportPrescription(OutputStreamWriter outputStreamWriter) throws Exception {
        String[] PROJECTION = new String[] {BaseColumns._ID ,Prescription.PRESCRIPTION_NAME, Prescription.PATIENT_ID
                , Prescription.PATIENT_NAME,  Prescription.START_DATE, Prescription.END_DATE, Prescription.SCHEDULE_PATTERN, Prescription.MEDICINE_TYPE,Prescription.INTERVAL};
        Cursor cursor = context
                .getContentResolver()
                .query(Prescription.CONTENT_URI, PROJECTION, null,
                        null,Prescription.DEFAULT_SORT_ORDER);
        int count = cursor.getCount();
        if(count > 0)
            outputStreamWriter.append("<h3>Prescription</h3><br/><table><tr class='thead'><td>Title</td><td>Patient Name</td><td>Start Day</td><td>End Day</td><td>Medicine</td><td>Schedule Pattern</td><td>Interval</td><td>Reminders</td></tr>");

        // Labels for schedule-pattern codes 1, 2 and 3, in that order. Code 3 is also the only
        // case that adds a weekday to each reminder.
        String[] items = {"Days", "Months", "By Day of Week"};
        cursor.moveToFirst();
        String schedulePattern = "";
        for(int i = 0; i < count; i++){
            // The row id links each prescription to its reminders in the nested query below.
            long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            int spattern = cursor.getInt(cursor.getColumnIndex(Prescription.SCHEDULE_PATTERN));
            if(spattern == 1)
                schedulePattern = items[0];
            else if(spattern == 2)
                schedulePattern = items[1];
            else if(spattern == 3)
                schedulePattern = items[2];

            long startDateMillis = cursor.getLong(cursor.getColumnIndex(Prescription.START_DATE));
            long endDateMillis = cursor.getLong(cursor.getColumnIndex(Prescription.END_DATE));


            // Start and end are formatted as dates only, without the time part that other sections
            // add.
            DateSerializer ds1 = new DateSerializer(startDateMillis);
            DateSerializer ds2 = new DateSerializer(endDateMillis);

            int startDay = ds1.getDay();
            int startMonth = ds1.getMonth();
            int startYear = ds1.getYear();

            int endDay = ds2.getDay();
            int endMonth = ds2.getMonth();
            int endYear = ds2.getYear();

            String startDate = Preferences.getFormattedDate(context, startYear, startMonth +1, startDay);
            String endDate = Preferences.getFormattedDate(context, endYear, endMonth +1, endDay);

            // The id is a long, so concatenating it into the selection gives a plain numeric
            // comparison, for example "prescription_id-column = 42", and no quoting is needed.
            String selection = PrescriptionReminder.PRESCRIPTION_ID + " = " + id;

            String[] PROJECTION2 = new String[] { BaseColumns._ID, PrescriptionReminder.PRESCRIPTION_ID,
                    PrescriptionReminder.REMINDER_HOURS,  PrescriptionReminder.REMINDER_MINUTES,PrescriptionReminder.DAY, PrescriptionReminder.DOSAGE, PrescriptionReminder.IS_ALARM_ON };

            String reminders ="";


            // Reminders come back in the reminder table's default sort order, and that order is
            // kept in the cell.
            Cursor cursor2 = context.getContentResolver().query(PrescriptionReminder.CONTENT_URI,
                    PROJECTION2, selection, null, PrescriptionReminder.DEFAULT_SORT_ORDER);
            cursor2.moveToFirst();
            int reminderCount = cursor2.getCount();

            // Each reminder adds a block with a label, the formatted time and the dosage, plus a
            // day line for weekly patterns, and ends with a blank line. For example, 8 hours and
            // 30 minutes with dosage "1" adds the formatted 8:30 and "Dosage : 1".
            for(int j = 0 ; j< reminderCount; j++){
                String dosage = cursor2.getString(cursor2.getColumnIndex(PrescriptionReminder.DOSAGE));
                int day = cursor2.getInt(cursor2.getColumnIndex(PrescriptionReminder.DAY));
                int hours = cursor2.getInt(cursor2.getColumnIndex(PrescriptionReminder.REMINDER_HOURS));
                int minutes = cursor2.getInt(cursor2.getColumnIndex(PrescriptionReminder.REMINDER_MINUTES));

                reminders += "<b>Reminder:<b><br/>" + Preferences.getFormattedTime(context, hours, minutes) + "<br/>" + "Dosage : " + dosage ;

                // The stored day value is turned into a name by AddPrescription's lookup, and only
                // for pattern 3, where reminders are tied to weekdays.
                if(spattern == 3){
                    String dayName = AddPrescription.getDayNameByDayValue(day);
                    reminders += "<br/>" + "Day: " + dayName;
                }
                reminders += "<br/><br/>";

                cursor2.moveToNext();
            }

            // The reminder cursor is closed on every pass of the outer loop, before the row is
            // written, so only one nested cursor is open at a time.
            if(cursor2 != null)
            {
                try{
                    cursor2.close();
                }catch(Exception e){

                }

            }

            // The reminders string is HTML built above and goes unchanged into the last cell,
            // after the interval column.
            outputStreamWriter.append("<tr><td>" + cursor.getString(cursor.getColumnIndex(Prescription.PRESCRIPTION_NAME)) +  "</td><td>" + cursor.getString(cursor.getColumnIndex(Prescription.PATIENT_NAME)) + "</td><td>" + startDate + "</td><td>" + endDate + "</td><td>" + cursor.getString(cursor.getColumnIndex(Prescription.MEDICINE_TYPE)) + "</td><td>" + schedulePattern + "</td><td>" + cursor.getString(cursor.getColumnIndex(Prescription.INTERVAL)) + "</td><td>" + reminders + "</td></tr>");
            cursor.moveToNext();
        }

        if(count > 0)
            outputStreamWriter.append("</table><br/></br/>");

        if(cursor != null)
        {
            try{
                cursor.close();
            }catch(Exception e){

            }

        }
    }


    /**
     * Writes one row per vital reading with a formatted date and time, copying the measurements as
     * stored. The units in the header are fixed text and do not convert any values.
     */
    private void exportVitals(OutputStreamWriter outputStreamWriter) throws Exception {
        String[] PROJECTION = new String[] { BaseColumns._ID, Vital.DATE, Vital.PATIENT_ID, Vital.PATIENT_NAME, Vital.PART_OF_DAY
                ,Vital.EXERCISE, Vital.PULSE, Vital.TEMP, Vital.WEIGHT, Vital.GLUCOSE, Vital.HBA1C, Vital.PAIN,Vital.BP_NUMERATOR,Vital.BP_DENOMINATOR, Vital.OXYGEN, Vital.NOTE};
        Cursor cursor = context.getContentResolver().query(Vital.CONTENT_URI, PROJECTION, null,
                null, Vital.DEFAULT_SORT_ORDER);
        int count = cursor.getCount();
        if(count > 0)
            outputStreamWriter.append("<h3>Vitals</h3><br/><table><tr class='thead'><td>Date</td><td>Patient Name</td><td>Part of Day</td><td>Exercise</td><td>Pulse(bpm)</td><td>Temperature(F)</td><td>Weight(lb)</td><td>Glucose(mg/dl)</td><td>HbA1C(mmol/mol)</td><td>Pain(0-10)</td><td>Blood Pressure(mmHg)</td><td>Oxygen(%)</td><td>Note</td></tr>");

        cursor.moveToFirst();

        for(int i = 0; i < count; i++){
            // The reading time is epoch milliseconds, turned into year, month, day, hour and
            // minute for the date and time formatters.
            long dateInMillis = cursor.getLong(cursor.getColumnIndex(Vital.DATE));
            DateSerializer ds = new DateSerializer(dateInMillis);
            int year = ds.getYear();
            int month = ds.getMonth() + 1;
            int day = ds.getDay();
            int hours = ds.getHours();
            int minutes = ds.getMinutes();
            String dt = Preferences.getFormattedDate(context, year, month, day) + " "
                    + Preferences.getFormattedTime(context, hours, minutes);
            // Blood pressure combines two columns into one cell, so a numerator of 120 and a
            // denominator of 80 appear as "120 / 80".
            outputStreamWriter.append("<tr><td>" + dt +  "</td><td>" + cursor.getString(cursor.getColumnIndex(Vital.PATIENT_NAME)) + "</td><td>" + cursor.getString(cursor.getColumnIndex(Vital.PART_OF_DAY)) +
                    "</td><td>" + cursor.getString(cursor.getColumnIndex(Vital.EXERCISE)) + "</td><td>" + cursor.getString(cursor.getColumnIndex(Vital.PULSE)) + "</td><td>" + cursor.getString(cursor.getColumnIndex(Vital.TEMP))
                    + "</td><td>" + cursor.getString(cursor.getColumnIndex(Vital.WEIGHT)) + "</td><td>" + cursor.getString(cursor.getColumnIndex(Vital.GLUCOSE)) + "</td><td>" + cursor.getString(cursor.getColumnIndex(Vital.HBA1C)) + "</td><td>" + cursor.getString(cursor.getColumnIndex(Vital.PAIN)) +
                    "</td><td>" + cursor.getString(cursor.getColumnIndex(Vital.BP_NUMERATOR)) + " / " + cursor.getString(cursor.getColumnIndex(Vital.BP_DENOMINATOR)) + "</td><td>" + cursor.getString(cursor.getColumnIndex(Vital.OXYGEN)) + "</td><td>" + cursor.getString(cursor.getColumnIndex(Vital.NOTE)) + "</td></tr>");
            cursor.moveToNext();
        }

        if(count > 0)
            outputStreamWriter.append("</table><br/></br/>");

        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Writes one row per doctor. The timing column is turned from its stored hours-and-minutes
     * text into a formatted "start to end" range; the other columns are copied as stored.
     */
    private void exportDoctors(OutputStreamWriter outputStreamWriter) throws Exception {
        String[] PROJECTION = new String[] { BaseColumns._ID, Doctor.NAME, Doctor.SPECIALITY, Doctor.PHONE,
                Doctor.FAX, Doctor.EMAIL, Doctor.WEBSITE, Doctor.ADDRESS, Doctor.NOTE, Doctor.TIMING };
        Cursor cursor = context.getContentResolver().query(Doctor.CONTENT_URI, PROJECTION, null,
                null, Doctor.DEFAULT_SORT_ORDER);

        int count = cursor.getCount();
        if(count > 0)
            outputStreamWriter.append("<h3>Doctors</h3><br/><table><tr class='thead'><td>Name</td><td>Speciality</td><td>Phone</td><td>Fax</td><td>Email</td><td>Website</td><td>Address</td><td>Timing</td><td>Note</td></tr>");

        cursor.moveToFirst();

        for(int i = 0; i < count; i++){

            // Timing is stored as "H:M-H:M". These splits run outside the try below, so a null
            // timing or one without "-" throws and ends the export in writeToFile's catch.
            String timings = cursor.getString(cursor.getColumnIndex(Doctor.TIMING));
            String [] timingsArr = timings.split("-");
            String startTime = timingsArr[0];
            String endTime = timingsArr[1];
            String []startTimeArr = startTime.split(":");
            String []endTimeArr = endTime.split(":");

            // defaults for any part that fails to parse: 9:00 to 18:00
            int startHours = 9, startMinutes = 0, endHours = 18, endMinutes = 0;

            // Parsing runs in order and stops at the first failure, and values not yet parsed keep
            // their defaults. For example, "9:xx-17:00" sets start hours to 9, fails on the
            // minutes, and leaves the range as 9:00 to 18:00.
            try{
                startHours = Integer.parseInt(startTimeArr[0]);
                startMinutes = Integer.parseInt(startTimeArr[1]);
                endHours = Integer.parseInt(endTimeArr[0]);
                endMinutes = Integer.parseInt(endTimeArr[1]);

            }catch(Exception e){

            }

            // For "9:30-17:00" this joins the formatted 9:30 and 17:00 with " to ". The 12- or
            // 24-hour style comes from Preferences.
            String timingsStr = Preferences.getFormattedTime(context, startHours, startMinutes) +  " to " + Preferences.getFormattedTime(context, endHours, endMinutes);

            outputStreamWriter.append("<tr><td>" + cursor.getString(cursor.getColumnIndex(Doctor.NAME)) +  "</td><td>" + cursor.getString(cursor.getColumnIndex(Doctor.SPECIALITY)) +
                    "</td><td>" + cursor.getString(cursor.getColumnIndex(Doctor.PHONE)) + "</td><td>" + cursor.getString(cursor.getColumnIndex(Doctor.FAX)) + "</td><td>" + cursor.getString(cursor.getColumnIndex(Doctor.EMAIL))
                    + "</td><td>" + cursor.getString(cursor.getColumnIndex(Doctor.WEBSITE)) + "</td><td>" + cursor.getString(cursor.getColumnIndex(Doctor.ADDRESS)) + "</td><td>" + timingsStr + "</td><td>"
                    + cursor.getString(cursor.getColumnIndex(Doctor.NOTE)) + "</td></tr>");
            cursor.moveToNext();
        }

        if(count > 0)
            outputStreamWriter.append("</table><br/></br/>");

        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Writes one row per pharmacy by copying its contact columns in header order, with no
     * formatting or lookups.
     */
    private void exportPharmacy(OutputStreamWriter outputStreamWriter) throws Exception {
        String[] PROJECTION = new String[]{BaseColumns._ID, Pharmacy.NAME, Pharmacy.PHONE,
                Pharmacy.FAX, Pharmacy.EMAIL, Pharmacy.WEBSITE, Pharmacy.ADDRESS,Pharmacy.NOTE};
        Cursor cursor = context.getContentResolver().query(Pharmacy.CONTENT_URI, PROJECTION, null,
                null, Pharmacy.DEFAULT_SORT_ORDER);

        int count = cursor.getCount();
        if(count > 0)
            outputStreamWriter.append("<h3>Pharmacies</h3><br/><table><tr class='thead'><td>Name</td><td>Phone</td><td>Fax</td><td>Email</td><td>Website</td><td>Address</td><td>Note</td></tr>");

        cursor.moveToFirst();

        for(int i = 0; i < count; i++){
            outputStreamWriter.append("<tr><td>" + cursor.getString(cursor.getColumnIndex(Pharmacy.NAME)) + "</td><td>" + cursor.getString(cursor.getColumnIndex(Pharmacy.PHONE)) +
                    "</td><td>" + cursor.getString(cursor.getColumnIndex(Pharmacy.FAX)) + "</td><td>" + cursor.getString(cursor.getColumnIndex(Pharmacy.EMAIL))
                    + "</td><td>" + cursor.getString(cursor.getColumnIndex(Pharmacy.WEBSITE))
                    + "</td><td>" + cursor.getString(cursor.getColumnIndex(Pharmacy.ADDRESS)) + "</td><td>" + cursor.getString(cursor.getColumnIndex(Pharmacy.NOTE)) + "</td></tr>" );
            cursor.moveToNext();
        }


        if(count > 0)
            outputStreamWriter.append("</table><br/></br/>");

        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes one row per appointment. The stored patient and doctor ids are turned into names
     * through one extra query each per row, and the stored time is formatted as a date and time.
     */
    private void exportAppointments(OutputStreamWriter outputStreamWriter) throws Exception {

        String[] PROJECTION = new String[] { BaseColumns._ID, Appointments.TITLE, Appointments.DATE_AND_TIME,
                Appointments.DOCTOR_ID, Appointments.PATIENT_ID, Appointments.NOTIFY_BEFORE, Appointments.NOTE };
        Cursor cursor = context.getContentResolver().query(Appointments.CONTENT_URI, PROJECTION, null,
                null, Appointments.DEFAULT_SORT_ORDER);

        int count = cursor.getCount();

        if(count > 0)
            outputStreamWriter.append("<h3>Appointments</h3><br/><table><tr class='thead'><td>Title</td><td>Patient Name</td><td>Doctor Name</td><td>Date</td><td>Notify Before - Minutes</td><td>Note</td></tr>");

        cursor.moveToFirst();

        for(int i = 0; i < count; i++){
            // Ids of 0 or below mean nothing was linked. The selections below then match no row,
            // and the name cells stay empty.
            long doctorId = cursor.getLong(cursor.getColumnIndex(Appointments.DOCTOR_ID));
            long patientId = cursor.getLong(cursor.getColumnIndex(Appointments.PATIENT_ID));
            long dateInMillis = cursor.getLong(cursor.getColumnIndex(Appointments.DATE_AND_TIME));
            DateSerializer ds = new DateSerializer(dateInMillis);
            String dt = Preferences.getFormattedDate(context, ds.getYear(), ds.getMonth() + 1, ds.getDay())
                    + " " + Preferences.getFormattedTime(context, ds.getHours(), ds.getMinutes());

            String patientName = "";
            String doctorName = "";
            //get patient name; id 0 (none chosen) matches no row, so the name stays empty
            String selection = "_id = 0";
            if (patientId > 0){
                selection = "_id = " + patientId;
            }
            String[] PROJECTION2 = new String[] { BaseColumns._ID, Patient.NAME };
            Cursor patientCursor = context
                    .getContentResolver()
                    .query(Patient.CONTENT_URI, PROJECTION2, selection,
                            null, Patient.DEFAULT_SORT_ORDER);
            int patientCount = patientCursor.getCount();
            // Only the first matching row is read, since _id selects at most one patient.
            if (patientCount > 0) {
                patientCursor.moveToFirst();
                patientName = patientCursor.getString(patientCursor
                        .getColumnIndex(Patient.NAME));
            }
            if (patientCursor != null) {
                try {
                    patientCursor.close();
                } catch (Exception e) {
                }
            }


            //get Doctor name
            selection = "_id = 0";
            if (doctorId > 0){
                selection = "_id = " + doctorId;
            }
            String[] PROJECTION3 = new String[] { BaseColumns._ID, Doctor.NAME };
            Cursor doctorCursor = context
                    .getContentResolver()
                    .query(Doctor.CONTENT_URI, PROJECTION3, selection,
                            null, Doctor.DEFAULT_SORT_ORDER);
            int doctorCount = doctorCursor.getCount();
            // Reads the doctor name only when the lookup found a row; otherwise the empty default
            // set above is kept.
            if (doctorCount > 0) {
                doctorCursor.moveToFirst();
                doctorName = doctorCursor.getString(doctorCursor
                        .getColumnIndex(Doctor.NAME));
            }
            if (doctorCursor != null) {
                try {
                    doctorCursor.close();
                } catch (Exception e) {
                }
            }

            // Cells follow the header order: title, resolved patient name, resolved doctor name,
            // formatted date, notify-before minutes, note.
            outputStreamWriter.append("<tr><td>" + cursor.getString(cursor.getColumnIndex(Appointments.TITLE)) + "</td><td>" + patientName +
                    "</td><td>" + doctorName + "</td><td>" + dt + "</td><td>" +
                    cursor.getString(cursor.getColumnIndex(Appointments.NOTIFY_BEFORE)) + "</td><td>" + cursor.getString(cursor.getColumnIndex(Appointments.NOTE)) + "</td></tr>");
            cursor.moveToNext();
        }



        if(count > 0)
            outputStreamWriter.append("</table><br/></br/>");

        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Writes each note with its formatted date and time, in the provider's default sort order,
     * leaving out the table entirely when there are no notes.
     */
    private void exportNotes(OutputStreamWriter outputStreamWriter) throws Exception {
        String[] PROJECTION = new String[] { BaseColumns._ID, Note.NOTE, Note.DATE};
        Cursor cursor = context.getContentResolver().query(Note.CONTENT_URI, PROJECTION, null,
                null, Note.DEFAULT_SORT_ORDER);
        int count = cursor.getCount();
        if(count > 0)
            outputStreamWriter.append("<h3>Notes</h3><br/><table><tr class='thead'><td>Date</td><td>Notes</td></tr>");

        cursor.moveToFirst();

        for(int i = 0; i < count; i++){
            // Note dates go through the same steps as the other sections: epoch milliseconds to
            // DateSerializer fields, with the month shifted by one before formatting.
            long dateInMillis = cursor.getLong(cursor.getColumnIndex(Note.DATE));
            DateSerializer ds = new DateSerializer(dateInMillis);
            int year = ds.getYear();
            int month = ds.getMonth() + 1;
            int day = ds.getDay();
            int hours = ds.getHours();
            int minutes = ds.getMinutes();
            String dt = Preferences.getFormattedDate(context, year, month, day) + " "
                    + Preferences.getFormattedTime(context, hours, minutes);
            outputStreamWriter.append("<tr><td>" + dt +  "</td><td>" + cursor.getString(cursor.getColumnIndex(Note.NOTE))  + "</td></tr>");
            cursor.moveToNext();
        }
        if(count > 0)
            outputStreamWriter.append("</table><br/></br/>");

        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * From Android 11 no storage permission is asked for here, because writing goes through a Uri
     * from the activity, so export runs at once. On older versions the request goes to Home's own
     * permission check.
     */
    void CheckPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            export();
            return;
        }
        Home home = (Home) getActivity();
        home.CheckPermissions();
    }
    /**
     * Writes the same report as the direct file path into a Uri supplied by the activity. The
     * empty-selection check already ran in export before the hand-off, so it is not repeated here.
     */
    void exportToUri(Uri uri){

        try {
            ParcelFileDescriptor pfd = context.getContentResolver().
                    openFileDescriptor(uri, "w");
            // A null descriptor means nothing is written and no toast is shown. An IOException is
            // only printed to the log, so the user sees no message when it fails.
            if (pfd != null){
                FileOutputStream fileOutputStream =
                        new FileOutputStream(pfd.getFileDescriptor());
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                writeToFile(outputStreamWriter);
                // Closes in order: writer, stream, then descriptor. The writer's buffered output
                // is flushed before the underlying file descriptor is released.
                outputStreamWriter.close();
                fileOutputStream.close();
                pfd.close();
                Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


    }


}
