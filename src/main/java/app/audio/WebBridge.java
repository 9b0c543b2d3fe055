/*
 * Exposes methods to the page's JavaScript through @JavascriptInterface and turns page commands
 * into calls on MainActivity, the shared AudioHub state, the settings store and the music
 * AudioEngine. Methods that need the activity post a Runnable (ActivityActionTask, ActivityTask or
 * StateApplier) to the activity's handler, while others change AudioHub or the engine directly on
 * the calling thread. Several commands queue a microphone start first when AudioHub.running is
 * false and then act at once. Replies go back either as returned JSON strings or as state events
 * posted through postToWeb.
 */
package app.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.ixrivio.khbros.micflow.MainActivity;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebBridge {
    public final MainActivity activity;

    public WebBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final String init() throws JSONException {
        MainActivity activity = this.activity;
        activity.handler.post(new ActivityActionTask(activity, 1));
        String json = activity.stateJson().put("devices", MainActivity.devicesJson(activity)).put("recs", MainActivity.listRecordings()).put("version", "1.0.3").put("sdk", Build.VERSION.SDK_INT).put("systemDark", activity.isDarkMode()).toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }

    @JavascriptInterface
    public final void start() {
        MainActivity activity = this.activity;
        activity.handler.post(new ActivityActionTask(activity, 2));
    }

    @JavascriptInterface
    public final void stop() {
        // Runs MicEchoWorker with code 4 on a new thread instead of the handler, so the page call
        // returns without waiting for that work.
        new Thread(new MicEchoWorker(4)).start();
    }

    @JavascriptInterface
    public final void set(String patch) throws JSONException {
        boolean dark;
        Intrinsics.checkNotNullParameter(patch, "patch");
        SettingsStore settingsStore = SettingsStore.INSTANCE;
        MainActivity activity = this.activity;
        // patch is a JSON object holding only the changed keys. A malformed string throws
        // JSONException before any setting changes.
        JSONObject changes = new JSONObject(patch);
        Intrinsics.checkNotNullParameter(activity, "c");
        JSONObject merged;
        // The read, merge and save run under the SettingsStore lock, so two patches applied
        // through this method cannot both start from the same old settings and lose one's keys.
        // The copy made via toString means the previously cached object is replaced rather than
        // changed in place.
        synchronized (settingsStore) {
            merged = new JSONObject(settingsStore.getSettings(activity).toString());
            Iterator<String> keys = changes.keys();
            Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
            while (keys.hasNext()) {
                String key = keys.next();
                // Patch keys overwrite stored ones and all other stored keys keep their values.
                // For example, {"theme":"dark"} changes only theme.
                merged.put(key, changes.get(key));
            }
            SettingsStore.cachedSettings = merged;
            Context applicationContext = activity.getApplicationContext();
            // apply() updates the preferences in memory and writes to disk asynchronously, so the
            // call does not wait for the write.
            applicationContext.getSharedPreferences("micflow", Context.MODE_PRIVATE).edit().putString("settings", merged.toString()).apply();
        }
        // The old ChainSettings is kept so the check below can decide whether a running route must
        // restart.
        ChainSettings previous = AudioHub.settings;
        ChainSettings chainSettings = new ChainSettings(merged);
        AudioHub.settings = chainSettings;
        if (AudioHub.running) {
            Intrinsics.checkNotNullParameter(previous, "o");
            // Restart the route only when a setting it depends on has changed
            if (!Intrinsics.areEqual(chainSettings.inputDevice, previous.inputDevice)
                    || !Intrinsics.areEqual(chainSettings.outputDevice, previous.outputDevice)
                    || ((chainSettings.noiseSuppression || chainSettings.echoCancellation) != (previous.noiseSuppression || previous.echoCancellation)
                    || chainSettings.largeBuffer != previous.largeBuffer)) {
                // noiseSuppression and echoCancellation are compared as one either-on flag.
                // Switching from one to the other (NS on and EC off, to NS off and EC on)
                // therefore does not restart. The restart runs MicEchoWorker code 3 on its own
                // thread.
                new Thread(new MicEchoWorker(3)).start();
            }
        }
        // Share data and route state are refreshed on every patch, even when nothing restarted.
        AudioHub.updateShare();
        AudioHub.broadcastState("route", "");
        // "dark" gives a dark theme, "system" follows isDarkMode(), and any other value, such as
        // "light", gives a light one. A missing key counts as "system".
        String theme = merged.optString("theme", "system");
        if (!Intrinsics.areEqual(theme, "dark")) {
            if (Intrinsics.areEqual(theme, "system")) {
                MainActivity mainActivity = this.activity;
                if (mainActivity.isDarkMode()) {
                    dark = true;
                } else {
                    dark = false;
                }
            } else {
                dark = false;
            }
        } else {
            dark = true;
        }
        MainActivity mainActivity = this.activity;
        // StateApplier is posted only when the resolved theme differs from the activity's current
        // darkTheme, so repeated patches do not reapply the same theme.
        if (dark != mainActivity.darkTheme) {
            mainActivity.handler.post(new StateApplier(mainActivity, dark));
        }
    }

    @JavascriptInterface
    public final String devices() throws JSONException {
        String json = MainActivity.devicesJson(this.activity).toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }

    @JavascriptInterface
    public final String rec(String cmd, String name) throws JSONException {
        Intrinsics.checkNotNullParameter(cmd, "cmd");
        Intrinsics.checkNotNullParameter(name, "name");
        switch (cmd) {
            case "stopPlay": {
                MainActivity activity = this.activity;
                activity.handler.post(new ActivityActionTask(activity, 0));
                break;
            }
            case "share": {
                MainActivity activity = this.activity;
                activity.handler.post(new ActivityTask(activity, name, ActivityTask.KIND_SHARE_RECORDING));
                break;
            }
            case "save": {
                MainActivity activity = this.activity;
                activity.handler.post(new ActivityTask(activity, name, ActivityTask.KIND_SAVE_RECORDING));
                break;
            }
            case "stop": {
                // Recording start and stop call AudioHub.setRecording directly on the bridge
                // thread rather than through the handler.
                AudioHub.setRecording(false);
                break;
            }
            case "play": {
                MainActivity activity = this.activity;
                activity.handler.post(new ActivityTask(activity, name, 6));
                break;
            }
            case "start": {
                // If the route is not running, action 7 (the default branch, which starts the mic)
                // is queued first. setRecording(true) then runs at once, before that queued start
                // has happened.
                if (!AudioHub.running) {
                    MainActivity activity = this.activity;
                    activity.handler.post(new ActivityActionTask(activity, 7));
                }
                AudioHub.setRecording(true);
                break;
            }
            case "delete": {
                MainActivity activity = this.activity;
                // The preview-stop task is only queued, while the file is deleted at once on this
                // thread. If recordingFile returns null, nothing is deleted.
                activity.handler.post(new ActivityTask(activity, name, ActivityTask.KIND_STOP_PREVIEW));
                File recordingFile = MainActivity.recordingFile(name);
                if (recordingFile != null) {
                    recordingFile.delete();
                }
                break;
            }
            default:
                break;
        }
        // The returned list already reflects a delete, but not work still waiting on the handler.
        String json = MainActivity.listRecordings().toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }

    @JavascriptInterface
    public final void music(String cmd, double d) throws JSONException {
        Intrinsics.checkNotNullParameter(cmd, "cmd");
        // Dispatches on the String hash codes of the command names. Each case also checks equals,
        // so a different string with the same hash does nothing.
        switch (cmd.hashCode()) {
            case -1268784659:
                if (cmd.equals("forget")) {
                    AudioEngine engine = AudioHub.requireMusic();
                    engine.generation++;
                    engine.uri = null;
                    engine.title = "";
                    engine.active = false;
                    engine.ended = false;
                    engine.durationSeconds = 0.0d;
                    // writePos and readPos are reset together under engine.lock, so code holding
                    // that lock never sees only one of them reset.
                    synchronized (engine.lock) {
                        engine.writePos = 0L;
                        engine.readPos = 0L;
                    }
                }
                break;
            case 3443508:
                if (cmd.equals("play")) {
                    // As with the other start paths, a missing route is only queued (action 6),
                    // while restart runs immediately at the hub's sample rate.
                    if (!AudioHub.running) {
                        MainActivity activity = this.activity;
                        activity.handler.post(new ActivityActionTask(activity, 6));
                    }
                    AudioHub.requireMusic().restart(AudioHub.sampleRate);
                }
                break;
            case 3526264:
                if (cmd.equals("seek")) {
                    AudioEngine engine = AudioHub.requireMusic();
                    if (engine.uri != null) {
                        engine.ended = false;
                        // The seek target is clamped to the range from 0 to duration minus 0.2 s.
                        // With a 180 s track, d = 200 becomes 179.8 and d = -5 becomes 0. With
                        // duration 0, every seek goes to 0.
                        double max = Math.max(0.0d, engine.durationSeconds - 0.2d);
                        if (0.0d > max) {
                            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum 0.0.");
                        }
                        d = d < 0.0d ? 0.0d : d > max ? max : d;
                        engine.startDecoding(d, engine.sampleRate);
                    }
                }
                break;
            case 3540994:
                if (cmd.equals("stop")) {
                    AudioEngine engine = AudioHub.requireMusic();
                    // stop deactivates playback and, if a track is loaded, restarts decoding at
                    // position 0 using the engine's own sample rate.
                    engine.active = false;
                    engine.ended = false;
                    if (engine.uri != null) {
                        engine.startDecoding(0.0d, engine.sampleRate);
                    }
                }
                break;
            case 106440182:
                if (cmd.equals("pause")) {
                    AudioHub.requireMusic().active = false;
                }
                break;
            case 3440673:
                if (cmd.equals("pick")) {
                    MainActivity activity = this.activity;
                    activity.handler.post(new ActivityActionTask(activity, 5));
                }
                break;
            default:
                break;
        }
        // Every command, unknown ones included, ends by posting the current state to the page with
        // event "music".
        MainActivity activity = this.activity;
        JSONObject event = activity.stateJson().put("event", "music");
        Intrinsics.checkNotNullExpressionValue(event, "put(...)");
        activity.postToWeb(event);
    }

    @JavascriptInterface
    public final boolean link(String url) throws JSONException {
        Intrinsics.checkNotNullParameter(url, "url");
        String title = null;
        Uri uri = null;
        try {
            Intrinsics.checkNotNullParameter(url, "<this>");
            // Trim leading and trailing whitespace
            int end = url.length() - 1;
            int start = 0;
            boolean startFound = false;
            while (start <= end) {
                char charAt = url.charAt(!startFound ? start : end);
                boolean space = Character.isWhitespace(charAt) || Character.isSpaceChar(charAt);
                if (!startFound) {
                    if (!space) {
                        startFound = true;
                    } else {
                        start++;
                    }
                    continue;
                }
                if (!space) {
                    break;
                }
                end--;
            }
            // A parse failure leaves uri null, which the check below turns into a false result.
            uri = Uri.parse(url.subSequence(start, end + 1).toString());
        } catch (Exception unused) {
        }
        // Only http and https URLs with a non-empty host are accepted. Anything else returns false
        // without touching the engine.
        if (uri == null || (!Intrinsics.areEqual(uri.getScheme(), "https") && !Intrinsics.areEqual(uri.getScheme(), "http"))) {
            return false;
        }
        String host = uri.getHost();
        if (host == null || host.length() == 0) {
            return false;
        }
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null) {
            // The title is the last path segment up to its final dot. For example, ".../songs/My
            // Tune.mp3" gives "My Tune", and a segment with no dot is kept whole.
            String name = StringsKt.substringBeforeLast(lastPathSegment, ".", lastPathSegment);
            // The segment becomes the title unless it is blank or longer than 80 characters
            boolean blank = true;
            if (name.length() != 0) {
                Iterable indices = new IntRange(0, name.length() - 1);
                if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
                    Iterator iterator = indices.iterator();
                    while (((IntIterator) iterator).hasNext()) {
                        char charAt = name.charAt(((IntIterator) iterator).nextInt());
                        if (!Character.isWhitespace(charAt) && !Character.isSpaceChar(charAt)) {
                            blank = false;
                            break;
                        }
                    }
                }
            }
            if (!blank && name.length() <= 80) {
                title = name;
            }
        }
        AudioEngine engine = AudioHub.requireMusic();
        if (title == null) {
            String hostName = uri.getHost();
            Intrinsics.checkNotNull(hostName);
            title = hostName.startsWith("www.") ? hostName.substring(4) : hostName;
            Intrinsics.checkNotNullExpressionValue(title, "substring(...)");
        }
        int sampleRate = AudioHub.sampleRate;
        // The previous track is replaced. Duration and flags are reset, and decoding starts at 0
        // at the hub's sample rate before the route is started and restart is called.
        engine.uri = uri;
        engine.title = title;
        engine.durationSeconds = 0.0d;
        engine.active = false;
        engine.ended = false;
        engine.startDecoding(0.0d, sampleRate);
        // A missing route is queued to start (action 4), while restart below runs immediately on
        // this thread.
        if (!AudioHub.running) {
            MainActivity activity = this.activity;
            activity.handler.post(new ActivityActionTask(activity, 4));
        }
        AudioHub.requireMusic().restart(AudioHub.sampleRate);
        MainActivity activity = this.activity;
        JSONObject event = activity.stateJson().put("event", "music");
        Intrinsics.checkNotNullExpressionValue(event, "put(...)");
        activity.postToWeb(event);
        // true only means the URL was accepted and handed to the engine, not that it decoded.
        return true;
    }

    @JavascriptInterface
    public final String share() throws JSONException {
        String json = MainActivity.shareJson().toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }

    @JavascriptInterface
    public final void open(String what) {
        Intrinsics.checkNotNullParameter(what, "what");
        MainActivity activity = this.activity;
        // The task runs later on the handler, so this returns before anything opens. The kind
        // constant selects the link-opening behaviour.
        activity.handler.post(new ActivityTask(what, activity, ActivityTask.KIND_OPEN_LINK));
    }

    @JavascriptInterface
    public final void ask(String what) {
        Intrinsics.checkNotNullParameter(what, "what");
        MainActivity activity = this.activity;
        // Queued like open, but the kind constant selects a permission request for the named item.
        activity.handler.post(new ActivityTask(what, activity, ActivityTask.KIND_REQUEST_PERM));
    }

    @JavascriptInterface
    public final void quit() {
        MainActivity activity = this.activity;
        // Action 3 finishes the activity once the handler runs it, after this call has returned.
        activity.handler.post(new ActivityActionTask(activity, 3));
    }
}
