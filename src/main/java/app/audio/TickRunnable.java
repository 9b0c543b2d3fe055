/*
 * Pushes a status snapshot to the web page on a timer while the activity is resumed, then
 * reschedules itself on the activity's handler. Each snapshot carries the input and output levels,
 * playback state, music details, seconds recorded, share listener count and preview flag. The
 * delay is 70 ms while audio, music or recording is active and 600 ms otherwise. Once the activity
 * is not resumed the method returns before rescheduling, which ends the chain until the runnable
 * is posted again.
 */
package app.audio;

import android.os.Handler;

import com.ixrivio.khbros.micflow.MainActivity;


import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class TickRunnable implements Runnable {
    public final MainActivity activity;

    public TickRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        try {
            MainActivity mainActivity = this.activity;
            if (!mainActivity.resumed) {
                return;
            }
            // With events off nothing is sent, but the timer keeps running.
            if (mainActivity.eventsEnabled) {
                // Stays -1 when nothing is recording. Otherwise it is the seconds recorded, e.g.
                // 96000 frames at 48000 Hz give 2.
                double seconds = -1.0d;
                JSONObject tick = new JSONObject().put("type", "tick").put("in", AudioHub.inputLevel).put("out", AudioHub.outputLevel).put("wanted", AudioHub.running).put("live", AudioHub.capturing).put("music", MainActivity.musicJson());
                MicRecorder micRecorder = AudioHub.recording;
                if (micRecorder != null) {
                    seconds = ((double) micRecorder.samplesWritten) / micRecorder.sampleRate;
                }
                JSONObject payload = tick.put("recSec", seconds).put("listeners", ShareServer.listeners.size()).put("previewing", mainActivity.previewing);
                // Levels are cleared after each send, so a level not set again before the next
                // tick is reported as 0.
                AudioHub.inputLevel = 0.0f;
                AudioHub.outputLevel = 0.0f;
                Intrinsics.checkNotNull(payload);
                mainActivity.postToWeb(payload);
            }
            Handler handler = this.activity.handler;
            // Tick quickly while anything is active, slowly otherwise
            handler.postDelayed(this, (AudioHub.running || AudioHub.requireMusic().active || AudioHub.recording != null) ? 70L : 600L);
        } catch (JSONException e) {
            // sneakyThrow throws the JSONException unchanged; this throw only gives the statement
            // a way to end.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception passes through without
        // being wrapped.
        throw (T) thrown;
    }
}
