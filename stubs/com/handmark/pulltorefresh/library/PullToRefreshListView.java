// Stand-in for the pull-to-refresh library's list view: a ListView (id android.R.id.list) that can be pulled to refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context, new ListView(context));
		getRefreshableView().setId(android.R.id.list);
	}

	@Override
	protected boolean isReadyForPull() {
		ListView list = getRefreshableView();
		View first = list.getChildAt(0);
		return first == null || (list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop());
	}
}
