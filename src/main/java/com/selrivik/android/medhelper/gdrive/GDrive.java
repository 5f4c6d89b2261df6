/*
 * Runs the Google Drive step that comes before a backup or restore: it finds or creates a folder
 * in the Drive root, looks for the database file, and then hands off to UploadonGoogleDrive or
 * DownloadFromDrive. onCreate reads the operation and calls initializeParameters, which uses the
 * saved account or opens the account picker. onActivityResult builds the Drive client once an
 * account is picked or access is granted. GetFolderID then does the network lookups in the
 * background, saves the folder id, file id and account name to Preferences, and decides in
 * onPostExecute what starts next. The static service, GoogleDriveFolderID and isfileexistondrive
 * are shared state, so service must be built before GetFolderID runs.
 */
package com.selrivik.android.medhelper.gdrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.selrivik.android.medhelper.Preferences;
import com.selrivik.android.medhelper.R;
import com.selrivik.android.medhelper.db.DBExportImport;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

public class GDrive extends Activity {


	static String ACCOUNT_PICKER = "account_picker";
	static String AUTHORIZATION = "authorization";
	static String FOLDER_ID_ERROR = "folder_id_error";
	private String accountName;
	public static String TAG = "GDriveSync";
	private static Drive service;
	private GoogleAccountCredential credential;
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;
	/**
	 * The static names are stripped of spaces in onCreate. Because the fields are static, the
	 * stripped values stay for later launches, and stripping them again changes nothing.
	 */
	public static String FileName = "MedicineTracker.db";
	public static String GoogleDriveFolderName = "MedicineTracker";
	public static String MimeTypeOfFolder = "application/vnd.google-apps.folder";
	public static String GoogleDriveFolderID = "";
	private ProgressDialog pDialog;
	private static final int progress_bar_type = 0;
	public static boolean isfileexistondrive = false;
	private String fileID = "";
	public static int BACKUP = 1;

	public static int RESTORE = 2;

	/**
	 * BACKUP unless the launching intent carries the OPERATION extra as a numeric string; "2"
	 * selects RESTORE.
	 */
	int operation = BACKUP;
	public static String OPERATION = "operation";
	public String FolderID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FileName = FileName.replaceAll(" ", "");
		GoogleDriveFolderName = GoogleDriveFolderName.replaceAll(" ", "");
		try {
			// A missing extra gives parseInt a null and a non-numeric one fails to parse; both
			// throw and are swallowed, which leaves the BACKUP default.
			operation = Integer.parseInt(getIntent().getStringExtra(OPERATION));
		} catch (Exception e) {
		}

		initializeParameters();

	}

	/**
	 * Checks the local export that a backup uploads; any exception while locating it counts as no
	 * file.
	 */
	static boolean backupFileExists(Context ctx) {
		boolean response = false;
		try {
			java.io.File dbFile = DBExportImport.getAppDataDirectoryDBFile(ctx);
			response = dbFile.exists();
		} catch (Exception e) {

		}

		return response;

	}

	/**
	 * Loads the saved account and folder id and creates an OAuth credential for the drive.file and
	 * drive.appdata scopes. With no saved account, the picker is opened when online. Otherwise the
	 * Drive client is built and GetFolderID starts straight away. When offline, the warning
	 * dialog's OK button finishes this activity.
	 */
	private void initializeParameters() {

		Log.i(this.getClass().getName(), "InitializeParameters");
		
		accountName = Preferences.getGDriveAccountName(getBaseContext());
		FolderID = Preferences.getGDriveFolderId(getBaseContext());
		

		Log.i(this.getClass().getName(), "accountName: " + accountName);

		credential = GoogleAccountCredential.usingOAuth2(GDrive.this,
				Arrays.asList(DriveScopes.DRIVE_FILE
						,DriveScopes.DRIVE_APPDATA));
		if (accountName.equals("")) {
			Log.i(this.getClass().getName(), "account name is null");

			if (new ConnectionDetector(GDrive.this).isConnectingToInternet()) {

				
				 try {
					 startActivityForResult(credential.newChooseAccountIntent(),
				  REQUEST_ACCOUNT_PICKER); } catch (ActivityNotFoundException
				  e) {
				  
				  // Without an activity able to handle the picker intent, nothing can proceed, so
				  // the activity closes.
				  Toast.makeText(getBaseContext(),
				  "No Google Services.", Toast.LENGTH_SHORT).show(); finish(); }
				 

			} else {
				try {
					ShowMessageDialog
							.showAlertDialog("Warning",
									"Please connect with active internet connection.",
									GDrive.this);
				} catch (Exception e) {
					Toast.makeText(
							GDrive.this,
							"Please connect with active internet connection.",
							Toast.LENGTH_LONG).show();

				}
			}
		} else {
			if (accountName != null) {
				Log.i(this.getClass().getName(), "account name is not null");
		           credential.setSelectedAccountName(accountName);
                           service = getDriveService(credential);
                           if (new ConnectionDetector(GDrive.this).isConnectingToInternet()) 
					{
						new GetFolderID("").execute("");
					} else
					{
						try 
						{
							ShowMessageDialog.showAlertDialog("Warning", "Please connect with active internet connection.",GDrive.this);
						} catch (Exception e) {
							Toast.makeText(GDrive.this,"Please connect with active internet connection.",Toast.LENGTH_LONG).show();
	
						}
				}
	
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		// If the picker is cancelled or returns no extras, nothing further is started and the
		// activity stays open.
		case REQUEST_ACCOUNT_PICKER:
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {
				accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					service = getDriveService(credential);

					if (new ConnectionDetector(GDrive.this)
							.isConnectingToInternet()) {
						new GetFolderID("").execute("");
					} else {
						try {
							ShowMessageDialog
									.showAlertDialog(
											"Warning",
											"Please connect with active internet connection.",
											GDrive.this);
						} catch (Exception e) {
							Toast.makeText(
									GDrive.this,
									"Please connect with active internet connection.",
									Toast.LENGTH_LONG).show();

						}
					}
				}

				else {
					Toast.makeText(getBaseContext(), "Account Name is null",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		// Authorization is requested from doInBackground when Drive needs the user's consent.
		// Approval reruns the whole lookup; refusal sends the user back to choosing an account.
		case REQUEST_AUTHORIZATION:
			if (resultCode == Activity.RESULT_OK) {
				new GetFolderID("").execute("");
			} else {
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			}
			break;
		}
	}

	/**
	 * Each call builds a new client bound to the credential's selected account and stores nothing;
	 * callers assign the result to the static service.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).setApplicationName(
				getString(R.string.app_name)).setRootUrl(rootUrl()).build();
	}

	/**
	 * The Drive server: Google's, unless the system property medhelper.drive.url names another
	 * (such as the local replacement in stubs/).
	 */
	static String rootUrl() {
		return System.getProperty("medhelper.drive.url", Drive.DEFAULT_ROOT_URL);
	}

	class GetFolderID extends AsyncTask<String, String, String> {

		private String fromWhere = "";
		private String MessageString = "";

		/**
		 * A non-empty MessageString replaces the default progress text in onPreExecute; fromWhere
		 * is only stored.
		 */
		public GetFolderID(String fromWhere, String MessageString) {

			this.fromWhere = fromWhere;
			this.MessageString = MessageString;
		}

		public GetFolderID(String fromWhere) {

			this.fromWhere = fromWhere;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// showDialog calls onCreateDialog the first time, and that is what assigns pDialog
			// before setMessage uses it.
			showDialog(progress_bar_type);
			if (MessageString.length() > 0) {
				pDialog.setMessage(MessageString);
			}

		}

		@Override
		protected String doInBackground(String... arg) {

			String folder_id = "";
			// Cleared first, so only this run's search below can report a backup file.
			isfileexistondrive = false;
			try {
				Log.i(TAG, "Started GetFolderID");

				// Looks only for non-trashed folders whose parent is the Drive root and whose
				// title matches, returning up to 200.
				FileList fileList = service
						.files()
						.list()
						.setMaxResults(200)
						.setQ("'root' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false and title='"
								+ URLEncoder.encode(GoogleDriveFolderName)
								+ "' ").execute();

				Log.i(TAG, "Folder Count : " + fileList.getItems().size());

				if (fileList.getItems().size() > 0) {
					// When several folders share the title, each id is saved in turn, so the last
					// one listed is kept.
					for (File file : fileList.getItems()) {
						Log.i(getClass().getName(), "folder id:" + file.getId());
						folder_id = file.getId();
						Preferences.saveGDriveFolderId(
								getApplicationContext(), folder_id);
					}
				} else {
					Log.i(TAG, "Folder not found ");
					File body = new File();
					body.setTitle(GoogleDriveFolderName);
					body.setMimeType(MimeTypeOfFolder);

					// No folder was found, so one is created. The body sets no parent, and the id
					// Drive returns becomes the saved folder id.
					folder_id = service.files().insert(body).execute().getId();
					Preferences.saveGDriveFolderId(
							getApplicationContext(), folder_id);

				}
				// The file search is not limited to the folder just found. It matches any
				// non-trashed SQLite file whose title contains the name, and the first result's id
				// is saved.
				String fileQuery = "title contains '"
						+ URLEncoder.encode(FileName)
						+ "' and mimeType = 'application/x-sqlite3' and trashed = false";
				FileList dbFiles = service.files().list()
						.setQ(fileQuery).execute();
				Log.i(TAG, "Files Count : " + dbFiles.getItems().size());
				if (dbFiles.getItems().size() > 0) {

					// This flag is static and was cleared at the start of this run.
					// onPostExecute reads it to decide whether a restore can start.
					isfileexistondrive = true;

					Preferences.saveGDriveFileId(getBaseContext(), dbFiles
							.getItems().get(0).getId());

					Log.i(TAG, "File Id : " + dbFiles.getItems().get(0).getId());
				}

				// Reached only when every step above succeeded, so a failed run does not save the
				// account as the one to reuse.
				Preferences.saveGDriveAccountName(getBaseContext(),
						accountName);

			} catch (UserRecoverableAuthIOException e) {
				// The consent screen is launched here, and onPostExecute does nothing for this
				// marker; the task is started again from onActivityResult.
				folder_id = AUTHORIZATION;
				startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
			} catch (IllegalArgumentException e) {
				// The marker makes onPostExecute reopen the account picker.
				folder_id = ACCOUNT_PICKER;
			} catch (IOException e) {
				// A failure in the folder step or in the file search clears folder_id, which
				// onPostExecute reports as "Couldn't read folder".
				folder_id = "";
				showToast(e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				showToast(e.getMessage());
				folder_id = FOLDER_ID_ERROR;
				e.printStackTrace();
			}
			return folder_id;
		}

		@Override
		protected void onPostExecute(String resultFolderId) {
			super.onPostExecute(resultFolderId);
			dismissDialog(progress_bar_type);
			Log.i(this.getClass().getName(), "PostExecute: : " + resultFolderId);
			// Order matters: the marker strings are checked before the result is treated as a
			// folder id.
			if (resultFolderId.equals(ACCOUNT_PICKER)) {
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			} else if (resultFolderId.equals(AUTHORIZATION)) {
			} else {

				if (resultFolderId.equals(FOLDER_ID_ERROR)
						|| resultFolderId.trim().equals("")) {
					Toast.makeText(getBaseContext(), "Couldn't read folder",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					GoogleDriveFolderID = resultFolderId;

					Log.i(this.getClass().getName(),
							"isFileExistsOnDrive: " + isfileexistondrive);

					if (operation == BACKUP) {

						Log.i(this.getClass().getName(), "Started Upload");

						// The database is exported to the app data directory first, and the upload
						// starts only if that export produced a file.
						DBExportImport.exportDbToAppDataDirectory(
								getBaseContext(), false);

						if(GDrive.backupFileExists(getBaseContext()))
						{
							Intent i = new Intent(GDrive.this,
									UploadonGoogleDrive.class);
							startActivity(i);
						}
						else
						{
							Toast.makeText(GDrive.this, R.string.backup_error, Toast.LENGTH_LONG).show();
						}

					} else if (operation == RESTORE) {

						if (isfileexistondrive) {
							Intent i = new Intent(GDrive.this,
									DownloadFromDrive.class);
							startActivity(i);
						} 
						else {
						Toast.makeText(
								getBaseContext(),
								R.string.no_restore_file,
								Toast.LENGTH_LONG).show();
						}
					}

					// The activity finishes after both operations, whether or not a follow-up
					// activity was started.
					finish();

				}

			}
		}
	}

	/**
	 * doInBackground runs off the UI thread, so its error toasts are posted through runOnUiThread.
	 */
	public void showToast(final String toast) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), toast,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Only progress_bar_type builds a dialog. It is a non-cancelable, indeterminate spinner, so
	 * the user cannot dismiss it while the lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case progress_bar_type:
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Connecting to Google Drive");
			pDialog.setIndeterminate(true);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

}
