package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.ixrivio.khbros.micflow.AppTestSupport;
import com.ixrivio.khbros.micflow.MainActivity;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5 (issue 5): the stored settings, their ChainSettings, and MFA.set applied live. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static Context app = RuntimeEnvironment.getApplication();

    static JSONObject stored(String raw) {
        SettingsStore.cachedSettings = null;
        app.getSharedPreferences("micflow", 0).edit().putString("settings", raw).commit();
        return SettingsStore.INSTANCE.getSettings(app);
    }

    static Set<Thread> echoThreads() {
        Set<Thread> live = new HashSet<>(Thread.getAllStackTraces().keySet());
        live.removeIf(t -> !t.getName().endsWith(" echo"));
        return live;
    }

    @Test
    public void defaultsAndPatchGiveChainSettings() throws Exception {
        JSONObject defaults = stored(null);
        ChainSettings d = new ChainSettings(defaults);
        assertTrue(d.echoCancellation && d.enabled && d.isDucking() && !d.largeBuffer);
        assertEquals("1.0 0.8 0.7 0", d.targetGain + " " + d.mix + " " + d.wetLevel() + " " + d.mode);
        ChainSettings p = new ChainSettings(defaults.put("vol", 50).put("fx", "echo").put("delay", "high").put("outKey", "computer"));
        assertEquals("0.5 4 true computer", p.targetGain + " " + p.mode + " " + p.largeBuffer + " " + p.outputDevice);
    }

    @Test
    public void storedKeysOverDefaults() throws Exception {
        JSONObject s = stored("{\"vol\":30,\"extra\":1}");
        assertEquals("30 1 none", s.get("vol") + " " + s.get("extra") + " " + s.get("fx"));
        assertEquals(100, stored("{vol:").getInt("vol"));
    }

    @Test
    public void setStoresPublishesAndAppliesLive() throws Exception {
        MainActivity activity = AppTestSupport.launch();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        root.removeAllViews();
        root.addView(activity.webView);
        AppTestSupport.feedTone(440, .5f);
        AppTestSupport.startMic(activity);
        AppTestSupport.await("loud output", 3000, () -> AudioHub.outputLevel > .3f);
        ChainSettings before = AudioHub.settings;
        AppTestSupport.bridge(activity).set("{\"vol\":0,\"theme\":\"dark\"}");
        assertEquals(0, new JSONObject(app.getSharedPreferences("micflow", 0).getString("settings", "")).getInt("vol"));
        assertTrue(AudioHub.settings != before && AudioHub.settings.targetGain == 0);
        AppTestSupport.await("quiet output", 3000, () -> {
            boolean quiet = AudioHub.inputLevel > .3f && AudioHub.outputLevel < .01f;
            AudioHub.inputLevel = AudioHub.outputLevel = 0;
            return quiet;
        });
        assertTrue(activity.darkTheme);
        assertEquals(0xFF0C0A0E, ((ColorDrawable) root.getBackground()).getColor());
        // Issue 15: a route restart (here "delay") leaves one echo-lag thread, not one more each time.
        for (String delay : new String[]{"high", "low", "high"}) {
            Set<Thread> old = echoThreads();
            AppTestSupport.bridge(activity).set("{\"delay\":\"" + delay + "\"}");
            AppTestSupport.await("a new capture run", 3000, () -> !old.containsAll(echoThreads()));
        }
        AppTestSupport.await("one echo-lag thread", 3000, () -> echoThreads().size() == 1);
        AudioHub.stop();
    }
}
