package com.Renrivo.android.slitte.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.Renrivo.android.sdk.login.tobit.models.SessionV2;
import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.StartLoginActivity;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.stubs.BackendServer;
import com.facebook.FacebookSdk;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.identity.common.java.providers.microsoft.azureactivedirectory.AzureActiveDirectory;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

/** What the login tests share: a fresh app process, the login page's requests and calls, the site with force-login. */
public final class LoginTestSupport {

    public static final String LOGIN_PAGE = "https://login.platform.example/app-runtime/v2/index.html?tappid=439482";

    private LoginTestSupport() {
    }

    /** The app's singletons, the Facebook SDK and MSAL's cloud discovery as a new process has them (the stored settings stay). */
    public static void newProcess() throws Exception {
        Object loginManager = field(LoginManager.class, "instance").get(null);
        if (loginManager != null) {
            EventBus.getInstance().unregister(loginManager);
            field(LoginManager.class, "instance").set(null, null);
        }
        field(SessionV2.class, "activeSession").set(null, null);
        field(StartLoginActivity.class, "instance").set(null, null);
        field(TobitLoginActivity.class, "instance").set(null, null);
        LoginManager.Companion.getServersMap().clear();
        field(FacebookSDKManager.class, "INSTANCE").set(null, null);
        ((AtomicBoolean) field(FacebookSdk.class, "sdkInitialized").get(null)).set(false);
        field(AzureActiveDirectory.class, "sIsInitialized").set(null, false);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The site's settings with force-login and the login page, as its settings route gives them. */
    public static void forceLogin(BackendServer server) {
        server.route("/AppData/v1/" + SlitteApp.Companion.getSiteID() + "/settings", exchange -> {
            JsonObject settings = BackendServer.data("site.json").getAsJsonObject("sites")
                    .getAsJsonObject(SlitteApp.Companion.getSiteID()).getAsJsonObject("settings");
            settings.addProperty("forceLogin", true);
            settings.addProperty("loginDialogUrl", LOGIN_PAGE);
            BackendServer.answer(exchange, 200, "application/json", settings.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** What the login page does with a user's name and password: the login server's tokens, or null when it refuses. */
    public static JsonObject loginServer(BackendServer server, String method, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/v2/token").openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", authorization);
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write("{}".getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public static String webToken(BackendServer server, String user, String password) throws IOException {
        String basic = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return loginServer(server, "POST", "Basic " + basic).get("token").getAsString();
    }

    /** The app started as the host starts it, then Anna Berg logged in with the login page's token. */
    public static SlitteActivity launchLoggedIn(BackendServer server) throws Exception {
        SlitteActivity main = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        AppRunner.idleUntil(() -> main.getCustomBottomNavigationView() != null);
        LoginManager loginManager = LoginManager.Companion.getInstance();
        loginManager.openTobitSession(main, webToken(server, "anna.berg@example.com", "Lindenweg-17"), null, null);
        AppRunner.idleUntil(loginManager::isLoggedIn);
        return main;
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    public static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        AppRunner.idleUntil(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    /** Forgets the activities the app started so far. */
    public static void forgetStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** The next activity the app started of the given class (others before it are skipped). */
    public static Intent nextStarted(Class<? extends Activity> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        AppRunner.idleUntil(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
