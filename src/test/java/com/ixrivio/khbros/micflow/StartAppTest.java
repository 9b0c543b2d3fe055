package com.ixrivio.khbros.micflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import app.audio.WebBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Job 1 and 2: the app starts, loads its page, registers the bridge and answers MFA.init(). */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void startsAndAnswersInit() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        ShadowWebView web = shadowOf(activity.webView);
        String url = web.getLastLoadedUrl();
        WebBridge bridge = (WebBridge) web.getJavascriptInterface("MFA");
        String init = bridge.init();
        System.out.println("Page URL: " + url);
        System.out.println("MFA.init(): " + init);

        assertEquals("https://appassets.androidplatform.net/assets/web/index.html", url);
        JSONObject state = new JSONObject(init);
        for (String key : new String[]{"settings", "wanted", "live", "error", "silent", "rec", "perms", "music",
                "share", "previewing", "devices", "recs", "version", "sdk", "systemDark"}) {
            assertTrue(key, state.has(key));
        }
        // Issue 19: the device lists come as an object, as in the devices event, not as a string.
        assertTrue(state.getJSONObject("devices").has("inputs"));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.eventsEnabled);
        // The light theme colour behind the page, as on the bars.
        assertEquals(0xFFF8F7F9, ((ColorDrawable) ((View) activity.webView.getParent()).getBackground()).getColor());
    }
}
