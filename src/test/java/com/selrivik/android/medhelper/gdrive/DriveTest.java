/*
 * Drives Google Drive backup and restore from Preferences against a local DriveServer, whose
 * address goes in the medhelper.drive.url property. setUp registers a com.google account, mounts
 * external storage and resets GDrive's static flag. tearDown clears the property and stops the
 * server. run clicks an item, starts GDrive from the intent Preferences fired, answers the account
 * chooser while no account is stored, waits for GDrive to finish, and then follows at most one
 * activity it started. patientsInBackup reads the stored file back with SQLite.
 */
package com.selrivik.android.medhelper.gdrive;

import static com.selrivik.android.medhelper.Rows.count;
import static com.selrivik.android.medhelper.Rows.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;

import com.selrivik.android.medhelper.Preferences;
import com.selrivik.android.medhelper.R;
import com.selrivik.android.medhelper.db.Patient;

import localdrive.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {

	static final String ACCOUNT = "ann@example.com";
	final Context context = RuntimeEnvironment.getApplication();
	DriveServer drive;

	@Before
	public void setUp() throws Exception {
		drive = new DriveServer(0);
		System.setProperty("medhelper.drive.url", drive.rootUrl());
		shadowOf(AccountManager.get(context)).addAccount(new Account(ACCOUNT, "com.google"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This flag is static and lasts across tests in one process, so each test starts from
		// false.
		GDrive.isfileexistondrive = false;
	}

	@After
	public void tearDown() {
		System.clearProperty("medhelper.drive.url");
		drive.stop();
	}

	static <T extends Activity> T waitUntilFinished(T activity) throws InterruptedException {
		// The loop runs at most 300 times with 50 ms sleeps, about 15 seconds. Idling the main
		// looper each time lets posted callbacks from background work run and finish the activity.
		for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(activity.getClass().getSimpleName() + " did not finish", activity.isFinishing());
		return activity;
	}

	/**
	 * Clicks a Google Drive item of Preferences, picks the account the first time, and runs the
	 * screens it leads to; returns the last.
	 */
	Activity run(int key) throws Exception {
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference item = preferences.findPreference(context.getString(key));
		item.getOnPreferenceClickListener().onPreferenceClick(item);
		Activity screen = Robolectric.buildActivity(GDrive.class, shadowOf(preferences).getNextStartedActivity())
				.setup().get();
		// The chooser appears only while no account name is stored. Once one run stores the name,
		// later runs skip this step.
		if (Preferences.getGDriveAccountName(context).isEmpty()) {
			Intent chooser = shadowOf(screen).getNextStartedActivity();
			// Only the components are compared, because the intents differ in their extras.
			assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null,
					null, null).getComponent(), chooser.getComponent());
			shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
					new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		}
		waitUntilFinished(screen);
		// Only one follow-up screen is followed. If GDrive starts none, GDrive itself is returned.
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next != null) {
			screen = waitUntilFinished(Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get());
		}
		return screen;
	}

	List<String> patientsInBackup() throws Exception {
		// The server keys files by the account's token, a folder name and a file name. Exactly one
		// copy must exist, so a second backup must replace the first rather than add a file.
		List<byte[]> backups = drive.contents("token-" + ACCOUNT, "MedicineTracker", "MedicineTracker.db");
		assertEquals(1, backups.size());
		File file = File.createTempFile("drive", ".db");
		Files.write(file.toPath(), backups.get(0));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The names are sorted, which is why the expected lists are alphabetical. "Me" is the
		// database's own patient row.
		Cursor cursor = db.query("patient", new String[] { Patient.NAME }, null, null, null, null, Patient.NAME);
		List<String> names = new java.util.ArrayList<>();
		while (cursor.moveToNext()) {
			names.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return names;
	}

	@Test
	public void backupUploadsTheDatabaseAndASecondBackupReplacesIt() throws Exception {
		Preferences.setIsUpgraded(context, true);
		insert(Patient.CONTENT_URI, Patient.NAME, "Ann");
		assertTrue(run(R.string.preference_backup_google) instanceof UploadonGoogleDrive);
		assertEquals(context.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());
		// The upload holds the database's own row "Me" alongside "Ann".
		assertEquals(List.of("Ann", "Me"), patientsInBackup());

		insert(Patient.CONTENT_URI, Patient.NAME, "Bob");
		run(R.string.preference_backup_google);
		// A second backup with Bob added still leaves one file, now holding three names.
		assertEquals(List.of("Ann", "Bob", "Me"), patientsInBackup());
	}

	@Test
	public void restoreBringsTheBackedUpRowsBack() throws Exception {
		Preferences.setIsUpgraded(context, true);
		insert(Patient.CONTENT_URI, Patient.NAME, "Ann");
		run(R.string.preference_backup_google);
		insert(Patient.CONTENT_URI, Patient.NAME, "Added later");

		assertTrue(run(R.string.preference_restore_google) instanceof DownloadFromDrive);
		// The restore drops "Added later", leaving "Ann" and the database's own row.
		assertEquals(2, count(Patient.CONTENT_URI, null));
		assertEquals(0, count(Patient.CONTENT_URI, Patient.NAME + " = 'Added later'"));
		assertEquals(1, count(Patient.CONTENT_URI, Patient.NAME + " = 'Ann'"));
	}

	@Test
	public void restoreWithNoBackupSaysSo() throws Exception {
		Preferences.setIsUpgraded(context, true);
		// as an earlier run in this process that found a backup leaves it
		GDrive.isfileexistondrive = true;
		assertTrue(run(R.string.preference_restore_google) instanceof GDrive);
		assertEquals(context.getString(R.string.no_restore_file), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notUpgradedBothItemsShowTheUpgradeDialog() {
		// Nothing here sets the upgrade flag, so both Drive items must show the upgrade dialog and
		// start no activity.
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		for (int key : new int[] { R.string.preference_backup_google, R.string.preference_restore_google }) {
			// Clearing the shadow's record makes the latest dialog the one from this click.
			ShadowAlertDialog.reset();
			Preference item = preferences.findPreference(context.getString(key));
			item.getOnPreferenceClickListener().onPreferenceClick(item);
			assertEquals("This feature is part of the full version.",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertNull(shadowOf(preferences).getNextStartedActivity());
		}
	}
}
