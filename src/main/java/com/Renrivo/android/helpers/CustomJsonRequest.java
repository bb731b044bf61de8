/*
 * Sends an optional JSON object body through Volley's JsonRequest and turns the answer's raw bytes
 * into a JSONArray, using the charset and cache headers of the response. A decoding or parse
 * failure becomes a ParseError, which goes to the error listener.
 */
package com.Renrivo.android.helpers;

import com.Renrivo.android.slitte.SlitteApp;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * A Volley request that sends a JSON object and reads a JSON array as its answer, on the server
 * the app's server setting names (SlitteApp.serverUrl).
 */
public class CustomJsonRequest extends JsonRequest<JSONArray> {

    public CustomJsonRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // serverUrl rewrites the URL before Volley sees it; a null body sends no content.
        super(method, SlitteApp.Companion.serverUrl(url), jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // PROTOCOL_CHARSET (UTF-8) is used when the Content-Type header names no charset.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            return Response.success(new JSONArray(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
