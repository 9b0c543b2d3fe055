// Stand-in for androidx.activity.OnBackPressedDispatcher: only the members this app calls.
package androidx.activity;

import java.util.ArrayList;

public final class OnBackPressedDispatcher {
    private final ArrayList<OnBackPressedCallback> callbacks = new ArrayList<>();
    private final Runnable fallback;

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    // The real one takes a LifecycleOwner; the callbacks here live as long as the activity.
    public void addCallback(ComponentActivity owner, OnBackPressedCallback callback) {
        callbacks.add(callback);
    }

    // The last added enabled callback handles the back key, else the fallback runs.
    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            OnBackPressedCallback callback = callbacks.get(i);
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        if (fallback != null) fallback.run();
    }
}
