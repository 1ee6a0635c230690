package com.fenlatec.sg.traffic.incidents;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists incidents from the provider. Pull-to-refresh is handed to the host activity, and a long
 * click sends the row's location to it.
 */
public class IncidentsFragment extends
		PullToRefreshListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {
	public static final String TAG = IncidentsFragment.class.getSimpleName();
	public static final String UPDATEINFOPREF = "UpdateInfoPreference";
	public static final String UPDATEINFOKEY = "UpdateInfoKey";
	public interface ObtainLatLngFromListViewInterface {
		public void onObtainedLatLng(LatLng newLatLng, String type, String msg);
		public void onObtainedSameLatLngasLast();
		/*
		 * What is going to happen when a person user, by clicking on a particular row in a list view
		 * will return a LatLng to the Activity itself
		 */
	}
	private TrafficListAdapter mAdapter;
	/**
	 * Holds the optional "query" and "incident_type" keys. The same bundle is passed on every
	 * restart, so each filter stays until it is removed.
	 */
	private Bundle mSelectionBundle = null; /* To store the WHERE clause of QUERY */
	private TrafficListAdapter.ViewHolder mLastSavedCurrentHolder = null; /*
	To store what is the last row you have actually clicked
	 */

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new TrafficListAdapter(getActivity().getApplicationContext(), R.layout.layout_traffic_list_row,
				null);
		// Must exist before initLoader and before any actOn* call writes into it.
		mSelectionBundle = new Bundle();
		setListAdapter(mAdapter);
		
		final PullToRefreshListView pListView = getPullToRefreshListView();
		pListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				try {
					// Refresh only works when the host is TrafficIncidents. Otherwise it just
					// logs.
					TrafficIncidents ti = (TrafficIncidents)getActivity();
					ti.onClick(pListView);
				} catch (ClassCastException e) {
					e.printStackTrace();
					Log.i(TAG,"Activity is not of TrafficIncidents class type");
				}
			}

		});
		
		// Loader id 0 is the one the actOn* methods restart with the updated bundle.
		getLoaderManager().initLoader(0, mSelectionBundle, this);
		getListView().setOnItemLongClickListener(this);
	}

	/*
	 * Called when you want to create a Loader
	 * @see android.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		final String[] projections = { IncidentsContentProvider.C_ID,
										IncidentsContentProvider.C_MSG,
										IncidentsContentProvider.C_TYPE,
										IncidentsContentProvider.C_LAT,
										IncidentsContentProvider.C_LONG };
		String SELECTION = null; //Means get all rows
	    String[] SELECTION_ARGS = null;
	    List<String> selectionArgs = new ArrayList<String> ();
		if (bundle != null && bundle.containsKey("query")) {
			SELECTION = IncidentsContentProvider.C_MSG + " LIKE ?";
			// Wrapping in % makes LIKE a substring match: "jam" becomes "%jam%".
			selectionArgs.add("%" + bundle.getString("query") + "%");
			/*
			 * Q. Why are we passing this in as an Array of Strings?
			 * A. Because there could be multiple ?s but we are passing in a String which is keyword for query
			 * (Range would be passing in something like _msg BETWEEN (1000,2000) where 1000 is arg for x?
			 * 2000 is arg for y?
			 */
			SELECTION_ARGS = new String[selectionArgs.size()];
			selectionArgs.toArray(SELECTION_ARGS);
			Log.d(TAG,String.format("Selection: %s",SELECTION));
			Log.d(TAG,String.format("Arg :%s",SELECTION_ARGS.toString()));
		}
		// Both filters give "_message LIKE ? AND _type = ?" with args in the same order, e.g.
		// ["%jam%", type].
		if (bundle != null && bundle.containsKey("query") && bundle.containsKey("incident_type")) {
			SELECTION = SELECTION.concat(String.format(" AND %s = ?",IncidentsContentProvider.C_TYPE));
			selectionArgs.add(bundle.getString("incident_type"));
			SELECTION_ARGS = selectionArgs.toArray(new String[selectionArgs.size()]);
		} else if (bundle != null && bundle.containsKey("incident_type")) {
			SELECTION = String.format("%s = ?",IncidentsContentProvider.C_TYPE);
			selectionArgs.add(bundle.getString("incident_type"));
			SELECTION_ARGS = selectionArgs.toArray(new String[selectionArgs.size()]);
		}
		CursorLoader cursorLoader = new CursorLoader(getActivity()
				.getApplicationContext(),
				IncidentsContentProvider.CONTENT_URI, projections, SELECTION,
				SELECTION_ARGS, null);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
		// Animate only when the fragment is visible.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drop the cursor reference before the loader closes it.
		mAdapter.swapCursor(null);
	}

	/**
	 * The type filter in the bundle is kept, so the keyword narrows the current tab.
	 */
	public boolean actOnSearchQuery(String query) {
		mSelectionBundle.putString("query", query);
		getLoaderManager().restartLoader(0, mSelectionBundle, this);
		return true;
	}

	public boolean actOnEmptyQuery() {
		mSelectionBundle.remove("query");
		getLoaderManager().restartLoader(0, mSelectionBundle, this);
		return true;
	}

	/*
	 * The act of switching between tabs will also control the state of whether you are currently
	 * querying the database by keyword
	 */
	public void actOnTabSelectionNullIfDefault(String type) {
		if (type != null) {
			mSelectionBundle.putString("incident_type", type);
		} else {
			mSelectionBundle.remove("incident_type");
		}
		getLoaderManager().restartLoader(0,mSelectionBundle, this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
								   int position, long id) {
		// Each row view must carry a ViewHolder tag.
		TrafficListAdapter.ViewHolder holder = (TrafficListAdapter.ViewHolder) view.getTag();
		//Check if the activity has implemented the interface
		try {
			ObtainLatLngFromListViewInterface mObtainLatLngFromListViewInterface =
					(ObtainLatLngFromListViewInterface)getActivity();
		} catch (ClassCastException e) {
			Log.e(TAG, "Activity does not implement interface ObtainLatLngFromListViewInterface");

		}
		// A second long click on the same row reports a repeat and forgets the row, so a third
		// click sends its location again.
		if (mLastSavedCurrentHolder != null && mLastSavedCurrentHolder.equals(holder)) {
			//User selected the same row again
			((ObtainLatLngFromListViewInterface)getActivity()).onObtainedSameLatLngasLast();
			mLastSavedCurrentHolder = null;
		} else {
			((ObtainLatLngFromListViewInterface)getActivity()).onObtainedLatLng(holder.coordinates, holder.type, holder.msg);
			mLastSavedCurrentHolder = holder;
		}

		return true;

	}

}
