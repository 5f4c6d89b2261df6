/*
 * Backs up the app's SQLite database file to Google Drive from an activity that runs no UI of its
 * own beyond dialogs. onCreate either sends the user to an account picker or, with a saved account
 * name, builds a Drive client and starts UploadFile; the picker and authorization results come
 * back through onActivityResult and restart the upload. UploadFile checks Drive for an existing
 * backup and inserts a new file if none is found, otherwise it hands off to
 * ReplaceFileOnGoogleDrive, which deletes the stored file id and inserts a fresh copy. Both tasks
 * share fileID, isError, errorMessage and the progress dialog, and both finish the activity
 * through showSyncFinishDialog on success.
 */
package com.selrivik.android.medhelper.gdrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.selrivik.android.medhelper.Preferences;
import com.selrivik.android.medhelper.R;
import com.selrivik.android.medhelper.db.DBExportImport;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Activity that drives one backup run and finishes itself once the upload succeeds or the user
 * cancels.
 */
public class UploadonGoogleDrive extends Activity {

 

  /**
   * Request codes passed to startActivityForResult and matched in onActivityResult.
   */
  static final int REQUEST_ACCOUNT_PICKER = 1;
  public static String TAG = "UploadGoogleDrive";
  static final int REQUEST_AUTHORIZATION = 2;
  /**
   * Dialog id for the managed progress dialog built in onCreateDialog.
   */
  public  static final int progress_bar_type = 0;
 

  /**
   * Static, so the Drive client built for one instance stays visible to any later instance until
   * it is rebuilt with a new credential.
   */
  private static Drive service;
  private GoogleAccountCredential credential;
 
  /**
   * fileID holds the Drive id of the backup; it starts empty, so the success test in the tasks
   * only passes once a real id has been stored.
   */
  private String fileID = "", accountName = "";
  private ProgressDialog pDialog;
  private AlertDialog alert;

   
  /**
   * Set by either task on an IOException and read in its onPostExecute to choose the error dialog
   * over the success path.
   */
  boolean isError = false;
  String errorMessage = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // An empty stored name means no account has been chosen yet, which selects the account-picker
    // branch below.
    accountName = Preferences.getGDriveAccountName(getBaseContext());
      
    Log.d(TAG, "Started Upload Activity ");
    Log.d(TAG, "accountName: "+accountName );

    // The credential asks only for the per-file and app-data Drive scopes.
    credential =
        GoogleAccountCredential.usingOAuth2(UploadonGoogleDrive.this, Arrays.asList(DriveScopes.DRIVE_FILE, DriveScopes.DRIVE_APPDATA));

    if (accountName.equals("")) {
      ConnectionDetector cd;

      cd = new ConnectionDetector(UploadonGoogleDrive.this);

      // Check if Internet
      if (cd.isConnectingToInternet()) {
        // The chosen account returns in onActivityResult under REQUEST_ACCOUNT_PICKER, which then
        // builds the service and starts the upload.
        startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
      }
      else {
        // Internet Connection is not present
        try {
          ShowMessageDialog.showAlertDialog("Warning", "Please connect with active internet connection.", UploadonGoogleDrive.this);
        }
        catch (Exception e) {
          Toast.makeText(UploadonGoogleDrive.this, "Please connect with active internet connection.", Toast.LENGTH_LONG).show();
        }
      }
    }
    else {// If it is not first time

      if (accountName != null) {
        // The account must be set on the credential before the Drive client is built, since the
        // client authorizes every request with it.
        credential.setSelectedAccountName(accountName);
        service = getDriveService(credential);

        ConnectionDetector cd;

        cd = new ConnectionDetector(UploadonGoogleDrive.this);

        // Check if Internet
        if (cd.isConnectingToInternet()) {
          new UploadFile().execute("");
        }
        else {
          // Internet Connection is not present
          try {
            ShowMessageDialog.showAlertDialog("Warning", "Please connect with active internet connection.", UploadonGoogleDrive.this);
          }
          catch (Exception e) {
            Toast.makeText(UploadonGoogleDrive.this, "Please connect with active internet connection.", Toast.LENGTH_LONG).show();
          }
        }

      }
    }
   
    // Runs on every onCreate, on both branches, and only builds the overwrite dialog into alert.
    ShowConfirmationDialog(UploadonGoogleDrive.this);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    ConnectionDetector cd;

    switch (requestCode) {
      case REQUEST_ACCOUNT_PICKER:
        // A cancelled picker or one with no extras leaves the activity open and starts no upload.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
          accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

          if (accountName != null) {
            credential.setSelectedAccountName(accountName);
            service = getDriveService(credential);

            cd = new ConnectionDetector(UploadonGoogleDrive.this);

            // Check if Internet
            if (cd.isConnectingToInternet()) {
              new UploadFile().execute("");
            }
            else {
              // Internet Connection is not present
              try {
                ShowMessageDialog.showAlertDialog("Warning", "Please connect with active internet connection.", UploadonGoogleDrive.this);
              }
              catch (Exception e) {
                Toast.makeText(UploadonGoogleDrive.this, "Please connect with active internet connection.", Toast.LENGTH_LONG).show();
              }
            }

          }
        }
        break;

      // Reached after the user answers the consent screen launched from a
      // UserRecoverableAuthIOException in either task.
      case REQUEST_AUTHORIZATION:
        // On approval the whole upload is retried from the existence check.
        if (resultCode == Activity.RESULT_OK) {
          cd = new ConnectionDetector(UploadonGoogleDrive.this);

          // Check if Internet
          if (cd.isConnectingToInternet()) {
            new UploadFile().execute("");
          }
          else {
            // Internet Connection is not present
            try {
              ShowMessageDialog.showAlertDialog("Warning", "Please connect with active internet connection.", UploadonGoogleDrive.this);
            }
            catch (Exception e) {
              Toast.makeText(UploadonGoogleDrive.this, "Please connect with active internet connection.", Toast.LENGTH_LONG).show();
            }
          }

        }
        else {
          // A refused or cancelled consent sends the user back to the account picker to pick
          // another account.
          cd = new ConnectionDetector(UploadonGoogleDrive.this);

          // Check if Internet
          if (cd.isConnectingToInternet()) {
            startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
          }
          else {
            // Internet Connection is not present
            try {
              ShowMessageDialog.showAlertDialog("Warning", "Please connect with active internet connection.", UploadonGoogleDrive.this);
            }
            catch (Exception e) {
              Toast.makeText(UploadonGoogleDrive.this, "Please connect with active internet connection.", Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
    }
  }

 
  /**
   * Builds a Drive client on the Android HTTP transport with Gson parsing, pointed at the root URL
   * supplied by GDrive.
   */
  private Drive getDriveService(GoogleAccountCredential credential) {
    return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
        .setRootUrl(GDrive.rootUrl()).build();
  }

  // ------------------------------- Uploading File ------------------------------------

  // Async Task to Upload File
  class UploadFile extends AsyncTask<String, String, String> {
    /**
     * showDialog calls onCreateDialog the first time, which creates and assigns pDialog for the
     * rest of the run.
     */
    protected void onPreExecute() {
      super.onPreExecute();
      showDialog(progress_bar_type); // show dialog
    }

    // Creating on Server
    protected String doInBackground(String... args) {
      String message = "";
      getApplicationContext().getSharedPreferences("in.apps.gdrivecrud", 0);

      // No matching file on Drive, or a failed lookup, means a new file is inserted rather than
      // replaced.
      if (isFileExistsinGoogleDrive() == false) {
        try {

          java.io.File dbFile = DBExportImport.getAppDataDirectoryDBFile(getBaseContext());
          FileContent mediaContent = new FileContent("application/x-sqlite3", dbFile);
          File body = new File();
          body.setTitle(dbFile.getName());
          body.setMimeType("application/x-sqlite3");
          body.setTitle(dbFile.getName());

          // Set the parent folder.
          body.setParents(Arrays.asList(new ParentReference().setId(GDrive.GoogleDriveFolderID)));

          // The insert uploads the database file's bytes with the SQLite MIME type used by the
          // existence query.
          File file = service.files().insert(body, mediaContent).execute();

          // The id and account are saved only when Drive returns the created file, so the next run
          // can find and replace it.
          if (file != null) {

            // Save file id and account name in preferences
            Preferences.saveGDriveFileId(getBaseContext(), file.getId());
            Preferences.saveGDriveAccountName(getBaseContext(), accountName);
            fileID = file.getId();
          }

          // Upload Progress bar incrementing
          long length = dbFile.length();
          pDialog.setMax((int) length);
          for (int i = 1; i < length; i++) {
            pDialog.setProgress(i * 10);
          }

        }
        catch (UserRecoverableAuthIOException e) {
          // Launches the consent screen; its result reruns the upload through onActivityResult.
          // isError stays false here.
          startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
        }
        catch (IOException e) {
          e.printStackTrace();
          isError = true;
          errorMessage = e.getMessage();
        }

        // The flag is set even when the insert threw, because this line sits outside the try.
        GDrive.isfileexistondrive = true;

        // With "done", onPostExecute reports success only if fileID was filled by the insert
        // above.
        message = "done";
      }

      else {

        if (isFileExistsinGoogleDrive()) {

          // The replace task must be started on the UI thread, because AsyncTask.execute and
          // dismissDialog belong there.
          runOnUiThread(new Runnable() {
            public void run() {
              dismissDialog(progress_bar_type);
              new ReplaceFileOnGoogleDrive().execute("");
            }
          });
          // The replace task owns the dialog and the shared fields from here, so onPostExecute
          // leaves them alone.
          return "replace";
        }
        // An empty message keeps onPostExecute from reporting success.
        message = "";
      }

      return message;
    }

    // Progress Dialog for Uploading file
    protected void onProgressUpdate(String... progress) {
      // The progress value arrives as a decimal string, so a non-numeric value would make parseInt
      // throw.
      pDialog.setProgress(Integer.parseInt(progress[0]));
      pDialog.setMessage(getString(R.string.backup_summary));
    }

    // Checking response on Post Execute
    protected void onPostExecute(final String message) {

      // "replace" means ReplaceFileOnGoogleDrive now owns the dialog and will report the result
      // itself.
      if (message.equals("replace")) {
        return;
      }
      if (isError) {
        try {
          ShowMessageDialog.showUploadAlertDialog("Warning", errorMessage, UploadonGoogleDrive.this);
        }
        catch (Exception e) {
          Toast.makeText(UploadonGoogleDrive.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
      else {
        // Success needs both a stored id longer than one character and the "done" marker;
        // otherwise the dialog is simply dismissed.
        if (fileID.length() > 1 && message.equals("done")) {
          try {
            dismissDialog(progress_bar_type);
          }
          catch (Exception e) {
            e.printStackTrace();
          }

          // Shows the success toast and finishes the activity.
          showSyncFinishDialog();
        }
        else {
          dismissDialog(progress_bar_type);
        }
      }
    }
  }

  /**
   * Posts to the UI thread, so it may be called from a background thread.
   */
  public void showToast(final String toast) {
    runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Showing dialog Progress Bar
   * */
  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id) {
    // Called once per id by showDialog; later showDialog calls reuse the same pDialog.
    switch (id) {
      case progress_bar_type: // we set this to 0

        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.backup_summary));
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling by back press only dismisses the dialog, while the Cancel button also
        // finishes the activity.
        pDialog.setCancelable(true);
        pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            UploadonGoogleDrive.this.finish();
          }
        });
        pDialog.show();

        return pDialog;

      default:
        return null;
    }
  }

 
  // Async Task to Replace File
  class ReplaceFileOnGoogleDrive extends AsyncTask<String, String, String> {
    /**
     * Declared but not read by this task; the activity-level fileID carries the id instead.
     */
    private String FileID = "";

    protected void onPreExecute() {
      super.onPreExecute();

      // pDialog must already exist here, which holds when UploadFile's showDialog ran before this
      // task started.
      pDialog.setMessage(getString(R.string.backup_summary));
      showDialog(progress_bar_type);
    }

    // Replacing File on Server
    protected String doInBackground(String... args) {
      String message = "";
      SharedPreferences prefs = getApplicationContext().getSharedPreferences("in.apps.gdrivecrud", 0);

      // Reloads the id saved by the last insert or by isFileExistsinGoogleDrive, so the file being
      // deleted is that one.
      fileID = Preferences.getGDriveFileId(getBaseContext());

      try {

        Log.d(TAG, "Deleting File Id : " + fileID);
        try {
          // Delete failures are only logged, so a file that is already gone on Drive still leads
          // to a fresh insert.
          service.files().delete(fileID).execute();
        }
        catch (Exception e) {
          e.printStackTrace();
        }

        java.io.File dbFile = DBExportImport.getAppDataDirectoryDBFile(getBaseContext());
        FileContent mediaContent = new FileContent("application/x-sqlite3", dbFile);
        File body = new File();
        body.setTitle(dbFile.getName());
        body.setMimeType("application/x-sqlite3");
        body.setTitle(dbFile.getName());

        // Parent Reference
        body.setParents(Arrays.asList(new ParentReference().setId(GDrive.GoogleDriveFolderID)));

        // The new copy gets a new Drive id, which replaces the old one in fileID and in the stored
        // preferences.
        File file = service.files().insert(body, mediaContent).execute();
        if (file != null) {
          // Save file id and account name in preferences
          SharedPreferences.Editor editor = prefs.edit();
          // These keys go to the "in.apps.gdrivecrud" preferences file, separate from the
          // Preferences helper used elsewhere.
          editor.putString("FileID", file.getId());
          editor.putString("accountname", accountName);
          editor.commit();
          fileID = file.getId();
        }
        // Upload Progress bar incrementing
        long length = dbFile.length();
        pDialog.setMax((int) length);
        for (int i = 1; i < length; i++) {
          pDialog.setProgress(i * 10);
        }
      }
       
      catch (UserRecoverableAuthIOException e) {
        // Same consent path as in UploadFile; the approved retry starts again with UploadFile.
        startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
      }
      catch (IOException e) {
        e.printStackTrace();
        isError = true;
        errorMessage = e.getMessage();
      }
      // Always "done", so onPostExecute decides between success and plain dismissal by isError and
      // fileID alone.
      message = "done";

      return message;
    }

    // Progress Dialog for Updating data
    protected void onProgressUpdate(String... progress) {
      // setting progress percentage
      pDialog.setProgress(Integer.parseInt(progress[0]));
      pDialog.setIndeterminate(false);
      pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      pDialog.setMessage(getString(R.string.backup_summary));
    }

    // Checking response after Execution
    protected void onPostExecute(String message) {

      // isError is shared with UploadFile, so an error from that task in the same activity also
      // lands here.
      if (isError) {
        try {
          ShowMessageDialog.showUploadAlertDialog("Warning", errorMessage, UploadonGoogleDrive.this);
        }
        catch (Exception e) {
          Toast.makeText(UploadonGoogleDrive.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
      else {
        // A fileID longer than one character counts as a completed replace: the activity shows the
        // toast and finishes.
        if (fileID.length() > 1 && message.equals("done")) {
          try {
            dismissDialog(progress_bar_type);
          }
          catch (Exception e) {
            e.printStackTrace();
          }

          showSyncFinishDialog();

        }
        else {
          try {
            dismissDialog(progress_bar_type);
          }
          catch (Exception e) {
            e.printStackTrace();
          }

        }
      }

    }
  }

  /**
   * Blocking network call, so it is only called from doInBackground. Returns true when at least
   * one matching file exists, false when none match or the lookup throws.
   */
  private boolean isFileExistsinGoogleDrive() {
    // Starts true so that a successful lookup with matches falls through to return true.
    boolean isFileExist = true;
    String query;
    FileList fileList;
    try {
      // The file name is URL-encoded before it goes into the query. The query also requires the
      // SQLite MIME type and excludes trashed files, so the upload's own files are the ones
      // matched.
      query = "title contains '" + URLEncoder.encode(GDrive.FileName) + "' and mimeType = 'application/x-sqlite3' and trashed = false";

      fileList = service.files().list().setQ(query).execute();

      // printing Result
      Log.d(TAG, "Upload : Files Count : " + fileList.getItems().size());
      if (fileList.getItems().size() > 0) {

        // With several matches, the first item's id is the one saved and later deleted by the
        // replace task.
        Preferences.saveGDriveFileId(getBaseContext(), fileList.getItems().get(0).getId());
        fileID = fileList.getItems().get(0).getId();

      }
      else {
        return false;
      }

      GDrive.isfileexistondrive = true;
      Log.d(TAG, "Upload : File Id : " + fileList.getItems().get(0).getId());

    }
    catch (IOException e) {
      e.printStackTrace();
      // A failed lookup is treated as "no file", which sends UploadFile down the insert path.
      isFileExist = false;
      System.out.println("An error occured: " + e);

    }
    return isFileExist;

  }

  // -------------------- Show Sync Dialog ------------------------------
  public void showSyncFinishDialog() {

    // Ends the run after a successful upload or replace; the activity closes right after the
    // toast.
    Toast.makeText(getBaseContext(), R.string.backup_success, Toast.LENGTH_LONG).show();
    finish();

  }

  // ---------------- when file is alreay exist Dialog method ----------

  // Dialog Box
  private void ShowConfirmationDialog(Context con) {
    // Builds a Yes/No overwrite prompt: Yes starts the replace task, No closes the activity.
    AlertDialog.Builder builder = new AlertDialog.Builder(UploadonGoogleDrive.this);

    builder.setTitle("Confirm");
    builder.setMessage("File " + GDrive.FileName + " is already exist on Google Drive,would you like to overwrite it?");

    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // dismissDialog throws if the progress dialog was never shown, so this assumes an upload
        // task had already shown it.
        dismissDialog(progress_bar_type);
        dialog.dismiss();

        new ReplaceFileOnGoogleDrive().execute("");

      }
    });

    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dismissDialog(progress_bar_type);

        dialog.dismiss();
        UploadonGoogleDrive.this.finish();

      }
    });
    // The dialog is kept in alert and is not cancelable, so the user must choose Yes or No.
    alert = builder.create();
    alert.setCancelable(false);

  }
}
