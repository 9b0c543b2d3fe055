/*
 * Hosts a WebView page and connects it to the shared audio state kept in AudioHub. onCreate builds
 * an edge-to-edge frame around the WebView, wires asset loading, the JavaScript interface, back
 * handling and audio device callbacks, then registers itself in AudioHub.listeners, which
 * onDestroy undoes. State reaches the page as JSON: stateJson gathers settings, mic, music, share
 * and permission fields, and postToWeb posts a script that calls the page's MF_on hook on the main
 * handler. Nothing is pushed while eventsEnabled is false. startMic needs RECORD_AUDIO before it
 * starts MicService in the foreground and then asks once for notification permission.
 */
package com.ixrivio.khbros.micflow;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.audio.ActivityCallback;
import app.assets.AssetHandlerHolder;
import app.assets.AssetLoader;
import app.assets.AssetPathRule;
import app.audio.ActivityTask;
import app.audio.AssetWebViewClient;
import app.audio.AudioDeviceListener;
import app.audio.AudioDevices;
import app.audio.AudioHub;
import app.audio.EventLogger;
import app.audio.InsetsPaddingListener;
import app.audio.ListenerRegistry;
import app.audio.M4aFileFilter;
import app.audio.MicRecorder;
import app.audio.AudioEngine;
import app.audio.RankedComparator;
import app.audio.SettingsStore;
import app.audio.ShareServer;
import app.audio.TickRunnable;
import app.audio.WebBridge;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single host activity; the page runs in a WebView and talks to {@link AudioHub}.
 */
public final class MainActivity extends ComponentActivity implements EventLogger {

    /**
     * Created in onCreate; applySystemBars reads its parent, so it must be attached to the root
     * frame first.
     */
    public WebView webView;
    /**
     * Starts false, so onResume, logEvent and onConfigurationChanged send nothing to the page
     * until it is set.
     */
    public boolean eventsEnabled;
    /**
     * True from onResume until onPause.
     */
    public boolean resumed;
    /**
     * Worked out once in onCreate: true for a stored "dark" theme, or for "system" while the
     * device is in night mode; it picks the background and bar colors.
     */
    public boolean darkTheme;

    /**
     * Stopped, released and cleared by stopPlayback, which runs before the mic starts and on
     * destroy.
     */
    public MediaPlayer player;
    /**
     * Empty when nothing is previewing; reset by stopPlayback and reported in the state JSON.
     */
    public String previewing = "";
    /**
     * Main-looper handler: page posts, the status ticker and audio device callbacks all run on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    // ---- permission callbacks -------------------------------------------------------------

    public boolean recordPermissionPending;

    public String pendingName = "";

    /**
     * The launchers are registered as field initializers, during construction, because
     * registerForActivityResult must be called before the activity reaches the started state; each
     * gets its own ActivityCallback index, 0 to 3.
     */
    public final ActivityResultLauncher<String> recordAudioLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityCallback(this, 0));

    public final ActivityResultLauncher<String> notificationLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityCallback(this, 1));

    public final ActivityResultLauncher<String[]> documentLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
            new ActivityCallback(this, 2));

    /**
     * Creates a new document of MIME type audio/mp4.
     */
    public final ActivityResultLauncher<String> contentLauncher = registerForActivityResult(new ActivityResultContracts.CreateDocument("audio/mp4"),
            new ActivityCallback(this, 3));

    public static final JSONObject devicesJson(MainActivity activity) throws JSONException {
        // Inputs and outputs are the same helper called with true and false.
        return new JSONObject().put("inputs", AudioDevices.devicesToJson(activity, true))
                .put("outputs", AudioDevices.devicesToJson(activity, false));
    }

    public static JSONObject musicJson() throws JSONException {
        AudioEngine music = AudioHub.requireMusic();
        // The position is samples played over sample rate, so 96000 samples at 48000 Hz gives 2.0
        // seconds; the double cast keeps the division fractional.
        return new JSONObject().put("title", music.title).put("has", music.uri != null)
                .put("dur", music.durationSeconds).put("pos", (double) music.samplesPlayed / music.sampleRate)
                .put("playing", music.active).put("ended", music.ended).put("failed", music.failed);
    }

    /** The recording of that name, or null for a bad name or a missing file. */
    public static File recordingFile(String name) {
        // A name with '/' could reach outside the recordings folder, so it is refused, as is a
        // blank one; a null name throws on indexOf.
        if (name.indexOf('/') >= 0 || isBlank(name)) {
            return null;
        }
        File file = new File(AudioHub.recordingsDir(), name);
        return file.exists() ? file : null;
    }

    // Empty or whitespace only.
    private static boolean isBlank(String text) {
        // An empty string skips the loop and counts as blank; checking both whitespace tests also
        // treats a no-break space as blank.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                return false;
            }
        }
        return true;
    }

    public static JSONArray listRecordings() throws JSONException {
        JSONArray array = new JSONArray();
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // list below.
        File[] files = AudioHub.recordingsDir().listFiles(new M4aFileFilter());
        List<File> list;
        if (files != null) {
            RankedComparator comparator = new RankedComparator(0);
            if (files.length != 0) {
                files = Arrays.copyOf(files, files.length);
                if (files.length > 1) {
                    // Sorting is skipped for zero or one file.
                    Arrays.sort(files, comparator);
                }
            }
            list = Arrays.asList(files);
        } else {
            list = Collections.emptyList();
        }
        for (File file : list) {
            MicRecorder recorder = AudioHub.recording;
            // The file still being recorded is left out.
            if (!Objects.equals(recorder != null ? recorder.outputFile : null, file)) {
                // Duration metadata is in milliseconds: "2500" becomes 2.5 seconds. A missing or
                // unparsable value, or a file the retriever cannot open, leaves 0.
                double seconds = 0.0;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getPath());
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (duration != null) {
                        Double parsed = null;
                        try {
                            parsed = Double.parseDouble(duration);
                        } catch (NumberFormatException ignored) {}
                        if (parsed != null) {
                            seconds = parsed;
                        }
                    }
                    seconds /= 1000.0;
                } catch (Exception ignored) {
                } finally {
                    // Released in finally so each retriever is freed even when reading fails.
                    try { retriever.release(); } catch (Exception ignored) {}
                }
                // One entry per file: its name, last-modified time in milliseconds, length in
                // seconds and size in bytes.
                array.put(new JSONObject().put("name", file.getName()).put("time", file.lastModified())
                        .put("sec", seconds).put("size", file.length()));
            }
        }
        return array;
    }

    public static JSONObject shareJson() throws JSONException {
        // "running" is true whenever a server instance exists.
        JSONObject json = new JSONObject().put("running", ShareServer.server != null)
                .put("port", ShareServer.port);
        // Interface name prefixes; the index of the first match ranks the address.
        List<String> prefixes = Arrays.asList("wlan", "swlan", "ap", "eth", "rndis", "usb", "bt-pan");
        // Pairs of (prefix rank, IPv4 text).
        ArrayList<Pair<Integer, String>> found = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                // Down and loopback interfaces are skipped; an interface that matches no prefix
                // keeps rank -1 and is dropped. "wlan0" ranks 0, "swlan0" ranks 1 because it does
                // not start with "wlan", and "rndis0" ranks 4.
                if (ni.isUp() && !ni.isLoopback()) {
                    int rank = -1;
                    for (int i = 0; i < prefixes.size(); i++) {
                        if (ni.getName().startsWith(prefixes.get(i))) {
                            rank = i;
                            break;
                        }
                    }
                    if (rank >= 0) {
                        Enumeration<InetAddress> addresses = ni.getInetAddresses();
                        while (addresses.hasMoreElements()) {
                            InetAddress address = addresses.nextElement();
                            // Only private IPv4 addresses are kept.
                            if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                                found.add(new Pair<>(rank, address.getHostAddress()));
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        RankedComparator comparator = new RankedComparator(1);
        List<Object> sorted;
        // Zero or one entry needs no sort and is copied as is.
        if (found.size() <= 1) {
            sorted = new ArrayList<>(found);
        } else {
            Object[] items = found.toArray(new Object[0]);
            if (items.length > 1) {
                Arrays.sort(items, comparator);
            }
            sorted = Arrays.asList(items);
        }
        ArrayList<String> hosts = new ArrayList<>(sorted.size());
        for (Object item : sorted) {
            hosts.add((String) ((Pair) item).getSecond());
        }
        // A LinkedHashSet drops repeated addresses but keeps the first-seen order from the sort.
        List<String> unique = new ArrayList<>(new LinkedHashSet<>(hosts));
        return json.put("addrs", new JSONArray(unique)).put("listeners", ShareServer.listeners.size());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Brings the shared audio state up before any view work; startMic calls it again.
        AudioHub.init(this);

        // Draw edge-to-edge.
        Window window = getWindow();
        // API 30 and later use WindowCompat; older releases get the equivalent layout flags.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            @SuppressWarnings("deprecation")
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        // The root frame wraps the WebView; applySystemBars finds it as the WebView's parent to
        // color it.
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Window insets are handled on the root frame.
        ViewCompat.setOnApplyWindowInsetsListener(root, new InsetsPaddingListener());

        // One "/assets/" rule whose AssetLoader uses this activity as its context; the rules are
        // then wrapped in the AssetLoader handed to the web view client.
        ArrayList<Pair<String, AssetHandlerHolder>> assetRules = new ArrayList<>();
        AssetHandlerHolder assetsHandler = new AssetHandlerHolder();
        AssetLoader assetHelper = new AssetLoader();
        assetHelper.context = this;
        assetsHandler.loader = assetHelper;
        assetRules.add(new Pair<>("/assets/", assetsHandler));

        ArrayList<AssetPathRule> rules = new ArrayList<>();
        for (Pair<String, AssetHandlerHolder> r : assetRules) {
            rules.add(new AssetPathRule(r.getSecond()));
        }

        AssetLoader assetLoader = new AssetLoader(rules);

        WebView web = webView;
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // File and content URLs are off; the page is loaded by https URL with the asset loader
        // given to the client.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        // Ignore the system text scaling.
        web.getSettings().setTextZoom(100);
        // Let the page start media without a user gesture.
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Give the WebView the theme background before the page loads.
        JSONObject prefs = SettingsStore.INSTANCE.getSettings(this);
        // With no stored theme, "system" is used.
        String theme = prefs.optString("theme", "system");
        darkTheme = "dark".equals(theme) || ("system".equals(theme) && isDarkMode());
        web.setBackgroundColor(darkTheme ? 0xFF0C0A0E : 0xFFF8F7F9);

        web.setWebViewClient(new AssetWebViewClient(assetLoader, this));
        // Added before loadUrl so the interface is present on the first page load.
        web.addJavascriptInterface(new WebBridge(this), "MFA");
        web.loadUrl("https://appassets.androidplatform.net/assets/web/index.html");

        // Tied to this activity's lifecycle, so the back callback goes away when it is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new ListenerRegistry(this));
        // Runs after setContentView so the WebView already has its root frame as parent.
        applySystemBars();
        // Removed again in onDestroy.
        AudioHub.listeners.add(this);
        // Device changes are reported on the main thread.
        getSystemService(AudioManager.class).registerAudioDeviceCallback(audioDeviceCallback, handler);
        // A launch with "start" set turns the mic on.
        Intent launch = getIntent();
        if (launch != null && launch.getBooleanExtra("start", false)) startMic();
    }

    @Override
    public final void onDestroy() {
        // Undoes the listener and device callback registrations from onCreate; a failing
        // unregister does not stop teardown.
        AudioHub.listeners.remove(this);
        try {
            getSystemService(AudioManager.class).unregisterAudioDeviceCallback(audioDeviceCallback);
        } catch (Exception ignored) {}
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same "start" extra as a fresh launch, for an activity that is already running.
        if (intent.getBooleanExtra("start", false)) startMic();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Sharing is enabled only while the activity is in the foreground; onPause turns it off
        // the same way.
        AudioHub.shareEnabled = true;
        AudioHub.updateShare();
        // Removing first keeps repeated resumes from queuing the ticker twice.
        handler.removeCallbacks(statusTicker);
        handler.post(statusTicker);
        // Sends the page a full state snapshot on every resume.
        if (eventsEnabled) postToWeb(stateJson());
    }

    /**
     * Built as a field initializer with this activity; onResume posts it on the handler.
     */
    public final TickRunnable statusTicker = new TickRunnable(this);

    @Override
    public final void onPause() {
        resumed = false;
        AudioHub.shareEnabled = false;
        AudioHub.updateShare();
        super.onPause();
    }

    // ---- recording permission -------------------------------------------------------------

    /**
     * Bring the microphone up, asking for permission first when we do not have it yet.
     */
    public final void startMic() {
        // Without the permission, this only marks the request pending and launches it; nothing
        // else starts here.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            recordPermissionPending = true;
            recordAudioLauncher.launch(Manifest.permission.RECORD_AUDIO);
            return;
        }
        // Stop any preview before the mic starts.
        stopPlayback();
        AudioHub.init(this);
        startForegroundService(new Intent(this, MicService.class));
        // Asked only after the service has been started.
        requestNotificationPermission();
    }

    /** On API 33+, ask for the notification permission, but only once. */
    public final void requestNotificationPermission() {
        // Below API 33 notifications need no runtime permission.
        if (Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences prefs = getSharedPreferences("micflow", MODE_PRIVATE);
        if (prefs.getBoolean("askedNotif", false)) return;
        // The flag is written before launching, so a denied or dismissed request is never shown
        // again.
        prefs.edit().putBoolean("askedNotif", true).apply();
        notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    // ---- playback -------------------------------------------------------------------------

    public final void stopPlayback() {
        // Stop and release are guarded separately, so release still runs when stop throws in a bad
        // player state.
        try {
            if (player != null) player.stop();
        } catch (Exception ignored) {}
        try {
            if (player != null) player.release();
        } catch (Exception ignored) {}
        player = null;
        previewing = "";
    }

    // ---- push state back into the page ------------------------------------------------------

    /**
     * Hand one JSON object to the page's {@code MF_on} hook, on the main thread.
     */
    public final void postToWeb(JSONObject json) {
        // quote turns the JSON text into a JavaScript string literal, so the hook receives a
        // string: {"a":1} arrives as "{\"a\":1}". The window.MF_on check makes the call do nothing
        // when the page has no hook.
        String js = "window.MF_on&&MF_on(" + JSONObject.quote(json.toString()) + ")";
        ActivityTask r = new ActivityTask(this, js, 0);
        handler.post(r);
    }

    /**
     * The "notif" field is true below API 33, where no runtime permission exists; a JSONException
     * leaves as an unchecked throw.
     */
    public final JSONObject stateJson() {
        try {
            return new JSONObject().put("type", "state").put("settings", SettingsStore.INSTANCE.getSettings(this))
                    .put("wanted", AudioHub.running).put("live", AudioHub.capturing).put("error", AudioHub.lastTitle)
                    .put("silent", AudioHub.micSilent)
                    .put("rec", AudioHub.recording != null)
                    .put("perms", new JSONObject()
                            .put("mic", checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                    == PackageManager.PERMISSION_GRANTED)
                            .put("notif", Build.VERSION.SDK_INT < 33
                                    || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                    == PackageManager.PERMISSION_GRANTED))
                    .put("music", musicJson()).put("share", shareJson()).put("previewing", previewing);
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    @Override
    public final void logEvent(String type, String detail) throws JSONException {
        // A "recSaved" event sends the name and the fresh list instead of state; any other type
        // adds "event" and "detail" to a full state snapshot.
        if (!eventsEnabled) return;
        // A saved recording comes with the fresh list.
        if (type.equals("recSaved")) postToWeb(new JSONObject()
                .put("type", "recSaved").put("name", detail).put("list", listRecordings()));
        else postToWeb(stateJson().put("event", type).put("detail", detail));
    }

    /**
     * Field initializer, so it exists before onCreate registers it on the handler.
     */
    public final AudioDeviceListener audioDeviceCallback = new AudioDeviceListener(this);

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        try {
            // Only the page is told; darkTheme and the bar colors are not recomputed here.
            super.onConfigurationChanged(newConfig);
            // Tell the page when the system theme may have changed.
            if (eventsEnabled)
                postToWeb(new JSONObject().put("type", "system").put("dark", isDarkMode()));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public final boolean isDarkMode() {
        // Only the night bits of uiMode are compared.
        return (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public final void applySystemBars() {
        // Same two opaque colors as the WebView background in onCreate.
        int col = darkTheme ? 0xFF0C0A0E : 0xFFF8F7F9;
        getWindow().setStatusBarColor(col);
        getWindow().setNavigationBarColor(col);
        // Same color behind the WebView's frame too.
        ViewParent parent = webView.getParent();
        // In this activity the parent is the root frame built in onCreate.
        FrameLayout host = parent instanceof FrameLayout ? (FrameLayout) parent : null;
        if (host != null) host.setBackgroundColor(col);
        // Icons follow the page theme: on dark paint them light.
        Window window = getWindow();
        getWindow().getDecorView();
        WindowInsetsControllerCompat controller;
        if (Build.VERSION.SDK_INT >= 30) {
            controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        } else {
            controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        }
        // Light bar appearance means dark icons, so a light theme gets dark icons and a dark theme
        // gets light ones.
        controller.setAppearanceLightStatusBars(!darkTheme);
        controller.setAppearanceLightNavigationBars(!darkTheme);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
