/*
 * Shows every stored pharmacy as a list of name and phone, read from the Pharmacy content provider
 * in its default sort order, and lets the user add, edit or delete entries. init builds the cursor
 * and adapter, and it runs from onActivityCreated and again from each onResume, so the list is
 * re-read after the add screen returns. Tapping a row opens the same context menu as a long press,
 * and its edit and delete actions act on the row's id. The options menu's add item and the edit
 * action both start AddPharmacy.
 */
package com.selrivik.android.medhelper;

import android.content.ComponentName;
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
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.ListFragment;

import com.selrivik.android.medhelper.adapter.SimpleCursorAdapterPharmacyList;
import com.selrivik.android.medhelper.add.AddPharmacy;
import com.selrivik.android.medhelper.db.Pharmacy;

public class PharmaciesList extends ListFragment {

	/**
	 * Host activity, set in onActivityCreated; it is null before that call, so init and the menu
	 * handlers depend on it having run.
	 */
	Context context;
	private ListView listView;

	/**
	 * The adapter is how the next init finds the current cursor so it can close it.
	 */
	private SimpleCursorAdapter adapter;

	/**
	 * CursorAdapter needs the "_id" column for its row ids, and those ids arrive as info.id in the
	 * context menu handlers.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id", Pharmacy.NAME, Pharmacy.PHONE
	};

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Without this call onCreateOptionsMenu is never invoked, and the add item does not
		// appear.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.list, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle bundle) {
		// The host must be Home, because the next step casts to it to set the title.
		super.onActivityCreated(bundle);

		((Home) getActivity()).setActionBarTitle(R.string.pharmacies);

		context = getActivity();

		init();

	}

	/**
	 * Runs from both onActivityCreated and onResume, so the first show queries twice; each call
	 * builds a fresh cursor and adapter, and lets go of the last.
	 */
	void init() {
		// Makes this fragment build the rows' context menu, which opens on a long press and also
		// from the click listener set below.
		getListView().setOnCreateContextMenuListener(this);
		// The last cursor stops being managed before it is closed, so a restart does not requery it.
		if (adapter != null) {
			getActivity().stopManagingCursor(adapter.getCursor());
			adapter.getCursor().close();
		}

		/*
		 * The main data base query
		 */
		final Cursor cursor = context.getContentResolver().query(
				Pharmacy.CONTENT_URI, PROJECTION, null, null,
				Pharmacy.DEFAULT_SORT_ORDER);

		getActivity().startManagingCursor(cursor);

		// Arrays are paired by index: the name goes into text1 and the phone into text2, while
		// "_id" is read only by the adapter.
		final String[] dataColumns = {
				Pharmacy.NAME, Pharmacy.PHONE
		};
		final int[] viewIDs = {
				android.R.id.text1, android.R.id.text2
		};

		adapter = new SimpleCursorAdapterPharmacyList(context, R.layout.list, cursor, dataColumns,
				viewIDs);

		listView = getListView();

		final ColorDrawable divider = new ColorDrawable(getResources().getColor(
				R.color.list_divider));
		listView.setDivider(divider);
		// One density-independent pixel is converted to screen pixels, so the divider keeps the
		// same thickness on different screen densities.
		listView.setDividerHeight(Utils.getPixelsFromDips(1, context));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView<?> l, final View v, final int position,
					final long id) {
				// A plain tap opens the row's edit/delete menu instead of a detail screen.
				listView.showContextMenuForChild(v);
			}
		});

		listView.setOnCreateContextMenuListener(this);

		setListAdapter(adapter);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.add_options_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.add)
			startActivity(new Intent(context, AddPharmacy.class));

		// Returns true for every item, whether or not it was the add item.
		return true;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info;
		try {
			// Only adapter rows supply AdapterContextMenuInfo; any other menu info ends the method
			// with no items added.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (final ClassCastException e) {
			return;
		}

		getActivity().getMenuInflater().inflate(R.menu.list_context_menu,
				menu);

		// Append to the
		// menu items for any other activities that can do stuff with it
		// as well. This does a query on the system for any activities that
		// implement the ALTERNATIVE_ACTION for our data, adding a menu item
		// for each one that is found.
		final Intent intent = new Intent(null, Uri.withAppendedPath(
				Pharmacy.CONTENT_URI, Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
				new ComponentName(context, Home.class), null, intent, 0, null);

	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (final ClassCastException e) {
			return false;
		}

		final Uri uri = ContentUris.withAppendedId(
				Pharmacy.CONTENT_URI, info.id);
		switch (item.getItemId()) {
		case R.id.context_delete: {
			// Removes the row through the provider; this method does no requery of its own.
			context.getContentResolver().delete(uri, null, null);
			return true;
		}
		case R.id.context_edit: {

			final Intent intent = new Intent(context, AddPharmacy.class);
			// The id is stored as a String extra, so the receiving screen has to read it as a
			// string.
			intent.putExtra("_id", "" + info.id);
			startActivity(intent);

			return true;

		}

		}

		// Items other than delete and edit, such as the alternative actions added in
		// onCreateContextMenu, go to the default handling.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the list each time the fragment comes back to the foreground, for example after
		// AddPharmacy closes.
		init();
	}
}
