/*
 * Holds the app's process-wide audio state in static fields shared with other classes, most of
 * them volatile so that several threads can read them. init must run first, because the music
 * engine, the settings, the recordings folder and the share server all depend on the stored
 * application context. The hub builds the platform record and playback objects, starts and
 * finishes recordings, and opens or closes the share socket to match the settings. It also posts
 * state changes to the listeners on the main thread, and stop runs under stateLock so that two
 * callers cannot both tear down the worker.
 */
package app.audio;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.TileService;

import com.ixrivio.khbros.micflow.Tile;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioHub {
    public static Context appContext;
    public static AudioEngine musicPlayer;
    // State listeners, notified on the main thread.
    public static final CopyOnWriteArrayList<EventLogger> listeners = new CopyOnWriteArrayList<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static volatile boolean running;
    public static Thread worker;

    public static volatile ChainSettings settings = new ChainSettings(new JSONObject());

    public static volatile int sampleRate = 48000;
    public static volatile boolean capturing;
    public static volatile boolean micSilent;

    public static volatile float inputLevel;
    public static volatile float outputLevel;
    public static volatile boolean meterEnabled;
    public static volatile MicRecorder recording;
    public static volatile boolean recordingRequested;
    public static volatile boolean shareEnabled;

    // Guards start/stop against the worker thread reference.
    public static final Object stateLock = new Object();

    public static volatile boolean monitoring;
    public static volatile SpectralProcessor pipeline;
    public static volatile String lastTitle = "";

    /**
     * Listeners run later on the main thread, and each listener's JSON error is thrown unchecked.
     * The tile refresh below runs at once on the calling thread, only for the "live" and "off"
     * states, and a failure in it is ignored.
     */
    public static void broadcastState(String state, String detail) {
        mainHandler.post(() -> {
            for (EventLogger listener : listeners) {
                try { listener.logEvent(state, detail); } catch (JSONException e) { throw sneakyThrow(e); }
            }
        });
        if (state.equals("live") || state.equals("off")) {
            Context context = appContext;
            if (context != null) {
                try {
                    // Ask the quick-settings tile to refresh.
                    TileService.requestListeningState(context, new ComponentName(context, Tile.class));
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns what init stored, which is null until init has run.
     */
    public static AudioEngine requireMusic() {
        return musicPlayer;
    }

    public static void init(Context c) {
        // Later calls return here, so the context, the music engine and the settings are set only
        // once per process.
        if (appContext != null) return;
        appContext = c.getApplicationContext();
        musicPlayer = new AudioEngine(appContext);
        settings = new ChainSettings(SettingsStore.INSTANCE.getSettings(appContext));
    }

    public static void startRecording() {
        // Locale.US keeps the digits ASCII whatever the device locale is. The pattern puts hyphens
        // between the time fields, so the name has no colons, and names sort in time order.
        String ts = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date());
        String name = "MicFlow " + ts + ".m4a";
        // Replaces the field without finishing any earlier recorder; setRecording calls this only
        // while the field is null.
        recording = new MicRecorder(new File(recordingsDir(), name), sampleRate);
        broadcastState("rec", "on");
    }

    // Builds a mono AudioRecord, 16-bit or float. Returns null (never throws) if construction failed.
    public static AudioRecord createAudioRecord(int source, int rate, int frames, boolean useFloat) {
        int encoding = useFloat ? AudioFormat.ENCODING_PCM_FLOAT : AudioFormat.ENCODING_PCM_16BIT;
        try {
            // A result of zero or below means the rate or encoding is not supported, and it
            // becomes a null return.
            int minBuf = AudioRecord.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_IN_MONO, encoding);
            if (minBuf <= 0) return null;
            AudioRecord record = new AudioRecord.Builder()
                    .setAudioSource(source)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(encoding)
                            .setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build())
                    .setBufferSizeInBytes(
                            Math.max(minBuf, frames * (useFloat ? 4 : 2) * 16))
                    .build();
            // A record that builds can still fail to initialize, so it is released here before
            // null is returned.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return null;
            }
            return record;
        } catch (Exception ignored) {
            return null;
        }
    }

    // Builds a stereo float AudioTrack (voice-communication usage when requested, else media).
    // Returns null (never throws) on failure.
    public static AudioTrack createAudioTrack(int rate, int frames, boolean voiceCall) {
        try {
            android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                    .setUsage(voiceCall ? android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION
                            : android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build();
            int size = AudioTrack.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_FLOAT);
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(Math.max(size, (frames * 2 * 8 + rate / 8) * 8))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .build();
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release();
                return null;
            }
            return track;
        } catch (Exception ignored) {
            return null;
        }
    }

    // Starts a recording now if capture is running (otherwise it starts later), or finishes the current one.
    public static void setRecording(boolean on) {
        if (on) {
            // The flag is set even while capture is off, so the request survives until a recording
            // can start.
            recordingRequested = true;
            if (capturing && recording == null) startRecording();
        } else {
            recordingRequested = false;
            // The field is cleared before the recorder goes to AacEncodeTask on a new thread.
            // Readers of recording then see null, and a second stop call returns early instead of
            // finishing the same recorder twice.
            MicRecorder finishing = recording;
            if (finishing == null) return;
            recording = null;
            new Thread(new AacEncodeTask(finishing, 0)).start(); // finish on a background thread
        }
    }

    public static File recordingsDir() {
        File dir = new File(appContext.getFilesDir(), "recordings");
        // The result of mkdirs is ignored; it is false when the folder already exists, and the
        // File is returned either way.
        dir.mkdirs();
        return dir;
    }

    public static void stop() {
        synchronized (stateLock) {
            if (!running) return;
            // Both flags are cleared before the join, and worker is dropped even if the 2.5 s wait
            // runs out.
            running = false;
            monitoring = false;
            Thread w = worker;
            // Give the worker up to 2.5 s to finish.
            if (w != null) try { w.join(2500); } catch (InterruptedException e) { throw sneakyThrow(e); }
            worker = null;
        }
        // After the lock: any recording or pending request is finished and music is deactivated.
        // updateShare then sees running as false and keeps the socket only if shareEnabled is set.
        if (recording != null || recordingRequested) setRecording(false);
        requireMusic().active = false;
        updateShare();
        broadcastState("off", "");
    }

    public static void updateShare() {
        // Sharing is on only when the output device is "computer" and the engine is running or
        // sharing is enabled separately; "computer" with both flags false closes the server.
        boolean share = "computer".equals(settings.outputDevice)
                && (running || shareEnabled);
        if (share) {
            Context c = appContext;
            // Locking ShareServer.INSTANCE stops two calls from both binding a server, or from
            // closing one while it is being opened.
            synchronized (ShareServer.INSTANCE) {
                ShareServer.context = c.getApplicationContext();
                if (ShareServer.server == null) {
                    // Bind the first free port from 8765 to 8775.
                    for (int port = 8765; port < 8776; port++) {
                        ServerSocket socket = null;
                        try {
                            socket = new ServerSocket();
                            socket.setReuseAddress(true);
                            socket.bind(new InetSocketAddress(port));
                            ShareServer.server = socket;
                            ShareServer.port = port;
                        } catch (Exception e) {
                            try { if (socket != null) socket.close(); } catch (Exception ignored) { }
                            continue;
                        }
                        break;
                    }
                    ServerSocket server = ShareServer.server;
                    // If every port failed, no server is stored and no accept thread starts; a
                    // later call tries again.
                    if (server == null) return;
                    // An accept thread starts only when this call created the server, and an
                    // existing server is left as it is.
                    new Thread(() -> ShareServer.acceptLoop(server), "MicFlow share").start();
                }
            }
        } else {
            synchronized (ShareServer.INSTANCE) {
                try {
                    ServerSocket server = ShareServer.server;
                    if (server != null) server.close();
                } catch (Exception ignored) {
                }
                // The server field is cleared in the same locked block as the client close, so a
                // concurrent enable cannot see a half-closed server.
                ShareServer.server = null;
                ShareServer.closeClients();
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
