// Stand-in for androidx.core.view.ViewCompat: only the members this app calls (SDK 30+).
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
    private ViewCompat() {
    }

    // Wraps the platform insets for the listener and unwraps what it returns.
    public static void setOnApplyWindowInsetsListener(View v, OnApplyWindowInsetsListener listener) {
        v.setOnApplyWindowInsetsListener(listener == null ? null : (view, insets) -> listener
                .onApplyWindowInsets(view, WindowInsetsCompat.toWindowInsetsCompat(insets)).toWindowInsets());
    }
}
