package app.audio;

import app.web.WebViewCallback;

import com.ixrivio.khbros.micflow.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerRegistry {
    /**
     * Copy-on-write, so listeners can be iterated while other threads add or remove them.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public final MainActivity activity;
    public WebViewCallback callback;
    public final boolean enabled;

    public ListenerRegistry(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.enabled = true;
    }
}
