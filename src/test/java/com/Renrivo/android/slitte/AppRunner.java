package com.Renrivo.android.slitte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.stubs.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as the host would: the stand-in server behind the app's server setting, the
 * manifest's launcher activity, and the services the app starts.
 */
public final class AppRunner {

    private AppRunner() {
    }

    public static BackendServer startServer() throws Exception {
        BackendServer server = BackendServer.start();
        Preferences.setPreference(RuntimeEnvironment.getApplication(), SlitteApp.PREF_SERVER_URL, server.getUrl());
        return server;
    }

    /** The device has no Play services: a bind to their advertising id service (the Facebook SDK's) fails. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /**
     * Starts each service the app asked for, as the system would; an IntentService's work is done on return.
     * A bind to another app's service (Play services, which the device lacks) starts nothing.
     */
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
            if (started instanceof IntentService) {
                Field worker = IntentService.class.getDeclaredField("mServiceLooper");
                worker.setAccessible(true);
                shadowOf((Looper) worker.get(started)).idle();
            }
        }
    }

    /** Lets the main looper run until the condition holds, for at most thirty seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }
}
