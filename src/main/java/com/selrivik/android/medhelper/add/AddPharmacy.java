/*
 * Adds or edits one pharmacy record through a content provider, reusing the contact layout with
 * its speciality and timing rows hidden. onCreate defaults the intent's data URI to the pharmacy
 * table, wires the email, phone and web icons to open a mail app, the dialer or a browser from the
 * current field text, and, when an "_id" extra matches a row, switches to update mode and fills
 * every field. savePharmacyDetails checks the name and any email, then updates or inserts and
 * finishes. The options menu saves, deletes, shares a plain-text summary or closes; the overflow
 * item stays visible only in edit mode.
 */
package com.selrivik.android.medhelper.add;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.medhelper.R;
import com.selrivik.android.medhelper.db.Pharmacy;

import java.util.regex.Pattern;

public class AddPharmacy extends AppCompatActivity {
  EditText name, phone, fax, email, website, address, note;
  Context context;
  ImageView emailIcon, webIcon, phIcon;
  /**
   * Stays 0 in add mode, so the delete URI built from it only points at a saved row after onCreate
   * has loaded one.
   */
  long Id = 0; // Id of the item while saving or updating
  boolean is_update = false; // it will be true if this is called to edit an item

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_contact);
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setElevation(0);
    setTitle(R.string.pharmacies);
    context = this;
    final Intent intent = getIntent();
    // Every later query, insert, update and delete uses this URI, so it must be set before any of
    // them.
    if (intent.getData() == null) {
      intent.setData(Pharmacy.CONTENT_URI);
    }

    // The shared contact layout has rows that pharmacies do not use, so they are hidden.
    LinearLayout specialityLine = (LinearLayout) findViewById(R.id.speciality_row);
    LinearLayout timingLine = (LinearLayout) findViewById(R.id.timing_row);
    specialityLine.setVisibility(View.GONE);
    timingLine.setVisibility(View.GONE);

    name = (EditText) findViewById(R.id.name);
    phone = (EditText) findViewById(R.id.phone);
    fax = (EditText) findViewById(R.id.fax);
    email = (EditText) findViewById(R.id.email);
    website = (EditText) findViewById(R.id.website);
    address = (EditText) findViewById(R.id.address);
    note = (EditText) findViewById(R.id.note);

    emailIcon = (ImageView) findViewById(R.id.email_icon);
    phIcon = (ImageView) findViewById(R.id.ph_icon);
    webIcon = (ImageView) findViewById(R.id.web_icon);

    emailIcon.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        String mail = email.getText().toString().trim();
        if (mail != null) {
          if (mail.length() > 0) {
            String EMAIL_ADDRESS_PATTERN = ".+@.+\\.[a-z]+";
            Pattern pattern = Pattern.compile(EMAIL_ADDRESS_PATTERN);
            if (!pattern.matcher(mail).matches()) {
              Toast.makeText(getBaseContext(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
              return;
            }
            try {
              // ACTION_SENDTO with a mailto URI sends the chooser only to email apps; if starting
              // it throws, a toast reports that no app was found.
              final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
                  Uri.fromParts("mailto", email.getText().toString().trim(), null));
              startActivity(Intent.createChooser(emailIntent, "Send email..."));
            } catch (Exception e) {
              Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
    });

    phIcon.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        // Uri.encode escapes characters such as spaces, so "555 1234" becomes "tel:555%201234".
        if (phone.getText().toString().trim().length() > 0) {
          try {
            Intent callintent = new Intent(Intent.ACTION_DIAL);
            callintent.setData(Uri.parse("tel:" + Uri.encode(phone.getText().toString().trim())));
            callintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(callintent);
          } catch (Exception e) {
            Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_LONG).show();
          }
        }

      }
    });
    webIcon.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Nothing happens when the field is blank after trimming.
        if (website.getText().toString().trim().length() > 0) {
          String web = website.getText().toString().trim();
          String url;
          if (web.startsWith("https://") || web.startsWith("http://")) {
            url = web;
          } else {
            url = "http://" + web;
          }
          Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
          startActivity(browserIntent);
        }
      }
    });

    // Same rule as for patients: only a matching row turns on edit mode; an unknown id leaves the
    // screen in add mode.
    if (intent.hasExtra("_id")) {
      String pharmacyId = getIntent().getStringExtra("_id");

      String[] projection = new String[] { "_id", Pharmacy.NAME, Pharmacy.PHONE, Pharmacy.FAX, Pharmacy.EMAIL,
          Pharmacy.WEBSITE, Pharmacy.ADDRESS, Pharmacy.NOTE

      };

      String selection = "_id = ?";
      String[] selectionArgs = new String[] { pharmacyId };

      // The id is bound to the "?" placeholder, and managedQuery hands the cursor's lifecycle to
      // the activity.
      Cursor myCursor = managedQuery(getIntent().getData(), projection, selection, selectionArgs,
          Pharmacy.DEFAULT_SORT_ORDER);
      if (myCursor.getCount() > 0) {
        myCursor.moveToFirst();
        is_update = true;
        Id = myCursor.getLong(myCursor.getColumnIndex("_id"));

        name.setText(myCursor.getString(myCursor.getColumnIndex(Pharmacy.NAME)));
        phone.setText(myCursor.getString(myCursor.getColumnIndex(Pharmacy.PHONE)));
        fax.setText(myCursor.getString(myCursor.getColumnIndex(Pharmacy.FAX)));
        email.setText(myCursor.getString(myCursor.getColumnIndex(Pharmacy.EMAIL)));
        website.setText(myCursor.getString(myCursor.getColumnIndex(Pharmacy.WEBSITE)));
        address.setText(myCursor.getString(myCursor.getColumnIndex(Pharmacy.ADDRESS)));
        note.setText(myCursor.getString(myCursor.getColumnIndex(Pharmacy.NOTE)));

      }
    }
  }

  void savePharmacyDetails() {
    Resources resources = getResources();
    String pharmacyName = name.getText().toString().trim();
    if (pharmacyName.length() == 0) {
      Toast.makeText(getBaseContext(), resources.getString(R.string.doctor_name_empty), Toast.LENGTH_SHORT).show();
      return;
    }
    String emailText = email.getText().toString().trim();
    if (emailText != null) {
      if (emailText.length() > 0) {
        String EMAIL_ADDRESS_PATTERN = ".+@.+\\.[a-z]+";
        Pattern pattern = Pattern.compile(EMAIL_ADDRESS_PATTERN);
        if (!pattern.matcher(emailText).matches()) {

          Toast.makeText(getBaseContext(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
          return;
        }
      }
    }
    String web = website.getText().toString().trim();
    ContentValues values = new ContentValues();
    values.put(Pharmacy.NAME, pharmacyName);
    values.put(Pharmacy.PHONE, phone.getText().toString().trim());
    values.put(Pharmacy.FAX, fax.getText().toString().trim());
    values.put(Pharmacy.EMAIL, emailText);
    values.put(Pharmacy.WEBSITE, web);
    values.put(Pharmacy.ADDRESS, address.getText().toString().trim());
    values.put(Pharmacy.NOTE, note.getText().toString().trim());

    // In edit mode the update targets the data URI with Id appended; otherwise a new row is
    // inserted at the data URI itself.
    if (is_update == true) {
      Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);
      ContentResolver resolver = getContentResolver();
      resolver.update(uri, values, null, null);
      Toast.makeText(getBaseContext(), resources.getString(R.string.pharmacy_updated), Toast.LENGTH_SHORT).show();
    } else {

      getContentResolver().insert(getIntent().getData(), values);
      Toast.makeText(getBaseContext(), resources.getString(R.string.pharmacy_added), Toast.LENGTH_SHORT).show();
    }
    finish();

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.clear();
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.add_screen_option_menu, menu);
    Intent intent = new Intent(null, getIntent().getData());
    intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
    menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, AddPharmacy.class), null, intent, 0,
        null);

    // In add mode there is no saved record yet, so the overflow item is hidden; in edit mode it
    // stays visible.
    if (!is_update) {

      MenuItem item = menu.findItem(R.id.menu_overflow);
      item.setEnabled(false);
      item.setVisible(false);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Built from the current Id before the switch and used only by the delete case.
    Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);
    switch (item.getItemId()) {

      case R.id.menu_save:
        savePharmacyDetails();
        return true;
      case R.id.menu_delete:

        getContentResolver().delete(uri, null, null);
        finish();
        return true;

      case R.id.menu_share:
        share();
        return true;
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Builds one "label : value" line per field from the text now on screen, unsaved edits included,
   * e.g. "Name : City Pharmacy" followed by a newline, with every line ending in a newline. Labels
   * come from string resources, so they follow the app's locale. The text goes out as a plain-text
   * send through a chooser, with the pharmacies title as the subject.
   */
  private void share() {

    String nameLabel = getString(R.string.name);

    String phoneLabel = getString(R.string.phone);
    String faxLabel = getString(R.string.fax);
    String emailLabel = getString(R.string.email);
    String websiteLabel = getString(R.string.website);
    String addressLabel = getString(R.string.address);

    String notesLabel = getString(R.string.notes);

    String toShare = nameLabel + " : " + name.getText().toString().trim() + "\n" + phoneLabel + " : "
        + phone.getText().toString().trim() + "\n" + faxLabel + " : " + fax.getText().toString().trim() + "\n"
        + emailLabel + " : " + email.getText().toString().trim() + "\n" + websiteLabel + " : "
        + website.getText().toString().trim() + "\n" + addressLabel + " : " + address.getText().toString().trim() + "\n"
        + notesLabel + " : " + note.getText().toString().trim() + "\n";
    String title = getString(R.string.pharmacies);
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(Intent.EXTRA_TEXT, toShare);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
  }
}
