// Stand-in for the pull-to-refresh library's ListFragment: ListFragment's own layout with its list made pullable.
package com.handmark.pulltorefresh.extras.listfragment;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class PullToRefreshListFragment extends ListFragment {

	private PullToRefreshListView mPullToRefreshListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);
		// Put the pullable view where ListFragment's list was; its inner list keeps the id android.R.id.list.
		View list = layout.findViewById(android.R.id.list);
		ViewGroup parent = (ViewGroup) list.getParent();
		int index = parent.indexOfChild(list);
		parent.removeViewAt(index);
		mPullToRefreshListView = new PullToRefreshListView(inflater.getContext());
		parent.addView(mPullToRefreshListView, index, list.getLayoutParams());
		return layout;
	}

	public final PullToRefreshListView getPullToRefreshListView() {
		return mPullToRefreshListView;
	}
}
