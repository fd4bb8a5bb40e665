/*
 * Tests SwingService, which on a shake sets the next of seven drawable backgrounds (bg1 to bg7) as
 * the wallpaper and plays the raw water sound. The service is started as the activity's button
 * starts it: the Intent recorded by the click is handed to a Robolectric ServiceController. Setup
 * adds an accelerometer, gives every media source a 400 ms length and collects each
 * ShadowMediaPlayer that is created, so the sound's state can be followed. Readings are sent
 * straight to the registered sensor listeners.
 */
package com.welvefen.swing.lover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.welvefen.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SwingServiceTest {
    @Rule
    public final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener, so players.get(0) is the first player the service made.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private Sensor accelerometer;
    private Swing swing;

    @Before
    public void phoneWithAccelerometerAndDecoder() {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager()).addSensor(accelerometer);
        // MediaInfo(400, 0) is a 400 ms duration with no preparation delay, so playback ends after
        // 400 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Names a file-descriptor source by its offset, so the player's source can be compared
        // with the water resource's descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
    }

    @Test
    public void aShakeSetsTheNextBackgroundAsWallpaperAndPlaysWater() {
        startFromTheButton();

        shake();

        // The first shake after start gives bg2.
        assertWallpaper("bg2");
        AssetFileDescriptor water = app.getResources().openRawResourceFd(R.raw.water);
        // Built the same way DataSource built the player's source, so equality shows that the
        // water resource was the one loaded.
        assertEquals(DataSource.toDataSource(water.getFileDescriptor(), water.getStartOffset(), water.getLength()),
                players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // END after the 400 ms have passed means the player was released once the sound completed.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void onlyAReadingOverThenUnderOnePointFiveGIsAShake() {
        SwingService service = startFromTheButton().get();

        // 9.81 on two axes stays under 1.5 g (about 14.7 m/s²), both per axis and as a vector
        // (about 13.9), while 25 on one axis is well over it. The last two readings are both high,
        // so no high reading is followed by a low one.
        send(0f, 0f, 9.8f);
        send(9.81f, 0f, 9.81f);
        send(0f, 0f, 9.8f);
        send(25f, 0f, 9.8f);
        send(0f, 25f, 9.8f);

        // No wallpaper was ever set.
        assertNull(service.wallpaper);
    }

    @Test
    public void afterBg7TheShakesWrapToBg1() {
        startFromTheButton();

        for (int i = 2; i <= 7; i++) {
            shake();
            assertWallpaper("bg" + i);
        }
        shake();
        assertWallpaper("bg1");
    }

    @Test
    public void afterTheButtonStopsTheServiceShakesChangeNothing() {
        ServiceController<SwingService> service = startFromTheButton();
        // The second click stops the service, because startFromTheButton's click started it.
        swing.findViewById(R.id.stop).performClick();
        assertEquals(SwingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // destroy runs the service's onDestroy, which the recorded stop alone does not.
        service.destroy();

        shake();

        assertNull(service.get().wallpaper);
    }

    private void assertWallpaper(String background) {
        // Robolectric describes a resource bitmap as "Bitmap for
        // resource:<package>:drawable/<name>" followed by more text; the trailing space stops bg1
        // from matching a longer name such as bg10.
        assertTrue(AppHost.idleUntil(() -> wallpaper() != null
                && shadowOf(wallpaper()).getDescription().startsWith(
                        "Bitmap for resource:com.welvefen.swing.lover:drawable/" + background + " ")));
        assertEquals(640, wallpaper().getWidth());
        assertEquals(470, wallpaper().getHeight());
    }

    private ServiceController<SwingService> startFromTheButton() {
        swing = Robolectric.buildActivity(Swing.class).setup().get();
        swing.findViewById(R.id.stop).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        // The flags are 0 and the start id is 1, delivered with the Intent the click recorded,
        // including its Width and Height extras.
        return Robolectric.buildService(SwingService.class, intent).create().startCommand(0, 1);
    }

    private void shake() {
        // One reading far over 1.5 g, then one at rest, is the pattern counted as a shake.
        send(25f, 0f, 9.8f);
        send(0f, 0f, 9.8f);
    }

    private void send(float x, float y, float z) {
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
    }

    private SensorManager sensorManager() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    private Bitmap wallpaper() {
        // Null until the service sets a system wallpaper.
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }
}
