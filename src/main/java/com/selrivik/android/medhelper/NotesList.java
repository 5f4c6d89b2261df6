package com.selrivik.android.medhelper;

import android.database.Cursor;

import com.selrivik.android.medhelper.add.AddNotes;
import com.selrivik.android.medhelper.db.Note;

/** Notes: date and text. */
public class NotesList extends RecordList {

	public NotesList() {
		super(Note.CONTENT_URI, new String[] { "_id", Note.DATE, Note.NOTE }, Note.DEFAULT_SORT_ORDER,
				R.string.notes, AddNotes.class, true);
	}

	@Override
	String[] rowText(Cursor cursor) {
		return new String[] { formatDate(cursor.getLong(1)), cursor.getString(2) };
	}
}
