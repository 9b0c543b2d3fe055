package com.ixrivio.khbros.micflow;

import static com.ixrivio.khbros.micflow.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import app.audio.AssetWebViewClient;
import app.audio.AudioHub;
import app.audio.RankedComparator;

import java.util.Arrays;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 3, 13, 14, 15 and 19 through MainActivity, its launchers and its WebViewClient; issue 4 share order. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // The system's answer to the last permission request, handed back as the platform does.
    private static String answerLast(MainActivity a, boolean grant) {
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        // The platform's reply (Activity's hidden names); it clears the one-request-at-a-time flag, then onRequestPermissionsResult.
        Intent reply = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK, reply);
        idle();
        return req.requestedPermissions[0];
    }

    // The WebView that onCreate built (launch() swaps a PageSpy into the field) and its client.
    private static WebView builtWeb(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    // Issue 3 / job 3: MFA.start without the mic permission asks; the grant reaches ActivityCallback and starts the mic.
    @Test
    public void micGrantStartsMicPath() throws Exception {
        MainActivity a = launch();
        bridge(a).start();
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Manifest.permission.RECORD_AUDIO, answerLast(a, true));
        assertTrue(page(a).find("perm", null).getBoolean("mic"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MicService.class.getName(), started.getComponent().getClassName());
    }

    // Job 13: ask mic/notif launch their requests; a mic grant without a pending start only reports; notif posts state.
    @Test
    public void askLaunchesRequestsAndGrantsReport() throws Exception {
        MainActivity a = launch();
        bridge(a).ask("notif");
        idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, answerLast(a, true));
        assertTrue(page(a).find("state", null).getJSONObject("perms").getBoolean("notif"));
        bridge(a).ask("mic");
        idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, answerLast(a, true));
        assertTrue(page(a).find("perm", null).getBoolean("mic"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    // Job 14: open site/appinfo start their intents; main-frame links off the asset host open outside the app.
    @Test
    public void linksOpenOutside() {
        MainActivity a = launch();
        bridge(a).open("site");
        idle();
        Intent site = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https", site.getData().getScheme());
        bridge(a).open("appinfo");
        idle();
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:" + a.getPackageName(), info.getDataString());

        WebView web = builtWeb(a);
        AssetWebViewClient client = (AssetWebViewClient) shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/help", true)));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/help", out.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web,
                request("https://appassets.androidplatform.net/assets/web/index.html", true)));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/frame", false)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // Job 15: back goes to the page and keeps the activity; MFA.quit finishes it.
    @Test
    public void backGoesToPageAndQuitFinishes() {
        MainActivity a = launch();
        a.onBackPressed();
        idle();
        assertNotNull(page(a).find("back", null));
        assertFalse(a.isFinishing());
        bridge(a).quit();
        idle();
        assertTrue(a.isFinishing());
    }

    // Job 19: a renderer crash is handled and the activity is rebuilt (Robolectric posts the controller's recreate).
    @Test
    public void rendererGoneRecreatesActivity() {
        MainActivity a = launch();
        WebView web = builtWeb(a);
        AssetWebViewClient client = (AssetWebViewClient) shadowOf(web).getWebViewClient();
        assertTrue(client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        idle();
        assertTrue(a.isDestroyed());
        Object fresh = AudioHub.listeners.stream().filter(l -> l instanceof MainActivity).findFirst().orElse(null);
        assertNotNull(fresh);
        assertNotSame(a, fresh);
        assertFalse(((MainActivity) fresh).isDestroyed());
    }

    // Issue 4: share addresses sort by interface rank (wlan 0, eth 3, usb 5) as shareJson sorts them, ties kept in order.
    @Test
    public void shareAddressesSortByRank() {
        Object[] found = {new Pair<>(5, "usb"), new Pair<>(0, "wlan-a"), new Pair<>(3, "eth"), new Pair<>(0, "wlan-b")};
        Arrays.sort(found, new RankedComparator(1));
        assertArrayEquals(new Object[]{"wlan-a", "wlan-b", "eth", "usb"},
                Arrays.stream(found).map(p -> ((Pair<?, ?>) p).getSecond()).toArray());
    }
}
