/*
 * Stores the app's medicine-tracking records in one SQLite file and serves them through the
 * ContentProvider interface, picking the table by comparing the request uri with each contract
 * class's CONTENT_URI. Requests come in through query, insert, update and delete, and each gets
 * its database from the one shared DatabaseHelper, which creates ten tables from the statements
 * array and adds one default patient. Delete and update keep related tables in step: deleting a
 * prescription, patient, doctor or pharmacy removes or zeroes rows that refer to it, and renaming
 * a prescription or patient rewrites the names copied into other tables. Changes are announced
 * through the content resolver, so cursors returned by query, which watch their table uri, can
 * requery. resetDB closes the shared helper from outside, so the next request reopens the file.
 */
package com.selrivik.android.medhelper.db;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class DBProvider extends ContentProvider {

	private static final String TAG = "MedicineTracker";

	private static final String DATABASE_NAME = "medtracker.db";

	/**
	 * Raising this number makes onUpgrade run on existing installs, and that drops every table and
	 * recreates it, so stored records do not survive an upgrade.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * resetDB finds this provider through this authority, so it has to be the authority the
	 * provider is registered under.
	 */
	public static final String AUTHORITY = "com.selrivik.android.medhelper";

	private static final String PRESCRIPTION = "prescription";

	private static final String PRESCRIPTION_DETAILS = "pres_details";

	private static final String PRESCRIPTION_REMINDER = "pres_reminder";

	private static final String PATIENT = "patient";

	private static final String DOCTOR = "doctor";

	private static final String PHARMACY = "pharmacy";
	
	private static final String APPOINTMENTS = "appointment";
	
	private static final String MEDLOG = "medlog";
	
	private static final String VITAL = "vital";

	private static final String NOTES = "notes";

	/**
	 * Each _id column is INTEGER PRIMARY KEY, so it aliases SQLite's rowid and the value insert
	 * returns is the new _id. LONG is not a SQLite type name; by SQLite's affinity rules such
	 * columns get NUMERIC affinity, so whole numbers stored there read back as integers.
	 */
	static String DATABASE_CREATE1 = "create table "
			+ PRESCRIPTION
			+ "( "
			+ "_id"
			+ " INTEGER PRIMARY KEY  "
			+ ", "
			+ Prescription.PRESCRIPTION_NAME
			+ " TEXT  "
			+ ", "
			+ Prescription.PATIENT_ID
			+ " TEXT  "
			+ ", "
			+ Prescription.PATIENT_NAME
			+ " TEXT  "
			+ ", "
			+ Prescription.START_DATE
			+ " LONG  "
			+ ", "
			+ Prescription.END_DATE
			+ " LONG  "
			+ ", "
			+ Prescription.SCHEDULE_PATTERN
			+ " INTEGER  "
			+ ", "
			+ Prescription.MEDICINE_TYPE
			+ " TEXT  "
			+ ", "
			+ Prescription.INTERVAL
			+ " INTEGER  "
			+ ", "
			+ Prescription.EXTRA_ONE
			+ " TEXT  "
			+ ", "
			+ Prescription.EXTRA_TWO
			+ " TEXT  "
			+ ", "
			+ Prescription.EXTRA_THREE
			+ " TEXT  "
			+ ", "
			+ Prescription.EXTRA_FOUR
			+ " TEXT  "
			+ ", "
			+ Prescription.CREATED_DATE + " LONG  " + "); ";

	/**
	 * PRESCRIPTION_ID is TEXT here while a prescription's _id is an integer; delete compares it
	 * with a quoted id such as '5', which matches the text value 5 stored in this column.
	 */
	static String DATABASE_CREATE2 = "create table " + PRESCRIPTION_DETAILS
			+ "( " + "_id" + " INTEGER PRIMARY KEY  " + ", "
			+ PrescriptionDetails.PRESCRIPTION_ID + " TEXT  " + ", "
			+ PrescriptionDetails.MEDICATION_ALIAS + " TEXT  " + ", "
			+ PrescriptionDetails.PRESCRIPTION_NUMBER + " TEXT  " + ", "
			+ PrescriptionDetails.PRESCRIPTION_DATE + " LONG  " + ", "
			+ PrescriptionDetails.INSTRUCTIONS + " TEXT  " + ", "
			+ PrescriptionDetails.REASON + " TEXT  " + ", "
			+ PrescriptionDetails.DESCRIPTION + " TEXT  " + ", "
			+ PrescriptionDetails.SIDE_EFFECTS + " TEXT  " + ", "
			+ PrescriptionDetails.REACTIONS + " TEXT  " + ", "
			+ PrescriptionDetails.TAKE_WITH + " TEXT  " + ", "
			+ PrescriptionDetails.DOCTOR_ID + " LONG  " + ", "
			+ PrescriptionDetails.PHARMACY_ID + " LONG  " + ", "
			+ PrescriptionDetails.QUANTITY + " INTEGER  " + ", "
			+ PrescriptionDetails.AMOUNT + " TEXT  " + ", "
			+ PrescriptionDetails.EXTRA_ONE + " TEXT  " + ", "
			+ PrescriptionDetails.EXTRA_TWO + " TEXT  " + ", "
			+ PrescriptionDetails.EXTRA_THREE + " TEXT  " + ", "
			+ PrescriptionDetails.EXTRA_FOUR + " TEXT  " + "); ";

	/**
	 * Reminder rows are tied to a prescription through a TEXT PRESCRIPTION_ID and are removed when
	 * that prescription or its patient is deleted.
	 */
	static String DATABASE_CREATE3 = "create table " + PRESCRIPTION_REMINDER
			+ "( " + "_id" + " INTEGER PRIMARY KEY  " + ", "
			+ PrescriptionReminder.PRESCRIPTION_ID + " TEXT  " + ", "
			+ PrescriptionReminder.REMINDER_HOURS + " LONG  " + ", "
			+ PrescriptionReminder.REMINDER_MINUTES + " LONG  " + ", "
			+ PrescriptionReminder.DAY + " INTEGER  " + ", "
			+ PrescriptionReminder.DOSAGE + " INTEGER  " + ", "
			+ PrescriptionReminder.NEXT_REMINDER + " LONG  " + ", "
			+ PrescriptionReminder.IS_ALARM_ON + " INTEGER  " + ", "
			+ PrescriptionReminder.EXTRA_ONE + " TEXT  " + ", "
			+ PrescriptionReminder.EXTRA_TWO + " TEXT  " + ", "
			+ PrescriptionReminder.EXTRA_THREE + " TEXT  " + ", "
			+ PrescriptionReminder.EXTRA_FOUR + " TEXT  " + "); ";

	/**
	 * DatabaseHelper.onCreate inserts one row named Me into this table as soon as it is created.
	 */
	static String DATABASE_CREATE4 = "create table " + PATIENT + "( "
			+ "_id" + " INTEGER PRIMARY KEY  " + ", " + Patient.NAME
			+ " TEXT  " + ", " + Patient.AGE + " INTEGER  " + ", "
			+ Patient.NOTE + " TEXT  " + ", " + Patient.EXTRA_ONE + " TEXT  "
			+ ", " + Patient.EXTRA_TWO + " TEXT  " + ", "
			+ Patient.EXTRA_THREE + " TEXT  " + ", " + Patient.EXTRA_FOUR
			+ " TEXT  " + "); ";

	static String DATABASE_CREATE5 = "create table " + DOCTOR + "( "
			+ "_id" + " INTEGER PRIMARY KEY  " + ", " + Doctor.NAME
			+ " TEXT  " + ", " + Doctor.SPECIALITY + " TEXT  " + ", "
			+ Doctor.PHONE + " TEXT  " + ", " + Doctor.FAX + " TEXT  " + ", "
			+ Doctor.EMAIL + " TEXT  " + ", " + Doctor.WEBSITE + " TEXT  " + ", "
			+ Doctor.ADDRESS + " TEXT  " + ", " + Doctor.NOTE + " TEXT  " + ", "
			+ Doctor.TIMING + " TEXT  " + ", " + Doctor.EXTRA_ONE + " TEXT  "
			+ ", " + Doctor.EXTRA_TWO + " TEXT  " + ", " + Doctor.EXTRA_THREE
			+ " TEXT  " + ", " + Doctor.CREATED_DATE + " LONG  " + "); ";

	static String DATABASE_CREATE6 = "create table " + PHARMACY + "( "
			+ "_id" + " INTEGER PRIMARY KEY  " + ", " + Pharmacy.NAME
			+ " TEXT  " + ", " + Pharmacy.PHONE + " TEXT  " + ", "
			+ Pharmacy.FAX + " TEXT  " + ", " + Pharmacy.EMAIL + " TEXT  " + ", "
			+ Pharmacy.WEBSITE + " TEXT  " + ", " + Pharmacy.ADDRESS + " TEXT  "
			+ ", " + Pharmacy.NOTE + " TEXT  " + ", " + Pharmacy.EXTRA_ONE
			+ " TEXT  " + ", " + Pharmacy.EXTRA_TWO + " TEXT  " + ", "
			+ Pharmacy.EXTRA_THREE + " TEXT  " + ", " + Pharmacy.CREATED_DATE
			+ " LONG  " + "); ";

	static String DATABASE_CREATE7 = "create table " + APPOINTMENTS + "( "
			+ "_id" + " INTEGER PRIMARY KEY  " + ", "
			+ Appointments.TITLE + " TEXT  " + ", "
			+ Appointments.PATIENT_ID + " LONG  " + ", "
			+ Appointments.DOCTOR_ID + " LONG  " + ", "
			+ Appointments.DATE_AND_TIME + " LONG  " + ", "
			+ Appointments.NOTIFY_BEFORE + " INTEGER  " + ", "
			+ Appointments.NOTE + " TEXT  " + ", " + Appointments.REMINDER
			+ " LONG  " + ", " + Appointments.EXTRA_ONE + " TEXT  " + ", "
			+ Appointments.EXTRA_TWO + " TEXT  " + ", "
			+ Appointments.EXTRA_THREE + " TEXT  " + ", "
			+ Appointments.CREATED_DATE + " LONG  " + "); ";

	/**
	 * Log rows keep copies of the patient and prescription names beside their ids. update rewrites
	 * those copies on a rename, and deleting a prescription sets PRESCRIPTION_ID to 0 here instead
	 * of removing the rows.
	 */
	static String DATABASE_CREATE8 = "create table " + MEDLOG + "( "
			+ "_id" + " INTEGER PRIMARY KEY  " + ", "
			+ MedLog.PATIENT_ID + " LONG  " + ", "
			+ MedLog.PATIENT_NAME + " TEXT  " + ", "
			+ MedLog.PRESCRIPTION_ID + " LONG  " + ", "
			+ MedLog.PRESCRIPTION_NAME + " TEXT  " + ", "
			+ MedLog.PRESCRIPTION_REMINDER_ID + " LONG  " + ", "
			+ MedLog.STATUS + " INTEGER  " + ", "
			+ MedLog.TAKEN_DOSAGE + " INTEGER  " + ", "
			+ MedLog.TAKEN_DATE + " LONG  " + ", "
			+ MedLog.SCHEDULED_DATE + " LONG  " + ", "
			+ MedLog.MEDICINE_TYPE + " TEXT  " + ", "
			+ MedLog.HOW_DO_YOU_FEEL + " INTEGER  " + ", "
			+ MedLog.NOTE + " TEXT  " + ", "
			+ MedLog.EXTRA_ONE + " TEXT  " + ", " 
			+ MedLog.EXTRA_TWO + " TEXT  " + ", "
			+ MedLog.EXTRA_THREE + " TEXT  " + ", "
			+ MedLog.CREATED_DATE + " LONG  " + "); ";

	static String DATABASE_CREATE9 = "create table " + VITAL + "( "
			+ "_id" + " INTEGER PRIMARY KEY  " + ", " 
			+ Vital.DATE + " LONG  " + ", " 
			+ Vital.PATIENT_ID + " LONG  " + ", "
			+ Vital.PATIENT_NAME + " TEXT  " + ", " 
			+ Vital.PART_OF_DAY + " INTEGER  " + ", " 
			+ Vital.EXERCISE + " INTEGER  " + ", "
			+ Vital.PULSE + " TEXT  " + ", " 
			+ Vital.TEMP + " TEXT  " + ", "
			+ Vital.WEIGHT + " TEXT  " + ", " 
			+ Vital.GLUCOSE + " TEXT  " + ", " 
			+ Vital.HBA1C + " TEXT  " + ", "
			+ Vital.PAIN + " INTEGER  " + ", " 
			+ Vital.BP_NUMERATOR + " TEXT  " + ", " 
			+ Vital.BP_DENOMINATOR + " TEXT  " + ", " 
			+ Vital.OXYGEN + " TEXT  " + ", " 
			+ Vital.NOTE + " TEXT  " + ", " 
			+ Vital.SUGAR + " TEXT  " + ", " 
			+ Vital.EXTRA_TWO + " TEXT  " + ", "
			+ Vital.EXTRA_THREE + " TEXT  " + ", "
			+ Vital.CREATED_DATE + " LONG  " + "); ";

	static String DATABASE_CREATE10 = "create table " + NOTES + "( " + "_id"
			+ " INTEGER PRIMARY KEY  " + ", " + Note.DATE + " LONG  " + ", "
			+ Note.NOTE + " TEXT  " + ", " + Note.CREATED_DATE + " LONG  "
			+ "); ";
	
	

	/**
	 * onCreate runs these in array order. None of them declares a foreign key, so creation order
	 * does not matter. A new table needs its statement here, a drop in onUpgrade and a branch in
	 * query, insert, update and delete.
	 */
	static String[] statements = new String[] { DATABASE_CREATE1,
			DATABASE_CREATE2, DATABASE_CREATE3, DATABASE_CREATE4,
			DATABASE_CREATE5, DATABASE_CREATE6, DATABASE_CREATE7,
			DATABASE_CREATE8, DATABASE_CREATE9, DATABASE_CREATE10 };

	/**
	 * Set once in onCreate and shared by every request. resetDB closes it from outside, and the
	 * next getWritableDatabase call then opens the file again.
	 */
	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		// The file path comes from the context, so it is available only once the provider exists;
		// it is handed to DBExportImport through a static field.
		DBExportImport.DATA_DIRECTORY_DATABASE = getContext().getDatabasePath(DATABASE_NAME);
		// Returning true reports the provider as loaded. The database file is not opened here but
		// on the first getWritableDatabase call.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Matching is by exact uri equality, so a uri with a row id appended matches no branch and
		// throws. Single rows are selected through selection instead.
		if (uri.equals(Prescription.CONTENT_URI)) {
			qb.setTables(PRESCRIPTION);
		} else if (uri.equals(PrescriptionDetails.CONTENT_URI)) {
			qb.setTables(PRESCRIPTION_DETAILS);
		} else if (uri.equals(PrescriptionReminder.CONTENT_URI)) {
			qb.setTables(PRESCRIPTION_REMINDER);
		} else if (uri.equals(Patient.CONTENT_URI)) {
			qb.setTables(PATIENT);
		} else if (uri.equals(Doctor.CONTENT_URI)) {
			qb.setTables(DOCTOR);
		} else if (uri.equals(Pharmacy.CONTENT_URI)) {
			qb.setTables(PHARMACY);
		} else if (uri.equals(Appointments.CONTENT_URI)) {
			qb.setTables(APPOINTMENTS);
		} else if (uri.equals(MedLog.CONTENT_URI)) {
			qb.setTables(MEDLOG);
		} else if (uri.equals(Vital.CONTENT_URI)) {
			qb.setTables(VITAL);	
		} else if (uri.equals(Note.CONTENT_URI)) {
			qb.setTables(NOTES);
		
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Reads also use the writable handle. On first use, opening it can create the tables or
		// run onUpgrade.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// The cursor watches the requested table uri. delete and update notify that same uri, so
		// open cursors on the table are told to requery.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	/**
	 * Adds GROUP BY and HAVING to the five-argument query, with the same table choice and
	 * notification. It is not a ContentProvider method, so ContentResolver calls never reach it
	 * and callers need a direct DBProvider reference.
	 */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, String groupBy,
			String havingClause) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		if (uri.equals(Prescription.CONTENT_URI)) {
			qb.setTables(PRESCRIPTION);
		} else if (uri.equals(PrescriptionDetails.CONTENT_URI)) {
			qb.setTables(PRESCRIPTION_DETAILS);
		} else if (uri.equals(PrescriptionReminder.CONTENT_URI)) {
			qb.setTables(PRESCRIPTION_REMINDER);
		} else if (uri.equals(Patient.CONTENT_URI)) {
			qb.setTables(PATIENT);
		} else if (uri.equals(Doctor.CONTENT_URI)) {
			qb.setTables(DOCTOR);
		} else if (uri.equals(Pharmacy.CONTENT_URI)) {
			qb.setTables(PHARMACY);
		} else if (uri.equals(Appointments.CONTENT_URI)) {
			qb.setTables(APPOINTMENTS);
		} else if (uri.equals(MedLog.CONTENT_URI)) {
			qb.setTables(MEDLOG);
		} else if (uri.equals(Vital.CONTENT_URI)) {
			qb.setTables(VITAL);	
		} else if (uri.equals(Note.CONTENT_URI)) {
			qb.setTables(NOTES);
		
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs,
				groupBy, havingClause, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Delete a record from the database.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		// Starting value only: each branch below sets its own table, and an unknown uri throws
		// before this value is used.
		String table = PRESCRIPTION;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Uri contentUri = uri;
		String rowId = "";
		// The row id, when present, is the second path segment. Without it get(1) throws, and the
		// catch leaves rowId empty so the where clause picks the rows.
		try {

			// For a uri whose path is patient/5, the segments are patient and 5, so rowId is 5,
			// and removing "/5" leaves the table uri that the branches below compare against.
			rowId = uri.getPathSegments().get(1);
			contentUri = Uri.parse(contentUri.toString().replace(
					"/" + rowId, ""));
		} catch (Exception e) {
			// no row id in the uri: work on the whole table
		}
		// quoted row id, so the uri cannot alter the statements below
		String id = rowId.length() > 0 ? DatabaseUtils.sqlEscapeString(rowId) : rowId;

		// Without a row id, the tables below that clear or delete other rows delete each row the
		// where clause matches by its own id, so each gets the statements for one row.
		if (rowId.length() == 0 && (contentUri.equals(Prescription.CONTENT_URI)
				|| contentUri.equals(Patient.CONTENT_URI) || contentUri.equals(Doctor.CONTENT_URI)
				|| contentUri.equals(Pharmacy.CONTENT_URI))) {
			// The caller's where and whereArgs are used only by this query, to pick the _ids. Each
			// per-row call then takes the row-id path below, with its own cleanup statements and
			// its own notifyChange.
			Cursor rows = query(contentUri, new String[] { "_id" }, where, whereArgs, null);
			int deleted = 0;
			while (rows.moveToNext()) {
				deleted += delete(ContentUris.withAppendedId(contentUri, rows.getLong(0)), null, null);
			}
			rows.close();
			// Sum of the rows removed from the main table. Rows removed or zeroed in related
			// tables by the cleanup statements are not counted.
			return deleted;
		}

		// A prescription's details and reminders are deleted with it. Its log entries are kept but
		// get PRESCRIPTION_ID 0, so the history remains without pointing to a missing row.
		if (contentUri.equals(Prescription.CONTENT_URI)) {
			contentUri = Prescription.CONTENT_URI;
			table = PRESCRIPTION;
			db.execSQL("DELETE FROM " + PRESCRIPTION_DETAILS
					+ "  where " + PrescriptionDetails.PRESCRIPTION_ID + " = "
					+ id);
			db.execSQL("DELETE FROM " + PRESCRIPTION_REMINDER
					+ "  where " + PrescriptionReminder.PRESCRIPTION_ID
					+ " = " + id);
			db.execSQL("UPDATE " + MEDLOG + "  SET  " + MedLog.PRESCRIPTION_ID
					+ " = 0 " + "  where " + MedLog.PRESCRIPTION_ID
					+ " = " + id);
		} else if (contentUri.equals(PrescriptionDetails.CONTENT_URI)) {
			contentUri = PrescriptionDetails.CONTENT_URI;
			table = PRESCRIPTION_DETAILS;
		} else if (contentUri.equals(PrescriptionReminder.CONTENT_URI)) {
			contentUri = PrescriptionReminder.CONTENT_URI;
			table = PRESCRIPTION_REMINDER;
		} else if (contentUri.equals(Patient.CONTENT_URI)) {
			contentUri = Patient.CONTENT_URI;
			// Order matters here. Details and reminders are found through a subquery on the
			// patient's prescriptions, so they must be deleted before those prescriptions are;
			// otherwise the subquery would find nothing and leave them behind.
			db.execSQL("DELETE FROM " + PRESCRIPTION_DETAILS
					+ "  where " + PrescriptionDetails.PRESCRIPTION_ID
					+ " IN ( SELECT " + "_id" + " FROM  "
					+ PRESCRIPTION + " WHERE " + Prescription.PATIENT_ID + " = "
					+ id + " ) ");
			db.execSQL("DELETE FROM " + PRESCRIPTION_REMINDER
					+ "  where " + PrescriptionReminder.PRESCRIPTION_ID
					+ " IN ( SELECT " + "_id" + " FROM  "
					+ PRESCRIPTION + " WHERE " + Prescription.PATIENT_ID + " = "
					+ id + " ) ");
			db.execSQL("DELETE FROM " + PRESCRIPTION
					+ "  where " + Prescription.PATIENT_ID + " = "
					+ id);
			// Unlike a prescription delete, a patient delete also removes the patient's
			// appointments, log entries and vitals instead of keeping them.
			db.execSQL("DELETE FROM " + APPOINTMENTS
					+ "  where " + Appointments.PATIENT_ID + " = "
					+ id);
			db.execSQL("DELETE FROM " + MEDLOG
					+ "  where " + MedLog.PATIENT_ID + " = "
					+ id);
			db.execSQL("DELETE FROM " + VITAL
					+ "  where " + Vital.PATIENT_ID + " = "
					+ id);
			table = PATIENT;
		} else if (contentUri.equals(Doctor.CONTENT_URI)) {
			contentUri = Doctor.CONTENT_URI;
			// A doctor's appointments are deleted, but prescription details only have DOCTOR_ID
			// set to 0, so the prescriptions stay.
			db.execSQL("DELETE FROM " + APPOINTMENTS
					+ "  where " + Appointments.DOCTOR_ID + " = "
					+ id);
			db.execSQL("UPDATE " + PRESCRIPTION_DETAILS + "  SET  "
					+PrescriptionDetails.DOCTOR_ID  + " = 0 " +  "  where "
					+ PrescriptionDetails.DOCTOR_ID
				 	+ " = " + id);
			table = DOCTOR;
		} else if (contentUri.equals(Pharmacy.CONTENT_URI)) {
			contentUri = Pharmacy.CONTENT_URI;
			// Deleting a pharmacy only sets PHARMACY_ID to 0 on prescription details; no other
			// rows are removed.
			db.execSQL("UPDATE " + PRESCRIPTION_DETAILS + "  SET  "
					+ PrescriptionDetails.PHARMACY_ID + " = 0 " + "  where "
					+ PrescriptionDetails.PHARMACY_ID + " = " + id);
			table = PHARMACY;
		} else if (contentUri.equals(Appointments.CONTENT_URI)) {
			contentUri = Appointments.CONTENT_URI;
			table = APPOINTMENTS;
		} else if (contentUri.equals(MedLog.CONTENT_URI)) {
			contentUri = MedLog.CONTENT_URI;
			table = MEDLOG;
		} else if (contentUri.equals(Vital.CONTENT_URI)) {
			contentUri = Vital.CONTENT_URI;
			table = VITAL;	
		} else if (contentUri.equals(Note.CONTENT_URI)) {
			contentUri = Note.CONTENT_URI;
			table = NOTES;
		} else {
			throw new IllegalArgumentException("Unknown URI " + contentUri);
		}

		// With a row id, the delete is limited to that _id, for example _id='5' AND (caller's
		// where). Without one, which happens here only for tables with no cleanup, the caller's
		// where alone applies, and an empty where makes SQLiteDatabase.delete remove every row in
		// the table.
		int i = rowId != "" ? db.delete(table, "_id=" + id
				+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
				whereArgs) : db.delete(table,
				!TextUtils.isEmpty(where) ? "  (" + where + ")" : "", whereArgs);
		// The table uri is notified, not the row uri, which matches the uri that query's cursors
		// watch.
		getContext().getContentResolver().notifyChange(contentUri, null);
		return i;
	}

	/**
	 * Insert a record into the database.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues initialValues;
		// Works on a copy so the caller's values are not changed. A null argument becomes an empty
		// set, which then fails the required-key check for every table except VITAL.
		if (values != null)
			initialValues = new ContentValues(values);
		else
			initialValues = new ContentValues();

		Uri contentUri = uri;
		String table = PRESCRIPTION;
		if (contentUri.equals(Prescription.CONTENT_URI)) {
			contentUri = Prescription.CONTENT_URI;
			// Each table except VITAL requires one key. Only its presence is checked; its value
			// can still be null or empty.
			if (!initialValues.containsKey(Prescription.PATIENT_ID)) {
				throw new IllegalArgumentException("Patient name is missing ");
			}
			table = PRESCRIPTION;
		} else if (contentUri.equals(PrescriptionDetails.CONTENT_URI)) {
			contentUri = PrescriptionDetails.CONTENT_URI;
			if (!initialValues
					.containsKey(PrescriptionDetails.PRESCRIPTION_ID)) {
				throw new IllegalArgumentException("Prescription Id is missing ");
			}
			table = PRESCRIPTION_DETAILS;
		} else if (contentUri.equals(PrescriptionReminder.CONTENT_URI)) {
			contentUri = PrescriptionReminder.CONTENT_URI;
			if (!initialValues
					.containsKey(PrescriptionReminder.PRESCRIPTION_ID)) {
				throw new IllegalArgumentException("Prescription Id is missing ");
			}
			table = PRESCRIPTION_REMINDER;
		} else if (contentUri.equals(Patient.CONTENT_URI)) {
			contentUri = Patient.CONTENT_URI;
			if (!initialValues.containsKey(Patient.NAME)) {
				throw new IllegalArgumentException("Patient Name is missing ");
			}
			table = PATIENT;
		} else if (contentUri.equals(Doctor.CONTENT_URI)) {
			contentUri = Doctor.CONTENT_URI;
			if (!initialValues.containsKey(Doctor.NAME)) {
				throw new IllegalArgumentException("Doctor Name is missing ");
			}
			table = DOCTOR;
		} else if (contentUri.equals(Pharmacy.CONTENT_URI)) {
			contentUri = Pharmacy.CONTENT_URI;
			if (!initialValues.containsKey(Pharmacy.NAME)) {
				throw new IllegalArgumentException("Pharmacy Name is missing ");
			}
			table = PHARMACY;
		} else if (contentUri.equals(Appointments.CONTENT_URI)) {
			contentUri = Appointments.CONTENT_URI;
			if (!initialValues.containsKey(Appointments.TITLE)) {
				throw new IllegalArgumentException("Appointments Title is missing ");
			}
			table = APPOINTMENTS;
		} else if (contentUri.equals(MedLog.CONTENT_URI)) {
			contentUri = MedLog.CONTENT_URI;
			if (!initialValues.containsKey(MedLog.PATIENT_ID)) {
				throw new IllegalArgumentException("Patient Id is missing ");
			}
			table = MEDLOG;
		} else if (contentUri.equals(Vital.CONTENT_URI)) {
			contentUri = Vital.CONTENT_URI;
			table = VITAL;	
		} else if (contentUri.equals(Note.CONTENT_URI)) {
			contentUri = Note.CONTENT_URI;
			if (!initialValues.containsKey(Note.NOTE)) {
				throw new IllegalArgumentException("Note is missing ");
			}
			table = NOTES;
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Returns the new row's _id, since _id is INTEGER PRIMARY KEY. SQLiteDatabase.insert
		// returns -1 when the row cannot be written, and that leads to the SQLException below.
		long rowId = mOpenHelper.getWritableDatabase().insert(table, null,
				initialValues);
		if (rowId > 0) {
			// The result is the table uri with the id appended, for example id 7 gives the table
			// uri plus /7. That is the form update needs and delete accepts.
			Uri rowUri = ContentUris.withAppendedId(contentUri, rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into " + uri);

	}

	/**
	 * Update a record in the database.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// A row id is required: with no second path segment, get(1) throws, so this method cannot
		// update a whole table.
		String rowId = uri.getPathSegments().get(1);
		Uri contentURI = Uri.parse(uri.toString().replace("/" + rowId, ""));
		// quoted row id, so the uri cannot alter the statements below
		String id = DatabaseUtils.sqlEscapeString(rowId);

		String table = PRESCRIPTION_DETAILS;
		Uri tableUri = uri;

		if (contentURI.equals(Prescription.CONTENT_URI)) {
			table = PRESCRIPTION;
			tableUri = Prescription.CONTENT_URI;
			// Prescription names are copied into MEDLOG, so a rename is written to this
			// prescription's log rows before the prescription row itself is updated.
			if (values.containsKey(Prescription.PRESCRIPTION_NAME)) {
						String name= values.getAsString(Prescription.PRESCRIPTION_NAME);
						// Doubling each quote keeps the SQL literal valid; a'b becomes a''b inside
						// the quotes of the statement built next.
						name = name.replaceAll("'", "''");
						String sql = "UPDATE " + MEDLOG + "  SET  " + MedLog.PRESCRIPTION_NAME
						+ " = '" + name + "'" + "  where "
						+ MedLog.PRESCRIPTION_ID + " = " + id;
						db.execSQL(sql);
			}		
		} else if (contentURI.equals(PrescriptionDetails.CONTENT_URI)) {
			tableUri = PrescriptionDetails.CONTENT_URI;
			table = PRESCRIPTION_DETAILS;
		} else if (contentURI.equals(PrescriptionReminder.CONTENT_URI)) {
			table = PRESCRIPTION_REMINDER;
			tableUri = PrescriptionReminder.CONTENT_URI;
		} else if (contentURI.equals(Patient.CONTENT_URI)) {
			table = PATIENT;
			tableUri = Patient.CONTENT_URI;
			// A patient rename is copied, matched by patient id, to the name columns in MEDLOG and
			// PRESCRIPTION, with the same quote doubling.
			if (values.containsKey(Patient.NAME)) {
						String name= values.getAsString(Patient.NAME);
						name = name.replaceAll("'", "''");
						String sql = "UPDATE " + MEDLOG + "  SET  " + MedLog.PATIENT_NAME
						+ " = '" + name + "'" + "  where "
						+ MedLog.PATIENT_ID + " = " + id;
						db.execSQL(sql);
						sql = "UPDATE " + PRESCRIPTION + "  SET  " + Prescription.PATIENT_NAME
						+ " = '" + name + "'"  + "  where "
						+ Prescription.PATIENT_ID + " = " + id;
						db.execSQL(sql);
			}		
		} else if (contentURI.equals(Doctor.CONTENT_URI)) {
			table = DOCTOR;
			tableUri = Doctor.CONTENT_URI;
		} else if (contentURI.equals(Pharmacy.CONTENT_URI)) {
			table = PHARMACY;
			tableUri = Pharmacy.CONTENT_URI;
		}else if (contentURI.equals(Appointments.CONTENT_URI)) {
			table = APPOINTMENTS;
			tableUri = Appointments.CONTENT_URI;
		}else if (contentURI.equals(MedLog.CONTENT_URI)) {
			table = MEDLOG;
			tableUri = MedLog.CONTENT_URI;
		}else if (contentURI.equals(Vital.CONTENT_URI)) {
			table = VITAL;
			tableUri = Vital.CONTENT_URI;	
		}else if (contentURI.equals(Note.CONTENT_URI)) {
			table = NOTES;
			tableUri = Note.CONTENT_URI;
		}
		else {
			throw new IllegalArgumentException("Unknown URI " + contentURI);
		}

		// Always limited to one _id, for example _id='5', with the caller's where ANDed on. The
		// count covers this table only, not the copied names updated above.
		int i = db.update(table, values, "_id=" + id
				+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
				whereArgs);
		// As in delete, the table uri is notified so query's cursors on that table are told to
		// requery.
		getContext().getContentResolver().notifyChange(tableUri, null);
		return i;
	}

	/**
	 * Database helper class for creating and upgrading the database.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// The file name and version decide whether opening the file runs onCreate, onUpgrade
			// or neither.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/** {@inheritDoc} * */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs when the file has no tables yet, and again at the end of onUpgrade after every
			// table is dropped.
			for (String s : statements) {
				db.execSQL(s);
			}
			
			// Adds a default patient named Me. The table is empty at this point, so SQLite gives
			// it _id 1.
			ContentValues initialValues = new ContentValues();
            initialValues.put(Patient.NAME, "Me");
            db.insert(PATIENT, null, initialValues);
		}

		/** {@inheritDoc} * */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any upgrade drops all ten tables with their data and rebuilds them through onCreate,
			// which adds the Me patient again.
			db.execSQL("DROP TABLE IF EXISTS " + PRESCRIPTION);
            db.execSQL("DROP TABLE IF EXISTS " + PRESCRIPTION_DETAILS);
			db.execSQL("DROP TABLE IF EXISTS " + PRESCRIPTION_REMINDER);
			db.execSQL("DROP TABLE IF EXISTS " + PATIENT);
			db.execSQL("DROP TABLE IF EXISTS " + DOCTOR);
			db.execSQL("DROP TABLE IF EXISTS " + PHARMACY);
			db.execSQL("DROP TABLE IF EXISTS " + APPOINTMENTS);
			db.execSQL("DROP TABLE IF EXISTS " + MEDLOG);
			db.execSQL("DROP TABLE IF EXISTS " + VITAL);		
			db.execSQL("DROP TABLE IF EXISTS " + NOTES);
			onCreate(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			
			// With write-ahead logging off, committed changes go to the database file itself
			// rather than to a separate log file next to it.
			db.disableWriteAheadLogging();
		}
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any uri.
		return null;
	}

	/**
	 * Closes the provider's connection, so the next query opens the database file anew (after a
	 * restore has replaced it).
	 */
	public static void resetDB(Context context) {
		ContentProviderClient client = context.getContentResolver()
				.acquireContentProviderClient(AUTHORITY);
		((DBProvider) client.getLocalContentProvider()).mOpenHelper.close();
		// The client acquired above is released only after the helper has been closed.
		client.release();
	}

	public static String getDBName() {
		// The same file name that onCreate turns into a full path and that the helper opens.
		return DATABASE_NAME;
	}

}
