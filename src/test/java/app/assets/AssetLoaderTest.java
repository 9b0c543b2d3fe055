package app.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ixrivio.khbros.micflow.AppTestSupport.request;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrivio.khbros.micflow.MainActivity;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 8: the activity's asset loader answers the page URL with the page, and nothing else. */
@RunWith(RobolectricTestRunner.class)
public class AssetLoaderTest {
    @Test
    public void servesThePageOnlyUnderAssets() {
        WebView web = Robolectric.buildActivity(MainActivity.class).create().get().webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        String host = "https://appassets.androidplatform.net";
        WebResourceResponse page = client.shouldInterceptRequest(web, request(host + "/assets/web/index.html", true));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new Scanner(page.getData()).useDelimiter("\\A").next().contains("MF_on"));
        assertNull(client.shouldInterceptRequest(web, request(host + "/web/index.html", true)));
        assertNull(client.shouldInterceptRequest(web, request("https://example.com/assets/web/index.html", true)));
    }
}
