/*
 * Wraps Volley's JSON object request so that every send carries a header map chosen by the caller.
 * The constructor keeps the map, and Volley asks getHeaders for it when it sends.
 */
package com.weldavik.android.communicator;

import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

/**
 * Volley's JSON object request that also sends the given headers, such as the auth headers.
 */
public class JsonObjectRequest extends com.android.volley.toolbox.JsonObjectRequest {
    private final Map<String, String> mHeaders;

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
            Map<String, String> headers, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        mHeaders = headers;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the map the caller passed in. Later changes to that map show up in requests sent
        // afterwards.
        return mHeaders;
    }
}
