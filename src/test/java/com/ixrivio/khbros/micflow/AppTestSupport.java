package com.ixrivio.khbros.micflow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.audio.AudioHub;
import app.audio.ChainSettings;
import app.audio.SettingsStore;
import app.audio.ShareServer;
import app.audio.WebBridge;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Shared steps of the Robolectric tests: a clean hub, the activity with a page spy, the mic. */
public final class AppTestSupport {
    private AppTestSupport() {}

    /** Stands in for the page: keeps every message that postToWeb hands to MF_on. */
    public static final class PageSpy extends WebView {
        public final List<JSONObject> messages = new CopyOnWriteArrayList<>();

        public PageSpy(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, android.webkit.ValueCallback<String> resultCallback) {
            try {
                String literal = script.substring(script.indexOf("MF_on(") + 6, script.length() - 1);
                messages.add(new JSONObject(new JSONArray("[" + literal + "]").getString(0)));
            } catch (Exception e) {
                throw new AssertionError(script, e);
            }
        }

        /** The first message of that type (and event, for state messages) posted so far, or null. */
        public JSONObject find(String type, String event) {
            for (JSONObject m : messages) {
                if (m.optString("type").equals(type) && (event == null || event.equals(m.optString("event")))) return m;
            }
            return null;
        }
    }

    /** The static hub and its neighbours back to a fresh process. */
    public static void resetHub() {
        if (AudioHub.running) AudioHub.stop();
        AudioHub.appContext = null;
        AudioHub.listeners.clear();
        AudioHub.recording = null;
        AudioHub.recordingRequested = false;
        AudioHub.lastTitle = "";
        AudioHub.micSilent = false;
        AudioHub.sampleRate = 48000;
        SettingsStore.cachedSettings = null;
        AudioHub.settings = new ChainSettings(new JSONObject());
        AudioHub.shareEnabled = false;
        AudioHub.updateShare();
        ShareServer.port = 0;
        ShadowAudioRecord.clearSource();
    }

    /**
     * A fresh hub, then MainActivity created, started and resumed with a PageSpy as its WebView,
     * and the page's MFA.init() done, which switches events on.
     */
    public static MainActivity launch() {
        resetHub();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        activity.webView = new PageSpy(activity);
        try {
            bridge(activity).init();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
        return activity;
    }

    public static PageSpy page(MainActivity activity) {
        return (PageSpy) activity.webView;
    }

    public static WebBridge bridge(MainActivity activity) {
        return new WebBridge(activity);
    }

    /** Feeds the mic a sine of that frequency and peak, as floats or shorts as the record asks. */
    public static void feedTone(double frequency, float peak) {
        // The shadow asks for a source on every read, so the phase lives out here.
        long[] n = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private float next() {
                return (float) (peak * Math.sin(2 * Math.PI * frequency * n[0]++ / record.getSampleRate()));
            }

            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                SystemClock.sleep(2);
                for (int i = 0; i < size; i++) data[offset + i] = next();
                return size;
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                SystemClock.sleep(2);
                for (int i = 0; i < size; i++) data[offset + i] = (short) (next() * 32767);
                return size;
            }
        });
    }

    /** MFA.start with the mic permission granted, then the service the app started is run. */
    public static MicService startMic(MainActivity activity) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge(activity).start();
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) throw new AssertionError("no service started");
        return Robolectric.buildService(MicService.class, started).create().startCommand(0, 1).get();
    }

    /** A GET of that URL as the WebView hands it to its client. */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; hub error: " + AudioHub.lastTitle);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a page message that matches. */
    public static JSONObject awaitMessage(MainActivity activity, long timeoutMs, Predicate<JSONObject> match) {
        PageSpy spy = page(activity);
        JSONObject[] found = new JSONObject[1];
        await("a page message", timeoutMs, () -> {
            for (JSONObject m : spy.messages) {
                if (match.test(m)) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
