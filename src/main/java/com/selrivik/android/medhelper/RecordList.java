package com.selrivik.android.medhelper;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.selrivik.android.medhelper.db.DateSerializer;

/**
 * A list of one table's rows, in the pattern of PharmaciesList: a tap opens the edit/delete
 * context menu, edit opens the table's screen with the row id as the String extra "_id", and add
 * opens it empty.
 */
public abstract class RecordList extends ListFragment {

	private final Uri uri;
	private final String[] projection;
	private final String sortOrder;
	private final int title;
	private final Class<?> editor;
	private final boolean canAdd;
	Context context;

	RecordList(Uri uri, String[] projection, String sortOrder, int title, Class<?> editor, boolean canAdd) {
		this.uri = uri;
		this.projection = projection;
		this.sortOrder = sortOrder;
		this.title = title;
		this.editor = editor;
		this.canAdd = canAdd;
	}

	/** The two lines a row shows. */
	abstract String[] rowText(Cursor cursor);

	/** A date column's value as the user's date and time formats show it. */
	String formatDate(long date) {
		DateSerializer ds = new DateSerializer(date);
		return Preferences.getFormattedDate(context, ds.getYear(), ds.getMonth() + 1, ds.getDay()) + " "
				+ Preferences.getFormattedTime(context, ds.getHours(), ds.getMinutes());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(canAdd);
		return inflater.inflate(R.layout.list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
		context = getActivity();
	}

	void init() {
		// The cursor of the last init is closed first, so a resume leaves no cursor open behind.
		if (getListAdapter() != null) {
			((CursorAdapter) getListAdapter()).getCursor().close();
		}
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, sortOrder);
		final ListView listView = getListView();
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
		listView.setDividerHeight(Utils.getPixelsFromDips(1, context));
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onRowClick(v, (Cursor) parent.getItemAtPosition(position), id);
			}
		});
		setListAdapter(new CursorAdapter(context, cursor, 0) {
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				String[] text = rowText(cursor);
				((TextView) view.findViewById(android.R.id.text1)).setText(text[0]);
				((TextView) view.findViewById(android.R.id.text2)).setText(text[1]);
			}
		});
	}

	/** A tap opens the context menu. */
	void onRowClick(View v, Cursor row, long id) {
		getListView().showContextMenuForChild(v);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.add_options_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.add) {
			startActivity(new Intent(context, editor));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.list_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
		if (item.getItemId() == R.id.context_delete) {
			context.getContentResolver().delete(ContentUris.withAppendedId(uri, id), null, null);
			init();
			return true;
		} else if (item.getItemId() == R.id.context_edit) {
			startActivity(new Intent(context, editor).putExtra("_id", "" + id));
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		init();
	}
}
