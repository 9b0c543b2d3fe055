package app.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrivio.khbros.micflow.MainActivity;

import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 8: the activity's asset loader answers the page URL with the page, and nothing else. */
@RunWith(RobolectricTestRunner.class)
public class AssetLoaderTest {
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void servesThePageOnlyUnderAssets() {
        WebView web = Robolectric.buildActivity(MainActivity.class).create().get().webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        String host = "https://appassets.androidplatform.net";
        WebResourceResponse page = client.shouldInterceptRequest(web, get(host + "/assets/web/index.html"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new Scanner(page.getData()).useDelimiter("\\A").next().contains("MF_on"));
        assertNull(client.shouldInterceptRequest(web, get(host + "/web/index.html")));
        assertNull(client.shouldInterceptRequest(web, get("https://example.com/assets/web/index.html")));
    }
}
