/*
 * Robolectric tests drive recording, listing, preview playback, deletion, sharing and saving
 * through the page bridge's rec calls, then check the files on disk and the messages posted to the
 * page. Helpers from AppTestSupport launch the activity, wait on conditions or page messages and
 * idle the looper. The shadow codec, metadata retriever and player are primed before the calls
 * that read them. All tests work on files in AudioHub.recordingsDir().
 */
package com.ixrivio.khbros.micflow;

import static com.ixrivio.khbros.micflow.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import app.audio.AudioHub;
import app.audio.MicRecorder;
import app.audio.WebBridge;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    /**
     * Waits up to 10 s for recSaved and returns its name; clearing the page's messages afterwards
     * keeps a later wait from matching this same message again.
     */
    private static String savedName(MainActivity a) throws Exception {
        String name = awaitMessage(a, 10000, m -> m.optString("type").equals("recSaved")).getString("name");
        page(a).messages.clear();
        return name;
    }

    /**
     * Starts a take and waits until more than half a second of samples is written (sampleRate / 2,
     * e.g. 24000 at 48000 Hz), so a stop afterwards has audio to encode; AudioHub.recording is
     * read right after start.
     */
    private static MicRecorder take(WebBridge mfa) throws Exception {
        mfa.rec("start", "");
        MicRecorder r = AudioHub.recording;
        await("samples", 10000, () -> r.samplesWritten > AudioHub.sampleRate / 2);
        return r;
    }

    /**
     * Registers a shadow AAC encoder with 8192-byte input and output buffers; the codec lambda
     * decides each buffer's fate, throwing to fail or copying input to output.
     */
    private static void encoder(ShadowMediaCodec.CodecConfig.Codec codec) {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, codec));
    }

    // Job 7: a failing encoder or a stop at once keeps nothing; a take is encoded to a .m4a, hidden from the list meanwhile.
    @Test
    public void recordsToM4a() throws Exception {
        MainActivity a = launch();
        try {
            // A tone is fed and the mic started, and the test waits for a nonzero output level so
            // takes hold sound.
            feedTone(440, .5f);
            startMic(a);
            await("sound", 10000, () -> AudioHub.outputLevel > 0);
            WebBridge mfa = bridge(a);
            // First pass: the encoder throws, so recSaved carries an empty name.
            encoder((in, out) -> {
                throw new IllegalStateException();
            });
            take(mfa);
            mfa.rec("stop", "");
            assertEquals("", savedName(a));
            // Second pass: the encoder works, but stop comes straight after start with no samples
            // awaited; the name is still empty and the directory stays empty.
            encoder((in, out) -> out.put(in));
            mfa.rec("start", "");
            mfa.rec("stop", "");
            assertEquals("", savedName(a));
            assertEquals(0, AudioHub.recordingsDir().list().length);
            // Third pass: while the take runs, its output file exists but listRecordings shows
            // nothing.
            assertTrue(take(mfa).outputFile.exists());
            assertEquals(0, MainActivity.listRecordings().length());
            mfa.rec("stop", "");
            // recSaved also carries the refreshed list, whose first entry is the new take.
            JSONObject saved = awaitMessage(a, 10000, m -> m.optString("type").equals("recSaved"));
            String name = saved.getString("name");
            assertTrue(name.endsWith(".m4a") && new File(AudioHub.recordingsDir(), name).length() > 0);
            assertEquals(name, saved.getJSONArray("list").getJSONObject(0).getString("name"));
        } finally {
            // Stopping AudioHub and clearing codecs here, even when an assertion fails, keeps the
            // recorder and encoder out of later tests.
            AudioHub.stop();
            ShadowMediaCodec.clearCodecs();
        }
    }

    // Job 8: the list is newest first, .m4a only, with the duration; play, its completion, delete.
    @Test
    public void listsPreviewsAndDeletes() throws Exception {
        MainActivity a = launch();
        // Three one-byte files: two .m4a with different times and a .wav the list must skip.
        File dir = AudioHub.recordingsDir(), older = new File(dir, "a.m4a"), newer = new File(dir, "b.m4a");
        for (File f : new File[]{older, newer, new File(dir, "c.wav")}) Files.write(f.toPath(), new byte[]{1});
        // Older gets 1e12 ms and newer 2e12 ms, so newest first puts b.m4a at index 0.
        older.setLastModified(1_000_000_000_000L);
        newer.setLastModified(2_000_000_000_000L);
        // Only a.m4a gets a duration, 12500 ms, which the list reports as sec 12.5.
        ShadowMediaMetadataRetriever.addMetadata(older.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12500");
        JSONArray list = MainActivity.listRecordings();
        assertEquals(2, list.length());
        assertEquals("b.m4a", list.getJSONObject(0).getString("name"));
        assertEquals(12.5, list.getJSONObject(1).getDouble("sec"), 0);

        // The shadow player looks media info up by data source; here 1000 ms duration and 0 ms
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(older.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        WebBridge mfa = bridge(a);
        mfa.rec("play", "a.m4a");
        idle();
        assertEquals("a.m4a", page(a).find("preview", null).getString("name"));
        // Firing completion must post previewEnd and clear a.player.
        shadowOf(a.player).invokeCompletionListener();
        idle();
        assertNotNull(page(a).find("previewEnd", null));
        assertNull(a.player);
        // Deleting while previewing returns the list with one entry left and resets previewing to
        // an empty string.
        mfa.rec("play", "a.m4a");
        idle();
        assertEquals(1, new JSONArray(mfa.rec("delete", "a.m4a")).length());
        idle();
        assertFalse(older.exists());
        assertEquals("", a.previewing);
    }

    // Job 9: share gives a chooser with a readable content URI; save copies to the picked document, or reports ok false.
    @Test
    public void sharesAndSaves() throws Exception {
        MainActivity a = launch();
        byte[] bytes = {1, 2, 3};
        Files.write(new File(AudioHub.recordingsDir(), "s.m4a").toPath(), bytes);
        WebBridge mfa = bridge(a);
        mfa.rec("share", "s.m4a");
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(a.getPackageName() + ".files", uri.getAuthority());
        // Reading through the resolver shows the shared URI gives back the same bytes.
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        File copy = new File(a.getCacheDir(), "copy.m4a");
        // The second target lies under copy, which the first round made a file, so it cannot be
        // created and saved reports ok false.
        for (File target : new File[]{copy, new File(copy, "x/y.m4a")}) {
            page(a).messages.clear();
            mfa.rec("save", "s.m4a");
            idle();
            ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
            assertEquals("s.m4a", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
            idle();
            assertEquals(target == copy, page(a).find("saved", null).getBoolean("ok"));
        }
        // Only the first round wrote a file, and it matches the source.
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }
}
