/*
 * Calls the account service over HTTP on background AsyncTasks. One task fetches the status for
 * the logged-in person and another sends a new range for that person. Both tasks read the person
 * ID and web token from LoginManager, reject IDs that are not three digits, a dash and five
 * digits, and build the same URL with the ID as a query parameter. Results return to the caller's
 * Callback on the main thread through onPostExecute. The status fetch reports only a parsed
 * success, while the range update always reports true or false.
 */
package com.Renrivo.android.slitte.manager

import android.os.AsyncTask
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.AirdentifyStatusResponse
import com.androidnetworking.gsonparserfactory.GsonParserFactory
import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogData
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.regex.Pattern
import java.util.zip.GZIPInputStream
import kotlin.time.Duration.Companion.minutes

/**
 * Holds no state; each public call creates a new one-shot task, because an AsyncTask can be
 * executed only once.
 */
object AirdentifyManager {
    private val TAG: String = AirdentifyManager::class.java.getName()

    /**
     * Runs on the shared thread pool, so several status requests can run at the same time.
     */
    fun requestAirdentifyStatus(callback: Callback<AirdentifyStatusResponse?>) {
        val task = RequestAirdentifyStatusTask(callback)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * execute uses AsyncTask's default serial executor, so range updates run one after another in
     * the order they are called.
     */
    fun setAirdentifyRange(range: Int, callback: Callback<Boolean?>) {
        val task = UpdateAirdentifyRangeTask(callback)
        task.execute(range)
    }

    /**
     * The vararg String input of this task is never read.
     */
    private class RequestAirdentifyStatusTask(private val mCallback: Callback<AirdentifyStatusResponse?>) :
        AsyncTask<String?, Void?, AirdentifyStatusResponse?>() {
        /**
         * Both header values are read when this is called, so a missing LoginManager instance or
         * web token throws here, inside doInBackground's try, and the task ends with a null
         * result.
         */
        @Throws(IOException::class)
        private fun getUrlConnection(url: URL): HttpURLConnection {
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setDoInput(true)
            urlConnection.setRequestMethod("GET")
            urlConnection.setRequestProperty(
                "Authorization",
                "Bearer " + LoginManager.getInstance()!!.webToken!!
            )
            urlConnection.setRequestProperty("User-Agent", SlitteApp.getUserAgent())
            urlConnection.setRequestProperty("Cache-Control", "no-cache")
            urlConnection.setRequestProperty("Content-Type", "application/json")
            urlConnection.setRequestProperty("Connection", "Keep-Alive")
            // Two minutes become 120000 ms, used for both the connect timeout and the read
            // timeout.
            urlConnection.setConnectTimeout(2L.minutes.inWholeMilliseconds.toInt())
            urlConnection.setReadTimeout(2L.minutes.inWholeMilliseconds.toInt())
            return urlConnection
        }

        /**
         * Returns the whole body as one string, or null if reading throws an IOException. Lines
         * are joined without their line breaks, so a body of "{" then "\"a\":1" then "}" becomes
         * {"a":1}, which is still valid JSON.
         */
        private fun readResponseAsString(urlConnection: HttpURLConnection?): String? {
            var inputStream: InputStream? = null
            var bufferedReader: BufferedReader? = null
            try {
                inputStream = urlConnection!!.getInputStream()
                val contentEncoding = urlConnection.getHeaderField("Content-Encoding")
                if (contentEncoding != null && contentEncoding.equals(
                        "gzip",
                        ignoreCase = true
                    )
                ) {
                    // Compressed bodies are unwrapped here so the JSON parser sees plain text; the
                    // header name check ignores case.
                    inputStream = GZIPInputStream(inputStream)
                }
                bufferedReader = BufferedReader(InputStreamReader(inputStream))
                var line: String?
                val sb = StringBuilder()
                line = bufferedReader.readLine()
                while (line != null) {
                    sb.append(line)
                    line = bufferedReader.readLine()
                }
                return sb.toString()
            } catch (e: IOException) {
                Log.w(TAG, e, "Failed to read response")
                return null
            } finally {
                // Each close is guarded on its own, so a failure closing one stream does not stop
                // the other close from running.
                inputStream?.let {
                    try {
                        it.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * Returns null on a missing or malformed person ID, a status other than 200, an empty
         * body, a parse error or any exception.
         */
        protected override fun doInBackground(vararg strings: String?): AirdentifyStatusResponse? {
            val personId = LoginManager.getInstance()!!.personID
            if (personId == null || personId.isEmpty()) {
                return null
            }
            // The anchors require the whole ID to match: "123-45678" passes, while "12-345678" and
            // "123-4567" fail.
            val personIdPattern: Pattern = Pattern.compile("^\\d{3}-\\d{5}$")
            if (!personIdPattern.matcher(personId).matches()) {
                Log.i(TAG, "Tried to use invalid personId", LogData().add("custom_text", personId))
                return null
            }
            // The pattern check above allows only digits and a dash, so the ID is appended without
            // encoding, for example "?PersonId=123-45678".
            val accountServiceUrl =
                SlitteApp.serverUrl(SlitteApp.getAppContext()!!.getString(R.string.accountservice_url_release)) +
                    "?PersonId=" + personId
            var urlConnection: HttpURLConnection? = null
            try {
                val url = URL(accountServiceUrl)
                urlConnection = getUrlConnection(url)
                urlConnection.connect()
                val responseCode = urlConnection.getResponseCode()
                // Only 200 counts as success; any other code, 204 included, falls through to the
                // null result.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val responseAsString: String? = readResponseAsString(urlConnection)
                    if (responseAsString != null && !responseAsString.isEmpty()) {
                        try {
                            // Any Throwable from JSON parsing or from the response constructor is
                            // caught, so a malformed body yields null.
                            return AirdentifyStatusResponse(JSONObject(responseAsString))
                        } catch (ignored: Throwable) {
                            ignored.printStackTrace()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }


        /**
         * A null result means failure, and in that case the callback is not invoked at all.
         */
        protected override fun onPostExecute(response: AirdentifyStatusResponse?) {
            if (response == null) {
                return
            }
            mCallback.callback(response)
        }
    }

    private class UpdateAirdentifyRangeTask(private val mCallback: Callback<Boolean?>) :
        AsyncTask<Int?, Void?, Boolean?>() {
        @Throws(IOException::class)
        private fun getUrlConnection(url: URL): HttpURLConnection {
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setDoInput(true)
            urlConnection.setRequestMethod("PATCH")
            urlConnection.setRequestProperty(
                "Authorization",
                "Bearer " + LoginManager.getInstance()!!.webToken!!
            )
            urlConnection.setRequestProperty("User-Agent", SlitteApp.getUserAgent())
            urlConnection.setRequestProperty("Cache-Control", "no-cache")
            urlConnection.setRequestProperty("Content-Type", "application/json")
            urlConnection.setRequestProperty("Connection", "Keep-Alive")
            urlConnection.setConnectTimeout(2L.minutes.inWholeMilliseconds.toInt())
            urlConnection.setReadTimeout(2L.minutes.inWholeMilliseconds.toInt())
            return urlConnection
        }

        /**
         * Null data writes nothing. A String is sent as it is, and any other object is serialized
         * with GsonParserFactory. Bytes use the platform default charset. IOExceptions are
         * swallowed here, so the response code read later decides the result.
         */
        private fun writeDataToUrlConnection(urlConnection: HttpURLConnection?, data: Any?) {
            if (data == null) {
                return
            }
            var outputStream: OutputStream? = null
            try {
                outputStream = urlConnection!!.getOutputStream()
                var content: String? = null
                if (data is String) {
                    content = data
                } else {
                    content = GsonParserFactory().getString(data)
                }

                if (content != null) {
                    val bodyAsByteArray = content.toByteArray(Charset.defaultCharset())
                    outputStream.write(bodyAsByteArray)
                }
            } catch (e: IOException) {
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.flush()
                        outputStream.close()
                    } catch (e: IOException) {
                    }
                }
            }
        }

        protected override fun doInBackground(vararg airdentifyRanges: Int?): Boolean? {
            // Requires exactly one non-null range: execute(5) continues, while execute() or
            // execute(null) returns false.
            if (airdentifyRanges.size != 1 || airdentifyRanges[0] == null) {
                return false
            }

            val range = airdentifyRanges[0]
            val personId = LoginManager.getInstance()!!.personID
            if (personId == null || personId.isEmpty()) {
                return false
            }
            val personIdPattern: Pattern = Pattern.compile("^\\d{3}-\\d{5}$")
            if (!personIdPattern.matcher(personId).matches()) {
                Log.i(TAG, "Tried to use invalid personId", LogData().add("custom_text", personId))
                return false
            }

            val accountServiceUrl =
                SlitteApp.serverUrl(SlitteApp.getAppContext()!!.getString(R.string.accountservice_url_release)) +
                    "?PersonId=" + personId
            var urlConnection: HttpURLConnection? = null
            // Created before the try so the non-200 log and both catch blocks share the person ID
            // and range.
            val logData: LogData = LogData().add("personId", personId).add("range", range)
            try {
                val url = URL(accountServiceUrl)
                urlConnection = getUrlConnection(url)
                // The body is written before connect(); a range of 5 gives the body { "range": 5
                // }.
                writeDataToUrlConnection(urlConnection, "{ \"range\": " + range + " }")
                urlConnection.connect()

                val responseCode = urlConnection.getResponseCode()
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    logData.add("statusCode", responseCode)
                    Log.w(TAG, "Airdentify PATCH returned with a non-success status code", logData)
                    return false
                }
            } catch (e: IOException) {
                Log.e(TAG, e, "Failed to set airdentify-range", logData)
                return false
            } catch (e: Exception) {
                Log.e(TAG, e, "Failed to set airdentify-range", logData)
                return false
            } finally {
                // The finally block runs on every exit, including the success path that returns
                // true after the try.
                if (urlConnection != null) {
                    urlConnection.disconnect()
                }
            }
            return true
        }


        /**
         * Passes the result straight through, so the caller is told about failures as well as
         * success.
         */
        protected override fun onPostExecute(success: Boolean?) {
            mCallback.callback(success)
        }
    }
}
