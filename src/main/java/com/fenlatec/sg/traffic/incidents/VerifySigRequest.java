/*
 * Sends a Volley form POST whose body is the two fixed parameters signed_data and signature, and
 * hands the response string to the listener.
 */
package com.fenlatec.sg.traffic.incidents;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * POSTs the signed data and its signature as form parameters and delivers the response body.
 */
public class VerifySigRequest extends StringRequest {
    private final Map<String, String> mParams = new HashMap<String, String>();

    public VerifySigRequest(String url, String signedData, String signature,
                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        mParams.put("signed_data", signedData);
        mParams.put("signature", signature);
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley builds the form body from this map, so the two constructor values are the whole
        // body.
        return mParams;
    }
}
