/*
 * Tests the page's Airdentify call for a logged-in person: reading the status and range, saving a
 * new range, and reading it back. HTTP goes through a URL stream handler set once for the whole
 * JVM. The static platformHttp flag decides which connection that handler opens; the test sets it
 * after launch and the after-method clears it. OkHttpUrlConnection keeps the request body in
 * memory. It makes one OkHttp call, the first time connect or a response getter needs the answer.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;

import com.Renrivo.android.chayns.calls.action.general.PageCalls;
import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The logged-in person's airdentify status and range, kept by the account service. */
@RunWith(RobolectricTestRunner.class)
public class AirdentifyManagerTest {

    private BackendServer server;

    /** While set, http URLs open a connection as Android's; else the JVM's. */
    private static volatile boolean platformHttp;

    /**
     * Android's HttpURLConnection is OkHttp's and sends PATCH; the JVM's refuses it. While this test
     * runs, the host gets the platform's behaviour: http URLs open a connection backed by OkHttp.
     * Other times they open the JVM's own (the handler of a URL made before the factory is set).
     */
    @BeforeClass
    public static void platformHttp() throws IOException {
        URL jvmHttp = new URL("http://127.0.0.1/");
        try {
            // Returning null for any other protocol leaves those protocols to the default
            // handlers.
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // The flag is read per connection, so changing it only affects connections
                    // opened later. The two-argument URL constructor takes jvmHttp's handler for
                    // an http spec.
                    return platformHttp ? new OkHttpUrlConnection(url) : new URL(jvmHttp, url.toExternalForm()).openConnection();
                }
            } : null);
        } catch (Error alreadySet) {
            // set by an earlier test class of this JVM
        }
    }

    @After
    public void stop() {
        // The flag is cleared after each test so that later tests in this JVM open the JVM's
        // connections again.
        platformHttp = false;
        server.stop();
    }

    @Test
    public void aPageReadsTheStatusAndSavesARangeInTheAccountService() throws Exception {
        LoginTestSupport.newProcess();
        server = AppRunner.startServer();
        ChaynsWebView page = PageCalls.pageOf(LoginTestSupport.launchLoggedIn(server));
        // Set only after launch: the launch's requests use the JVM connection, and only the page
        // calls that follow go through OkHttp.
        platformHttp = true;

        assertEquals("answer({\"personId\":\"131-48210\",\"status\":1,\"range\":2});", PageCalls.answerTo(page, "Airdentify", "{}"));
        assertEquals("answer(true);", PageCalls.answerTo(page, "Airdentify", "{\"range\": 5}"));
        // Range 5 in this answer shows that the saved range was read back.
        assertEquals("answer({\"personId\":\"131-48210\",\"status\":1,\"range\":5});", PageCalls.answerTo(page, "Airdentify", "{}"));
    }

    /** An HttpURLConnection as Android's: any method, sent by OkHttp when the answer is first asked for. */
    private static final class OkHttpUrlConnection extends HttpURLConnection {

        /**
         * One client is shared by every connection of this class.
         */
        private static final OkHttpClient CLIENT = new OkHttpClient();
        /**
         * The caller writes its body bytes here; they are sent only when connect runs, so they
         * must be written before any response is read.
         */
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private Response response;
        private byte[] answer;

        OkHttpUrlConnection(URL url) {
            super(url);
        }

        @Override
        public void setRequestMethod(String method) {
            // Writes the inherited method field directly, bypassing the superclass check that
            // rejects methods outside its fixed list, such as PATCH.
            this.method = method;
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public void connect() throws IOException {
            // getResponseCode and getInputStream both call connect; this guard keeps the request
            // from being sent twice.
            if (response != null) {
                return;
            }
            Request.Builder request = new Request.Builder().url(url);
            // Every request property becomes a header, including every value of a key that has
            // several.
            for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
                for (String value : header.getValue()) {
                    request.addHeader(header.getKey(), value);
                }
            }
            // GET is sent without a body. Other methods send the buffered bytes. A missing
            // Content-Type becomes the string "null", which MediaType.parse does not accept, so
            // that body goes without a type.
            RequestBody requestBody = "GET".equals(method) ? null
                    : RequestBody.create(body.toByteArray(), MediaType.parse(String.valueOf(getRequestProperty("Content-Type"))));
            response = CLIENT.newCall(request.method(method, requestBody).build()).execute();
            // The body is read in full here, so the input stream is served from this array and
            // never from the open response.
            answer = response.body().bytes();
            connected = true;
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return response.code();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            // Codes from 400 up throw instead of giving a stream, as HttpURLConnection's input
            // stream does.
            if (response.code() >= 400) {
                throw new IOException("HTTP " + response.code());
            }
            return new ByteArrayInputStream(answer);
        }

        @Override
        public String getHeaderField(String name) {
            // Before connect there is no response, so every header reads as null; this does not
            // start the call.
            return response == null ? null : response.header(name);
        }

        @Override
        public void disconnect() {
            // Before a call there is nothing to close, so disconnect does nothing.
            if (response != null) {
                response.close();
            }
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
