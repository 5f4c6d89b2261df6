/*
 * Lets the user set, change or remove the app password and its hint, both stored through
 * Preferences. onCreate reads the stored password once to pick a mode, and that mode sets the
 * button labels, hides the old-password row when no password exists, and decides what each button
 * runs. In protected mode, save runs updatePassword, which checks the old password and then hands
 * off to savePassword for the same checks and storage; cancel runs removePassword. Every path that
 * changes storage finishes the activity afterwards.
 */
package com.selrivik.android.medhelper.add;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.medhelper.Preferences;
import com.selrivik.android.medhelper.R;

public class AddPassword extends AppCompatActivity {
  /**
   * Set once in onCreate from whether a password is stored, and read by both click listeners to
   * pick their handler.
   */
  boolean isPasswordProtected = false;

  LinearLayout oldPasswordRow;
  EditText oldPassword, newPassword, newPasswordAgain, hint;
  Button save, cancel;
  private Resources resources;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_password);
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setElevation(0);
    setTitle(R.string.password);
    resources = getResources();

    oldPasswordRow = (LinearLayout) findViewById(R.id.old_password_row);
    oldPassword = (EditText) findViewById(R.id.old_password);
    newPassword = (EditText) findViewById(R.id.new_password);
    newPasswordAgain = (EditText) findViewById(R.id.new_password_again);
    hint = (EditText) findViewById(R.id.hint);
    save = (Button) findViewById(R.id.save);
    cancel = (Button) findViewById(R.id.cancel);

    // A null result means no password is set; any non-null value, even an empty one, switches the
    // screen into protected mode.
    String password = Preferences.getPassword(getBaseContext());
    if (password == null) {
      isPasswordProtected = false;
    } else {
      isPasswordProtected = true;
    }

    if (isPasswordProtected) {
      save.setText(R.string.change_password);
      cancel.setText(R.string.remove_password);
    } else {
      // With no stored password there is nothing to check, so the old-password row is hidden.
      oldPasswordRow.setVisibility(View.GONE);
      save.setText(R.string.set_password);
      cancel.setText(R.string.cancel);
    }

    save.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (isPasswordProtected) {
          updatePassword();
        } else {
          savePassword();
        }
      }
    });
    // The second button doubles as remove in protected mode and as a plain close otherwise.
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isPasswordProtected) {
          removePassword();
        } else {
          finish();
        }

      }
    });

    // The stored hint is prefilled because savePassword writes the hint field exactly as shown, so
    // an untouched field keeps the old hint.
    String p_hint = Preferences.getPasswordHint(getBaseContext());

    if (p_hint != null) {
      hint.setText(p_hint);
    }
  }

  /**
   * Checks run in a fixed order and the first failure shows a toast and returns without storing:
   * empty, then shorter than five characters, then a mismatch with the repeat field. For example,
   * "abcd" fails the length check, and "abcde" with "abcdE" fails the match. The hint is saved as
   * typed and may be empty.
   */
  protected void savePassword() {
    String password = newPassword.getText().toString();
    String passwordAgain = newPasswordAgain.getText().toString();
    if (password.length() == 0) {
      Toast.makeText(getBaseContext(), resources.getString(R.string.empty_newpassword), Toast.LENGTH_LONG).show();
      return;
    } else if (password.length() < 5) {
      Toast.makeText(getBaseContext(), resources.getString(R.string.newpassword_length), Toast.LENGTH_LONG).show();
      return;
    }
    if (!password.equals(passwordAgain)) {
      Toast.makeText(getBaseContext(), resources.getString(R.string.newpassword_match), Toast.LENGTH_LONG).show();
      return;
    }
    String p_hint = hint.getText().toString();
    Preferences.savePassword(getBaseContext(), password);
    Preferences.savePasswordHint(getBaseContext(), p_hint);
    Toast.makeText(getBaseContext(), resources.getString(R.string.newpassword_updated), Toast.LENGTH_LONG).show();
    finish();
  }

  /**
   * The typed old password must be non-empty and equal, case-sensitively, to the stored one before
   * savePassword runs. If the new password then fails validation, the stored one is left
   * unchanged.
   */
  protected void updatePassword() {
    String oldPasswordText = oldPassword.getText().toString();

    if (oldPasswordText.length() == 0) {
      Toast.makeText(getBaseContext(), resources.getString(R.string.empty_oldpassword), Toast.LENGTH_LONG).show();
      return;
    }

    String password = Preferences.getPassword(getBaseContext());
    if (!password.equals(oldPasswordText)) {
      Toast.makeText(getBaseContext(), resources.getString(R.string.incorrect_oldpassword), Toast.LENGTH_LONG).show();
      return;
    }

    savePassword();
  }

  /**
   * Uses the same old-password check as updatePassword, then stores null for both password and
   * hint, which onCreate reads as unprotected next time.
   */
  protected void removePassword() {
    String oldPasswordText = oldPassword.getText().toString();

    if (oldPasswordText.length() == 0) {
      Toast.makeText(getBaseContext(), resources.getString(R.string.empty_oldpassword), Toast.LENGTH_LONG).show();
      return;
    }

    String password = Preferences.getPassword(getBaseContext());
    if (!password.equals(oldPasswordText)) {
      Toast.makeText(getBaseContext(), resources.getString(R.string.incorrect_oldpassword), Toast.LENGTH_LONG).show();
      return;
    }
    Preferences.savePassword(getBaseContext(), null);
    Preferences.savePasswordHint(getBaseContext(), null);
    Toast.makeText(getBaseContext(), resources.getString(R.string.password_removed), Toast.LENGTH_LONG).show();
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {

      // The action bar up arrow closes the screen without saving.
      case android.R.id.home:
        finish();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
