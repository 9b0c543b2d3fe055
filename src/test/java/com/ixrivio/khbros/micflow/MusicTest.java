/*
 * Checks music playback. A picked document or a link becomes the source of the hub's AudioEngine,
 * which decodes it through Robolectric's MediaExtractor and MediaCodec shadows. The engine
 * resamples from 44100 to 48000 Hz and mixes the result into the output. The test also covers the
 * title rules and the controls, read back through musicJson. track registers a fake track and a
 * pass-through decoder for one URI, and Docs supplies the picked document's display name. tearDown
 * stops the hub and clears the registered codecs, so each test registers its own.
 */
package com.ixrivio.khbros.micflow;

import static com.ixrivio.khbros.micflow.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;

import app.audio.AudioEngine;
import app.audio.AudioHub;
import app.audio.WebBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** Jobs 10 and 11: music from a picked file or a link, decoded, resampled, mixed and controlled. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /** The picker's document: its display name is "Song One.mp3". */
    public static final class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // "_display_name" is OpenableColumns.DISPLAY_NAME; every query returns this one row,
            // whatever the URI.
            MatrixCursor c = new MatrixCursor(new String[]{"_display_name"});
            c.addRow(new Object[]{"Song One.mp3"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** One second of 16-bit stereo at 44100 Hz, every sample 0.5, in a 180 s track. */
    static void track(Uri uri) {
        // The format declares 180 s although only one second of PCM is supplied, so the reported
        // duration comes from here.
        MediaFormat f = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        f.setLong("durationUs", 180_000_000L);
        // 44100 frames × 2 channels × 2 bytes = 176400 bytes.
        byte[] pcm = new byte[44100 * 4];
        // Sets each little-endian high byte to 0x40, so every sample is 0x4000 = 16384, which is
        // 16384 / 32768 = 0.5.
        for (int i = 1; i < pcm.length; i += 2) pcm[i] = 0x40;
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri, null), f, pcm);
        // This decoder copies input straight to output, so the decoded PCM is exactly the bytes
        // above.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    static JSONObject music() throws Exception {
        return MainActivity.musicJson();
    }

    @After
    public void tearDown() {
        AudioHub.stop();
        ShadowMediaCodec.clearCodecs();
    }

    // Job 10 / issue 3: pick -> ActivityCallback -> decoded at 48 kHz -> mixed into the output.
    @Test
    public void pickedFileIsDecodedResampledAndMixed() throws Exception {
        MainActivity a = launch();
        Robolectric.setupContentProvider(Docs.class, "docs");
        Uri song = Uri.parse("content://docs/1");
        track(song);
        bridge(a).music("pick", 0);
        idle();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertArrayEquals(new String[]{"audio/*"}, pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Hands the pick result back as the document picker would, which routes it to the music
        // engine.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(song));
        AudioEngine m = AudioHub.requireMusic();
        assertEquals(song, m.uri);
        awaitMessage(a, 1000, j -> "music".equals(j.optString("event"))
                && "Song One".equals(j.optJSONObject("music").optString("title")));
        await("decoded", 3000, () -> m.inputExhausted);
        assertFalse(m.failed);
        // One second at 44100 Hz resampled to 48000 Hz gives about 48000 frames, within 10.
        assertEquals(48000, m.writePos, 10);

        // A tone with peak 0 keeps the mic silent, so the output level reflects the music alone.
        feedTone(440, 0f);
        startMic(a);
        awaitMessage(a, 2000, j -> "live".equals(j.optString("event")));
        assertEquals(0f, AudioHub.outputLevel, 0f);
        bridge(a).music("play", 0);
        // 0.5 at musicVol 70 over a silent mic.
        awaitMessage(a, 3000, j -> "tick".equals(j.optString("type")) && j.optDouble("out") > 0.3);
        // The one second of PCM runs out, so the engine ends and goes inactive.
        await("run out", 3000, () -> m.ended && !m.active);
    }

    // Job 11 / issue 4: a link's last segment without extension, else the host without "www.".
    @Test
    public void linkTitleRule() throws Exception {
        MainActivity a = launch();
        WebBridge mfa = bridge(a);
        AudioEngine m = AudioHub.requireMusic();
        // Issue 13: a link with no sound fails, and the good one after it no longer says so.
        assertTrue(mfa.link("https://example.com/silence"));
        await("failed", 2000, () -> m.failed);
        Uri t = Uri.parse("https://example.com/music/track.ogg");
        track(t);
        // Surrounding spaces are trimmed, since the stored URI equals t.
        assertTrue(mfa.link(" " + t + " "));
        assertEquals(t, m.uri);
        assertEquals("track", m.title);
        // 180 comes from the durationUs set in track.
        await("decoding", 2000, () -> m.durationSeconds == 180);
        assertFalse(music().getBoolean("failed"));
        assertTrue(mfa.link("http://www.example.org/"));
        assertEquals("example.org", m.title);
        // An ftp link is refused, and the previous source and title stay in place.
        assertFalse(mfa.link("ftp://example.com/a.mp3"));
        assertEquals(Uri.parse("http://www.example.org/"), m.uri);
        assertEquals("example.org", m.title);
    }

    // Job 10: pause, seek (clamped), stop (rewinds, keeps the source), forget, as the page reads them.
    @Test
    public void controlsChangeTheMusicState() throws Exception {
        MainActivity a = launch();
        WebBridge mfa = bridge(a);
        Uri t = Uri.parse("https://example.com/a.mp3");
        track(t);
        mfa.link(t.toString());
        await("duration", 2000, () -> AudioHub.requireMusic().durationSeconds > 0);
        assertTrue(music().getBoolean("playing"));
        mfa.music("pause", 0);
        assertFalse(music().getBoolean("playing"));
        mfa.music("seek", -5);
        assertEquals(0, music().getDouble("pos"), 1e-9);
        mfa.music("seek", 200);
        // A seek past the end is clamped to 0.2 s short of the 180 s duration, which is 179.8.
        assertEquals(179.8, music().getDouble("pos"), 1e-6);
        mfa.music("stop", 0);
        JSONObject s = music();
        assertEquals(0, s.getDouble("pos"), 1e-9);
        assertTrue(s.getBoolean("has"));
        assertFalse(s.getBoolean("playing"));
        // The title is the last segment "a.mp3" without its extension.
        assertEquals("a", s.getString("title"));
        mfa.music("forget", 0);
        // The decoder that stop started must not bring the duration back.
        Thread.sleep(300);
        s = music();
        assertFalse(s.getBoolean("has"));
        assertEquals("", s.getString("title"));
        // Forget clears the source, the title and the duration.
        assertEquals(0, s.getDouble("dur"), 0);
    }
}
