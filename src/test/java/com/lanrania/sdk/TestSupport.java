/*
 * Helpers shared by the Robolectric tests: a waiter that advances the main looper until a
 * condition holds, a launcher that starts FullScreenAdActivity and feeds it one accelerometer
 * reading, and a builder for blank PNG bytes of a given size.
 */
package com.lanrania.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.lanrania.sdk.android.FullScreenAdActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class TestSupport {

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds (5 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds: each sleeps 50 ms of real time so background threads can deliver,
        // then advances the looper clock 100 ms, so up to 10 s of looper time pass.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked once more after the loop, so a condition that never holds fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the screen on a device with an accelerometer, which then sends one upright reading. */
    public static ActivityController<FullScreenAdActivity> showWithOneReading(Intent intent) {
        // The activity is built but not created yet, so the accelerometer can be registered before
        // the screen looks for sensors.
        ActivityController<FullScreenAdActivity> controller = Robolectric.buildActivity(FullScreenAdActivity.class, intent);
        ShadowSensorManager sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        controller.create().start().resume();
        // A reading of 9.8 on the y axis alone is gravity along the screen's long side, meaning
        // the device is held upright.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());
        return controller;
    }

    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the requested size, encoded as PNG so the server can serve real
        // image bytes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
