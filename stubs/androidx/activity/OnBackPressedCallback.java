// Stand-in for androidx.activity.OnBackPressedCallback: only the members this app calls.
package androidx.activity;

public abstract class OnBackPressedCallback {
    // Private, because a subclass has its own field named "enabled".
    private boolean enabledState;

    public OnBackPressedCallback(boolean enabled) {
        this.enabledState = enabled;
    }

    public final boolean isEnabled() {
        return enabledState;
    }

    public final void setEnabled(boolean enabled) {
        this.enabledState = enabled;
    }

    public abstract void handleOnBackPressed();
}
