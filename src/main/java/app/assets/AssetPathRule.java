/*
 * Builds one fixed asset route: https requests to a single domain whose path starts with /assets/,
 * answered by the given handler holder.
 */
package app.assets;

public final class AssetPathRule {
    public final String domain;
    public final boolean httpAllowed;
    public final AssetHandlerHolder handler;
    public final String pathPrefix;

    public AssetPathRule(AssetHandlerHolder assetHandlerHolder) {
        if ("/assets/".charAt(0) != '/') {
            throw new IllegalArgumentException("Path should start with a slash '/'.");
        }
        this.domain = "appassets.androidplatform.net";
        this.pathPrefix = "/assets/";
        // Plain http is refused, so only https URLs match this rule.
        this.httpAllowed = false;
        this.handler = assetHandlerHolder;
    }
}
