/*
 * Checks that choosing the "computer" output makes the share server stream live mic audio as WAV
 * over HTTP on localhost, and that clearing the output shuts it down. The test feeds a 440 Hz tone
 * at half scale, selects the output and starts the mic, then reads the HTTP head, the 44-byte WAV
 * header and a block of samples from a plain socket. tearDown resets the static hub after each
 * test so the next test starts from a fresh state.
 */
package app.audio;

import static com.ixrivio.khbros.micflow.AppTestSupport.*;
import static org.junit.Assert.*;

import com.ixrivio.khbros.micflow.MainActivity;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: listen on a computer. */
@RunWith(RobolectricTestRunner.class)
public class ShareServerTest {
    @After
    public void tearDown() {
        resetHub();
    }

    // Output "computer" streams the mic as WAV to an HTTP client, counted by MFA.share(); another output closes it.
    @Test
    public void computerOutputStreamsWav() throws Exception {
        MainActivity activity = launch();
        WebBridge mfa = bridge(activity);
        feedTone(440, 0.5f);
        // The guard is switched off in the same settings call, so the steady tone reaches the
        // stream at the level checked further down.
        mfa.set("{\"outKey\":\"computer\",\"guard\":false}");
        startMic(activity);
        // Waits for capture to go live before asking share() for the running state and the port.
        awaitMessage(activity, 3000, m -> "live".equals(m.optString("event")));
        JSONObject share = new JSONObject(mfa.share());
        assertTrue(share.getBoolean("running"));
        try (Socket socket = new Socket("127.0.0.1", share.getInt("port"))) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: phone\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
            assertTrue(head.toString(), head.toString().startsWith("HTTP/1.1 200 OK") && head.toString().contains("audio/wav"));
            // 44 header bytes, then 16384 data bytes, which is 8192 16-bit samples or 4096 stereo
            // frames.
            byte[] bytes = new byte[44 + 16384];
            new DataInputStream(in).readFully(bytes);
            ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
            assertEquals("data", new String(bytes, 36, 4, StandardCharsets.US_ASCII));
            // Standard PCM WAV header offsets: channels at 22, sample rate at 24, bits per sample
            // at 34, and the data chunk id at 36.
            assertEquals(2, wav.getShort(22));
            assertEquals(AudioHub.sampleRate, wav.getInt(24));
            assertEquals(16, wav.getShort(34));
            int peak = 0;
            for (int i = 44; i < bytes.length; i += 2) peak = Math.max(peak, Math.abs(wav.getShort(i)));
            // 0.3 × 32767 is about 9830; a 0.5 tone passed through unchanged peaks near 16383.
            assertTrue("peak " + peak, peak > 0.3 * 32767);
            assertEquals(1, new JSONObject(mfa.share()).getInt("listeners"));
        }
        // An empty outKey moves the output away from the computer, which must stop the server and
        // drop every listener.
        mfa.set("{\"outKey\":\"\"}");
        assertFalse(new JSONObject(mfa.share()).getBoolean("running"));
        assertEquals(0, ShareServer.listeners.size());
        mfa.stop();
        awaitMessage(activity, 3000, m -> "off".equals(m.optString("event")));
    }
}
