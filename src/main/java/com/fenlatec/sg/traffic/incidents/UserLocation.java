package com.fenlatec.sg.traffic.incidents;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/*
 * Requests a single network location update and falls back to the last
 * known network location when no update arrives before the timeout.
 */
public class UserLocation implements LocationListener
{
	/**
	 * One network fix is requested, and after TIMER_TIMEOUT ms (10000 ms = 10 s) without one, the
	 * last known network location is reported instead.
	 */
	private static final String TAG = UserLocation.class.getSimpleName();

	public static final int TIMER_TIMEOUT = 10000;
	LocationManager mLocMgr;
	boolean mNetwork_enabled = false;
	LocationResult mLocResult;
	Timer mTimer;
	Handler mHandler;

	public boolean getLocation(Context aContext, LocationResult aLocResult)
	{
		if (mLocMgr == null)
			mLocMgr = (LocationManager) aContext.getSystemService(
					Context.LOCATION_SERVICE);

		try
		{
			mNetwork_enabled = mLocMgr
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			Log.d(TAG, String.format("network enabled: %b", mNetwork_enabled));
		} catch (Exception ex)
		{
		}

		// don't start listeners if no provider is enabled
		if (!mNetwork_enabled)
			return false;

		if (mNetwork_enabled)
		{
			try
			{
				if (mTimer != null)	// a request still pending is replaced by this one
					mTimer.cancel();
				mTimer = new Timer();
				// If no update arrives within 10 s, GetLastLocation reports the cached location.
				mTimer.schedule(new GetLastLocation(), TIMER_TIMEOUT);
				mLocResult = aLocResult;
				mHandler = new Handler();
				// A null Looper delivers callbacks on the calling thread, so that thread must have
				// a Looper.
				mLocMgr.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,
						this, null);
				return true;
			} catch (Exception aEx)
			{
				// Stops the fallback from firing when the request could not be registered.
				mTimer.cancel();
			}
		}

		return false;
	}

	// Listener

	@Override
	public void onLocationChanged(Location aLocation)
	{
		// cancel Timer, remove update and notify result, unless the timer's result came first
		mTimer.cancel();
		mLocMgr.removeUpdates(this);
		if (mLocResult != null)
			mLocResult.gotLocation(aLocation);
		mLocResult = null;

		Log.d(TAG, "onLocationChanged()");
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	class GetLastLocation extends TimerTask
	{
		@Override
		public void run()
		{
			// Runs on the Timer thread, so the cached location, which may be null, is passed on
			// through mHandler on the thread that called getLocation.
			mTimer.cancel();
			mLocMgr.removeUpdates(UserLocation.this);
			final Location netLoc = mLocMgr
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Runs on the same thread as onLocationChanged; only the first result is passed on.
					if (mLocResult != null)
						mLocResult.gotLocation(netLoc);
					mLocResult = null;
				}
			});

			Log.d(TAG, "Timer_Out");
		}

	}

	public interface LocationResult
	{
		void gotLocation(Location aLocation);
	}
}
