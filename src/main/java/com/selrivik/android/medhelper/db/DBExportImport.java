package com.selrivik.android.medhelper.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.Toast;

import com.selrivik.android.medhelper.R;
import com.selrivik.android.medhelper.gdrive.DownloadFromDrive;
import com.selrivik.android.medhelper.gdrive.GDrive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Copies the database file to and from its backups: a file on external storage (below Android
 * 11) and a copy in the app's own files, which Google Drive uploads and downloads.
 */
public class DBExportImport {

	/**
	 * The live database file. DBProvider.onCreate sets it, as the provider is created when the
	 * app starts.
	 */
	public static File DATA_DIRECTORY_DATABASE;

	/** The tables a valid backup holds. */
	private static final String[] TABLES = { "prescription", "pres_details", "pres_reminder",
			"patient", "doctor", "pharmacy", "appointment", "medlog", "vital", "notes" };

	/** The backup file on external storage, in the folder Export writes to. */
	static File getSdCardDBFile(Context context) {
		return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name)
				+ File.separator + GDrive.FileName);
	}

	/** The copy in the app's own files that Google Drive uploads and downloads. */
	public static File getAppDataDirectoryDBFile(Context context) {
		return new File(context.getFilesDir(), GDrive.FileName);
	}

	public static boolean SdIsPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/** Copies the live database to the backup file on external storage. */
	public static void exportDb(Context context, boolean showToast) {
		if (!SdIsPresent()) {
			Toast.makeText(context, R.string.no_sd_card, Toast.LENGTH_LONG).show();
			return;
		}
		File backup = getSdCardDBFile(context);
		backup.getParentFile().mkdirs();
		copy(DATA_DIRECTORY_DATABASE, backup, context, showToast);
	}

	/** Restores from the backup file on external storage, through the app data copy. */
	public static void restoreDb(Context context, boolean showToast) {
		File backup = getSdCardDBFile(context);
		if (!SdIsPresent()) {
			Toast.makeText(context, R.string.no_sd_card, Toast.LENGTH_LONG).show();
		} else if (!backup.exists()) {
			Toast.makeText(context, R.string.no_restore_file, Toast.LENGTH_LONG).show();
		} else if (copy(backup, getAppDataDirectoryDBFile(context), context, false)) {
			restore(getAppDataDirectoryDBFile(context), context, showToast);
		}
	}

	public static void exportDbToAppDataDirectory(Context context, boolean showToast) {
		copy(DATA_DIRECTORY_DATABASE, getAppDataDirectoryDBFile(context), context, showToast);
	}

	public static void restoreDBFromAppDataDirectory(File file, Context context) {
		restore(file, context, true);
	}

	/**
	 * Replaces the live database with the file when it is a valid backup. The provider's
	 * connection is closed first, so the next query reads the restored rows.
	 */
	private static void restore(File file, Context context, boolean showToast) {
		if (!checkDbIsValid(file, context)) {
			Toast.makeText(context, "Invalid backup", Toast.LENGTH_LONG).show();
			return;
		}
		DBProvider.resetDB(context);
		if (copy(file, DATA_DIRECTORY_DATABASE, context, false) && showToast) {
			Toast.makeText(context, "Data restored", Toast.LENGTH_LONG).show();
		}
		if (context instanceof DownloadFromDrive) {
			((DownloadFromDrive) context).updateWidgetAndFinish();
		}
	}

	/** Whether the file is an SQLite database holding this app's tables. */
	public static boolean checkDbIsValid(File file, Context context) {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table'"
					+ " AND name IN (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", TABLES);
			cursor.moveToFirst();
			boolean valid = cursor.getInt(0) == TABLES.length;
			cursor.close();
			return valid;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/** Copies src over dst; tells the user of a failure, and of a finished backup when asked. */
	private static boolean copy(File src, File dst, Context context, boolean showToast) {
		try (FileChannel in = new FileInputStream(src).getChannel();
				FileChannel out = new FileOutputStream(dst).getChannel()) {
			in.transferTo(0, in.size(), out);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, R.string.backup_error, Toast.LENGTH_LONG).show();
			return false;
		}
		if (showToast) {
			Toast.makeText(context, R.string.backup_success, Toast.LENGTH_SHORT).show();
		}
		return true;
	}
}
