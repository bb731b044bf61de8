/*
 * Posts a beacon location request as JSON to a fixed web endpoint on a background thread and
 * reports the parsed array of beacon responses through a callback. The request object is
 * serialized with Gson and converted to a JSONObject. It is then sent with Volley through a
 * RequestFuture, with the login manager's web token as a bearer header, and the worker thread
 * blocks up to ten seconds for the reply. Once the thread starts, doCallback runs in its finally
 * block whatever happened. It either stamps each returned item with the request's trigger and
 * beacon-derived event type and calls onSuccess, or calls onError.
 */
package com.Renrivo.android.slitte.manager.Beacon;

import androidx.annotation.Nullable;

import com.Renrivo.android.helpers.CustomJsonRequest;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest;
import com.Renrivo.android.slitte.data.model.BeaconLocationResponse;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.tobit.labs.deviceControlLibrary.Util.LogUtil;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconLocationRequestHandler {

    /**
     * Results arrive on the worker thread. Only when building the JSON body fails before the
     * thread starts is onError called on the caller's thread.
     */
    public interface Callback {
        /**
         * beacons can be null when parsing was not required and the reply was empty or could not
         * be turned into an array.
         */
        void onSuccess(@Nullable BeaconLocationResponse[] beacons);

        void onError();
    }

    private static final String TAG = BeaconLocationRequestHandler.class.getSimpleName();
    /**
     * This one Gson instance is used on the caller's thread to serialize the request and on the
     * worker thread to parse the reply; Gson instances are thread-safe.
     */
    private final Gson gson = new Gson();
    //-----------------------------------------------------------------------------------

    private static final String requestBeaconActionUrl = "https://webapi.vendor.example/BeaconAdministration/v1/beaconaction";


    /**
     * Returns at once; the outcome comes only through callback. requireParseResponse decides
     * whether an empty or unparseable reply counts as an error.
     */
    public void sendDetectedBeacons(final BeaconLocationRequest beaconLocationRequest, final boolean requireParseResponse, final Callback callback)
    {
        sendDetectedBeacons(beaconLocationRequest, requestBeaconActionUrl, requireParseResponse, callback);
    }

    //sendDetectedBeacons posts the BeaconLocationRequest to beaconaction, sending the web token as bearer in the header
    private void sendDetectedBeacons(final BeaconLocationRequest beaconLocationRequest, final String url, final boolean requireParseResponse, final Callback callback)
    {
        final LogData ld = new LogData();

        try {
            // The Gson output is re-parsed into a JSONObject because the Volley request takes an
            // org.json body; a JSONException here is caught below and reported with onError.
            String jsonBodyStr = gson.toJson(beaconLocationRequest);
            final JSONObject jsonBody = new JSONObject(jsonBodyStr);

            ld.add("jsonBodyStr", jsonBodyStr);

            new Thread() {
                @Override
                public void run() {
                    // Starts false, so any exception that escapes before it is set ends in onError
                    // from the finally block.
                    boolean isExecOk = false;
                    BeaconLocationResponse[] beaconsResponse = null;
                    try {
                        long threadStartMs = System.currentTimeMillis();
                        // A new request queue is created for every call, and stopped when the call
                        // is done.
                        RequestQueue requestQueue = Volley.newRequestQueue(SlitteApp.Companion.getAppContext());
                        try {
                            RequestFuture<JSONArray> future = RequestFuture.newFuture();

                            // The future is both the success and the error listener, so future.get
                            // either returns the JSONArray or throws an ExecutionException
                            // wrapping the VolleyError.
                            CustomJsonRequest jsonRequest = new CustomJsonRequest(Request.Method.POST, url, jsonBody, future, future) {
                                @Override
                                public Map<String, String> getHeaders() {
                                    HashMap<String, String> headerMap = new HashMap<>();
                                    // The token is read when Volley asks for the headers, so it
                                    // reflects the login state at send time.
                                    headerMap.put("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken());
                                    return headerMap;
                                }
                            };

                            requestQueue.add(jsonRequest);

                            int timeoutMs = 10000;
                            // Blocks at most 10000 ms; a timeout throws TimeoutException, which
                            // lands in the generic catch below and leaves isExecOk false.
                            JSONArray json = future.get(timeoutMs, TimeUnit.MILLISECONDS);

                            try {
                                String respStr = json.toString();
                                // a response that can't be parsed only counts as an error when parsing is required
                                isExecOk = !requireParseResponse;

                                if (!StaticMethods.isNullOrEmpty(respStr)) {
                                    JsonElement jsonElement = gson.fromJson(respStr, JsonElement.class);
                                    ld.add("respStr", respStr);

                                    // An empty array is still a success; only the log message
                                    // differs. If parsing throws, beaconsResponse may already be
                                    // set or still null. With requireParseResponse true the result
                                    // is onError. With false, isExecOk is already true, so
                                    // onSuccess gets whatever was parsed.
                                    beaconsResponse = gson.fromJson(jsonElement, BeaconLocationResponse[].class);

                                    if(beaconsResponse.length <= 0)  {
                                        Log.v(TAG, "no beacon response received", ld);
                                    }
                                    else {
                                        ld.add("execTimeOk", (System.currentTimeMillis() - threadStartMs) + " ms");
                                        Log.v(TAG, "request finished", ld);
                                    }
                                    isExecOk = true;
                                }
                            } catch (Exception ex_) {
                                if (requireParseResponse)
                                    Log.w(TAG, ex_, "failed to parse response", ld);
                            }
                        } catch (ExecutionException ex_) {
                            Throwable cause = ex_.getCause();
                            ld.add("execTimeErr", (System.currentTimeMillis() - threadStartMs) + " ms");

                            // Only errors that carry an HTTP response yield a status code; errors
                            // without one get the generic log. Every branch here leaves isExecOk
                            // false, so each ends in onError.
                            if (cause instanceof VolleyError && ((VolleyError) cause).networkResponse != null) {
                                int statusCode = ((VolleyError) cause).networkResponse.statusCode;
                                ld.add("httpStatusCode", statusCode);

                                // 401 and 403 are logged as unauthorized and 503 as unavailable;
                                // other codes are logged with the exception.
                                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                                    LogUtil.w(TAG, "unauthorized", ld);
                                } else if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                                    LogUtil.w(TAG, "server is unavailable (can't exec auth)", ld);
                                } else {
                                    Log.w(TAG, ex_, "authenticateUser error", ld);
                                }
                            } else {
                                Log.w(TAG, ex_, "authenticateUser error", ld);
                            }
                        } catch (Exception ex_) {
                            Log.w(TAG, ex_, "authenticateUser error", ld);
                        } finally {
                            // Stops the per-call queue on success, failure or timeout, so its
                            // dispatcher threads do not outlive the request.
                            requestQueue.stop();
                        }
                    }
                    catch (Exception ex_)
                    {
                        Log.w(TAG, ex_, "authenticateUser error , unhandled exception", ld);
                    }
                    finally {
                        // Runs exactly once per thread, even after an unhandled exception; the
                        // flag is inverted because doCallback takes an error flag.
                        doCallback(!isExecOk, beaconsResponse, beaconLocationRequest, callback, ld);
                    }
                }
            }.start();
        } catch (JSONException ex) {
            Log.w(TAG, ex, "sendDetectedBeacons, parse json failed", ld);
            callback.onError();
        } catch (Exception ex) {
            Log.w(TAG, "request authentication...", ld);
            callback.onError();
        }
    }

    /**
     * With no error, calls onSuccess with response, which may be null. Each non-null item first
     * gets the request's trigger, looked up from its value, and an event type computed from the
     * request's beacon list as an array. A failure while stamping is only logged, and onSuccess
     * still follows with the partly updated array.
     */
    private void doCallback(boolean isErrorExec, BeaconLocationResponse[] response, BeaconLocationRequest beaconLocationRequest, Callback callback, LogData ld)
    {
        if(!isErrorExec) {
            if(response != null)
            {
                try {
                    for (final BeaconLocationResponse beaconAction : response) {
                        if (beaconAction == null) {
                            continue;
                        }

                        // take trigger and event type from the request
                        beaconAction.setTrigger(BeaconLocationRequest.Trigger.getByVal(beaconLocationRequest.getTrigger()));
                        beaconAction.setEventTypeByBeaconsFound(beaconLocationRequest.getBeacons().toArray(new BeaconLocationRequest.Beacon[0]));
                    }
                }
                catch (Exception ex)
                {
                    Log.w(TAG, ex, "set response values error", ld);
                }
            }
            callback.onSuccess(response);
        } else {
            callback.onError();
        }
    }
}
