/*
 * Tests the gravity and rotation helpers of SensorUtils against a SlitteActivity built by
 * Robolectric. The gravity test adds a gravity sensor to the shadow sensor manager, initialises
 * and registers a listener through the helpers, and sends the same event before and after
 * unregistering. The rotation test registers the activity for auto-rotate changes, flips that
 * setting and checks that the controller now holds a new activity instance.
 */
package com.Renrivo.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import com.Renrivo.android.slitte.SlitteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorUtilsTest {

    @Test
    public void gravityListenerGetsTheSensorsEvents() {
        ActivityController<SlitteActivity> controller = Robolectric.buildActivity(SlitteActivity.class).setup();
        ShadowSensorManager sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        // The gravity sensor is added before initGravitySensor runs; getGravitySensor later
        // reports TYPE_GRAVITY for it.
        sensors.addSensor(gravity);
        final List<SensorEvent> events = new ArrayList<>();
        SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                events.add(event);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        SensorUtilsKt.initGravitySensor(controller.get());
        SensorUtilsKt.registerGravitySensor(listener);
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] {0f, 9.8f, 0f}).build();
        // The same event goes out twice, once while registered and once after unregistering, so a
        // count of one proves unregisterGravitySensor removed the listener.
        sensors.sendSensorEventToListeners(event);
        SensorUtilsKt.unregisterGravitySensor(listener);
        sensors.sendSensorEventToListeners(event);

        assertEquals(1, events.size());
        assertEquals(Sensor.TYPE_GRAVITY, SensorUtilsKt.getGravitySensor().getType());
    }

    @Test
    public void autoRotateChangeRecreatesTheActivity() {
        ActivityController<SlitteActivity> controller = Robolectric.buildActivity(SlitteActivity.class).setup();
        SlitteActivity first = controller.get();
        SensorUtilsKt.registerRotationSensor(first);

        // Writing ACCELEROMETER_ROTATION and notifying its URI lets the registered observer run
        // once the main looper idles; a recreate leaves a different instance in the controller,
        // which assertNotSame checks.
        Settings.System.putInt(first.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        first.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotSame(first, controller.get());
    }
}
