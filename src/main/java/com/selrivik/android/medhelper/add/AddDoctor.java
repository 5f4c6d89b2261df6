/*
 * Creates or edits one doctor record stored through a content provider. onCreate binds the form
 * views and wires the email, phone and website icons to outside apps. When the launching intent
 * carries an "_id" extra, it loads that row and splits its timing string into four hour and minute
 * fields, which the time pickers then change. Saving from the options menu checks the name and
 * email, builds ContentValues with the timing as "H:M-H:M", then either updates the row at the
 * intent URI plus Id or inserts at the intent URI, and finishes. Delete and share use the same URI
 * and field contents.
 */
package com.selrivik.android.medhelper.add;

import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.medhelper.Preferences;
import com.selrivik.android.medhelper.R;
import com.selrivik.android.medhelper.db.Doctor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddDoctor extends AppCompatActivity {
	EditText name, speciality, phone, fax, email, website, address, note;
	ImageView emailIcon, webIcon, phIcon;
	TextView startTime, endTime;
	Context context;
	
	/**
	 * Id holds the loaded row's id; it stays 0 and is_update stays false when no row matched, so
	 * saving inserts a new row instead of updating.
	 */
	long Id = 0;
	boolean is_update = false;
	
	/**
	 * Default hours of 9:00 to 18:00, kept when no row is loaded or its timing fails to parse; the
	 * pickers, labels and save all read these four fields.
	 */
	int startHours = 9;
	int startMins = 0;
	int endHours = 18;
	int endMins = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_contact);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setElevation(0);
		setTitle(R.string.doctors);
		
		context = this;
		Intent intent = getIntent();
		
		// Falls back to the doctors collection URI, so queries, inserts, updates and deletes
		// always have a base URI to work on.
		if (intent.getData() == null) {
			intent.setData(Doctor.CONTENT_URI);
		}
		name = (EditText)findViewById(R.id.name);
		speciality = (EditText)findViewById(R.id.speciality);
		phone = (EditText)findViewById(R.id.phone);
		fax = (EditText)findViewById(R.id.fax);
		email = (EditText)findViewById(R.id.email);
		website = (EditText)findViewById(R.id.website);
		address = (EditText)findViewById(R.id.address);
		note = (EditText)findViewById(R.id.note);
		startTime = (TextView)findViewById(R.id.start_time);
		endTime = (TextView)findViewById(R.id.end_time);
		emailIcon = (ImageView)findViewById(R.id.email_icon);
		phIcon = (ImageView)findViewById(R.id.ph_icon);
		webIcon = (ImageView)findViewById(R.id.web_icon);
		
		emailIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String emailVal = email.getText().toString().trim();
				// Check if email is valid
				if (emailVal != null && emailVal.length() > 0) {
					String emailPattern = ".+@.+\\.[a-z]+";
					Pattern pattern = Pattern.compile(emailPattern);
					Matcher m = pattern.matcher(emailVal);
					if(!m.matches()) {
						Toast.makeText(getBaseContext(), R.string.invalid_email,
						Toast.LENGTH_SHORT).show();
						return;
					}
					// Any exception from building or starting the chooser shows the no-app toast
					// instead of crashing.
					try {
						final Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SENDTO, Uri.fromParts(
							"mailto", email.getText().toString().trim(), null));
						startActivity(Intent.createChooser(emailIntent,
											"Send email..."));
					} catch (Exception e) {
						Toast.makeText(context, R.string.no_app_found,
										Toast.LENGTH_LONG).show();
					}
				}
			}
		});
			
		phIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				//Checks if empty, returns if empty
				if (phone.getText().toString().trim().length() > 0) {
					try {
						Intent call = new Intent(Intent.ACTION_DIAL);
						// Uri.encode percent-escapes characters outside its unreserved set, such
						// as spaces, so the number forms a valid tel: URI.
						call.setData(Uri.parse("tel:" + Uri.encode(
										phone.getText().toString().trim())));
						call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(call);
					} catch (Exception e) {
						Toast.makeText(context, R.string.no_app_found,
											Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		webIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (website.getText().toString().trim().length() > 0) {
					String url = website.getText().toString().trim();
					if (!url.startsWith("https://") && !url.startsWith("http://"))
						url = "http://" + url;
					Intent web = new Intent(Intent.ACTION_VIEW).setData(
									Uri.parse(url));
					startActivity(web);
				}
			}
		});

		Cursor cursor = null;
		
		//If the intent has _id extra means this is update (not insert)
		if (intent.hasExtra("_id")) {
			String _id = getIntent().getStringExtra("_id");
			String[] from = new String[] {BaseColumns._ID, Doctor.NAME,
				Doctor.SPECIALITY, Doctor.PHONE, Doctor.FAX,
				Doctor.EMAIL, Doctor.WEBSITE, Doctor.ADDRESS,
				Doctor.NOTE, Doctor.TIMING};
			
			String whereClause = BaseColumns._ID + " = ?";
			String[] whereArgs = new String[] {_id};
			// managedQuery ties the cursor's lifecycle to this activity.
			cursor = managedQuery(getIntent().getData(), from, whereClause, whereArgs,
								Doctor.DEFAULT_SORT_ORDER);
		
			// When no row matches, the form stays empty and is_update stays false.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				is_update = true;
				Id = cursor.getLong(
					cursor.getColumnIndex(BaseColumns._ID));
				name.setText(cursor.getString(
								cursor.getColumnIndex(Doctor.NAME)));
				speciality.setText(cursor.getString(
							cursor.getColumnIndex(Doctor.SPECIALITY)));
				phone.setText(cursor.getString(
							cursor.getColumnIndex(Doctor.PHONE)));
				fax.setText(cursor.getString(
						cursor.getColumnIndex(Doctor.FAX)));
				email.setText(cursor.getString(
						cursor.getColumnIndex(Doctor.EMAIL)));
				website.setText(cursor.getString(
						cursor.getColumnIndex(Doctor.WEBSITE)));
				address.setText(cursor.getString(
						cursor.getColumnIndex(Doctor.ADDRESS)));
				note.setText(cursor.getString(
						cursor.getColumnIndex(Doctor.NOTE)));
						
				String timing = cursor.getString(
										cursor.getColumnIndex(Doctor.TIMING));
				// The timing is read in the "H:M-H:M" form that saveDoctorDetails writes;
				// "9:0-18:30" gives a start of 9:00 and an end of 18:30.
				String[] times = timing.split("-");
				String startTime = times[0];
				String endTime = times[1];
				
				String[] startTimes = startTime.split(":");
				String[] endTimes = endTime.split(":");
				
				// If one value fails to parse, the values parsed before it are kept and the rest
				// stay at their defaults; for example, "9:x-18:0" sets startHours to 9 and keeps
				// the other three defaults.
				try {
					startHours = Integer.parseInt(startTimes[0]);
					startMins = Integer.parseInt(startTimes[1]);
					
					endHours = Integer.parseInt(endTimes[0]);
					endMins = Integer.parseInt(endTimes[1]);
				} catch (Exception e) {
					// Keep default values
				}
			}
		}
		
		startTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the picker at the current start time, with false selecting 12-hour
				// display.
				new TimePickerDialog(context, startTimeChangedListener,
								startHours, startMins, false).show();
			}
		});
		
		endTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				new TimePickerDialog(context, endTimeChangedListener,
								endHours, endMins, false).show();
			}
		});
		
		// Shows the loaded or default times in both labels right away.
		updateStartTime();
		updateEndTime();
	}
	
	/**
	 * Stores the picked start time in the fields that save writes, then refreshes the label.
	 */
	TimePickerDialog.OnTimeSetListener startTimeChangedListener = new
				TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hours, int mins) {
			startHours = hours;
			startMins = mins;
			updateStartTime();
		}
	};
	
	void updateStartTime() {
		// Formatting depends on Preferences.getFormattedTime.
		startTime.setText(Preferences.getFormattedTime(context,
										startHours, startMins));
	}
	
	TimePickerDialog.OnTimeSetListener endTimeChangedListener = new
				TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hours, int mins) {
			endHours = hours;
			endMins = mins;
			updateEndTime();
		}
	};
	
	void updateEndTime() {
		endTime.setText(Preferences.getFormattedTime(context,
											endHours, endMins));
	}
	
	/**
	 * An empty name shows a toast and keeps the screen open, and so does a non-empty email that
	 * fails the pattern; an empty email is allowed.
	 */
	void saveDoctorDetails() {
		Resources res = getResources();
		String doctorName = name.getText().toString().trim();
		if (doctorName.length() == 0) {
			Toast.makeText(getBaseContext(), res.getString(R.string.doctor_name_empty),
					Toast.LENGTH_SHORT).show();
		} else {
			String emailText = email.getText().toString().trim();
			if (emailText != null && emailText.length() > 0) {
				// check if email is valid
				String emailPattern = ".+@.+\\.[a-z]+";				
				Pattern pattern = Pattern.compile(emailPattern);
				Matcher m = pattern.matcher(emailText);
				
				if(!m.matches()) {
					Toast.makeText(getBaseContext(), R.string.invalid_email,
						Toast.LENGTH_SHORT).show();
					return;
				}
			}
				
			String web = website.getText().toString().trim();
			
			ContentValues values = new ContentValues();
			values.put(Doctor.NAME, doctorName);
			values.put(Doctor.SPECIALITY, speciality.getText().toString().trim());
			values.put(Doctor.PHONE, phone.getText().toString().trim());
			values.put(Doctor.FAX, fax.getText().toString().trim());
			values.put(Doctor.EMAIL, emailText);
			values.put(Doctor.WEBSITE, web);
			values.put(Doctor.ADDRESS, address.getText().toString().trim());
			values.put(Doctor.NOTE, note.getText().toString().trim());
			
			// Minutes are not zero-padded: 9:05 to 18:00 is stored as "9:5-18:0", which onCreate's
			// split and parseInt read back as the same numbers.
			String timing = startHours + ":" + startMins + "-" + endHours + ":" +
								endMins;
			values.put(Doctor.TIMING, timing);
			
			if (is_update == true) {
				// An update targets the loaded row by appending Id to the intent URI, while an
				// insert goes to the intent URI itself.
				Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);
				getContentResolver().update(uri, values, null, null);
				
				Toast.makeText(getBaseContext(), res.getString(R.string.doctor_updated),
				Toast.LENGTH_SHORT).show();
			} else {
				getContentResolver().insert(getIntent().getData(), values);
				
				Toast.makeText(getBaseContext(), res.getString(R.string.doctor_added),
				Toast.LENGTH_SHORT).show();
			}
			// Reached only after the name and email checks have passed.
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps items from piling up if the menu is rebuilt.
		menu.clear();
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.add_screen_option_menu, menu);
		
		// addIntentOptions adds menu entries for activities that declare the alternative category
		// for this data URI.
		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
			new ComponentName(this, AddDoctor.class), null, intent, 0, null);
		
		// The overflow item is hidden and disabled while adding a new doctor, because no row is
		// loaded.
		if (is_update == false) {
			MenuItem item = menu.findItem(R.id.menu_overflow);
			item.setEnabled(false);
			item.setVisible(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Built before the switch; if no row was loaded, Id is 0 and a delete would target id 0.
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_save:
			saveDoctorDetails();
			return true;

		case R.id.menu_delete:
			getContentResolver().delete(uri, null, null);
			finish();
			return true;
			
		case R.id.menu_share:
			share();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	//Share contact details
	private void share() {
		// Uses the current field contents, unsaved edits included, and the formatted time labels
		// rather than the raw hour and minute fields.
		String contact = getString(R.string.name) + " : " +
                        name.getText().toString().trim() + "\n" +
                        getString(R.string.speciality) + " : " +
                        speciality.getText().toString().trim() + "\n" +
                        getString(R.string.timing) + " : " +
                        startTime.getText().toString().trim() + " to " +
                        endTime.getText().toString().trim() + "\n" +
                        getString(R.string.phone) + " : " +
                        phone.getText().toString().trim() + "\n" +
                        getString(R.string.fax) + " : " +
                        fax.getText().toString().trim() + "\n" +
                        getString(R.string.email) + " : " +
                        email.getText().toString().trim() + "\n" +
                        getString(R.string.website) + " : " +
                        website.getText().toString().trim() + "\n" +
                        getString(R.string.address) + " : " +
                        address.getText().toString().trim() + "\n" +
                        getString(R.string.notes) + " : " +
                        note.getText().toString().trim() + "\n";
                        
		String title = getString(R.string.doctors);
		
		// Sends plain text with the doctors title as the subject through a chooser.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, contact);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
	}
}
