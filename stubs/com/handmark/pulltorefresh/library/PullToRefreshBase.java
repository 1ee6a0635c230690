// Stand-in for the pull-to-refresh library's base view: pulling down at the top of the content asks for a refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final int mTouchSlop;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mDownY;

	protected PullToRefreshBase(Context context, T refreshableView) {
		super(context);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshableView = refreshableView;
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** True when the refreshable view is scrolled to its top. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return trackPull(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		trackPull(event);
		return true;
	}

	/* The gesture is taken from the child once it moves down past the touch slop at the top;
	 * the refresh starts once it moves past twice the slop. */
	private boolean trackPull(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mDownY;
			if (!mPulling && !mRefreshing && dy > mTouchSlop && isReadyForPull())
				mPulling = true;
			if (mPulling && !mRefreshing && dy > mTouchSlop * 2) {
				mRefreshing = true;
				if (mOnRefreshListener != null)
					mOnRefreshListener.onRefresh(this);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			break;
		}
		return mPulling;
	}
}
