/*
 * Holds the asset loader whose context serves files for a matched path rule.
 */
package app.assets;

public final class AssetHandlerHolder {
    public AssetLoader loader;

    public AssetHandlerHolder() {
    }
}
