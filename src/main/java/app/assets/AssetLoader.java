package app.assets;

import android.content.Context;
import java.net.URLConnection;
import java.util.List;

/**
 * The asset loader's state: the path rules it matches (on the loader) or the context whose assets
 * a handler opens (on a handler's helper).
 */
public final class AssetLoader {
    public final List<AssetPathRule> rules;
    public Context context;

    public AssetLoader() {
        this(null);
    }

    public AssetLoader(List<AssetPathRule> rules) {
        this.rules = rules;
    }

    /** The MIME type from the file name's extension; unknown types are served as plain text. */
    public static String guessMimeType(String path) {
        String type = URLConnection.guessContentTypeFromName(path);
        return type != null ? type : "text/plain";
    }
}
