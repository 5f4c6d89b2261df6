/*
 * Serves as the app's settings screen and as a shared static store for settings read elsewhere.
 * onCreate inflates the preference list, finds each entry by a string-resource key, fills
 * summaries from stored values and wires click listeners that open pickers, help pages, share or
 * mail choosers, or start a backup or restore. A backup or restore click records the pending
 * operation and goes through CheckPermissions, which either continues at once to
 * proceedAfterPermission or asks for storage permission first; the answer arrives in
 * onRequestPermissionsResult or onActivityResult, which resume that same operation. The static
 * getters and setters all use the default SharedPreferences under keys from string resources, so
 * this screen and the rest of the app read the same values.
 */
package com.selrivik.android.medhelper;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selrivik.android.medhelper.add.AddPassword;
import com.selrivik.android.medhelper.db.DBExportImport;
import com.selrivik.android.medhelper.db.DateSerializer;
import com.selrivik.android.medhelper.gdrive.GDrive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Description : Preferences.java. Provides user preferences such as date format, time format, ringtone for reminder, backup/restore data, reminder profile, help, About/Version, Feedback...etc.
 */
public class Preferences extends PreferenceActivity implements OnPreferenceChangeListener {
    /**
     * Summary text depends on both the stored password and the upgrade flag, so it is set in
     * onCreate and set again in onResume.
     */
    Preference password;
    private Resources resources;
    Preference reminderSound;
    /**
     * Currently selected reminder sound; it is passed to the ringtone picker as the existing
     * choice and replaced in onActivityResult when a new sound is picked.
     */
    Uri tone;
    private Context context;
    /**
     * Built in onCreate from the package name and used by the rate entry and by tellAFriend, so
     * both rely on onCreate having run first.
     */
    private String APP_PLAY_URL = null;
    /**
     * Request code for the runtime storage permission request; onRequestPermissionsResult handles
     * only this code.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100;
    /**
     * Result code used when the system app-details screen is opened from the permission dialog;
     * onActivityResult checks the permission again when that screen returns.
     */
    private static final int REQUEST_PERMISSION_SETTING = 101;
    /**
     * Result codes for the document pickers used on Android 11 and later; onActivityResult routes
     * 1244 to restore and 1248 to backup.
     */
    private static final int REQUEST_PERMISSION_FILE_RESTORE_READ = 1244;
    private static final int REQUEST_PERMISSION_FILE_BACKUP_CREATE = 1248;

    /**
     * Pending-operation codes. A click listener stores one in operation before the permission
     * check, and proceedAfterPermission reads it later, possibly after a dialog or a settings
     * screen. The default 0 matches no case, so proceedAfterPermission does nothing until a backup
     * or restore entry has been clicked.
     */
    final  int OPERATION_BACKUP_SD = 1;
    final  int OPERATION_RESTORE_SD = 2;
    final  int OPERATION_BACKUP_GOOGLE = 3;
    final  int OPERATION_RESTORE_GOOGLE = 4;
    int operation = 0;

    /**
     * Builds the screen and attaches every listener. The ringtone picker uses request code 5,
     * which onActivityResult checks together with RESULT_OK.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme is set before super.onCreate and before any view is inflated, so the inflated
    	// layout and the preference list pick it up.
    	setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // The preference entries are added first, and then the custom layout that holds the
        // toolbar found just below is set as the content view.
        addPreferencesFromResource(R.xml.preferences);
        setContentView(R.layout.preferences_layout);
        Log.i("Tag", "Pref OnCreate");
        // The activity is kept as context for the anonymous listeners and for the static helpers
        // they call.
        context = this;
        resources = getResources();
        APP_PLAY_URL = "https://play.google.com/store/apps/details?id="+getPackageName();

        // Setup Tool bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setClickable(true);
        // The navigation icon acts as the back button and simply finishes the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        finish();
                }
        });
        if(toolbar != null){
            toolbar.setTitleTextColor(Color.WHITE);
        }
        // The icon is wrapped and mutated before tinting, so the white tint applies only to this
        // toolbar's copy and not to other users of the same drawable.
        final Drawable upArrow = toolbar.getNavigationIcon();
        if (upArrow != null) {
            final Drawable wrapDrawable = DrawableCompat.wrap(upArrow);
            final Drawable mutableDrawable = wrapDrawable.mutate();

            DrawableCompat.setTint(mutableDrawable, Color.WHITE);
            toolbar.setNavigationIcon(wrapDrawable);
        }


        
        // The summary shows the entry label of the stored value, and the change listener keeps it
        // current when the user picks another profile.
        Preference profiles = findPreference(resources.getString(R.string.preference_remind_profile));
        profiles.setSummary(((ListPreference)profiles).getEntry());
        profiles.setOnPreferenceChangeListener(this);
        
        reminderSound = findPreference(resources.getString(R.string.preference_remind_sound));
        
        // Reads the stored sound or, when none is stored, the system default notification sound.
        tone = getReminderSound(context);
        
        reminderSound.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // The picker lists only notification sounds and preselects the current tone; the
                // chosen sound comes back to onActivityResult with code 5.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Reminder Sound");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, tone);
                startActivityForResult(intent, 5);
                return true;
            }
        });
        // Any failure while looking up the ringtone or its title is ignored, and the summary is
        // then left as defined in the preference resource.
        try {
            Ringtone ringTone = RingtoneManager.getRingtone(this, tone);
            reminderSound.setSummary(ringTone.getTitle(this));
        }catch(Exception e){

        }

        password = findPreference(resources.getString(R.string.preference_password));
        password.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
            	// Setting a password is open only to upgraded users; everyone else sees the
            	// upgrade dialog instead.
            	if(getIsUpgraded(context))
            		startActivity(new Intent(context, AddPassword.class));
                else
                	Utils.showUpgradeDialog(context);
                return true;
            }
        });

        // The summary reads as set only when a password is stored and the app is upgraded, so a
        // stored password on a non-upgraded install is shown as not set.
        if(getPassword(context)==null || !getIsUpgraded(context))
            password.setSummary(R.string.password_set_false);
        else
            password.setSummary(R.string.password_set_true);
        
        Preference datePref = findPreference(resources.getString(R.string.preference_date_format));
        // The date and time list entries work like the profile entry: the summary starts as the
        // stored entry label and onPreferenceChange updates it.
        datePref.setSummary(((ListPreference)datePref).getEntry());
        datePref.setOnPreferenceChangeListener(this);
        
        Preference timePref = findPreference(resources.getString(R.string.preference_time_format));
        timePref.setSummary(((ListPreference)timePref).getEntry());
        timePref.setOnPreferenceChangeListener(this);

        Preference backupPref = findPreference(resources.getString(R.string.preference_backup));
        backupPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // The operation must be stored before CheckPermissions, because
                // proceedAfterPermission may run later from a permission callback and reads only
                // this field.
                operation = OPERATION_BACKUP_SD;
                CheckPermissions();
                return true;
            }
        });
        
        Preference restorePref = findPreference(resources.getString(R.string.preference_restore));
        restorePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                operation = OPERATION_RESTORE_SD;
                CheckPermissions();
                return true;
            }
        });
        
        Preference backupGooglePref = findPreference(resources.getString(R.string.preference_backup_google));
        backupGooglePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Google Drive backup and restore are gated on the upgrade flag; without it no
                // operation is recorded and only the upgrade dialog appears.
                if(getIsUpgraded(context)){
                    operation = OPERATION_BACKUP_GOOGLE;
                    CheckPermissions();
                }
                else
                	Utils.showUpgradeDialog(context); 
                return true;
            }
        });
        
        Preference restoreGooglePref = findPreference(resources.getString(R.string.preference_restore_google));
        restoreGooglePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
            	if(getIsUpgraded(context)) {
                    operation = OPERATION_RESTORE_GOOGLE;
                    CheckPermissions();
                }
                else
                	Utils.showUpgradeDialog(context); 
                return true;
            }
        });
        
        Preference helpPref = findPreference(resources.getString(R.string.preference_help));
        helpPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Help and FAQ open the same viewer and differ only in which extra key is put on
                // the intent.
                Intent intent = new Intent(context, HtmlViewer.class);
                intent.putExtra(HtmlViewer.HTML_HELP, "1");
                startActivity(intent);
                return true;
            }
        });
        
        Preference faqPref = findPreference(resources.getString(R.string.preference_faq));
        faqPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(context, HtmlViewer.class);
                intent.putExtra(HtmlViewer.HTML_FAQ, "1");
                startActivity(intent);
                return true;
            }
        });
        
        Preference tellAFriendPref = findPreference(resources.getString(R.string.preference_tell_a_friend));
        tellAFriendPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                tellAFriend();
                return true;
            }
        });
        
        Preference ratePref = findPreference(resources.getString(R.string.preference_rate));
        ratePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Opens the store page built in APP_PLAY_URL with whatever app handles a view
                // intent for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(APP_PLAY_URL)));
                return true;
            }
        });
        
        Preference feedbackPref = findPreference(resources.getString(R.string.preference_feedback));
        feedbackPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                sendFeedback();
                return true;
            }
        });
        
        Preference aboutPref = findPreference(resources.getString(R.string.preference_about));
        // The About entry is shown but disabled, so clicks on it do nothing.
        aboutPref.setEnabled(false);

    }
    
    /**
     * Description : Send feedback to support
     */
    public void sendFeedback() {
        // Opens a chooser for an email message to the support address from resources, with the app
        // name in the subject; the message/rfc822 type narrows the chooser to mail apps.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name) + " Feedback");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{resources.getString(R.string.email_addr) });
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, "Sending Feedback..."));
    }
    
    /**
     * Description : Share the app's Play Store link with a friend
     */
    public void tellAFriend() {
        // The shared text embeds the app name and the store link, and is offered to any app that
        // accepts plain text.
        String shareBody = "Hey,\n  I've been using " + resources.getString(R.string.app_name) + " on my Android and I think you might like it. Check it out from your android phone : \n" + APP_PLAY_URL;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name) + " App");
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "Tell A Friend..."));
    }

    /**
     * Description : Save password.
	 * @param context - context
	 * @param pwd - password
     */
    public static void savePassword(Context context, String pwd){
    	// Writes under the same resource key that onCreate uses to find the password entry; commit
    	// writes synchronously, so onResume reads the new value right after AddPassword returns.
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putString(context.getResources().getString(R.string.preference_password), pwd);
    	editor.commit();
    }
    
    /**
     * Description : Retrieve Password (saved against code)
	 * @param context - context
	 * @return <code><b>String</b></code> String - password
     */
    public static String getPassword(Context context){
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        
    	// Returns null when no password has ever been saved, and onCreate and onResume treat that
    	// as not set.
    	String value = sharedPreferences.getString(context.getResources().getString(R.string.preference_password), null);

        return value;
    }

    /**
     * Stores the hint under its own key; getPasswordHint returns null when no hint has been saved.
     */
    public static void savePasswordHint(Context context, String hint){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getResources().getString(R.string.preference_password_hint), hint);
        editor.commit();
    }

    public static String getPasswordHint(Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String value = sharedPreferences.getString(context.getResources().getString(R.string.preference_password_hint), null);

        return value;
    }
    
    /**
     * Description : Return if reminder is turned ON or OFF.
	 * @param context - app context
     */
    public static boolean getIsReminderOn(Context context){
    	// Reminders count as on until the user turns them off, because the default here is true.
    	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.preference_remind), true);
    }
    
    /**
     * Description : Method to know if 12 or 24 hours time format has been selected
	 * @param context - app context
     */
    public static int getTimeFormat(Context context){
        // The list preference stores its value as a string, so it is parsed here; the result is 2
        // when nothing is stored, and a value that is not a number makes Integer.valueOf throw
        // NumberFormatException.
        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
        String dateOption = sharedPreferences.getString(context.getResources().getString(R.string.preference_time_format), null);
        if (dateOption == null )
            return 2;
        else
            return Integer.valueOf(dateOption);
    }
    
    /**
     * Description : Get formatted time
	 * @param context - app context
	 * @param hours - hours
	 * @param mins - minutes
     */
    public static String getFormattedTime(Context context, int hours, int mins){		
        // Format 1 pads only the minutes and leaves the hour as given: 9 and 5 give "9:05", and 14
        // and 30 give "14:30". Every other format value takes the 12-hour branch below.
        if(getTimeFormat(context)==1){
    		
    		if(mins<10)
    			return hours+":0"+mins;
    		else
    			return hours+":"+mins;
    		
    	}else{
       	 	
    		// Hours above 12 are reduced by 12 and hour 0 is shown as 12. So 13 gives "1", 12
    		// stays "12", and hours 0 and mins 5 come out as "12:05 AM".
    		String hrs;
    		if(hours>12)
    			hrs= Integer.toString(hours - 12);
    		else if(hours==0)
    			hrs = "12";
    		else
    			hrs = Integer.toString(hours);
    		
    		String mns = Integer.toString(mins);
    		
    			if(mins<10)
    				mns = "0" + mns;
    		
    		
    		String amOrPm;
    		// Hours 0 to 11 are AM and 12 upward are PM, so 12 and 0 give "12:00 PM" and 23 and 45
    		// give "11:45 PM".
    		if(hours<12)
    			amOrPm = "AM";
    		else
    			amOrPm = "PM";
    		
    		return hrs + ":"+mns + " " + amOrPm;
    			
    	}
    }

    /**
     * Description : Method to know which date format selected by user to format and print dates
     * @param context - app context
     */
    public static int getDateFormat(Context context){
        // Parsed the same way as the time format; the default is 4 when nothing is stored.
        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
        String dateOption = sharedPreferences.getString(context.getResources().getString(R.string.preference_date_format), null);
        if (dateOption == null )
            return 4;
        else
            return Integer.valueOf(dateOption);
    }
    
    /**
     * Description : Get formatted date
	 * @param context - app context
	 * @param year - year
	 * @param month - month
	 * @param day - day
     */
    public static String getFormattedDate(Context context, int year, int month, int day){		 	
    	
    	String dt;
    	// month is 1-based. The month-name lookup and DateSerializer both receive month-1, so
    	// March arrives as 3 and is passed on as 2. The numeric formats 1 and 2 print month
    	// unchanged.
    	
    	int dateFormat = getDateFormat(context);
        // Formats 1 and 2 print numbers separated by " - ": day 7 and month 3 give "7 - 3 - "
        // followed by the year in format 1, and "3 - 7 - " followed by the year in format 2.
        if(dateFormat==1)
        	dt =  day + " - " +  month+ " - " + year;
        else if (dateFormat==2)
        	dt =  month + " - " +  day + " - " + year;
        else if (dateFormat==3)
        	dt = day + " " +  Utils.getMonthShortName(month-1, context) + " " + year;
        else if (dateFormat==4){
        	// The DateSerializer is built with hour and minute 0, and only its getDayOfWeek result
        	// is used, as the leading word of the text.
        	DateSerializer dateInfo = new DateSerializer(year, month-1, day, 0, 0);
        	String monthName = Utils.getMonthShortName(month-1, context);
        	dt =  dateInfo.getDayOfWeek() + ", " + day + " " + monthName + " " + year;
        }
        else if (dateFormat==5)
        	dt =  Utils.getMonthShortName(month-1, context) + " "  + day + " " + year;
        else if (dateFormat==6){
        	DateSerializer dateInfo = new DateSerializer(year, month-1, day, 0, 0);
        	String monthName = Utils.getMonthShortName(month-1, context);
        	dt =  dateInfo.getDayOfWeek() + ", " + monthName + " " + day + " " + year;
        }
        else{
        	DateSerializer dateInfo = new DateSerializer(year, month-1, day, 0, 0);
        	String monthName = Utils.getMonthShortName(month-1, context);
        	dt =  dateInfo.getDayOfWeek() + ", " + monthName + " " + day + " " + year;
        }
    	return dt;		
    }
    
    /**
     * Description : To know what reminder profile has been selected by user
	 * @param context - app context
     */
    public static int getReminderProfile(Context context){
        // The reminder profile and reminder display are both stored as numeric strings and default
        // to 1 when unset.
        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
        String option = sharedPreferences.getString(context.getResources().getString(R.string.preference_remind_profile), null);
        if (option == null )
            return 1;
        else
            return Integer.valueOf(option);
    }
    
    /**
     * Description : To know what reminder display has been selected by user
	 * @param context - app context
     */
    public static int getReminderDisplay(Context context){
    	SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
        String option = sharedPreferences.getString(context.getResources().getString(R.string.preference_remind_display), null);
        if (option == null )
            return 1;
        else
            return Integer.valueOf(option);
    }
    
    /**
     * Description : To know reminder sound selected by user to play
	 * @param context - app context
     */
    public static Uri getReminderSound(Context context){
    	// A stored sound is kept as a string and parsed back into a Uri; when nothing is stored
    	// the system default notification Uri is returned.
    	SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
        String option = sharedPreferences.getString(context.getResources().getString(R.string.preference_remind_sound), null);
        Uri snd;
        if (option != null ){
            snd = Uri.parse(option);
        }else{
            snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return snd;
    }

    /**
     * Description : Save whether app is upgraded or not (to premium package)
	 * @param context - app context
     */
    public static void setIsUpgraded(Context context, boolean isUpgrade){
            // Saved with commit, so the flag is on disk before the method returns; getIsUpgraded
            // reads it back with a default of false.
            SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(context.getString(R.string.preference_isupgrade), isUpgrade);
            editor.commit();
    }

    /**
     * Description : Method to know if app is upgraded or not (to premium package)
	 * @param context - app context
     */
    public static boolean getIsUpgraded(Context context){
        // This flag gates setting a password, the password-set summary, and both Google Drive
        // operations.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_isupgrade), false);
    }

    /**
     * The Google Drive account name, folder id and file id are each saved under their own key with
     * commit.
     */
    public static void saveGDriveAccountName(Context context, String email){
        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getString(R.string.preference_gdrive_account_name), email);
        editor.commit();
    }

    public static String getGDriveAccountName(Context context) {
        // Returns an empty string rather than null when nothing has been saved; the folder and
        // file id getters below do the same.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preference_gdrive_account_name), "");
    }

    public static void saveGDriveFolderId(Context context, String id){
        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getString(R.string.preference_gdrive_folder_id), id);
        editor.commit();
    }

    public static String getGDriveFolderId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preference_gdrive_folder_id), "");
    }

    public static void saveGDriveFileId(Context context, String fileId){
        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getString(R.string.preference_gdrive_file_id), fileId);
        editor.commit();
    }

    public static String getGDriveFileId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preference_gdrive_file_id), "");
    }


    /**
     * Shared by the profile, date and time entries. It looks up the label for the new value and
     * shows it as the summary; returning true lets the new value be stored.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Update the summary

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(newValue.toString());
            
            preference.setSummary(listPreference.getEntries()[index]);
          }
                 
        return true;
    }
    
    @Override
	protected void onResume() {
		// Refreshes the password summary each time the screen comes back, for example after
		// AddPassword has saved or cleared a password.
		super.onResume();

		if(getPassword(context)==null || !getIsUpgraded(context))
            password.setSummary(R.string.password_set_false);
        else
            password.setSummary(R.string.password_set_true);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked sound is saved under the reminder sound key that getReminderSound reads, and
        // tone is updated so the next picker preselects it. If the picker returns no Uri, as for
        // the silent choice, nothing is stored.
        if (resultCode == RESULT_OK && requestCode == 5) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                Log.i("Tag", uri.toString());
                this.tone = uri;
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(context.getResources().getString(R.string.preference_remind_sound), uri.toString());
                editor.commit();
                try {
                    Ringtone ringTone = RingtoneManager.getRingtone(this, tone);
                    reminderSound.setSummary(ringTone.getTitle(this));
                } catch (Exception e) {

                }
            }
        }else if(requestCode == REQUEST_PERMISSION_SETTING) {
            // On return from the app settings screen, the pending operation resumes only if
            // storage permission is now granted; otherwise nothing further happens.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //Got Permission
                proceedAfterPermission();
            }
        }else if (requestCode == REQUEST_PERMISSION_FILE_BACKUP_CREATE) {
            // The document chosen in the create-document picker receives the backup, but only when
            // the user confirmed and a Uri came back.
            if (resultCode == Activity.RESULT_OK) {
                if (data.getData() != null) {
                    Uri backupFileUri = data.getData();
                    //Write file
                    createBackup(backupFileUri);
                }
            }
        }else if (requestCode == REQUEST_PERMISSION_FILE_RESTORE_READ) {
            // The document chosen in the get-content picker is copied in and restored, but only
            // when the user confirmed and a Uri came back.
            if (resultCode == Activity.RESULT_OK) {
                if (data.getData() != null) {
                    Uri backupFileUri = data.getData();
                    //Restore from this file
                    saveFileToAppDataDirectoryAndRestoreBackupFile(backupFileUri);
                }
            }
        }
    }

    
    /**
     * Records whether storage permission has been requested before. CheckPermissionsForOldVersions
     * uses it to tell a first request from a permanent denial when no rationale is due.
     */
    public static boolean getWritePermission(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.preference_write_perms), false);
    }
    
    public static void saveWritePermission(Context context, boolean state){
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putBoolean(context.getResources().getString(R.string.preference_write_perms), state);
    	editor.commit();
    }
    /**
     * From Android 11 (R) on, no storage permission is requested, because proceedAfterPermission
     * uses document pickers there; older versions check the permission first.
     */
    private void CheckPermissions() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            proceedAfterPermission();
        }else {
            if (isPermissionGranted()) {
                //Got Permission
                proceedAfterPermission();
            } else {
                //Permission not granted
                requestPermission();
            }
        }
    }

    private boolean isPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        CheckPermissionsForOldVersions();
    }

    /**
     * Below Android 6 (M) the permission is granted at install, so the operation proceeds at once.
     * On newer versions a missing permission leads to one of three paths: a rationale dialog, a
     * settings dialog, or a direct system request.
     */
    void CheckPermissionsForOldVersions() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionStorage = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
                    // A rationale is due when the user denied the permission earlier without
                    // choosing never to be asked, so the dialog offers to ask again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Preferences.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        //Show Dialog in case user had explicitly denied before
                        showPermissionsDialog(true);
                    } else {
                        //Check if user was asked before and he had checked Never See this message again
                        boolean wasAsked = getWritePermission(context);
                        // No rationale but an earlier request means the permission was permanently
                        // denied, so the dialog sends the user to the app settings screen instead.
                        if(wasAsked) {
                            showPermissionsDialog(false);
                        }else{
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    EXTERNAL_STORAGE_PERMISSION_CONSTANT);
                        }
                    }
                    // The flag is set on every path where the permission is missing, so after a
                    // first request any later case without a rationale takes the settings route.
                    // Returning here leaves the operation to the permission callbacks.
                    saveWritePermission(context, true);
                    return;
                }
                proceedAfterPermission();
            }else{
                proceedAfterPermission();
            }
        }
        catch (Exception ex){
            // Any exception during the check is shown to the user as a long toast with its
            // message.
            Toast.makeText(getBaseContext(), ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the permission explanation. Grant either requests the permission again, when letAsk is
     * true, or opens the app details settings for a result, when it is false. Cancel only
     * dismisses the dialog, and the pending operation stays stored but is not run.
     */
    void showPermissionsDialog(boolean letAsk){
        final Dialog wdialog = new Dialog(context, R.style.FullHeightDialog);
        wdialog.setContentView(R.layout.dialog);
        TextView wtitle = (TextView)wdialog.findViewById(R.id.title);
        TextView wmessage = (TextView)wdialog.findViewById(R.id.tvmessagedialogtext);
        Button wbyes = (Button)wdialog.findViewById(R.id.bmessageDialogYes);
        Button wbno = (Button)wdialog.findViewById(R.id.bmessageDialogNo);

        wtitle.setText(R.string.perms_title);
        wmessage.setText(resources.getString(R.string.perms_content));

        wbyes.setText(resources.getString(R.string.grant));

        wbno.setText(resources.getString(R.string.cancel));

        wbyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wdialog.dismiss();
                if(letAsk) {
                    ActivityCompat.requestPermissions(Preferences.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            EXTERNAL_STORAGE_PERMISSION_CONSTANT);
                }else{
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                    Toast.makeText(getBaseContext(), "Go to Permissions to Grant Storage", Toast.LENGTH_LONG).show();
                }

            }
        });

        wbno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wdialog.dismiss();
            }
        });
        wdialog.show();
    }

    private void proceedAfterPermission() {
        // Runs the stored operation. On Android 11 and later the local backup and restore go
        // through document pickers and finish in onActivityResult; older versions call
        // DBExportImport directly.
        switch (operation) {
            case OPERATION_BACKUP_SD:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    backupFileRequest();
                }else {
                    DBExportImport.exportDb(context, true);
                }
                break;
            case OPERATION_RESTORE_SD:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    restoreBackupFileRequest();
                }else {
                    DBExportImport.restoreDb(context, false);
                }
                break;
            case OPERATION_BACKUP_GOOGLE:
                //Go and upload to Google Drive
                Intent intent = new Intent(context, GDrive.class);
                // The Drive operation code is sent as its string form, and the GDrive activity
                // then performs the upload or download.
                intent.putExtra(GDrive.OPERATION, GDrive.BACKUP+"");
                startActivity(intent);
                break;
            case OPERATION_RESTORE_GOOGLE:
                //Go and restore from Google Drive
                intent = new Intent(context, GDrive.class);
                intent.putExtra(GDrive.OPERATION, GDrive.RESTORE+"");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Only the storage request is handled. A grant resumes the stored operation; a denial with a
     * rationale due shows the ask-again dialog, and any other denial shows a toast.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_CONSTANT: {
                // An empty result array is treated as a denial, the same as a refused permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    proceedAfterPermission();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Preferences.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionsDialog(true);
                    } else {

                        Toast.makeText(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
    }

    // Asks the user where to save the database backup
    private void backupFileRequest(){
        // Lets the user pick where to create the backup and what to call it, with a suggested file
        // name and SQLite type; on Android 8 (O) and later a start location is also passed as a
        // hint.
        Intent intentCreateFile = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intentCreateFile.addCategory(Intent.CATEGORY_OPENABLE);
        intentCreateFile.setType("application/x-sqlite3");
        intentCreateFile.putExtra(Intent.EXTRA_TITLE, "MedicineTracker.db");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intentCreateFile.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));
        }

        startActivityForResult(intentCreateFile, REQUEST_PERMISSION_FILE_BACKUP_CREATE);
    }

    /**
     * Copies the whole database file into the chosen document with a single channel transfer from
     * offset 0 for the file's size, then shows a success toast. Any IOException, including a
     * missing database file, is logged and shown as an error toast.
     */
    private void createBackup(Uri backupFileUri){
        // The descriptor is a resource of the try, so it is closed on a failure as well.
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(backupFileUri, "w")) {
            if(pfd != null){
                File currentDB = DBExportImport.DATA_DIRECTORY_DATABASE;
                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = fileOutputStream.getChannel();
                try{
                    src.transferTo(0, src.size(), dst);
                } catch (IOException e) {
                    throw e;
                } finally {
                    if (src != null) {
                        src.close();
                    }
                    if (dst != null) {
                        dst.close();
                    }
                }
                fileOutputStream.close();
                pfd.close();
                Toast.makeText(context, R.string.backup_success, Toast.LENGTH_SHORT).show();
            }
        }catch (IOException e){
            e.printStackTrace();
            Toast.makeText(context, R.string.backup_error, Toast.LENGTH_LONG).show();
        }
    }

    void restoreBackupFileRequest() {
        // The picker accepts any file type, so the user can choose a backup whatever type the
        // provider reports for it.
        Intent intentGetFile = new Intent(Intent.ACTION_GET_CONTENT);
        intentGetFile.addCategory(Intent.CATEGORY_OPENABLE);
        intentGetFile.setType("*/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intentGetFile.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));
        }
        startActivityForResult(intentGetFile, REQUEST_PERMISSION_FILE_RESTORE_READ);
    }

    /**
     * The picked document is first copied into the app data database file and then restored from
     * that copy. Returns true only when the copy finished and the restore was started; returns
     * false, with a toast, if the document cannot be opened or an IOException occurs.
     */
    boolean saveFileToAppDataDirectoryAndRestoreBackupFile(Uri backupFileUri){

        // The descriptor is a resource of the try, so it is closed on a failure as well.
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(backupFileUri, "r")) {
            // A null descriptor shows the no-restore-file toast and falls through to return false.
            if(pfd != null){

                FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());

                File backupDBFile = DBExportImport.getAppDataDirectoryDBFile(context);

                // FileOutputStream truncates an existing file, so any earlier copy in the app data
                // directory is fully replaced by the picked document.
                if(!backupDBFile.exists())
                    backupDBFile.createNewFile();

                FileOutputStream fos = new FileOutputStream(backupDBFile);

                FileChannel src = fileInputStream.getChannel();
                FileChannel dst = fos.getChannel();
                try{
                    src.transferTo(0, src.size(), dst);
                } catch (IOException e) {
                    throw e;
                } finally {
                    if (src != null) {
                        src.close();
                    }
                    if (dst != null) {
                        dst.close();
                    }
                }
                fos.close();
                fileInputStream.close();
                pfd.close();

                // The restore reads the local copy rather than the picked document, so the
                // document's descriptor and streams are already closed when it runs.
                DBExportImport.restoreDBFromAppDataDirectory(backupDBFile, context);
                return true;
            }else{
                Toast.makeText(context, R.string.no_restore_file, Toast.LENGTH_LONG).show();
            }
        }catch (IOException e){
            e.printStackTrace();
            Toast.makeText(context, R.string.no_restore_file, Toast.LENGTH_LONG).show();
        }
        return false;
    }

}
