/*
 * Serves bundled app assets to a WebView and decides how navigations and renderer crashes are
 * handled. Each resource request is checked against the loader's path rules in order; the first
 * rule whose scheme, host and path prefix match and which has a handler causes the rest of the
 * path to be opened from the app's assets. Files ending in .svgz are gunzipped, and the MIME type
 * is guessed from the path. Top-level navigations to other hosts go to the system as a VIEW
 * intent, and a lost renderer recreates the activity.
 */
package app.audio;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.assets.AssetHandlerHolder;
import app.assets.AssetLoader;
import app.assets.AssetPathRule;

import com.ixrivio.khbros.micflow.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import kotlin.jvm.internal.Intrinsics;

public final class AssetWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final AssetLoader loader;

    public AssetWebViewClient(AssetLoader loader, MainActivity mainActivity) {
        this.loader = loader;
        this.activity = mainActivity;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        Uri url = webResourceRequest.getUrl();
        String prefix = null;
        AssetHandlerHolder assetHandlerHolder = null;
        // prefix is overwritten on every pass, so after the break it holds the prefix of the rule
        // that supplied the handler; a matching rule with a null handler does not end the search.
        for (Object rule : (List) this.loader.rules) {
            AssetPathRule assetPathRule = (AssetPathRule) rule;
            prefix = assetPathRule.pathPrefix;
            // Plain http is skipped unless the rule allows it; other schemes get past this test
            // but fail the next one.
            if (!url.getScheme().equals("http") || assetPathRule.httpAllowed) {
                if ((url.getScheme().equals("http") || url.getScheme().equals("https")) && url.getAuthority().equals(assetPathRule.domain) && url.getPath().startsWith(assetPathRule.pathPrefix)) {
                    assetHandlerHolder = assetPathRule.handler;
                    if (assetHandlerHolder != null) {
                        break;
                    }
                }
            }
        }
        if (assetHandlerHolder != null) {
            // replaceFirst reads the prefix as a regular expression; since the path starts with
            // it, the prefix is stripped from the front, e.g. /assets/img/a.png becomes img/a.png.
            String uri = url.getPath().replaceFirst(prefix, "");
            try {
                AssetLoader assetLoader = assetHandlerHolder.loader;
                String assetPath;
                // AssetManager paths are relative, so one leading slash is dropped; a lone "/" is
                // left as it is.
                if (uri.length() > 1 && uri.charAt(0) == '/') {
                    assetPath = uri.substring(1);
                } else {
                    assetPath = uri;
                }
                InputStream stream = ((Context) assetLoader.context).getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
                // .svgz files are gzip-compressed, so the WebView is given the decompressed
                // stream.
                InputStream body = assetPath.endsWith(".svgz") ? new GZIPInputStream(stream) : stream;
                // The type is guessed from the stripped path, which still has the file's
                // extension.
                String mimeType = AssetLoader.guessMimeType(uri);
                return new WebResourceResponse(mimeType, null, body);
            } catch (IOException e) {
                Log.e("WebViewAssetLoader", "Error opening asset path: " + uri, e);
                // A non-null response stops the WebView from fetching the URL itself; it carries
                // no type, encoding or data.
                return new WebResourceResponse(null, null, null);
            }
        }
        // null lets the WebView load any request that no rule claims in its usual way.
        return null;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        Uri url = webResourceRequest.getUrl();
        // Pages on the asset host and every subframe navigation are left for the WebView to load.
        if (Intrinsics.areEqual(url.getHost(), "appassets.androidplatform.net") || !webResourceRequest.isForMainFrame()) {
            return false;
        }
        try {
            // Other top-level links are opened outside the WebView; true cancels the WebView's own
            // load even when no app can take the intent and the exception is ignored.
            this.activity.startActivity(new Intent("android.intent.action.VIEW", url));
            return true;
        } catch (Exception ignored) {
            return true;
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(renderProcessGoneDetail, "detail");
        // Returning true tells the WebView the crash is handled so the app keeps running; the
        // activity is recreated instead.
        this.activity.recreate();
        return true;
    }
}
