package app.assets;

import androidx.lifecycle.D_2;

public final class AssetHandlerHolder {
    /**
     * AssetWebViewClient opens matched assets through this loader.
     */
    public D_2 loader;

    public AssetHandlerHolder() {
    }
}
