/*
 * Drives the real capture loop with a shadow mic source that yields either a 1 kHz sine at 0.5 or
 * zeros, chosen by a static flag. The test waits for the guard event to report the tone's
 * frequency within 20 Hz. It then switches to zeros and waits for silent true, switches back and
 * waits for silent false, and finally stops the hub.
 */
package com.ixrivio.khbros.micflow;

import static org.junit.Assert.assertEquals;

import app.audio.AudioHub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** Job 17 through the capture loop: the guard event with the tone's frequency, then silent true/false. */
@RunWith(RobolectricTestRunner.class)
public class GuardSilenceTest {
    /**
     * Volatile because the test thread sets it while the capture thread reads it inside the
     * source.
     */
    static volatile boolean zeros;
    // The shadow asks the provider for a source on every read, so the phase lives here.
    static long n;

    /**
     * Matches on both event and detail, with 10 s allowed for the silence to be detected and
     * cleared.
     */
    static void awaitState(MainActivity activity, String event, String detail) {
        AppTestSupport.awaitMessage(activity, 10000, m -> event.equals(m.optString("event")) && detail.equals(m.optString("detail")));
    }

    @Test
    public void guardThenSilenceThenSound() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        zeros = false;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                // Only the tone reads sleep 1 ms, which paces them; zero reads return at once.
                if (!zeros) try { Thread.sleep(1); } catch (InterruptedException ignored) { }
                for (int i = 0; i < size; i++) data[offset + i] = zeros ? 0 : (float) (.5 * Math.sin(2 * Math.PI * 1000 * n++ / record.getSampleRate()));
                return size;
            }
        });
        AppTestSupport.startMic(activity);
        int hz = AppTestSupport.awaitMessage(activity, 5000, m -> "guard".equals(m.optString("event"))).getInt("detail");
        assertEquals(1000, hz, 20);
        zeros = true;
        awaitState(activity, "silent", "true");
        zeros = false;
        awaitState(activity, "silent", "false");
        AudioHub.stop();
    }
}
