/*
 * Checks the mic through its three controls: MFA on the page, MicService and the quick settings
 * tile. Tests grant or deny RECORD_AUDIO on the shadow application and run the service that the
 * app asked to start. They then read the events that the hub posts to the page spy. CollapseShadow
 * records the PendingIntent that a tile tap hands to the system. tearDown resets the static hub
 * after every test.
 */
package com.ixrivio.khbros.micflow;

import static com.ixrivio.khbros.micflow.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.TileService;

import app.audio.AudioHub;

import java.time.Duration;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTileService;

/** Jobs 3, 4 and 16: the mic on and off through MFA, the service and the tile. */
@RunWith(RobolectricTestRunner.class)
public class MicServiceTest {
    /**
     * The application whose shadow grants permissions and lists started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static Predicate<JSONObject> event(String name) {
        return m -> name.equals(m.optString("event"));
    }

    /** The system's side of startActivityAndCollapse(PendingIntent), which Robolectric lacks. */
    @Implements(TileService.class)
    public static class CollapseShadow extends ShadowTileService {
        /**
         * The PendingIntent from the most recent tap that opens the app, read by the tile test
         * after onClick.
         */
        static PendingIntent opened;

        /**
         * Replaces only the PendingIntent overload, on API 34 and up.
         */
        @Implementation(minSdk = 34)
        protected void startActivityAndCollapse(PendingIntent pendingIntent) {
            opened = pendingIntent;
        }
    }

    @After
    public void tearDown() {
        resetHub();
    }

    // A tone fed to the mic (guard off: it notches steady tones) reaches the output level of a tick; MFA.stop ends the hub and the service.
    @Test
    public void micOnThenOff() throws Exception {
        MainActivity activity = launch();
        feedTone(440, 0.5f);
        bridge(activity).set("{\"guard\":false}");
        MicService service = startMic(activity);
        assertTrue(AudioHub.running);
        // A foreground notification shows the service was promoted while the mic runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        awaitMessage(activity, 3000, event("live"));
        await("a loud tick", 3000, () -> {
            // Advances the main looper clock in 70 ms steps so that scheduled ticks run; a 0.5
            // tone should push out above 0.3.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(70));
            return page(activity).messages.stream().anyMatch(m -> m.optString("type").equals("tick")
                    && m.optBoolean("live") && m.optDouble("out") > 0.3);
        });
        bridge(activity).stop();
        awaitMessage(activity, 3000, event("off"));
        assertFalse(AudioHub.running);
        // The service must stop itself once the hub ends.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // Without the mic permission MFA.start asks for it and starts nothing.
    @Test
    public void startWithoutPermissionAsks() {
        MainActivity activity = launch();
        bridge(activity).start();
        idle();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(AudioHub.running);
    }

    // A capture that fails (permission withdrawn, then a read error) reports its reason and stops the hub.
    @Test
    public void failedCaptureReportsErrorAndStops() throws Exception {
        MainActivity activity = launch();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge(activity).start();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Withdraws the permission after start() asked for the service but before the service
        // runs, so the capture hits a permission failure.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MicService service = Robolectric.buildService(MicService.class, started).create().startCommand(0, 1).get();
        assertEquals("permission", awaitMessage(activity, 3000, event("error")).getString("detail"));
        awaitMessage(activity, 3000, event("off"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // awaitMessage matches any earlier message, so the first attempt's error and off events
        // are cleared before the second attempt.
        page(activity).messages.clear();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                // Blocking reads return -3, AudioRecord's ERROR_INVALID_OPERATION, and
                // non-blocking reads return no samples; the hub must report this as a mic error.
                return blocking ? -3 : 0;
            }
        });
        startMic(activity);
        assertEquals("mic", awaitMessage(activity, 3000, event("error")).getString("detail"));
        awaitMessage(activity, 3000, event("off"));
        assertFalse(AudioHub.running);
        // The hub keeps the last error reason in lastTitle.
        assertEquals("mic", AudioHub.lastTitle);
    }

    // The tile shows the hub's state; a tap stops it, or opens MainActivity with "start", which starts the mic.
    @Test
    @Config(shadows = CollapseShadow.class)
    public void tileShowsStateAndToggles() {
        MainActivity activity = launch();
        feedTone(440, 0.5f);
        // Takes the capture notification's intent now, for comparison with the tile's intent
        // later.
        PendingIntent notification = shadowOf(startMic(activity)).getLastForegroundNotification().contentIntent;
        Tile tile = Robolectric.buildService(Tile.class).create().get();
        // onStartListening makes the tile read the hub's state, so the state is checked after each
        // call.
        tile.onStartListening();
        assertEquals(android.service.quicksettings.Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // A tap while the hub runs stops it, and the page then gets off.
        tile.onClick();
        awaitMessage(activity, 3000, event("off"));
        tile.onStartListening();
        assertEquals(android.service.quicksettings.Tile.STATE_INACTIVE, tile.getQsTile().getState());

        // A tap while stopped goes through startActivityAndCollapse, which CollapseShadow records.
        tile.onClick();
        Intent opened = shadowOf(CollapseShadow.opened).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("start", false));
        // Issue 14: the notification keeps its own intent, without "start".
        assertFalse(shadowOf(notification).getSavedIntent().hasExtra("start"));
        // Only create() is called; the "start" extra must start MicService from there, using the
        // permission that startMic granted earlier.
        Robolectric.buildActivity(MainActivity.class, opened).create();
        assertEquals(MicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
