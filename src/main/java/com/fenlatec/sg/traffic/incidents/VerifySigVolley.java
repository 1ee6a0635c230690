/*
 * Sends signed data and its signature to a verification URL through a Volley queue, then reports a
 * yes-or-no result to the callback given at construction. verifySigWithVolley queues the request
 * and keeps the data and signature in fields. Both listeners read that pair back when the answer
 * arrives.
 */
package com.fenlatec.sg.traffic.incidents;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

public class VerifySigVolley 
{
	private String mSignedData;
	private String mSignature;
	private RequestQueue mRequestQueue;
	private Context mContext = null;
	private OnResponseFromVerification mInter;
	private static final String TAG = VerifySigVolley.class.getSimpleName();

	public VerifySigVolley(Context aContext,
			OnResponseFromVerification aInterface)
	{
		mRequestQueue = Volley.newRequestQueue(aContext);
		mContext = aContext;
		mInter = aInterface;
	}
	
	public void verifySigWithVolley(String aURLString, String aSignedData,
			String aSignature)
	{
		VerifySigRequest aVerificationReq = new VerifySigRequest(
				aURLString, aSignedData, aSignature,
				createMyReqSuccessListener(), createMyReqErrorListener());

		// Listeners read these fields later, so a second call before the first answer arrives
		// makes the first answer report the second pair.
		mSignedData = aSignedData;
		mSignature = aSignature;

		mRequestQueue.cancelAll(this);
		mRequestQueue.add(aVerificationReq);
	}
	
	private Response.Listener<String> createMyReqSuccessListener()
	{
		return new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{					
				Log.d(TAG,"response from /verify: "+response);

				// Only a body equal to true after trimming counts as verified, so " true\n" passes
				// but "True" does not.
				if (response.trim().equals("true"))
				{
					mInter.verificationWithResult(true, mSignedData, mSignature);
					Log.d(TAG, String.format("mSignedData: %s mSignature: %s",
							mSignedData, mSignature));
				} else
				{
					mInter.verificationWithResult(false, mSignedData, mSignature);
					Log.d(TAG, String.format("mSignedData: %s mSignature: %s",
							mSignedData, mSignature));
				}
			}
		};
	}
	
	private Response.ErrorListener createMyReqErrorListener()
	{
		return new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				error.printStackTrace();
				// Errors are reported exactly like a false answer.
				mInter.verificationWithResult(false, mSignedData, mSignature);
			}
		};
	}
	
	public interface OnResponseFromVerification
	{
		void verificationWithResult(boolean aResponse, String aSignedData, String aSignature);
	}
}
