/*
 * Lists patients from the patient content provider in a ListFragment, hosted either by Home or,
 * when the "dialog_intent" argument is 1, by DialogActivity as a picker. In picker mode a tap
 * hands the patient's id and the row view's tag to DialogActivity.finishPatientDialog; otherwise a
 * tap opens the context menu with edit and delete. init builds the cursor and adapter and runs
 * after onActivityCreated and on every resume.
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

import com.selrivik.android.medhelper.adapter.SimpleCursorAdapterPatientList;
import com.selrivik.android.medhelper.add.AddPatient;
import com.selrivik.android.medhelper.db.Patient;

public class PatientsList extends ListFragment {

	private static final String[] PROJECTION = new String[] { "_id",
			Patient.NAME, Patient.AGE, Patient.NOTE };

	private SimpleCursorAdapter adapter;
	Context context;
	private ListView listView;
	/**
	 * Set from the arguments in onCreateView and read by the title, click and context menu code to
	 * pick which host activity type to use.
	 */
	boolean isParentDialogActivity = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu below is not called and the add item never appears.
		setHasOptionsMenu(true);
		
		Bundle bundle = getArguments();
		
		if(bundle!=null){
			if(bundle.getInt("dialog_intent", 0)==1){
				isParentDialogActivity = true;
			}
		}

		return inflater.inflate(R.layout.list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The host is cast by mode, so the arguments must match the activity that actually hosts
		// the fragment, or the cast throws.
		if(isParentDialogActivity){
			//Set Activity title
			((DialogActivity)getActivity()).setActionBarTitle(R.string.patients);
			
		}else{
			//Set Activity title
			((Home)getActivity()).setActionBarTitle(R.string.patients);
		}

		context = getActivity();

		init();
	}

	/**
	 * Called from onActivityCreated and again from every onResume, so the list is queried again
	 * after AddPatient returns. Each call builds a new cursor and adapter, and lets go of the last.
	 */
	void init() {
		getListView().setOnCreateContextMenuListener(this);
		// The last cursor stops being managed before it is closed, so a restart does not requery it.
		if (adapter != null) {
			getActivity().stopManagingCursor(adapter.getCursor());
			adapter.getCursor().close();
		}

		Cursor cursor = context.getContentResolver().query(Patient.CONTENT_URI,
				PROJECTION, null, null, Patient.DEFAULT_SORT_ORDER);
		getActivity().startManagingCursor(cursor);
	
		// Name and age are bound to the two standard text ids in each row.
		String[] from = { Patient.NAME, Patient.AGE };
		int to[] = { android.R.id.text1, android.R.id.text2 };

		adapter = new SimpleCursorAdapterPatientList(context,
				R.layout.list, cursor, from, to);

		listView = getListView();

		// Set Divider height and color
		ColorDrawable divider = new ColorDrawable(
				getResources().getColor(R.color.list_divider));
		listView.setDivider(divider);
		// One dip converted to pixels, so the divider keeps the same physical height on any screen
		// density.
		listView.setDividerHeight(Utils.getPixelsFromDips(1, context));

		// Listener For Clicks
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				if(isParentDialogActivity){
					((DialogActivity)getActivity()).finishPatientDialog(id, (String)v.getTag());
				}else{
					// Outside picker mode a tap opens the same context menu as a long press.
					listView.showContextMenuForChild(v);
				}
			}
		});
		listView.setOnCreateContextMenuListener(this);

		setListAdapter(adapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.add_options_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so the selection is not passed on to any other handler.
		if (item.getItemId() == R.id.add) {
			startActivity(new Intent(context, AddPatient.class));
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		getActivity().getMenuInflater().inflate(R.menu.list_context_menu, menu);

		// The patient URI is built from info.id cast to int.
		Intent intent = new Intent(null, Uri.withAppendedPath(
				Patient.CONTENT_URI, Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		if(isParentDialogActivity){
			menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,new ComponentName(context, DialogActivity.class), null, intent, 0, null);
		}else{
			menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,new ComponentName(context, Home.class), null, intent, 0, null);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		Uri patUri = ContentUris.withAppendedId(Patient.CONTENT_URI, info.id);

		switch (item.getItemId()) {
		case R.id.context_delete:
			// Deletes the patient through the provider by the row's URI.
			context.getContentResolver().delete(patUri, null, null);
			return true;

		case R.id.context_edit:
			Intent intent = new Intent(context, AddPatient.class);
			// AddPatient receives the id as a string extra named "_id", not as a long.
			intent.putExtra("_id", "" + info.id);
			startActivity(intent);

			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		init();
	}

}
