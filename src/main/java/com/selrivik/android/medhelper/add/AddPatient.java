/*
 * Adds or edits one patient record through a content provider. onCreate makes sure the intent
 * carries a data URI, defaulting to the patient table, and if an "_id" extra matches a row it
 * switches to update mode, keeps that row's id and fills the fields. savePatient checks the name,
 * then either updates the row at the data URI plus Id or inserts at the data URI, and finishes.
 * The options menu saves, deletes the row at the same URI, or closes.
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
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.medhelper.R;
import com.selrivik.android.medhelper.db.Patient;

public class AddPatient extends AppCompatActivity {
  EditText name;
  EditText age;
  EditText note;
  Context context;

  long Id = 0; // Id of the item while saving or updating
  boolean is_update = false; // it will be true if this is called to edit an item

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_patient);
    context = this;
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setElevation(0);
    setTitle(R.string.patients);
    final Intent intent = getIntent();
    // Without a default, the later query, insert, update and delete would have no URI to work on.
    if (intent.getData() == null) {
      intent.setData(Patient.CONTENT_URI);
    }
    name = (EditText) findViewById(R.id.name);
    age = (EditText) findViewById(R.id.age);
    note = (EditText) findViewById(R.id.note);

    // Edit mode needs both the extra and a matching row; an id that matches nothing leaves the
    // screen in add mode, so saving inserts a new row.
    if (intent.hasExtra("_id")) {
      String patientId = getIntent().getStringExtra("_id");

      String[] projection = new String[] { "_id", Patient.NAME, Patient.AGE, Patient.NOTE

      };

      String selection = "_id = ?";
      // The id is bound as a selection argument rather than joined into the selection text.
      String[] selectionArgs = new String[] { patientId };

      // managedQuery lets the activity manage the cursor's lifecycle, so it is not closed here.
      Cursor myCursor = managedQuery(getIntent().getData(), projection, selection, selectionArgs,
          Patient.DEFAULT_SORT_ORDER);
      if (myCursor.getCount() > 0) {
        myCursor.moveToFirst();
        is_update = true;
        Id = myCursor.getLong(myCursor.getColumnIndex("_id"));

        int ages = myCursor.getInt(myCursor.getColumnIndex(Patient.AGE));

        name.setText(myCursor.getString(myCursor.getColumnIndex(Patient.NAME)));
        // An age of zero or less leaves the field blank instead of showing "0".
        if (ages > 0) {
          age.setText(ages + "");
        }

        note.setText(myCursor.getString(myCursor.getColumnIndex(Patient.NOTE)));

      }
    }
  }

  void savePatient() {
    Resources resources = getResources();
    // The name is trimmed before the check, so a name of only spaces counts as empty and is
    // rejected.
    String name1 = name.getText().toString().trim();
    if (name1.length() == 0) {
      Toast.makeText(getBaseContext(), resources.getString(R.string.patient_name_empty), Toast.LENGTH_SHORT).show();
      return;
    }

    ContentValues values = new ContentValues();
    values.put(Patient.NAME, name1);
    // Age is stored as the raw typed text, neither trimmed nor parsed, so an empty field stores an
    // empty string.
    values.put(Patient.AGE, age.getText().toString());
    values.put(Patient.NOTE, note.getText().toString().trim());

    if (is_update == true) {
      // The row URI is the data URI with Id appended, e.g. the patient URI followed by "/5" when
      // Id is 5.
      Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);
      ContentResolver resolver = getContentResolver();
      resolver.update(uri, values, null, null);
      Toast.makeText(getBaseContext(), resources.getString(R.string.patient_updated), Toast.LENGTH_SHORT).show();
    } else {

      getContentResolver().insert(getIntent().getData(), values);
      Toast.makeText(getBaseContext(), resources.getString(R.string.patient_added), Toast.LENGTH_SHORT).show();
    }
    finish();

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.clear();
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.add_screen_option_menu, menu);
    // addIntentOptions adds menu entries for other activities that offer an alternative action on
    // this data URI.
    Intent intent = new Intent(null, getIntent().getData());
    intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
    menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, AddPatient.class), null, intent, 0,
        null);

    // Here the overflow item is hidden in both add and edit mode.
    MenuItem item = menu.findItem(R.id.menu_overflow);
    item.setEnabled(false);
    item.setVisible(false);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Built before the switch from the current Id, but used only by the delete case.
    Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);
    switch (item.getItemId()) {
      case R.id.menu_save:
        savePatient();
        return true;
      case R.id.menu_delete:
        getContentResolver().delete(uri, null, null);
        finish();
        return true;
      case R.id.menu_share:
        return true;
      case android.R.id.home:
        finish();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
