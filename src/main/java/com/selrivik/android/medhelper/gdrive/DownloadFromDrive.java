/*
 * Restores the app's database from a backup file kept on Google Drive. onCreate picks a Drive
 * account, either the one saved in Preferences or one chosen through the account picker whose
 * result arrives in onActivityResult, then builds the Drive service and starts a DownloadFile
 * task. That task shows the progress dialog built in onCreateDialog and copies the Drive file
 * whose id is stored in Preferences into the local backup database file, off the UI thread. Back
 * on the UI thread it checks that file and hands it to DBExportImport to restore, with the
 * errorMessage field carrying failures between the two steps.
 */
package com.selrivik.android.medhelper.gdrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.selrivik.android.medhelper.Preferences;
import com.selrivik.android.medhelper.R;
import com.selrivik.android.medhelper.WidgetProvider;
import com.selrivik.android.medhelper.db.DBExportImport;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class DownloadFromDrive extends Activity {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;

	private GoogleAccountCredential credential;
	/**
	 * Static, so one Drive client is shared by all instances of this activity; it is rebuilt each
	 * time an account is set and is read by DownloadFile on its background thread.
	 */
	private static Drive service;
	/**
	 * Written by doInBackground and read in onPostExecute; any non-blank value is shown as a
	 * toast, whether or not the download returned a result.
	 */
	String errorMessage = "";
	// Progress Dialog Object
	private ProgressDialog pDialog;
	/**
	 * Dialog id used with showDialog, dismissDialog and onCreateDialog.
	 */
	public static final int progress_bar_type = 0;
	Context context;
	private String accountName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getBaseContext();
		accountName = Preferences.getGDriveAccountName(getBaseContext());
		Log.d(getClass().getName(), "accountName: " + accountName);

		credential = GoogleAccountCredential.usingOAuth2(this,
				Arrays.asList(DriveScopes.DRIVE_FILE,
						DriveScopes.DRIVE_APPDATA));

		// An empty saved name means no account has been chosen yet, so the picker is opened and
		// the download continues from onActivityResult instead of here.
		if (accountName.equals("")) {
			if (new ConnectionDetector(this).isConnectingToInternet()) {
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			} else {
				try {
					// If the alert dialog cannot be shown, the exception falls through to a toast
					// with the same text.
					ShowMessageDialog
							.showAlertDialog("Warning",
									"Please connect with active internet connection.",
									DownloadFromDrive.this);
				} catch (Exception e) {
					Toast.makeText(this,
							"Please connect with active internet connection.",
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if (accountName != null) {
				credential.setSelectedAccountName(accountName);
				// The account is set on the credential before the service is built, because the
				// service authorises its requests through that credential.
				service = getDriveService(credential);

				if (new ConnectionDetector(this).isConnectingToInternet()) {
					DownloadFile downloadFile = new DownloadFile();
					downloadFile.execute(credential.getSelectedAccount());
				} else {
					try {
						ShowMessageDialog
								.showAlertDialog("Warning",
										"Please connect with active internet connection.",
										DownloadFromDrive.this);
					} catch (Exception e) {
						Toast.makeText(this,
								"Please connect with active internet connection.",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}

	}

	class DownloadFile extends AsyncTask<Account, String, String> {

		/**
		 * Before starting background thread Show Progress Bar Dialog *
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		/**
		 * Returns "true" on success and null on any IOException; onPostExecute uses this to choose
		 * between restoring and finishing.
		 */
		protected String doInBackground(Account... accounts) {

			try {
				errorMessage = "";
				Log.d(getClass().getName(), "Started doInbackground");
				getApplicationContext().getSharedPreferences(getPackageName(),
						Context.MODE_PRIVATE);
				String driveFileId = Preferences
						.getGDriveFileId(getBaseContext());
				// Fetches the file's metadata to get its download URL; the request factory from
				// the same service is then used, so the content request also carries the account's
				// authorisation.
				File gfile = service.files().get(driveFileId).execute();
				GenericUrl url = new GenericUrl(gfile.getDownloadUrl());
				HttpRequestFactory requestFactory = service
						.getRequestFactory();
				HttpRequest request = requestFactory.buildGetRequest(url);
				HttpResponse httpResponse = request.execute();
				InputStream iStream = httpResponse.getContent();
				// The downloaded bytes overwrite the same file that onPostExecute later checks and
				// restores from.
				java.io.File saveFile = DBExportImport
						.getAppDataDirectoryDBFile(context);
				FileOutputStream fos = new FileOutputStream(saveFile);

					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					// read returns -1 at the end of the stream, which ends the loop; each write
					// copies only the filled bytes, e.g. 300 for the last chunk of a 1324-byte
					// file.
					while ((bytesRead = iStream.read(buffer)) > 0) {
						fos.write(buffer, 0, bytesRead); // writes to the file
					}
					fos.close();
					iStream.close();

			} catch (IOException e ) {
				e.printStackTrace();
				// Some IOExceptions carry no message, so toString is the fallback that keeps
				// errorMessage non-null for the trim and checks below.
				errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
				errorMessage = errorMessage.trim();
				// A message beginning with 404 means the Drive file was not found, so it is
				// replaced by the localised no-restore-file text.
				if (errorMessage.startsWith("404")) {
					errorMessage = getString(R.string.no_restore_file);
				}
				return null;

			}

			return "true";
		}

		protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
       }


		@Override
		protected void onPostExecute(String result) {
			// Dismissed first so the dialog is gone on every branch, including the early return
			// below.
			dismissDialog(progress_bar_type);
			if (errorMessage.trim().length() > 0) {
				Toast.makeText(getBaseContext(), errorMessage,
						Toast.LENGTH_LONG).show();
			}
			// A null result means the download failed; its error has already been toasted, so the
			// activity just closes.
			if (result == null) {
				finish();

			} else {
				Log.d(getClass().getName(), "Started Sync..");
				if (DBExportImport.SdIsPresent()) {
					java.io.File backupFile = DBExportImport
							.getAppDataDirectoryDBFile(context);

					// Without a file there is nothing to restore; this return leaves the activity
					// open behind the alert.
					if (!backupFile.exists()) {
						Log.i("DownloadFromDrive", "No restore file ");
						try {
							ShowMessageDialog
									.showAlertDialog(
											"Warning",
											getString(R.string.no_restore_file),
											DownloadFromDrive.this);
						} catch (Exception e) {
							Toast.makeText(DownloadFromDrive.this,
									getString(R.string.no_restore_file),
									Toast.LENGTH_LONG).show();
						}
						return;
					}
					// Only a file that DBExportImport accepts as a valid database is passed to
					// restoreDBFromAppDataDirectory; otherwise just a warning is shown.
					if (DBExportImport.checkDbIsValid(backupFile,
							getBaseContext())) {
						DBExportImport.restoreDBFromAppDataDirectory(backupFile,
								DownloadFromDrive.this);
					} else {
						Log.i(getClass().getName(), "Invalid DB");
						try {
							ShowMessageDialog.showAlertDialog("Warning",
									"Invalid backup", DownloadFromDrive.this);
						} catch (Exception e) {
							Toast.makeText(DownloadFromDrive.this,
									"Invalid backup", Toast.LENGTH_LONG).show();
						}

					}
				} else {
					try {
						ShowMessageDialog.showAlertDialog("Warning",
								getString(R.string.no_sd_card),
								DownloadFromDrive.this);
					} catch (Exception e) {
						Toast.makeText(DownloadFromDrive.this,
								getString(R.string.no_sd_card),
								Toast.LENGTH_LONG).show();
					}
				}
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only progress_bar_type builds a dialog and any other id returns null; it cannot be
		// cancelled, so the user cannot dismiss it while the download runs.
		switch (id) {
		case progress_bar_type: 
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Reading from Google Drive");
			pDialog.setIndeterminate(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			// The picker result is used only when it is OK and carries an account name; a
			// cancelled picker leaves the activity open with no download.
			if (resultCode == RESULT_OK && data != null
					&& data.getExtras() != null) {
				String accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					service = getDriveService(credential);
					if (service != null) {

						DownloadFile downloadFile = new DownloadFile();
						downloadFile.execute(credential.getSelectedAccount());
					}
				}
			}
			break;

		case REQUEST_AUTHORIZATION:
			// A refused or cancelled authorisation sends the user back to the account picker to
			// choose again.
			if (resultCode != RESULT_OK) {
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			}
		}
	}

	private Drive getDriveService(GoogleAccountCredential credential) {
		// setRootUrl points the client at the address from GDrive.rootUrl instead of the library's
		// default root.
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).setRootUrl(GDrive.rootUrl()).build();
	}

	/**
	 * Refreshes every home-screen widget of this app, then closes the activity.
	 */
	public void updateWidgetAndFinish() {
		updateWidget();
		finish();
	}

	void updateWidget() {
		Intent intent = new Intent(this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Collects the ids of all WidgetProvider widgets so the update broadcast reaches each of
		// them.
		int[] ids = AppWidgetManager.getInstance(getApplication())
				.getAppWidgetIds(
						new ComponentName(getApplication(),
								WidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);

	}
}
